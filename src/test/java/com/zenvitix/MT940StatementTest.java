/*
 * Writes a short MT940 statement to a temporary file, parses it with MT940 and checks account,
 * currency, opening balance and each transaction's signed amount, type and description, then
 * checks that an unknown debit/credit mark and a missing file both raise IllegalArgumentException.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parsing of an MT940 bank statement.
 */
class MT940StatementTest {

    @Test
    void parsesTransactionsOfStatement(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("statement.sta");
        // The figures agree: 1000,00 less 12,50 plus 250 gives the closing 1237,50; the untagged
        // line after :86: continues that field.
        Files.write(file, List.of(
                "{1:F01BANKNL2AXXXX0000000000}{2:I940BANKNL2AXXXXN}{4:",
                ":20:940S230115",
                ":25:NL12BANK0123456789EUR",
                ":28C:00001/001",
                ":60F:C230114EUR1000,00",
                ":61:2301150115D12,50NTRFNONREF//EREF1",
                ":86:/TRTP/SEPA OVERBOEKING/NAME/Shop/REMI/Invoice 42",
                "second line of information",
                ":61:230116C250,NCHGNONREF",
                ":62F:C230116EUR1237,50",
                "-}"));

        MT940 statement = new MT940(file.toFile());

        // The currency at the end of the :25: field is split off from the IBAN.
        assertEquals("NL12BANK0123456789", statement.IBAN);
        assertEquals("EUR", statement.CURRENCY);
        assertEquals(1000, statement.OPEN_BALANCE, 1e-9);
        assertEquals(2, statement.TRANSACTIONS.size());
        MT940.Transaction debit = statement.TRANSACTIONS.get(0);
        // A D mark before the amount makes it negative; TRF after N is the type and Transfer its
        // description, and C250, with no decimals reads as 250.
        assertEquals(-12.5, debit.AMOUNT, 1e-9);
        assertEquals("TRF", debit.TYPE);
        assertEquals("Transfer", debit.DESCRIPTION);
        MT940.Transaction credit = statement.TRANSACTIONS.get(1);
        assertEquals(250, credit.AMOUNT, 1e-9);
        assertEquals("Charges and other expenses", credit.DESCRIPTION);

        Files.write(file, List.of(":61:230115X1,00NTRFNONREF"));
        assertThrows(IllegalArgumentException.class, () -> new MT940(file.toFile()));
        assertThrows(IllegalArgumentException.class, () -> new MT940(new File(dir.toFile(), "missing.sta")));
    }
}
