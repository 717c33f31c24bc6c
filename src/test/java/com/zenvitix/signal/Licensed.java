/*
 * Sets SignalMeta's private static validLicense field to true by reflection, with a null owner
 * because it is static; any reflective failure becomes IllegalStateException.
 */
package com.zenvitix.signal;

import java.lang.reflect.Field;

/**
 * Test code only: lets a test begin behind the licence check by setting SignalMeta's private
 * validLicense flag, as a valid licence would have done.
 */
public final class Licensed {

    private Licensed() {
    }

    public static void grant() {
        try {
            Field field = SignalMeta.class.getDeclaredField("validLicense");
            field.setAccessible(true);
            field.setBoolean(null, true);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
