/*
 * Records a home's state as a sorted map from text keys to text values, then turns two such
 * snapshots into a report of what changed. snapshot walks the home's own properties, then each
 * object returned by NativeIdIntegrity.objects with its description, its properties and the
 * content behind models, icons, textures and background images, and finally the environment
 * textures and the home background. finish takes a fresh snapshot, diffs it against an earlier
 * one, and stores the report and an incomplete flag on the home as properties. Properties under
 * the recovery prefix are left out of snapshots, so what finish writes never shows up in a later
 * diff.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.BackgroundImage;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeMaterial;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.NativeIdIntegrity;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.TextureImage;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.URLContent;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class HomeRecoveryReport {
    private HomeRecoveryReport() { }

    public static Map<String, String> snapshot(Home home) {
        Map<String, String> result = new TreeMap<String, String>();
        for (String name : home.getPropertyNames()) {
            if (!name.startsWith("zavia.recovery.")) {
                result.put("home/property/" + name, String.valueOf(home.getProperty(name)));
            }
        }
        for (HomeObject object : NativeIdIntegrity.objects(home)) {
            // Keys combine the runtime simple class name and the id, for example
            // "Wall/w1/leftTexture"; two objects with the same class and id share keys, and the
            // later one's values overwrite the earlier one's.
            String key = object.getClass().getSimpleName() + '/' + object.getId();
            result.put(key + "/object", NativeIdIntegrity.describe(object));
            properties(result, key, object);
            if (object instanceof HomePieceOfFurniture) {
                HomePieceOfFurniture item = (HomePieceOfFurniture)object;
                content(result, key + "/model", item.getModel());
                content(result, key + "/icon", item.getIcon());
                content(result, key + "/planIcon", item.getPlanIcon());
                texture(result, key + "/texture", item.getTexture());
                HomeMaterial [] materials = item.getModelMaterials();
                if (materials != null) {
                    // The array index goes into the key and null materials are skipped, so indices
                    // can have gaps.
                    for (int i = 0; i < materials.length; i++) {
                        if (materials [i] != null) {
                            texture(result, key + "/material/" + i, materials [i].getTexture());
                        }
                    }
                }
            } else if (object instanceof Wall) {
                texture(result, key + "/leftTexture", ((Wall)object).getLeftSideTexture());
                texture(result, key + "/rightTexture", ((Wall)object).getRightSideTexture());
            } else if (object instanceof Room) {
                texture(result, key + "/floorTexture", ((Room)object).getFloorTexture());
                texture(result, key + "/ceilingTexture", ((Room)object).getCeilingTexture());
            } else if (object instanceof Level) {
                background(result, key + "/background", ((Level)object).getBackgroundImage());
            }
        }
        texture(result, "environment/groundTexture", home.getEnvironment().getGroundTexture());
        texture(result, "environment/skyTexture", home.getEnvironment().getSkyTexture());
        background(result, "home/background", home.getBackgroundImage());
        return result;
    }

    private static void properties(Map<String, String> result, String key, HomeObject object) {
        for (String name : object.getPropertyNames()) {
            if (!name.startsWith("zavia.recovery.")) {
                result.put(key + "/property/" + name, String.valueOf(object.getProperty(name)));
            }
        }
    }

    private static void background(Map<String, String> result, String key, BackgroundImage background) {
        if (background != null) {
            content(result, key, background.getImage());
        }
    }

    private static void texture(Map<String, String> result, String key, TextureImage texture) {
        if (texture != null) {
            content(result, key, texture.getImage());
        }
    }

    /**
     * Records where content comes from rather than its bytes: the entry name for archive-held URL
     * content, the URL otherwise, and only the class name for any other Content type, so two
     * different contents of the same class compare equal.
     */
    private static void content(Map<String, String> result, String key, Content content) {
        if (content == null) {
            return;
        }
        if (content instanceof URLContent) {
            URLContent url = (URLContent)content;
            result.put(key, url.isJAREntry() ? "ZIP entry: " + url.getJAREntryName()
                : "External/resource: " + url.getURL());
        } else {
            result.put(key, content.getClass().getName());
        }
    }

    /**
     * before is expected to be a snapshot of the same home taken earlier; the archive report text
     * is appended as is, with no separator added.
     */
    public static String finish(Home home, Map<String, String> before, String nativeIdChoice) {
        Map<String, String> after = snapshot(home);
        StringBuilder report = new StringBuilder("Zavia recovery report\n");
        String archive = home.getProperty("zavia.recovery.archiveReport");
        if (archive != null) {
            report.append(archive);
        }
        report.append("Native choice: ").append(nativeIdChoice).append('\n');
        // The union of both key sets in sorted order; a key present only in before prints
        // "[removed]" as its new value, and a key present only in after prints "[absent]" as its
        // old value.
        Set<String> all = new TreeSet<String>(before.keySet());
        all.addAll(after.keySet());
        for (String key : all) {
            String oldValue = before.get(key);
            String newValue = after.get(key);
            if (!Objects.equals(oldValue, newValue)) {
                report.append(key).append(" : ")
                    .append(oldValue == null ? "[absent]" : oldValue)
                    .append(" -> ")
                    .append(newValue == null ? "[removed]" : newValue)
                    .append('\n');
            }
        }
        report.append("Partial recovery. Save a NEW copy; original protected.\n")
            .append("Removed IDs and references above are not reassigned to lookalike objects.\n")
            .append("Opaque properties are retained, not interpreted or silently rewritten; validate their dependents.\n");
        // Written after the diff and under the excluded prefix, so neither property affects this
        // report or later snapshots.
        home.setProperty("zavia.recovery.report", report.toString());
        home.setProperty("zavia.recovery.incomplete", "true");
        return report.toString();
    }
}
