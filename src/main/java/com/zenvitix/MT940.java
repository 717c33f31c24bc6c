/*
 * Reads a bank statement file in MT940 format and keeps its account, currency, opening balance and
 * transactions. The constructor walks the lines once, choosing a branch from each line's first
 * three characters. A ":61" line creates a Transaction, which becomes the current one. Later ":86"
 * lines and lines with unknown tags are appended to it until the next ":61". Transaction parses
 * its own ":61" line with a regex and keeps the text lines that follow it.
 */
package com.zenvitix;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All fields are final and set only by the constructor, so an instance is a fixed snapshot of one
 * file.
 */
public class MT940 {

    /** Constant IBAN. */
    final String IBAN;
    /** Constant currency. */
    final String CURRENCY;
    /** Open balance. */
    final double OPEN_BALANCE;
    /** Transactions. */
    final List<Transaction> TRANSACTIONS;

    /** {@link Pattern} for statement account ID. */
    private static final Pattern PATTERN25
            = Pattern.compile(":25:(.+)(\\w{3})");
    /** {@link Pattern} for opening balance. */
    private static final Pattern PATTERN60
            = Pattern.compile(":60(F|M):(C|D)(\\d{6})(\\w{3})(C|[\\d]{1,12},\\d{0,2})");
    /** {@link Pattern} for transaction extra information. */
    private static final Pattern PATTERN86
            = Pattern.compile(":86:(.+)");

    /**
     * Constructor initializing the MT940 file.
     *
     * @param file the MT940 file
     *
     * @throws IOException in case of read file error
     * @throws ParseException if dates couldn't be parsed correctly
     */
    public MT940(File file) throws IOException, ParseException {
        // A missing file is reported as an IllegalArgumentException, so callers see it separately
        // from the IOException that a failed read raises.
        if (!file.exists()) {
            throw new IllegalArgumentException("File doesn't exist: " + file);
        }
        TRANSACTIONS = new ArrayList<>();
        // The whole file is read into memory before parsing, and Files.readAllLines decodes it as
        // UTF-8.
        List<String> lines = Files.readAllLines(file.toPath());
        // The balance stays NaN when no ":60" line matches, so callers can tell "absent" from a
        // zero balance.
        double openingBalance = Double.NaN;
        String account = null;
        String currency = null;
        Transaction transaction = null;
        for (String line : lines) {
            Matcher matcher;
            // Math.min keeps substring from throwing on lines shorter than three characters. An
            // empty line gives "", which matches no case and is appended to the current
            // transaction.
            switch (line.substring(0, Math.min(line.length(), 3))) {
                case ":25": // statement identifier
                    matcher = PATTERN25.matcher(line);
                    // The greedy (.+) leaves the last three word characters as the currency, e.g.
                    // ":25:NL91BANK0123456789EUR" gives account "NL91BANK0123456789" and currency
                    // "EUR". When a later ":25" line matches, it overwrites the earlier values.
                    if (matcher.matches()) {
                        account = matcher.group(1);
                        currency = matcher.group(2);
                    }
                    continue;
                case ":60": // opening balance
                    matcher = PATTERN60.matcher(line);
                    if (matcher.matches()) {
                        // The C/D mark gives the sign. For example, ":60F:D230101EUR150,25" yields
                        // -150.25.
                        final int SIGN = "C".equals(matcher.group(2)) ? 1: -1;
                        // The amount group may be a lone "C", which becomes "0", so the balance is
                        // 0. The decimal comma becomes a dot before parsing.
                        openingBalance = SIGN*Num.parseDouble(matcher
                                .group(5)
                                .replace('C', '0')
                                .replace(',', '.'));
                    }
                    continue;
                case ":61": // transaction
                    // The assignment inside add makes this the transaction that receives the
                    // following information lines. A ":61" line that fails the pattern throws from
                    // the Transaction constructor and aborts the whole statement.
                    TRANSACTIONS.add(transaction = new Transaction(line));
                    continue;
                case ":86": // transaction information
                    matcher = PATTERN86.matcher(line);
                    if (matcher.matches()) {
                        // Only the text after ":86:" is kept. If the line doesn't match, it is
                        // appended whole, tag included.
                        line = matcher.group(1);
                    }
                    // break, unlike continue, falls through to the append step below.
                    break;
                case ":62": // closing balance
                case ":64": // current balance
                case ":28":// statement number/sequence number
                case ":20": // do nothing
                case ":65": // do nothing
                // This label is two characters, so it matches only a line that is exactly "-}". A
                // longer line that starts with those characters is appended instead.
                case "-}": // end of document
                case "{2:": // do nothing
                case "{1:": // do nothing
                case "{4:": // do nothing
                    continue;
            }
            // Lines before the first ":61" have no transaction to join, so they are dropped.
            if (transaction != null) {
                transaction.add(line);
            }
        }
        // The fields are assigned after the loop because they are final and known only once every
        // line has been seen. Each is null if no ":25" line matched.
        IBAN = account;
        CURRENCY = currency;
        OPEN_BALANCE = openingBalance;
    }

    /**
     * Transaction data holding class. Most data corresponds to the
     * standard MT940 mapping for the SWIFT network.
     */
    static class Transaction {

        /** Amount of transaction. */
        final double AMOUNT;
        /** Transaction description. */
        final String DESCRIPTION;
        /** Transaction's type. */
        final String TYPE;
        /** Transaction's data lines. */
        private final List<String> LINES;
        /** Transaction's value date. */
        private final Date VALUE_DATE;
        /** Transaction's entry date. */
        private final Date DATE;

        /** {@link DateFormat} for transaction values in MT940. */
        private static final DateFormat DATE_FORMAT;
        /** Transaction type codes with their descriptions. */
        private static final Map<String, String> TYPES;

        static {
            // The value date has six digits (year, month, day). The zone is fixed so parsing
            // doesn't depend on the machine's default zone.
            DATE_FORMAT = new SimpleDateFormat("yyMMdd");
            DATE_FORMAT.setTimeZone(Skin.GMT);
        }
        /** {@link DateFormat} for transaction dates in MT940. */
        private static final DateFormat FORMAT;

        static {
            // The entry date has only month and day, so SimpleDateFormat gives it the default year
            // 1970.
            FORMAT = new SimpleDateFormat("MMdd");
            FORMAT.setTimeZone(Skin.GMT);
        }
        /** {@link Pattern} for transaction. */
        private static final Pattern PATTERN61
                = Pattern.compile(":61:(\\d{6})(\\d{0,4})(C|D)([\\d]{1,12},\\d{0,2})(F|N)(\\w{3})(.+)");

        static {
            // Maps the three-letter transaction type code to a readable description. A code
            // missing here leaves DESCRIPTION null.
            TYPES = new HashMap<>();
            TYPES.put("BNK", "Securities Related Item - Bank fees");
            TYPES.put("BOE", "Bill of exchange");
            TYPES.put("BRF", "Brokerage fee");
            TYPES.put("CAR", "Securities Related Item - Corporate Actions Related");
            TYPES.put("CAS", "Securities Related Item - Cash in Lieu");
            TYPES.put("CHG", "Charges and other expenses");
            TYPES.put("CHK", "Cheques");
            TYPES.put("CLR", "Cash letters/Cheques remittance");
            TYPES.put("CMI", "Cash management item - No detail");
            TYPES.put("CMN", "Cash management item - Notional pooling");
            TYPES.put("CMP", "Compensation claims");
            TYPES.put("CMS", "Cash management item - Sweeping");
            TYPES.put("CMT", "Cash management item - Topping");
            TYPES.put("CMZ", "Cash management item - Zero balancing");
            TYPES.put("COL", "Collections(used when entering a principal amount)");
            TYPES.put("COM", "Commission");
            TYPES.put("CPN", "Securities Related Item - Coupon payments");
            TYPES.put("DCR", "Documentary credit (used when entering a principal amount)");
            TYPES.put("DDT", "Direct Debit Item");
            TYPES.put("DIS", "Securities Related Item - Gains disbursement");
            TYPES.put("DIV", "Securities Related Item - Dividends");
            TYPES.put("EQA", "Equivalent amount");
            TYPES.put("EXT", "Securities Related Item - External transfer for own account");
            TYPES.put("FEX", "Foreign exchange");
            TYPES.put("INT", "Interest");
            TYPES.put("LBX", "Lock box");
            TYPES.put("LDP", "Loan deposit");
            TYPES.put("MAR", "Securities Related Item - Margin payments/Receipts");
            TYPES.put("MAT", "Securities Related Item - Maturity");
            TYPES.put("MGT", "Securities Related Item - Management fees");
            TYPES.put("MSC", "Miscellaneous");
            TYPES.put("NWI", "Securities Related Item - New issues distribution");
            TYPES.put("ODC", "Overdraft charge");
            TYPES.put("OPT", "Securities Related Item - Options");
            TYPES.put("PCH", "Securities Related Item - Purchase");
            TYPES.put("POP", "Securities Related Item - Pair-off proceeds");
            TYPES.put("PRN", "Securities Related Item - Principal pay-down/pay-up");
            TYPES.put("REC", "Securities Related Item - Tax reclaim");
            TYPES.put("RED", "Securities Related Item - Redemption / Withdrawal");
            TYPES.put("RIG", "Securities Related Item - Rights");
            TYPES.put("RTI", "Returned item");
            TYPES.put("SAL", "Securities Related Item - Sale");
            TYPES.put("SEC", "Securities (used when entering a principal amount)");
            TYPES.put("SLE", "Securities Related Item - Securities lending related");
            TYPES.put("STO", "Standing order");
            TYPES.put("STP", "Securities Related Item - Stamp duty");
            TYPES.put("SUB", "Securities Related Item - Subscription");
            TYPES.put("SWP", "Securities");
            TYPES.put("TAX", "Securities Related Item - Withholding tax payment");
            TYPES.put("TCK", "Travelers cheques");
            TYPES.put("TCM", "Securities Related Item - Tripartite collateral management");
            TYPES.put("TRA", "Securities Related Item - Internal transfer for own account");
            TYPES.put("TRF", "Transfer");
            TYPES.put("TRN", "Securities Related Item - Transaction fee");
            TYPES.put("UWC", "Securities Related Item - Underwriting commission");
            TYPES.put("VDA", "Value date adjustment");
            TYPES.put("WAR", "Securities Related Item - Warrant");
        }

        /**
         * Constructor initializing transaction data from given statement.
         *
         * @param statement MT940 transaction statement
         */
        Transaction(String statement) throws ParseException {
            // matches() needs the whole line to fit. The optional four-digit group is greedy, so
            // ":61:2301020102C500,00NTRFREF1" gives value date 230102, entry date 0102, amount
            // +500.00, type TRF and first line "REF1".
            Matcher matcher = PATTERN61.matcher(statement);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Statement doesn't follow expected transaction pattern: " + statement);
            }
            // The shared static formats are reused for every transaction.
            VALUE_DATE = DATE_FORMAT.parse(matcher.group(1));
            // An empty entry-date group leaves DATE null, not a parsed date.
            DATE = matcher.group(2).isEmpty() ? null : FORMAT.parse(matcher.group(2));
            final int SIGN = "C".equals(matcher.group(3)) ? 1: -1;
            // Only the comma becomes a dot here, because this pattern, unlike the opening balance,
            // requires digits.
            AMOUNT = SIGN*Num.parseDouble(matcher
                    .group(4)
                    .replace(',', '.'));
            // Group 5 (F or N) is matched but not stored, and group 6 is the type code.
            TYPE = matcher.group(6);
            DESCRIPTION = TYPES.containsKey(TYPE) ? TYPES.get(TYPE): null;
            LINES = new ArrayList<>();
            // The text after the type code starts the line list. Later lines come from MT940's
            // constructor through add.
            LINES.add(matcher.group(7));
        }

        /**
         * Add given data line.
         *
         * @param line data line to add
         */
        void add(String line) {
            // Lines are kept in arrival order, and nothing checks for empty or duplicate lines.
            LINES.add(line);
        }
    }
}
