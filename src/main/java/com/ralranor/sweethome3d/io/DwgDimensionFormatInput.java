/*
 * Parses a dimension style record from a DWG object's bit stream and turns it into a
 * CadDimensionFormat when the style fits what that type handles. Fields are read strictly in
 * stream order through the shared cursor in object.data, so most reads only advance past values
 * that are not needed. The values kept are the name, both arrow flip flags, text horizontal
 * alignment, text height, the fixed extension flag, tolerance precision, symbol placement and
 * linear unit format. Null is returned for versions before AC1015, for unsupported settings, or
 * when the constructor rejects the values.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * DIMSTYLE object parser for CAD archive import.
 */
final class DwgDimensionFormatInput {
    static CadDimensionFormat read(DwgObjectRecord object, String version, Charset charset) throws IOException {
        // Versions are compared lexicographically as strings, and older records return before any
        // bits are consumed.
        if (version.compareTo("AC1015") < 0) {
            return null;
        }
        // This flag decides whether the extra bits and fields guarded by it below are present, so
        // it must match the stream layout exactly.
        boolean r2007 = version.compareTo("AC1021") >= 0;
        object.nonEntityPrefix(version);
        object.string(version, charset); // DIMSTYLE entry name.
        if (!r2007) {
            object.data.bits(1);
        }
        object.data.bitShort();
        if (!r2007) {
            object.data.bits(1);
        }
        // The second string in the record, not the first, is the name given to the result.
        String name = object.string(version, charset);
        object.string(version, charset);
        for (int i = 0; i < 9; i++) {
            object.data.bitDouble();
        }
        if (r2007) {
            object.data.bitDouble();
            object.data.bitDouble();
            object.data.bitShort();
            color(object, version, charset);
        }
        boolean flipFirstArrow = object.data.bits(1) != 0;
        boolean flipSecondArrow = object.data.bits(1) != 0;
        object.data.bits(4);
        object.data.bitShort();
        int textHorizontalAlignment = object.data.bitShort();
        object.data.bitShort();
        if (r2007) {
            object.data.bitShort();
        }
        // The fifth of these doubles is kept as the text height
        double textHeight = 1;
        // The loop always reaches i == 4, so the default height of 1 is always replaced.
        for (int i = 0; i < 9; i++) {
            double value = object.data.bitDouble();
            if (i == 4) {
                textHeight = value;
            }
        }
        boolean fixedExtensionLength = object.data.bits(1) != 0;
        object.data.bitShort();
        object.data.bits(4);
        for (int i = 0; i < 3; i++) {
            color(object, version, charset);
        }
        object.data.bitShort();
        int tolerancePrecision = object.data.bitShort();
        for (int i = 0; i < 5; i++) {
            object.data.bitShort();
        }
        int symbolPlacement = object.data.bitShort();
        int linearUnitFormat = object.data.bitShort();
        // Only a style with no fixed extension length, no flipped arrow and symbol placement 2 is
        // converted; for example, placement 0 returns null.
        if (!fixedExtensionLength && !flipFirstArrow && !flipSecondArrow
                && symbolPlacement == 2) {
            try {
                return new CadDimensionFormat(tolerancePrecision, linearUnitFormat,
                        textHorizontalAlignment, textHeight, name);
            } catch (IllegalArgumentException ex) {
                // Values rejected by the constructor give null instead of failing the whole
                // import.
                return null;
            }
        }
        return null;
    }

    /**
     * Skips a color value, with its optional names from AC1018 on.
     */
    private static void color(DwgObjectRecord object, String version, Charset charset) throws IOException {
        // After the short, AC1018 and later add a long and a flag byte whose bits 0 and 1 each
        // announce one string; a byte of 3 means two strings follow.
        object.data.bitShort();
        if (version.compareTo("AC1018") >= 0) {
            object.data.bitLong();
            int colorByte = object.data.rawByte();
            if ((colorByte & 1) != 0) {
                object.string(version, charset);
            }
            if ((colorByte & 2) != 0) {
                object.string(version, charset);
            }
        }
    }

}
