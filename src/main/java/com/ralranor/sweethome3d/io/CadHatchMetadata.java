/*
 * Attaches a CadHatch to the Polyline outlines that draw its loops through string properties under
 * one prefix, and later rebuilds it. prepare makes one closed outline per loop and tags each with
 * a group id and a fingerprint; the first outline also carries the member id list and the encoded
 * hatch. rebind moves entries onto cloned outlines using per-group key prefixes, named in a comma
 * list, so one outline can serve several hatches. collect gathers both kinds of group, checks that
 * each is complete, on one level and unedited, and returns the decoded entries, the outlines they
 * use and a message for each rejected group.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stores and recovers CAD HATCH data as properties of outline polylines. */
public final class CadHatchMetadata {
    private static final String PREFIX = "zavia.cad.hatch.";
    private CadHatchMetadata() { }

    /**
     * Combines the geometry fingerprint with color, thickness and dash style. A change to any of
     * these after storing makes collect reject the group.
     */
    private static String fingerprint(Polyline outline) throws IOException {
        return CadPathMetadata.geometryFingerprint(outline)
                + ":" + outline.getColor() + ":" + outline.getThickness()
                + ":" + outline.getDashStyle();
    }

    /**
     * Each edge's start point becomes a vertex, and the closed path supplies the final edge. The
     * fingerprint is taken after color and thickness are set, so a freshly prepared outline
     * matches it.
     */
    public static List<Polyline> prepare(CadHatch hatch) throws IOException {
        String id = UUID.randomUUID().toString();
        List<Polyline> outlines = new ArrayList<Polyline>();
        for (double[][] loop : hatch.loops()) {
            float [][] points = new float[loop.length][2];
            for (int index=0; index<loop.length; index++) {
                points[index][0] = (float) loop[index][0];
                points[index][1] = (float) loop[index][1];
                // A finite double beyond float range becomes infinite when cast, so it is rejected
                // here.
                if (!Float.isFinite(points[index][0]) || !Float.isFinite(points[index][1]))
                    throw new IOException("HATCH native coordinate range");
            }
            Polyline outline = new Polyline(points); outline.setClosedPath(true);
            outline.setThickness(0.25f);
            // Color -1 maps to gray.
            outline.setColor(hatch.color < 0 ? 0x808080 : hatch.color);
            outline.setProperty(PREFIX+"group", id);
            outline.setProperty(PREFIX+"native", fingerprint(outline));
            outlines.add(outline);
        }
        StringBuilder members = new StringBuilder();
        // The member ids follow loop order. collect relies on this order to pair outlines with
        // loops. CadHatch guarantees at least one loop, so get(0) below exists.
        for (Polyline outline : outlines) { if (members.length()>0) members.append(','); members.append(outline.getId()); }
        outlines.get(0).setProperty(PREFIX+"members", members.toString());
        outlines.get(0).setProperty(PREFIX+"data", hatch.encode());
        return outlines;
    }

    /** Clears HATCH properties from the outlines and their clones, then stores each entry as a shared group on the clones. */
    public static void rebind(List<Entry> entries, Map<Polyline, Polyline> map)
            throws IOException {
        // Tracks outlines by object identity, whatever equals does.
        Set<Polyline> old = Collections.newSetFromMap(new IdentityHashMap<Polyline, Boolean>());
        for (Entry entry : entries) for (Polyline outline : entry.outlines) {
            old.add(outline); Polyline clone=map.get(outline); if (clone != null) old.add(clone);
        }
        // Copies the names before clearing, since properties change during the loop. Clearing
        // everything first, including the single-group keys from prepare, lets an outline shared
        // by several entries gather every group id afterwards.
        for (Polyline outline : old) for (String name : new ArrayList<String>(outline.getPropertyNames()))
            if (name.startsWith(PREFIX)) outline.setProperty(name, null);
        for (Entry entry : entries) {
            String id=UUID.randomUUID().toString(), prefix=PREFIX+id+".";
            List<Polyline> clones=new ArrayList<Polyline>(); StringBuilder members=new StringBuilder();
            for (Polyline source : entry.outlines) {
                // An outline with no mapping is reused itself.
                Polyline clone = map.containsKey(source)?map.get(source):source; clones.add(clone);
                if (members.length()>0) members.append(',');
                members.append(clone.getId());
                String groups=clone.getProperty(PREFIX+"groups");
                clone.setProperty(PREFIX+"groups", groups==null?id:groups+","+id);
                clone.setProperty(prefix+"native", fingerprint(clone));
            }
            clones.get(0).setProperty(prefix+"members", members.toString());
            clones.get(0).setProperty(prefix+"data", entry.hatch.encode());
        }
    }

    /** Groups outlines by their HATCH properties and validates each group; invalid groups are reported in diagnostics. */
    public static Result collect(Collection<Polyline> levelOutlines) {
        Result result=new Result();
        Map<String, List<Polyline>> groups=new LinkedHashMap<String, List<Polyline>>();
        for (Polyline outline:levelOutlines) {
            // Groups from prepare are keyed by their raw id.
            String group=outline.getProperty(PREFIX+"group");
            if (group!=null) { List<Polyline> values=groups.get(group); if(values==null){values=new ArrayList<Polyline>(); groups.put(group,values);} values.add(outline);}
        }
        for (Polyline outline:levelOutlines) {
            String shared=outline.getProperty(PREFIX+"groups");
            if (shared==null) continue;
            if (shared.length()>100000) { result.diagnostics.add("HATCH shared group budget; outlines retained"); continue; }
            // Only tokens of 36 hex digits and hyphens count. They are keyed with "shared:" so
            // they cannot collide with prepare groups.
            for (String value:shared.split(",")) if (value.matches("[0-9a-f-]{36}")) {
                String key="shared:"+value; List<Polyline> values=groups.get(key);
                if(values==null){values=new ArrayList<Polyline>(); groups.put(key,values);} values.add(outline); }
        }
        for (Map.Entry<String, List<Polyline>> group:groups.entrySet()) {
            try {
                List<Polyline> oldMembers=group.getValue();
                // Shared groups read keys under PREFIX plus id plus "."; prepare groups read keys
                // directly under PREFIX.
                String prefix=group.getKey().startsWith("shared:")?PREFIX+group.getKey().substring(7)+".":PREFIX;
                Polyline master=null; Set<String> ids=new HashSet<String>();
                Level level=oldMembers.get(0).getLevel();
                for (Polyline outline:oldMembers) {
                    // A member on another level, a repeated id or a changed fingerprint rejects
                    // the whole group. Exactly one member may carry data.
                    if (outline.getLevel()!=level || !ids.add(outline.getId())
                            || !fingerprint(outline).equals(outline.getProperty(prefix+"native")))
                        throw new IOException("Edited HATCH outline");
                    if (outline.getProperty(prefix+"data")!=null) {
                        if (master!=null) throw new IOException("Duplicate HATCH master"); master=outline; }
                }
                if (master==null || master.getProperty(prefix+"members")==null)
                    throw new IOException("Missing HATCH master");
                // The -1 limit keeps trailing empty tokens, so a stray trailing comma causes a
                // count mismatch.
                String[] ordered=master.getProperty(prefix+"members").split(",",-1);
                if (ordered.length!=oldMembers.size() || !ids.equals(new HashSet<String>(Arrays.asList(ordered))))
                    throw new IOException("Partial HATCH group");
                CadHatch hatch=CadHatch.decode(master.getProperty(prefix+"data"));
                if (hatch.loops().size()!=oldMembers.size()) throw new IOException("HATCH group loop count");
                Map<String, Polyline> byId=new HashMap<String, Polyline>();
                for(Polyline outline:oldMembers)byId.put(outline.getId(), outline);
                List<Polyline> members=new ArrayList<Polyline>();
                // The master's order pairs outline i with loop i of the decoded hatch.
                for(String id:ordered)members.add(byId.get(id));
                result.entries.add(new Entry(hatch, members)); result.members.addAll(oldMembers);
            } catch (IOException invalid) {
                result.diagnostics.add(invalid.getMessage()
                        + "; current outlines retained, original HATCH fill not reused");
            }
        }
        return result;
    }

    public static final class Entry {
        public final CadHatch hatch; public final List<Polyline> outlines;
        Entry(CadHatch hatch, List<Polyline> outlines) {
            // The outline list is copied and unmodifiable, and its index matches the hatch loop
            // index.
            this.hatch=hatch; this.outlines=Collections.unmodifiableList(new ArrayList<Polyline>(outlines)); } }
    public static final class Result {
        public final List<Entry> entries=new ArrayList<Entry>();
        /**
         * An identity set of every outline used by an accepted entry.
         */
        public final Set<Polyline> members=Collections.newSetFromMap(new IdentityHashMap<Polyline, Boolean>());
        public final List<String> diagnostics=new ArrayList<String>(); }
}
