/*
 * Writes a dimension style as a DwgRecord of type 0x45 under the given handle, putting strings
 * into its text stream, values into its data stream and references into its handles stream. The
 * fields go in a fixed order, and finish() returns the result. Moving, adding or removing a single
 * call shifts every later field the reader decodes. CadDimensionFormat supplies the suffix, zero
 * suppression, scale factor, precision and separator.
 */
package com.ralranor.sweethome3d.swing.dwg;

import com.ralranor.sweethome3d.io.CadDimensionFormat;

import java.io.IOException;

final class DwgDimensionStyle {
    private DwgDimensionStyle() {
    }

    static byte[] write(long handle, String styleName, double textHeight,
            double markSize, CadDimensionFormat format) throws IOException {
        DwgRecord record = new DwgRecord(0x45, handle);
        record.nonEntity(DwgSeed.DIMENSIONCONTROL);
        record.text.text(styleName);
        record.data.bitShort(0);
        record.text.text(format.post);
        record.text.text("");
        doubles(record, 1.0, markSize, 0.625, 3.75, 1.25, 0.0, 0.0, 0.0, 0.0);
        doubles(record, 1.0, Math.PI / 4.0);
        record.data.bitShort(0);
        color(record);
        record.data.bits(0, 6);
        shorts(record, 1, format.zeroSuppression, 0, 0);
        doubles(record, textHeight, 0.09, markSize, 25.4, format.factor, 0.0, 1.0,
                0.625, 0.0);
        record.data.bit(false);
        record.data.bitShort(3);
        record.data.bits(0, 4);
        color(record);
        color(record);
        color(record);
        shorts(record, 0, format.precision, 2, 2, 3, 0, 0, 2,
                format.separator, 0, 0);
        record.data.bits(0, 2);
        shorts(record, 0, 8, 0, 0);
        record.data.bit(false);
        record.data.bitShort(3);
        record.data.bits(0, 2);
        record.data.bitDouble(0.0);
        record.text.text("");
        record.data.bitDouble(0.0);
        record.text.text("");
        shorts(record, -2, -2);
        record.data.bit(false);
        // Handle 0 writes a single byte, 0x50, because no handle bytes follow the code and count
        // byte.
        record.handles.handle(5, 0L);
        record.handles.handle(5, DwgSeed.TEXTSTYLE);
        // Seven more empty references complete the fixed count that the reader walks through in
        // order.
        for (int i = 0; i < 7; i++) {
            record.handles.handle(5, 0L);
        }
        return record.finish();
    }

    // Color entry: index, 32-bit color value and an empty flag byte
    private static void color(DwgRecord record) {
        record.data.bitShort(0);
        // 0xc3000000 is negative as an int, so bitLong uses its full form: prefix 00 followed by
        // four raw bytes.
        record.data.bitLong(0xc3000000);
        record.data.rawByte(0);
    }

    private static void doubles(DwgRecord record, double... values) {
        for (double value : values) {
            record.data.bitDouble(value);
        }
    }

    private static void shorts(DwgRecord record, int... values) {
        for (int value : values) {
            record.data.bitShort(value);
        }
    }
}
