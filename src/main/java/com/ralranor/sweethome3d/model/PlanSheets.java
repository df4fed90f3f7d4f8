/*
 * Keeps a home's printable plan sheets in one text property and lays out their default content. A
 * Sheet carries its paper, margins, scale, level id and four optional millimetre regions; newSheet
 * and layout fill in those regions. encode writes every field in a fixed order as binary data,
 * Base64-encoded behind a "v1:" prefix. decode reads the fields back in the same order and checks
 * each value. read passes the home's property to decode, and level resolves a sheet's level id
 * against the home. The payload carries no field names, so any change to the field order must be
 * made in encode and decode together.
 */
package com.ralranor.sweethome3d.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Plan sheets stored in one versioned text property of Home.
 */
public final class PlanSheets {
    public static final String PROPERTY = "zavia.planSheets.v1";
    /**
     * This limit of 2 097 152 characters is checked before decoding and again after encoding.
     */
    public static final int MAX_CHARS = 2 * 1024 * 1024;
    /**
     * Bounds the sheet count both when reading and when writing.
     */
    public static final int MAX_SHEETS = 64;
    /**
     * Written both as the text prefix and as the first int of the binary payload; decode requires
     * both to match.
     */
    private static final int VERSION = 1;

    /**
     * These strings are the messages of the IllegalArgumentException that decode throws, so
     * callers can tell an unknown format from a damaged payload.
     */
    public static final String UNKNOWN_VERSION = "plan_sheets_store_unknown_version";
    public static final String MALFORMED = "plan_sheets_store_malformed";

    public enum Paper {
        /**
         * Paper sizes in millimetres, short side first.
         */
        A4(210, 297), A3(297, 420), A2(420, 594);

        public final double shortMm;
        public final double longMm;

        Paper(double shortMm, double longMm) {
            this.shortMm = shortMm;
            this.longMm = longMm;
        }
    }

    public enum AreaSource { ROOMS, ROOM_MEASUREMENTS, APARTMENTS, ALL_MEASUREMENTS }
    public enum Scope { SHEET_LEVEL, ALL_LEVELS }

    /** Immutable millimetre rectangle in the top-left sheet coordinate system. */
    public static final class Region {
        public final double x;
        public final double y;
        public final double width;
        public final double height;

        /**
         * Width and height must be above 0 and at most 4 000; the negated tests also reject NaN.
         * Because layout builds Regions, it can throw MALFORMED too.
         */
        public Region(double x, double y, double width, double height) {
            // Non-finite or out-of-range rectangles are rejected as malformed.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !(width > 0) || !(height > 0)
                    || width > 4_000 || height > 4_000) {
                throw new IllegalArgumentException(MALFORMED);
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public double right() {
            return x + width;
        }

        public double bottom() {
            return y + height;
        }

        /**
         * Edges are open, so rectangles that only touch do not intersect.
         */
        public boolean intersects(Region other) {
            return x < other.right() && other.x < right()
                    && y < other.bottom() && other.y < bottom();
        }

        /**
         * Bounds are inclusive, so a point on the edge counts as inside.
         */
        public boolean contains(double px, double py) {
            return px >= x && px <= right() && py >= y && py <= bottom();
        }

        @Override
        public boolean equals(Object value) {
            // Coordinates are compared exactly, with ==.
            return value instanceof Region
                    && ((Region) value).x == x && ((Region) value).y == y
                    && ((Region) value).width == width && ((Region) value).height == height;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, width, height);
        }
    }

    public static final class Sheet implements Cloneable {
        public String id;
        /**
         * The defaults give an A3 landscape sheet at 1:50 with 10 mm margins on every side.
         */
        public String number = "";
        public String title = "";
        public Paper paper = Paper.A3;
        public boolean landscape = true;
        public double marginTop = 10;
        public double marginLeft = 10;
        public double marginBottom = 10;
        public double marginRight = 10;
        public String levelId;
        public int scaleDenominator = 50;
        public double frameX;
        public double frameY;
        /**
         * Regions are in sheet millimetres; each may be null, and is then written as absent.
         */
        public Region plan;
        public Region areas;
        public Region openings;
        public Region stamp;
        public AreaSource areaSource = AreaSource.ROOMS;
        public Scope areaScope = Scope.SHEET_LEVEL;
        public Scope openingScope = Scope.SHEET_LEVEL;
        public boolean cutAccepted;
        public String stampProject = "";
        public String stampResponsible = "";
        public String stampDate = "";

        /**
         * Landscape puts the long side horizontally: A3 landscape is 420 by 297.
         */
        public double widthMm() {
            return landscape ? paper.longMm : paper.shortMm;
        }

        public double heightMm() {
            return landscape ? paper.shortMm : paper.longMm;
        }

        /**
         * Every field is a primitive, a String, an enum or an immutable Region, so this
         * field-by-field copy shares no mutable state with the original.
         */
        @Override
        public Sheet clone() {
            try {
                return (Sheet) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private PlanSheets() {
    }

    /** Creates a sheet with a new id and the default layout. */
    public static Sheet newSheet(Paper paper, boolean landscape, String levelId,
                                 int scaleDenominator, double frameX, double frameY) {
        Sheet sheet = new Sheet();
        // A random UUID keeps ids distinct, which decode requires because it rejects repeated ids.
        sheet.id = "sheet-" + UUID.randomUUID();
        sheet.paper = paper;
        sheet.landscape = landscape;
        sheet.levelId = levelId;
        sheet.scaleDenominator = scaleDenominator;
        sheet.frameX = frameX;
        sheet.frameY = frameY;
        layout(sheet);
        return sheet;
    }

    /** Applies the default split of the sheet into plan, area table, opening table and stamp. */
    public static void layout(Sheet sheet) {
        // Margins that leave no room for a region make the Region constructor throw MALFORMED.
        double left = sheet.marginLeft;
        double top = sheet.marginTop;
        double innerWidth = sheet.widthMm() - sheet.marginLeft - sheet.marginRight;
        double innerHeight = sheet.heightMm() - sheet.marginTop - sheet.marginBottom;
        // For A3 landscape with 10 mm margins, the inner area is 400 by 277. The stamp is min(32,
        // 55.4) = 32 high along the bottom, which leaves a usable height of 277 - 32 - 4 = 241.
        double stampHeight = Math.min(32, innerHeight * .20);
        double gap = 4;
        double usableHeight = innerHeight - stampHeight - gap;
        sheet.stamp = new Region(left, top + usableHeight + gap, innerWidth, stampHeight);
        if (sheet.landscape) {
            // In landscape the tables are stacked in a right-hand column of min(125, 136) = 125.
            // The plan is 271 wide; the area table starts at x 285, y 10 and is 118.5 high, and
            // the opening table starts at y 132.5.
            double tableWidth = Math.min(125, innerWidth * .34);
            sheet.plan = new Region(left, top, innerWidth - tableWidth - gap, usableHeight);
            sheet.areas = new Region(left + innerWidth - tableWidth, top,
                    tableWidth, (usableHeight - gap) / 2);
            sheet.openings = new Region(left + innerWidth - tableWidth,
                    top + (usableHeight + gap) / 2, tableWidth, (usableHeight - gap) / 2);
        } else {
            // In portrait the tables sit side by side in a band under the plan, at most 80 high.
            // A4 portrait gives a band of 67.48 (28% of 241) and two tables 93 wide.
            double tableHeight = Math.min(80, usableHeight * .28);
            sheet.plan = new Region(left, top, innerWidth, usableHeight - tableHeight - gap);
            double tableWidth = (innerWidth - gap) / 2;
            sheet.areas = new Region(left, top + usableHeight - tableHeight, tableWidth, tableHeight);
            sheet.openings = new Region(left + tableWidth + gap,
                    top + usableHeight - tableHeight, tableWidth, tableHeight);
        }
    }

    public static List<Sheet> read(Home home) {
        // A null property value gives an empty list; a bad payload throws just as decode does.
        return decode(home.getProperty(PROPERTY));
    }

    /** Returns a new list, or throws one message for a malformed or unknown-version payload. */
    public static List<Sheet> decode(String text) {
        if (text == null) {
            // Each call returns a fresh list that the caller may change.
            return new ArrayList<Sheet>();
        }
        // Length is capped before any parsing or Base64 decoding.
        if (text.length() > MAX_CHARS) {
            throw new IllegalArgumentException(MALFORMED);
        }
        int separator = text.indexOf(':');
        // The text must start with "v", then at least one version character, then ":"; in "v1:..."
        // the separator sits at index 2.
        if (separator < 2 || text.charAt(0) != 'v') {
            throw new IllegalArgumentException(MALFORMED);
        }
        int version;
        try {
            version = Integer.parseInt(text.substring(1, separator));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(MALFORMED);
        }
        // This check sits outside the try, so an unknown version keeps its own message and is not
        // wrapped as MALFORMED.
        if (version != VERSION) {
            // Another plan-sheet format must never be read as if it were the current version.
            throw new IllegalArgumentException(UNKNOWN_VERSION);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(text.substring(separator + 1))));
            // The binary payload repeats the version, so a payload whose prefix alone says v1
            // still fails.
            if (in.readInt() != VERSION) {
                throw new IOException("version");
            }
            int count = in.readInt();
            if (count < 0 || count > MAX_SHEETS) {
                throw new IOException("count");
            }
            List<Sheet> sheets = new ArrayList<Sheet>();
            Set<String> ids = new HashSet<String>();
            for (int i = 0; i < count; i++) {
                Sheet sheet = new Sheet();
                sheet.id = in.readUTF();
                // An empty or repeated id makes the whole payload malformed.
                if (sheet.id.isEmpty() || !ids.add(sheet.id)) {
                    throw new IOException("id");
                }
                sheet.number = in.readUTF();
                sheet.title = in.readUTF();
                // An enum name unknown to Paper, AreaSource or Scope makes valueOf throw
                // IllegalArgumentException, which the catch below turns into MALFORMED.
                sheet.paper = Paper.valueOf(in.readUTF());
                sheet.landscape = in.readBoolean();
                sheet.marginTop = margin(in);
                sheet.marginLeft = margin(in);
                sheet.marginBottom = margin(in);
                sheet.marginRight = margin(in);
                // A presence flag precedes the optional level id, mirroring encode.
                sheet.levelId = in.readBoolean() ? in.readUTF() : null;
                sheet.scaleDenominator = in.readInt();
                // Scales are accepted from 1:1 up to 1:10 000.
                if (sheet.scaleDenominator < 1 || sheet.scaleDenominator > 10_000) {
                    throw new IOException("scale");
                }
                sheet.frameX = in.readDouble();
                sheet.frameY = in.readDouble();
                if (!Double.isFinite(sheet.frameX) || !Double.isFinite(sheet.frameY)) {
                    throw new IOException("frame");
                }
                sheet.plan = region(in);
                sheet.areas = region(in);
                sheet.openings = region(in);
                sheet.stamp = region(in);
                sheet.areaSource = AreaSource.valueOf(in.readUTF());
                sheet.areaScope = Scope.valueOf(in.readUTF());
                sheet.openingScope = Scope.valueOf(in.readUTF());
                sheet.cutAccepted = in.readBoolean();
                sheet.stampProject = in.readUTF();
                sheet.stampResponsible = in.readUTF();
                sheet.stampDate = in.readUTF();
                sheets.add(sheet);
            }
            // Bytes left over after the last sheet are rejected too, so the payload must match
            // this layout exactly.
            if (in.available() != 0) {
                throw new IOException("trailing data");
            }
            return sheets;
        } catch (IOException | IllegalArgumentException ex) {
            if (UNKNOWN_VERSION.equals(ex.getMessage())) {
                throw (IllegalArgumentException) ex;
            }
            throw new IllegalArgumentException(MALFORMED, ex);
        }
    }

    public static String encode(List<Sheet> sheets) {
        // An empty list encodes to null rather than to a payload with a count of zero.
        if (sheets.isEmpty()) {
            return null;
        }
        if (sheets.size() > MAX_SHEETS) {
            throw new IllegalArgumentException("plan_sheets_store_sheet_budget");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Every write below must match decode read for read, in the same order.
            out.writeInt(VERSION);
            out.writeInt(sheets.size());
            for (Sheet sheet : sheets) {
                out.writeUTF(sheet.id);
                out.writeUTF(sheet.number);
                out.writeUTF(sheet.title);
                out.writeUTF(sheet.paper.name());
                out.writeBoolean(sheet.landscape);
                out.writeDouble(sheet.marginTop);
                out.writeDouble(sheet.marginLeft);
                out.writeDouble(sheet.marginBottom);
                out.writeDouble(sheet.marginRight);
                // The presence flag lets decode restore a null level id.
                out.writeBoolean(sheet.levelId != null);
                if (sheet.levelId != null) {
                    out.writeUTF(sheet.levelId);
                }
                out.writeInt(sheet.scaleDenominator);
                out.writeDouble(sheet.frameX);
                out.writeDouble(sheet.frameY);
                region(out, sheet.plan);
                region(out, sheet.areas);
                region(out, sheet.openings);
                region(out, sheet.stamp);
                out.writeUTF(sheet.areaSource.name());
                out.writeUTF(sheet.areaScope.name());
                out.writeUTF(sheet.openingScope.name());
                out.writeBoolean(sheet.cutAccepted);
                out.writeUTF(sheet.stampProject);
                out.writeUTF(sheet.stampResponsible);
                out.writeUTF(sheet.stampDate);
            }
            out.flush();
            // The output is capped at the same limit that decode enforces, so text returned here
            // always passes decode's length check.
            String encoded = "v" + VERSION + ":"
                    + Base64.getEncoder().encodeToString(bytes.toByteArray());
            if (encoded.length() > MAX_CHARS) {
                throw new IllegalArgumentException("plan_sheets_store_size_budget");
            }
            return encoded;
        } catch (IOException ex) {
            // writeUTF throws for any string longer than 65 535 encoded bytes, and that failure
            // reaches the caller as IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    public static Level level(Home home, Sheet sheet) {
        // Returns the first level whose id equals the sheet's, or null when none matches.
        for (Level level : home.getLevels()) {
            if (level.getId().equals(sheet.levelId)) {
                return level;
            }
        }
        return null;
    }

    private static double margin(DataInputStream in) throws IOException {
        double value = in.readDouble();
        // Margins must lie between 0 and 500 mm; the negated tests reject NaN as well.
        if (!(value >= 0) || !(value <= 500)) {
            throw new IOException("margin");
        }
        return value;
    }

    private static Region region(DataInputStream in) throws IOException {
        // A false flag means the region is absent. Otherwise four doubles follow, in x, y, width,
        // height order, and pass through the Region checks.
        return in.readBoolean() ? new Region(in.readDouble(), in.readDouble(),
                in.readDouble(), in.readDouble()) : null;
    }

    private static void region(DataOutputStream out, Region region) throws IOException {
        // Writes the same flag-then-four-doubles form that the reading overload expects.
        out.writeBoolean(region != null);
        if (region != null) {
            out.writeDouble(region.x);
            out.writeDouble(region.y);
            out.writeDouble(region.width);
            out.writeDouble(region.height);
        }
    }
}
