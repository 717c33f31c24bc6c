/*
 * Works out the width and height of standard paper sizes and scales them into a chosen unit. Type
 * names each size and Unit holds a scale per millimetre. paperSize first finds the size in
 * millimetres, then multiplies both sides by the unit's scale and rounds them to whole numbers.
 * Unit scales are shared state that can change: setPPI changes a constant's scale for every later
 * call.
 */
package com.zenvitix;

import java.awt.Dimension;

/**
 * Contains relevant paper sizes of the most common paper standards.
 */
public class Paper {
    public enum Type {
        A0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, 
        B0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10, 
        ANSI_A, ANSI_B, ANSI_C, ANSI_D, ANSI_E, Letter, Legal, Tabloid, 
        Arch_A, Arch_B, Arch_C, Arch_D, Arch_E, Arch_E1, Arch_E2, Arch_E3;
    
        /**
         * Shows names with spaces in place of underscores, so ANSI_A prints as "ANSI A" and
         * Arch_E1 as "Arch E1".
         */
        @Override
        public String toString() { return name().replaceAll("_", " "); }
    }

    public enum Unit {
        /**
         * Each scale turns millimetres into the unit, and results are rounded to int. So INCH
         * turns Letter's 215.9 mm width into 9, while MINCH gives thousandths of an inch, 8500.
         * PIXELS starts at NaN, and Math.round(NaN) is 0, so it gives a 0 by 0 size until setPPI
         * sets its scale.
         */
        MM(1.0), INCH(1.0/25.4), MINCH(1000.0/25.4), PIXELS(Double.NaN), PPI72(72.0/25.4), PPI96(96.0/25.4);
        
        private double scale;       // unit per mm on either dimension
        
        Unit(double scale) { this.scale = scale; }
        
        /**
         * Enum constants are single shared instances, so the new scale stays for every later
         * paperSize call with this unit. For example, PIXELS.setPPI(300) makes A4 come out as 2483
         * by 3511.
         */
        public Unit setPPI(double ppi) {
            scale = ppi / 25.4;
            return this;
        }
    }

    /**
     * Returns the standard paper size in various units of length.
     * @param paper the paper type
     * @param unit the unit of length of the result
     * @return <tt>java.awt.Dimension(width, height)</tt> in <tt>unit</tt> size
     */
    public static Dimension paperSize(Type paper, Unit unit) {
        final double INCH = 25.4;  // 1 inch in mm
        final double r2 = Math.sqrt(2.0);
        // The A0 height is the fourth root of two, in metres, and its width is that height divided
        // by root two. This gives one square metre at a side ratio of root two, about 840.9 by
        // 1189.2 mm. B0 is 1000 by about 1414.2 mm.
        double heightA = Math.sqrt(r2) * 1000.0, widthA = heightA / r2,
                widthB = 1000.0, heightB = r2 * widthB,
                width, height;

        // each case falls through, halving the previous (larger) size
        switch (paper) {
            // Entering at a size runs every halving step below it, and each step makes the old
            // width the new height and divides the width by root two. A4 passes through A3, A2 and
            // A1 as well, four steps, so 840.9 by 1189.2 becomes 210.2 by 297.3, which is 210 by
            // 297 in MM.
            case A10:
                heightA = widthA;
                widthA /= r2;
            case A9:
                heightA = widthA;
                widthA /= r2;
            case A8:
                heightA = widthA;
                widthA /= r2;
            case A7:
                heightA = widthA;
                widthA /= r2;
            case A6:
                heightA = widthA;
                widthA /= r2;
            case A5:
                heightA = widthA;
                widthA /= r2;
            case A4:
                heightA = widthA;
                widthA /= r2;
            case A3:
                heightA = widthA;
                widthA /= r2;
            case A2:
                heightA = widthA;
                widthA /= r2;
            case A1:
                heightA = widthA;
                widthA /= r2;
            case A0:
                width = widthA;
                height = heightA;
                break;

            // B sizes repeat the same halving from B0, so B1 is about 707.1 by 1000 mm.
            case B10:
                heightB = widthB;
                widthB /= r2;
            case B9:
                heightB = widthB;
                widthB /= r2;
            case B8:
                heightB = widthB;
                widthB /= r2;
            case B7:
                heightB = widthB;
                widthB /= r2;
            case B6:
                heightB = widthB;
                widthB /= r2;
            case B5:
                heightB = widthB;
                widthB /= r2;
            case B4:
                heightB = widthB;
                widthB /= r2;
            case B3:
                heightB = widthB;
                widthB /= r2;
            case B2:
                heightB = widthB;
                widthB /= r2;
            case B1:
                heightB = widthB;
                widthB /= r2;
            case B0:
                width = widthB;
                height = heightB;
                break;

            // Inch-based sizes are turned into millimetres here, so the one scaling step at the
            // end serves every unit.
            case ANSI_A:
            case Letter:
                width = 8.5 * INCH;
                height = 11.0 * INCH;
                break;

            case ANSI_B:
            case Tabloid:
                width = 11.0 * INCH;
                height = 17.0 * INCH;
                break;

            case ANSI_C:
                width = 17.0 * INCH;
                height = 22.0 * INCH;
                break;

            case ANSI_D:
                width = 22.0 * INCH;
                height = 34.0 * INCH;
                break;

            case ANSI_E:
                width = 34.0 * INCH;
                height = 44.0 * INCH;
                break;

            case Legal:
                width = 8.5 * INCH;
                height = 14.0 * INCH;
                break;

            case Arch_A:
                width = 9.0 * INCH;
                height = 12.0 * INCH;
                break;

            case Arch_B:
                width = 12.0 * INCH;
                height = 18.0 * INCH;
                break;

            case Arch_C:
                width = 18.0 * INCH;
                height = 24.0 * INCH;
                break;

            case Arch_D:
                width = 24.0 * INCH;
                height = 36.0 * INCH;
                break;

            case Arch_E:
                width = 36.0 * INCH;
                height = 48.0 * INCH;
                break;
                
            case Arch_E1:
                width = 30.0 * INCH;
                height = 42.0 * INCH;
                break;

            case Arch_E2:
                width = 26.0 * INCH;
                height = 38.0 * INCH;
                break;
                
            case Arch_E3:
                width = 27.0 * INCH;
                height = 39.0 * INCH;
                break;
                
            default:
                System.err.println("Unknown paper.");
                return null;
        }

        return new Dimension((int) Math.round(width * unit.scale),
                (int) Math.round(height * unit.scale));
    }

}
