/*
 * Holds the zero-based row and column of a spreadsheet cell, built either from indices or from a
 * reference such as "B3". equals and hashCode compare both values, so a CellRef can serve as a map
 * key.
 */
package com.zenvitix.excel;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

public class CellRef {
    public final int ROW;
    public final int COLUMN;
    private static final Map<String, Integer> COL_CACHE = new HashMap<>();
    private static final Pattern REF_PATTERN = Pattern.compile("([A-Z]+)(\\d+)");

    public CellRef(int row, int column) {
        ROW = row;
        COLUMN = column;
    }

    /**
     * Only upper-case letters followed by digits match. So "B3" gives ROW 2 and COLUMN 1, while
     * "b3" or "$B$3" throws. Column letters are converted once and then read from the shared
     * static cache.
     */
    public CellRef(String cellRef) {
        Matcher matcher = REF_PATTERN.matcher(cellRef);
        if (matcher.matches()) {
            ROW = Integer.parseInt(matcher.group(2), 10) - 1;
            if (COL_CACHE.containsKey(matcher.group(1))) {
                COLUMN = COL_CACHE.get(matcher.group(1));
            }
            else {
                COLUMN = CellReference.convertColStringToIndex(matcher.group(1));
                COL_CACHE.put(matcher.group(1), COLUMN);
            }
        }
        else {
            throw new IllegalArgumentException("Invalid cell reference: " + cellRef);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CellRef other = (CellRef) obj;
        return ROW == other.ROW && COLUMN == other.COLUMN;
    }

    /**
     * Index 0 gives "A", 25 gives "Z" and 26 gives "AA".
     */
    public static String[] getColumnNames(int colCount) {
        String[] out = new String[colCount];
        for (int i = 0; i < colCount; i++) {
            out[i] = CellReference.convertNumToColString(i);
        }
        return out;
    }

    @Override
    public int hashCode() {
        // The hash is (7 * 61 + ROW) * 61 + COLUMN, so B3 hashes to 26170.
        int out = 7;
        out = 61 * out + ROW;
        out = 61 * out + COLUMN;
        return out;
    }

    @Override
    public String toString() {
        return String.format("%s[row: %d, column: %d]", getClass().getName(), ROW, COLUMN);
    }
}
