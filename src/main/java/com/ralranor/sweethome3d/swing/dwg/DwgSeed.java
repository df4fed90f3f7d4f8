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
                bytes("CgAtDABAaogGKAYogOYn"));
        objects.put(0x02L,
                bytes("FwCNAQyAQKpCCAQnhCkEKSQpRClkKYQppCnAKmg="));
        objects.put(0x03L,
                bytes("CgAdEQBA6kBACAQnoD8v"));
        objects.put(0x04L,
                bytes("CQAdDQBBKkBIBCWgzeo="));
        objects.put(0x05L,
                bytes("DwBNDgBBakCIBCdkKeYnRiVgaZ4="));
        objects.put(0x06L,
                bytes("BgANDwBBqogA9EY="));
        objects.put(0x07L,
                bytes("BgAND4BB6ogA9Ew="));
        objects.put(0x08L,
                bytes("CQAdEABCKkBIBCLAaaI="));
        objects.put(0x09L,
                bytes("GwCtARCAQmpCiAQmRCZkJoQmpCbEJuQnBCckJ8Qo4MQa"));
        objects.put(0x0AL,
                bytes("UAGvAQqAQqpCkBAEKQQBDAEEARABfAEMATwBMAE8AUgBCkEAQwBBAEQAXwBHAFIATwBVAFAAQtBA"
                        + "EMAQQBEAF8ATABBAFkATwBVAFQAQ1BAEMAQQBEAF8ATQBBAFQARQBSAEkAQQBMAEPQQBDAEE"
                        + "ARABfAE0ATABJAE4ARQBTAFQAWQBMAEUARFBAEMAQQBEAF8AUABMAE8AVABTAEUAVABUAEkA"
                        + "TgBHAFMARJBAEMAQQBEAF8AUABMAE8AVABTAFQAWQBMAEUATgBBAE0ARQBDkEAQwBBAEQAXw"
                        + "BTAEMAQQBMAEUATABJAFMAVABEEEAQwBBAEQAXwBWAEkAUwBVAEEATABTAFQAWQBMAEUARZB"
                        + "AGMARABiAFYAYQByAGkAYQBiAGwAZQBEAGkAYwB0AGkAbwBuAGEAcgB5AIQJoBCIkIWQhhCI"
                        + "EIaQhxCHkImQiRCLgM29"));
        objects.put(0x0BL,
                bytes("CQATCoBC6pAQAghQj+g="));
        objects.put(0x0CL,
                bytes("KwA3CoBDKkCQEAQdMAGEAeQBvAHUAdAAxAEFTQBvAGQAZQBsANQAoIUQoZCfgAk2"));
        objects.put(0x0DL,
                bytes("HwAhCoBDakBQEAQhTAHQAYQBuAGQAYQByAGQAigCghRCKJoy"));
        objects.put(0x0EL,
                bytes("CQATCoBDqpAQAghQkeg="));
        objects.put(0x0FL,
                bytes("HQAxQQBD6kBQEAQZOAG8AcgBtAGEAbABqAKCFEIqoioERA=="));
        objects.put(0x10L,
                bytes("CQATCoBEKpAQAghQ+Og="));
        objects.put(0x11L,
                bytes("CQATCoBEapAQAghQ9ig="));
        objects.put(0x12L,
                bytes("CQATCoBEqpAQAghQ5yg="));
        objects.put(0x13L,
                bytes("jACTAgqAROpEEBAUCQQAwAECQQAxAECQQAyAECQQAzAECQQA0AECQQA1AECQQA2AECQQA3AECQQA"
                        + "4AECQQA5AEDQQAxADAAQNBADEAMQBA0EAMQAyAEDQQAxADMAQNBADEANABA0EAMQA1AAADoI"
                        + "UQkBCQkJEQkZCSEJKQkxCTkJQQlJCVEJYQlxCXkJgQmIl/c="));
        objects.put(0x14L,
                bytes("UQAREkBFKqAAAAMAABgtRFT7Ifk/BgtRFT7Ifk/AgAAAAAAADgP4AAAAwAA/38AAAAAAAA4L+AAA"
                        + "AMAAP9/QhTAHQAYQBuAGQAYQByAGQAowAoIaESE="));
        objects.put(0x15L,
                bytes("BwAXFABFaiCHgBJA"));
        objects.put(0x16L,
                bytes("qwBFEEBFqoAAAAAAAAJEAAAAAAAAAMEAAAAAAAAAUQAAAAAAAABRAqpgAAAAAAABJQKAAgNR9AAB"
                        + "hgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4H4AAAAAAAHgfjoA+AAAAAAAA8D8AAAAAAADwPyg"
                        + "AAAAAAAAAAAAAAAAAAAAAAAAAAAADwPwAAAAAAAPA/ampqQdBUHKgBBAGMAdABpAHYAZQB6A"
                        + "KCEKCAoGCgoAS9k="));
        objects.put(0x17L,
                bytes("xgCTAQqARepCEBAUKQwBBAE4ATgBPAFMAQwBBAEwARQBCEQASQBNAEEAUwBTAE8AQwBCEgASQBEA"
                        + "EUAVABFAFgAVABCUwAQQBZAEUAUgBFAFYAQQBMAEMTABBAFkARQBSAEUAVgBBAEwAQwBUAEw"
                        + "AQtMAEEAWQBFAFIATgBPAFQASQBGAFkAQ1MAEkARwBIAFQASQBOAEcAVQBOAEkAVABTAEJTQ"
                        + "BTAEwAVABTAEMAQQBMAEUAUAWghRCMEIyQjRCNkI4QjpCPEI+Ois"));
        objects.put(0x18L,
                bytes("EQAVQUBGKgBAzEAOgAxADoAoIuDYrg=="));
        objects.put(0x19L,
                bytes("DQAVQUBGagBATEAGgCgi4Kut"));
        objects.put(0x1AL,
                bytes("DQAVQUBGqgBATEAGgCgi4K6R"));
        objects.put(0x1BL,
                bytes("DQAVQUBG6gBATAAGgCgi4KKF"));
        objects.put(0x1CL,
                bytes("DQAVQUBHKgBATAAGgCgi4KNF"));
        objects.put(0x1DL,
                bytes("DQAVQUBHagBATAAGgCgi4KGR"));
        objects.put(0x1EL,
                bytes("DQAVQUBHqgBATIAGgCgi4Ltt"));
        objects.put(0x1FL,
                bytes("DQAVQUBH6gBATEAGgCgi4Ki5"));
        objects.put(0x20L,
                bytes("EQAWQYBIKpaBmIAdABiAHQBQRMBDlQ=="));
        objects.put(0x21L,
                bytes("GQAWQYBIapAAAAAAAAABAIGYgB0AGQAdAFBEwGJF"));
        objects.put(0x22L,
                bytes("GQAWQYBIqpAAAAAAAABRAIGYgB0AGoAdAFBEwNKJ"));
        objects.put(0x23L,
                bytes("GwAWQYBI6pAAAAAAAACRAIIYgB0AGIAYACUAUETA58U="));
        objects.put(0x24L,
                bytes("GwAWQYBJKpAAAAAAAADRAIIYgB0AGQAYACUAUETA0gU="));
        objects.put(0x25L,
                bytes("GwAWQYBJapAAAAAAAADlAIIYgB0AGQAagCUAUETAygU="));
        objects.put(0x26L,
                bytes("GwAWQYBJqpAAAAAAAAElAIIYgB0AGoAYACUAUETAvmw="));
        objects.put(0x27L,
                bytes("HQAWQYBJ6pAAAAAAAAFlAIKYgB0AGIAYABgALQBQRMAe0w=="));
        objects.put(0x28L,
                bytes("HQAWQYBKKpAAAAAAAAGlAIKYgB0AGQAYABgALQBQRMDffg=="));
        objects.put(0x29L,
                bytes("HQAWQYBKapAAAAAAAQG9AIKYgB0AGQAagBgALQBQRMAgNg=="));
        objects.put(0x2AL,
                bytes("HQAWQYBKqpAAAAAAAQH9AIKYgB0AGoAYABgALQBQRMDTDA=="));
        objects.put(0x2BL,
                bytes("HAAfDkBK6qQQBB0IAeQBMAGEAeQBlAHIAnwAoIKoAN6f"));
        objects.put(0x2CL,
                bytes("HwAWQYBLKpAAAAAAAQI9AIMYgB0AGIAYABgAGAA1AFBEwPgd"));
        objects.put(0x2DL,
                bytes("LQAdDUBLaomAAzMzMzMzPDP0IUwB0AGEAbgBkAGEAcgBkAEDdAB4AHQAsYAoIIoAlWY="));
        objects.put(0x2EL,
                bytes("GQAWQYBLqoAAAAAAAAAEBIGZAB0AGIAdAFBEwO/4"));
        objects.put(0x2FL,
                bytes("GQAWQYBL6oAAAAAAAAFEBIGagB0AGIAdAFBEwCPg"));
        objects.put(0x30L,
                bytes("GwAWQYBMKoAAAAAAAAJEBIIYgBgAHQAYgCUAUETAKEU="));
        objects.put(0x31L,
                bytes("HQAWQYBMaoAAAAAAAAWUBIKYgBgAGAAdABiALQBQRMAacA=="));
        objects.put(0x32L,
                bytes("FAAbEMBMqoAQRBAEMAQQBEAEoAoISoCA1w=="));
        objects.put(0x33L,
                bytes("IAAbEMBM6oAQpBAEMAQQBEAF8AUABTAEUAWABUAKoAoISoBFqA=="));
        objects.put(0x34L,
                bytes("IAAbEMBNKoAQpBAGMAYQBkAEEAbgBuAG8AUABPAKoAoISoBJHA=="));
        objects.put(0x35L,
                bytes("KAAbEMBNaoAQ5BAGMAYQBkAEEAbgBuAG8AdABhAHQAaQB2AGUA6gCghKgJ+h"));
        objects.put(0x36L,
                bytes("MAAbEMBNqoARJBAEMAQQBEAF8ARABTAFQAWQBMAEUAXwBEAEkATQBKAEEARwAqAaCEqARrs="));
        objects.put(0x37L,
                bytes("MgAbEMBN6oARNBAEMAQQBEAF8ARABTAFQAWQBMAEUAXwBEAEkATQBUAEEATABOADoBoISoA3rQ=="));
        objects.put(0x38L,
                bytes("KgAbEMBOKoAQ9BAEMAQQBEAF8ATQBMAEUAQQBEAEUAUgBWAEUAUgD6AKCEqAbkk="));
        objects.put(0x39L,
                bytes("MAAbEMBOaoARJBAEMAQQBEAF8ATgBBAFYAXwBWAEMARABJAFMAUABMAEEAWQAqAaCEqAJfU="));
        objects.put(0x3AL,
                bytes("HAAfDkBOqqQQBB0IAeQBCAGwAbwBjAGsAnwAoIKoAO3o"));
        objects.put(0x3BL,
                bytes("NwAfDkBO6qQQBCkMAbwBuAHQAaQBuAHUAbwB1AHMAQpTAG8AbABpAGQAIABsAGkAbgBlAFQBoIKo"
                        + "AMS6"));
        objects.put(0x3CL,
                bytes("GgBFDMBPKo8AOAcAAMMAQEwABoAoIEoKCgonagAdcA=="));
        objects.put(0x3DL,
                bytes("sQBmEUBPapJqZmZmZmbk/AAAAAAAAOQ/AAAAAAAAA5AAAAAAAAAPQ/qkGC1EVPsh6T+gAAADDAAE"
                        + "BQigzMzMzMzPDPwK16NwPQq3PyamZmZmZm5PxmZmZmZmY5QGQAAAAAAADkP4gYQAAABhgEAA"
                        + "AAYYBAAAAGGASDIEgSB0gSXUSEUQMo/v8/v8hCmAOgAwgDcAMgAwgDkAMgAgh4AHwAQADaAV"
                        + "bQBQQNQUS1QUFBQUFBQAmxE="));
        objects.put(0x3EL,
                bytes("LAAbEMBPqoARBBAGMAQwBtAFQAcgBhAG4AcwBwAGEAcgBlAG4AYwB5AAoBoISoDAgA=="));
        objects.put(0x3FL,
                bytes("3QBNFIBP6iwBqoAAAAAABAekAAAAAAACQckCkBqqWakCCwBkBqAAAAAAAAAAAAAAAAAAAAAAAAAA"
                        + "AAQHpAAAAAAACQckCpqahAjLV4Ha8VRBAjLV4Ha8VRBAjLV4Ha8VRBAjLV4Ha8VxBAjLV4Ha"
                        + "8VxBAjLV4Ha8VxKQtuAG8AbgBlAF8AZABlAHYAaQBjAGUARtJAFMATwBfAEEAMwBfACgANAA"
                        + "yADAALgAwADAAXwB4AF8AMgA5ADcALgAwADAAXwBNAE0AKQCQVNAG8AZABlAGwA0gKghiggI"
                        + "KAgKCgC6OA=="));
        objects.put(0x40L,
                bytes("LgBNDEBQKoFUAUAUMKgBNAG8AZABlAGwAXwBTAHAAYQBjAGUArOAKCAqBigmKEon4Oum"));
        objects.put(0x41L,
                bytes("KAAjAQBQYVoAAIdQwqAE0AbwBkAGUAbABfAFMAcABhAGMAZQDKAKCgKJ4FWJ"));
        objects.put(0x42L,
                bytes("DQAlAUBQoVoAAIdIKAongKsw"));
        objects.put(0x43L,
                bytes("4wBNFIBQ6iwAqoAAAAAABAekAAAAAAACQckCkBkFqlmpAgsAUBQGoAAAAAAAAAAAAAAAAAAAAAAA"
                        + "AAAABAekAAAAAAAJByQKmpqECMtXgdrxVEECMtXgdrxVEECMtXgdrxVEECMtXgdrxXEECMtX"
                        + "gdrxXEECMtXgdrxXEpC24AbwBuAGUAXwBkAGUAdgBpAGMAZQBG0kAUwBPAF8AQQAzAF8AKAA"
                        + "0ADIAMAAuADAAMABfAHgAXwAyADkANwAuADAAMABfAE0ATQApAJB0wAYQB5AG8AdQB0ADEA8"
                        + "gKghiggIKIgKCgBpZw=="));
        objects.put(0x44L,
                bytes("LgBNDEBRKoFUAUAUMKgBQAGEAcABlAHIAXwBTAHAAYQBjAGUArOAKCAqBiimKMooYG10"));
        objects.put(0x45L,
                bytes("KAAjAQBRYVoAAIdQwqAFAAYQBwAGUAcgBfAFMAcABhAGMAZQDKAKCiKJ4N6+"));
        objects.put(0x46L,
                bytes("DQAlAUBRoVoAAIdIKIongK4k"));
        objects.put(0x47L,
                bytes("SAAbEMBR6oAR5BAEMAQQBEAF8ARQBYAEUATQBQAFQAXwBGAFIATwBNAF8AQwBBAEQAXwBTAFQAQQ"
                        + "BOAEQAQQBSAEQAUwDqAaCEqAl60="));
        objects.put(0x48L,
                bytes("IgBFDMBSKo8AOAcAAMMAQVXAEEATABMAFMAWgCggSgoKCidqABgT"));
        objects.put(0x49L,
                bytes("KABFDMBSao8AOAcAAMMAQhPAFAARQBOAEkATgBHAFMAigCggSgoKCidqANPO"));
        objects.put(0x4AL,
                bytes("KgBFDMBSqo8AOAcAAMMAQlGAFUAUgBOAEkAVABVAFIARQCaAKCBKCgoKJ2oAe1w="));
        objects.put(0x4BL,
                bytes("IgBFDMBS6o8AOAcAAMMAQVSAE8ATwBNAFMAWgCggSgoKCidqAHod"));
        objects.put(0x4CL,
                bytes("IABFDMBTKo8AOAcAAMMAQRUAEUAWABUAEoAoIEoKCgonagDo2A=="));
        objects.put(0x4DL,
                bytes("IgBFDMBTao8AOAcAAMMAQVMAEkATgBFAFMAWgCggSgoKCidqALS1"));
        objects.put(0x4EL,
                bytes("LABFDMBTqo8AOAcAAMMAQpEAEkATQBFAE4AUwBJAE8ATgBTAKoAoIEoKCgonagCLYQ=="));
        objects.put(0x4FL,
                bytes("iQArDkBT6oCtejcD0Ktz9BAiamZmZmZmpP4AAAAAAAAAAAAAAAAAAAAAaHsUrkfheqS/gAAAAAAA"
                        + "AAAAAAAAAAAAABpBkQAQQBTAEgARQBEAEZTgBhAHQAaQB2AGUAIABzAHkAbQBiAG8AbAAgAG"
                        + "QAYQBzAGgAZQBkACAAbABpAG4AZQAEAqCCqCgoDqbA=="));
        return objects;
    }

    static List<DwgFileContainer.Section> sections(byte[] objects, byte[] handles, int objectCount) {
        List<DwgFileContainer.Section> sections = new ArrayList<>();
        sections.add(new DwgFileContainer.Section("AcDb:Header",
                bytes("z3sfI/3eOKlffGi4Tm0zXx0DAAAAAAAAYxYAAAAAAOAD9+q6EqjFmkNEBMwLQJBqQGqqpCEGQZBk"
                        + "GQZBkDUaUBBJMkMzMzMzMzwz8mpmZmZmZqT8mpmZmZmZuT+qqqqgAAAAAAADgP1GCJJQCGCJ"
                        + "JQCqqoAAAAwAADBQAAqhAjLV4Ha8VRBAjLV4Ha8VRBAjLV4Ha8VRBAjLV4Ha8VxBAjLV4Ha8"
                        + "VxBAjLV4Ha8VxAAAAAAAAAAAAAAAAAAAAAAAAAAAAEB6QAAAAAAAkHJAqmpqqqqqqqoQIy1e"
                        + "B2vFUQQIy1eB2vFUQQIy1eB2vFUQQIy1eB2vFcQQIy1eB2vFcQQIy1eB2vFcQAAAAAAAAAAA"
                        + "AAAAAAAAAAAAAAAAAARUAzMzMzM7M9QKpqaqqqqqqSamZmZmZm5PwAAAAAAADkPwAAAAAAAA"
                        + "OQAAAAAAAAD0P6pBgtRFT7Iek/oAAAAwwABAUIoMzMzMzMzwz8CtejcD0Ktz8mpmZmZmZuT8"
                        + "ZmZmZmZmOUBkAAAAAAAA5D+IGEAAAAYYBAAAAGGAQAAABhgEgyBIEgdIEl1EhFEDKP7/P7/Q"
                        + "FRgdKgAAQafwABAgEAAEBAEBAABUAAAAAAAAACAAAAAAAAAJKAAAAAAAAAACAAAAAAAAAJKB"
                        + "AICAAAAAAAACiAAAAAAAAAKiADBaiKn2Q/J+DBaiKn2Q/J/SDgJ7FC5H4XKhIB4U+Mlm8yvY"
                        + "EYHB//4CAgQFgBAADDAACqkBbQCpBGEAYwBhAGQAQQ8AD4AIABtAKqSZ7ADMAQQA1AEUANAB"
                        + "BADcAQgAtADAARgAyAEMALQA0AEUANgBEAC0AOQBCADEAQQAtADcAQwA4AEQAMgBFADQARgA"
                        + "2AEEAMQAwAH0ASZ7AEYAQQBFAEIAMQBDADMAMgAtAEUAMAAxADkALQAxADEARAA1AC0AOQAy"
                        + "ADkAQgAtADAAMABDADAARABGADIANQA2AEUAQwA0AH0ApQFqJ4olqiVqCieqIooKCgoKCgol"
                        + "qgoKCgoKCgYgJiBGIIYgpiDGIOYhCiEmIGohaiGqIUohiiHKIeoiCiIqIkoKKIooCiVqJ0on"
                        + "agoKAKsuMITg3AIhx1agg5dHsZLMoA=="), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Classes",
                bytes("jaHEuMSp+MXA3PRf58+2ikgBAAAAAAAAGQoAAD2AQAAnoAw8wFAao9QGHmAoRVHsAkCCDzAUQqkR"
                        + "TwBiAGoAZQBjAHQARABCAFgAIABDAGwAYQBzAHMAZQBzAEZQQBjAEQAYgBEAGkAYwB0AGkAb"
                        + "wBuAGEAcgB5AFcAaQB0AGgARABlAGYAYQB1AGwAdABE0EAQwBEAEIARABJAEMAVABJAE8ATg"
                        + "BBAFIAWQBXAEQARgBMAFQARFPAGIAagBlAGMAdABEAEIAWAAgAEMAbABhAHMAcwBlAHMARFB"
                        + "AGMARABiAEQAaQBjAHQAaQBvAG4AYQByAHkAVgBhAHIAQ1EAEkAQwBUAEkATwBOAEEAUgBZA"
                        + "FYAQQBSAERTwBiAGoAZQBjAHQARABCAFgAIABDAGwAYQBzAHMAZQBzAEJQQBjAEQAYgBTAGM"
                        + "AYQBsAGUAQVTAEMAQQBMAEUACgmA7wNyXjtHO1YHOj8jC6AYMEl1"), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:SummaryInfo",
                bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAYIklAAAAAABgiSUAAAAAAAAAAAAAAAAAAAA="), 0x100, false));
        sections.add(new DwgFileContainer.Section("AcDb:Preview",
                bytes("HyVtB9Q2KCidV8o/nUQQKwEAAAAA4NqS+CvJ19diqDXAYrvv1A=="), 0x400, false));
        sections.add(new DwgFileContainer.Section("AcDb:AppInfo",
                bytes("AwAAABAAQQBwAHAASQBuAGYAbwBEAGEAdABhAEwAaQBzAHQAAAADAAAAAAAAAAAAAAAAAAAAAAAA"
                        + "AAQAMQAuADAAAAAAAAAAAAAAAAAAAAAAAAAABgBaAGEAdgBpAGEAAAAAAAAAAAAAAAAAAAAA"
                        + "AAAAggA8AFAAcgBvAGQAdQBjAHQASQBuAGYAbwByAG0AYQB0AGkAbwBuACAAbgBhAG0AZQAg"
                        + "AD0AIgBaAGEAdgBpAGEAIgAgAGIAdQBpAGwAZABfAHYAZQByAHMAaQBvAG4APQAiADEALgAw"
                        + "ACIAIAByAGUAZwBpAHMAdAByAHkAXwB2AGUAcgBzAGkAbwBuAD0AIgAxAC4AMAAiACAAaQBu"
                        + "AHMAdABhAGwAbABfAGkAZABfAHMAdAByAGkAbgBnAD0AIgBaAGEAdgBpAGEAIgAgAHIAZQBn"
                        + "AGkAcwB0AHIAeQBfAGwAbwBjAGEAbABlAEkARAA9ACIAMQAwADQANgA"
                        + "iAC8APgAAAA=="), 0x80, false));
        sections.add(new DwgFileContainer.Section("AcDb:FileDepList", bytes("AAAAAAAAAAA="), 0x80, false));
        sections.add(new DwgFileContainer.Section("AcDb:RevHistory", bytes("AAAAAAAAAAAAAAAA"), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:AuxHeader",
                bytes("/3cBHwB9AAEAAAD/////AQAAAAAAAAAfAH0AHwB9AAQAZQUAAAAAAgABAAAAAAAAAAAAAAAAAAAB"
                        + "AAACAAYAYIklAAAAAABgiSUAAAAAAAAABQAAAAAAAAABAAAAAAAAAAAAAAAAAAEAAAAAAAAA"
                        + "AAAAAAAAAAAAAAAA"), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:AcDbObjects", objects, 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:ObjFreeSpace", freeSpace(objectCount), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Template", bytes("AAABAA=="), 0x7400, true));
        sections.add(new DwgFileContainer.Section("AcDb:Handles", handles, 0x7400, true));
        return sections;
    }

    private static byte[] freeSpace(int objectCount) {
        byte[] freeSpace = bytes("AAAAAAAAAABgiSUAAAAAAAAAAAAEMgAAAAAAAABkAAAAAAAAAAACAAAAAAAA/////"
                + "wAAAAA=");
        ByteBuffer.wrap(freeSpace).order(ByteOrder.LITTLE_ENDIAN).putInt(4, objectCount);
        return freeSpace;
    }

    private static byte[] bytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
