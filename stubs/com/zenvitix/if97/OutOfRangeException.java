/*
 * Stand-in for the exception of the IF97 steam-table library (package com.zenvitix.if97) used by
 * com.zenvitix.signal.blocks.IF97Block, which cannot be had here. Written from IF97Block's calls:
 * it catches this exception around every IF97 call, so it is checked and every IF97 property
 * method declares it.
 */
package com.zenvitix.if97;

/**
 * Thrown by {@link IF97} for a state or argument outside the part of IAPWS-IF97 and the other
 * IAPWS formulations that IF97 covers, and for properties not defined for wet steam.
 */
public class OutOfRangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what lies outside the range
     */
    public OutOfRangeException(String message) {
        super(message);
    }
}
