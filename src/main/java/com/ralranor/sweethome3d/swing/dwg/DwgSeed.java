package com.ralranor.sweethome3d.swing.dwg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed objects and sections used to write DWG files.
 */
final class DwgSeed {
    static final int MAINTENANCE = 125;
    static final long FIRST_DYNAMIC_HANDLE = 0x10000;
    static final long MODEL = 0x40;
    static final long PAPER = 0x44;
    static final long BLOCKCONTROL = 0x01;
    static final long DIMENSIONCONTROL = 0x03;
    static final long DIMENSIONSTYLE = 0x3D;
    static final long TEXTSTYLE = 0x2D;
    static final long MODELBEGIN = 0x41;
    static final long MODELEND = 0x42;
    static final long MODELLAYOUT = 0x3F;

    private DwgSeed() {
    }

    static Map<String, Long> layers() {
        Map<String, Long> layers = new LinkedHashMap<>();
        layers.put("0", 0x3CL);
        layers.put("WALLS", 0x48L);
        layers.put("OPENINGS", 0x49L);
        layers.put("FURNITURE", 0x4AL);
        layers.put("ROOMS", 0x4BL);
        layers.put("TEXT", 0x4CL);
        layers.put("LINES", 0x4DL);
        layers.put("DIMENSIONS", 0x4EL);
        return layers;
    }

    static Map<String, Long> lineTypes() {
        Map<String, Long> lineTypes = new LinkedHashMap<>();
        lineTypes.put("ByLayer", 0x2BL);
        lineTypes.put("ByBlock", 0x3AL);
        lineTypes.put("Continuous", 0x3BL);
        lineTypes.put("DASHED", 0x4FL);
        return lineTypes;
    }

    static LinkedHashMap<Long, byte[]> objects() {
        LinkedHashMap<Long, byte[]> objects = new LinkedHashMap<>();
        objects.put(0x01L,
                bytes(""));
        objects.put(0x02L,
                bytes(""));
        objects.put(0x03L,
                bytes(""));
        objects.put(0x04L,
                bytes(""));
        objects.put(0x05L,
                bytes(""));
        objects.put(0x06L,
                bytes(""));
        objects.put(0x07L,
                bytes(""));
        objects.put(0x08L,
                bytes(""));
        objects.put(0x09L,
                bytes(""));
        objects.put(0x0AL,
                bytes(""));
        objects.put(0x0BL,
                bytes(""));
        objects.put(0x0CL,
                bytes(""));
        objects.put(0x0DL,
                bytes(""));
        objects.put(0x0EL,
                bytes(""));
        objects.put(0x0FL,
                bytes(""));
        objects.put(0x10L,
                bytes(""));
        objects.put(0x11L,
                bytes(""));
        objects.put(0x12L,
                bytes(""));
        objects.put(0x13L,
                bytes(""));
        objects.put(0x14L,
                bytes(""));
        objects.put(0x15L,
                bytes(""));
        objects.put(0x16L,
                bytes(""));
        objects.put(0x17L,
                bytes(""));
        objects.put(0x18L,
                bytes(""));
        objects.put(0x19L,
                bytes(""));
        objects.put(0x1AL,
                bytes(""));
        objects.put(0x1BL,
                bytes(""));
        objects.put(0x1CL,
                bytes(""));
        objects.put(0x1DL,
                bytes(""));
        objects.put(0x1EL,
                bytes(""));
        objects.put(0x1FL,
                bytes(""));
        objects.put(0x20L,
                bytes(""));
        objects.put(0x21L,
                bytes(""));
        objects.put(0x22L,
                bytes(""));
        objects.put(0x23L,
                bytes(""));
        objects.put(0x24L,
                bytes(""));
        objects.put(0x25L,
                bytes(""));
        objects.put(0x26L,
                bytes(""));
        objects.put(0x27L,
                bytes(""));
        objects.put(0x28L,
                bytes(""));
        objects.put(0x29L,
                bytes(""));
        objects.put(0x2AL,
                bytes(""));
        objects.put(0x2BL,
                bytes(""));
        objects.put(0x2CL,
                bytes(""));
        objects.put(0x2DL,
                bytes(""));
        objects.put(0x2EL,
                bytes(""));
        objects.put(0x2FL,
                bytes(""));
        objects.put(0x30L,
                bytes(""));
        objects.put(0x31L,
                bytes(""));
        objects.put(0x32L,
                bytes(""));
        objects.put(0x33L,
                bytes(""));
        objects.put(0x34L,
                bytes(""));
        objects.put(0x35L,
                bytes(""));
        objects.put(0x36L,
                bytes(""));
        objects.put(0x37L,
                bytes(""));
        objects.put(0x38L,
                bytes(""));
        objects.put(0x39L,
                bytes(""));
        objects.put(0x3AL,
                bytes(""));
        objects.put(0x3BL,
                bytes(""));
        objects.put(0x3CL,
                bytes(""));
        objects.put(0x3DL,
                bytes(""));
        objects.put(0x3EL,
                bytes(""));
        objects.put(0x3FL,
                bytes(""));
        objects.put(0x40L,
                bytes(""));
        objects.put(0x41L,
                bytes(""));
        objects.put(0x42L,
                bytes(""));
        objects.put(0x43L,
                bytes(""));
        objects.put(0x44L,
                bytes(""));
        objects.put(0x45L,
                bytes(""));
        objects.put(0x46L,
                bytes(""));
        objects.put(0x47L,
                bytes(""));
        objects.put(0x48L,
                bytes(""));
        objects.put(0x49L,
                bytes(""));
        objects.put(0x4AL,
                bytes(""));
        objects.put(0x4BL,
                bytes(""));
        objects.put(0x4CL,
                bytes(""));
        objects.put(0x4DL,
                bytes(""));
        objects.put(0x4EL,
                bytes(""));
        objects.put(0x4FL,
                bytes(""));
        return objects;
    }

    static List<DwgFileContainer.Section> sections(byte[] objects, byte[] handles, int nextHandles) {
        List<DwgFileContainer.Section> sections = new ArrayList<>();
        sections.add(new DwgFileContainer.Section("AcDb:Header",
                bytes(""), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Classes",
                bytes(""), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:SummaryInfo",
                bytes(""), 0x100, false));
        sections.add(new DwgFileContainer.Section("AcDb:Preview",
                bytes(""), 0x400, false));
        sections.add(new DwgFileContainer.Section("AcDb:AppInfo",
                bytes(""), 0x80, false));
        sections.add(new DwgFileContainer.Section("", bytes(""), 0x80, false));
        sections.add(new DwgFileContainer.Section("", bytes(""), 0x7400, true));
        sections.add(new DwgFileContainer.Section("",
                bytes(""), 0x7400, true));
        sections.add(new DwgFileContainer.Section("", objects, 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:ObjFreeSpace", freeSpace(nextHandles), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Template", bytes(""), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Handles", handles, 0x7400, true));
        return sections;
    }

    private static byte[] freeSpace(int nextHandles) {
        byte[] freeSpace = bytes("");
        ByteBuffer.wrap(freeSpace).order(ByteOrder.LITTLE_ENDIAN).putInt(4, nextHandles);
        return freeSpace;
    }

    private static byte[] bytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
