/*
 * Holds a checked decimal dimension style (precision, separator character code, zero-suppression
 * flags, scale factor and a text template) and renders measures with it. format scales, rounds and
 * applies the flags and separator, then places the number into the template. encode and decode
 * round-trip the settings through a comma-separated string whose template field is Base64, so
 * commas in the template cannot split fields.
 */
package com.ralranor.sweethome3d.io;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/** Decimal format of CAD dimension texts. */
public final class CadDimensionFormat
{
    public static final CadDimensionFormat DEFAULT =
            new CadDimensionFormat(6, '.', 8, 1.0, "<> m");
    public final int precision;
    public final int separator;
    public final int zeroSuppression;
    public final double factor;
    public final String post;

    public CadDimensionFormat(int precision, int separator,
            int zeroSuppression, double factor, String post)
    {
        // Accepted ranges: precision 0–8, separator a printable ASCII code, flags 0–15, factor in
        // (0, 1e12], template at most 256 chars with no line breaks or NUL.
        if(precision < 0 || precision > 8 || separator < 32 || separator > 126
                || zeroSuppression < 0 || zeroSuppression > 15
                || !Double.isFinite(factor) || factor <= 0 || factor > 1e12
                || post == null || post.length() > 256
                || post.indexOf('\n') >= 0 || post.indexOf('\r') >= 0
                || post.indexOf('\0') >= 0)
        {
            throw new IllegalArgumentException(
                    "Unsupported CAD decimal dimension format");
        }
        this.precision = precision;
        this.separator = separator;
        this.zeroSuppression = zeroSuppression;
        this.factor = factor;
        // An empty template becomes "<>", which format replaces with the bare number.
        this.post = post.length() == 0 ? "<>" : post;
    }

    public CadDimensionFormat scaleFactor(double multiplier)
    {
        // The constructor checks the product again, so a multiplier giving a non-positive or
        // over-1e12 factor throws.
        return new CadDimensionFormat(precision, separator, zeroSuppression,
                factor * multiplier, post);
    }

    public String format(double measure)
    {
        if(!Double.isFinite(measure) || measure < 0
                || !Double.isFinite(measure * factor))
        {
            throw new IllegalArgumentException("Invalid CAD dimension measure");
        }
        // valueOf uses the double's shortest decimal text before HALF_UP rounding: 2.5 at
        // precision 6 gives 2.500000, which flag 8 strips to 2.5, and DEFAULT renders "2.5 m".
        BigDecimal decimal = BigDecimal.valueOf(
                measure * factor).setScale(precision,
                RoundingMode.HALF_UP);
        if((zeroSuppression & 8) != 0)
        {
            decimal = decimal.stripTrailingZeros();
        }
        String value = decimal.toPlainString();
        // Flag 4 drops the leading zero: "0.5" becomes ".5", and with separator ',' it becomes
        // ",5".
        if((zeroSuppression & 4) != 0 && value.startsWith("0."))
        {
            value = value.substring(1);
        }
        if(separator != '.')
        {
            value = value.replace('.', (char)separator);
        }
        return post.contains("<>") ? post.replace("<>", value) : value + post;
    }

    public String encode()
    {
        return precision + "," + separator + "," + zeroSuppression + ","
                + factor + ","
                + java.util.Base64.getEncoder().encodeToString(
                        post.getBytes(StandardCharsets.UTF_8));
    }

    public static CadDimensionFormat decode(String value)
    {
        // Oversized text and any parse, Base64 or range error yield null; NumberFormatException is
        // an IllegalArgumentException, so one catch covers all three.
        if(value == null || value.length() > 1500)
        {
            return null;
        }
        try
        {
            String[] fields = value.split(",", 5);
            if(fields.length != 5)
            {
                return null;
            }
            return new CadDimensionFormat(Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                    Double.parseDouble(fields[3]), new String(
                            java.util.Base64.getDecoder().decode(fields[4]),
                            StandardCharsets.UTF_8));
        }
        catch(IllegalArgumentException invalid)
        {
            return null;
        }
    }
}
