/*
 * Builds a MATLAB-style "whos" table of the variables in a MAT file read with the JMatIO library.
 * The stateless static helpers each take one MLArray: whos calls getSize, getBytes, getClassName
 * and getAttributes for every entry, and getValue gives a short one-line preview of an array's
 * contents. main loads a test file on the Swing event thread and prints the table.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.Skin;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLJavaObject;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLObject;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Extract MATLAB data.
 *
 */
class Matlab {

	static final Logger LOGGER = Logger.getLogger(Matlab.class.getName());

	static String getAttributes(final MLArray array) {
		// The flag bit tested here is reported as the "global" attribute; later attributes are
		// joined with ", ", so a global complex array gives "global, complex".
		String out = ((array.getFlags() & 0x400) != 0) ? "global" : "";
		if (array.isSparse()) {
			out += out.isEmpty() ? "" : ", ";
			out += "sparse";
		}
		if (array.isComplex()) {
			out += out.isEmpty() ? "" : ", ";
			out += "complex";
		}
		return out;
	}

	/**
	 * Estimates storage in bytes: structs add a fixed 176 per field name and cells 112 per
	 * element, each plus the recursive size of their contents; sparse arrays give -1.
	 */
	static int getBytes(final MLArray array) {

		if (array.isStruct()) {
			final MLStructure mlStruct = (MLStructure) array;
			final Collection<String> fieldNames = mlStruct.getFieldNames();
			int out = 176 * fieldNames.size();
			for (final String fieldName : fieldNames) {
				out += getBytes(mlStruct.getField(fieldName));
			}
			return out;

		} else if (array.isCell()) {
			final MLCell mlCell = (MLCell) array;
			int out = 112 * mlCell.getSize();
			for (final MLArray cell : mlCell.cells()) {
				out += getBytes(cell);
			}
			return out;

		} else if (array.isSparse()) {
			return -1;
		}

		// Plain arrays start from the element count, and classes not matched below keep one byte
		// per element. A 3x4 complex double gives 12 * 8 * 2 = 192.
		int out = array.getSize();

		if (array.isDouble() || array.isInt64() || array.isUint64()
				|| array.isSparse()) {
			out *= 8;
		} else if (array.isSingle() || array.isInt32() || array.isUint32()) {
			out *= 4;
		} else if (array.isChar() || array.isInt16() || array.isUint16()) {
			out *= 2;
		}

		if (array.isComplex()) {
			out *= 2;
		}

		return out;
	}

	static String getClassName(final MLArray array) {
		// Logical is checked before sparse, so a sparse logical array is still reported as
		// "logical"; other sparse arrays are reported as "double".
		if (array.isLogical()) {
			return "logical";
		}
		if (array.isSparse()) {
			return "double";
		}
		return MLArray.typeToString(array.getType());
	}

	static String getSize(final MLArray array) {
		String out = "";
		final int[] DIMENSIONS = array.getDimensions();
		// Dimensions are joined with "x", so {3, 4} becomes "3x4".
		for (final int dim : DIMENSIONS) {
			out += out.isEmpty() ? "" : "x";
			out += dim;
		}
		return out;
	}

	static String getValue(final MLArray array) {

		switch (array.getType()) {

		case 0:
			return "<unknown>";

		case MLArray.mxSTRUCT_CLASS:
		case MLArray.mxCELL_CLASS:
			return String.format("[%s %s]", getSize(array), getClassName(array));

		case MLArray.mxCHAR_CLASS:
			// Only the first row of a char array is shown, in single quotes.
			return "'" + ((MLChar) array).getString(0) + "'";

		case MLArray.mxSPARSE_CLASS:
		case MLArray.mxDOUBLE_CLASS:
		case MLArray.mxSINGLE_CLASS:
		case MLArray.mxINT8_CLASS:
		case MLArray.mxUINT8_CLASS:
		case MLArray.mxINT16_CLASS:
		case MLArray.mxUINT16_CLASS:
		case MLArray.mxINT32_CLASS:
		case MLArray.mxUINT32_CLASS:
		case MLArray.mxINT64_CLASS:
		case MLArray.mxUINT64_CLASS: {
			MLNumericArray mxNumeric = (MLNumericArray) array;
			// An empty numeric array shows "[]", a scalar shows its value, and anything larger
			// shows a summary such as "[3x4 double]".
			switch (mxNumeric.getSize()) {
			case 0:
				return "[]";
			case 1:
				if (mxNumeric.isComplex()) {
					final float imaginary = mxNumeric.getImaginary(0, 0)
							.floatValue();
					// The imaginary part is narrowed to float and its sign is printed apart from
					// its absolute value, so 1 and -2 give "1.0 - 2.0i".
					return String.format("%s %s %si",
							mxNumeric.getReal(0, 0),
							(imaginary < 0F) ? "-" : "+", Math.abs(imaginary));
				}
				return String.valueOf(mxNumeric.get(0));
			default:
				return String.format("[%s %s]", getSize(array),
						getClassName(array));
			}
		}

		case MLArray.mxFUNCTION_CLASS:
			return "";

		case MLArray.mxOBJECT_CLASS:
			return ((MLObject) array).getClassName();

		case MLArray.mxOPAQUE_CLASS:
			return ((MLJavaObject) array).getClassName();

		default:
			return "Unsupported type: " + array.getType();
		}
	}

	static String whos(final Map<String, MLArray> content) {
		String out = "  Name      Size            Bytes  Class     Attributes\n";
		for (final String key : content.keySet()) {
			final MLArray array = content.get(key);
			// Name and class are left-aligned in 10-character columns and bytes right-aligned in
			// 10, under the header above; %n ends each row with the platform line separator.
			out += String.format("  %-10s%-10s %10d  %-10s%s%n", array.name,
					getSize(array), getBytes(array), getClassName(array),
					getAttributes(array));
		}
		return out;
	}

	/**
	 * @param args Command-line arguments.
	 */
	public static void main(final String[] args) {

		 Skin.setLookAndFeel();

		// The file is read and printed on the event dispatch thread after the look and feel is
		// set; a read failure is logged and nothing is printed.
		SwingUtilities.invokeLater(() -> {

			final File MAT = new File(FileIO.TEST_DIR, "matlab.mat");

			MatFileReader reader;
			try {
				reader = new MatFileReader(MAT);
			} catch (final IOException exception) {
				LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(),
						exception);
				return;
			}

			System.out.println(whos(reader.getContent()));
		});
	}
}
