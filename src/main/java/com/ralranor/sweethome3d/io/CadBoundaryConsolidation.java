/*
 * Merges redundant CAD boundary geometry in an imported selection. It covers hatch outline loops,
 * flat closed polylines and loose two-point segments that trace the same ring, folding each set
 * into one contour per boundary family. consolidate first builds Boundary families from hatch
 * loops, merging equal rings from different hatches, and from standalone closed polylines. It then
 * buckets open segments by layer, style, source directory and block path, and looks for exactly
 * one bucket that closes each family's ring edge by edge. All work draws from one shared Budget,
 * and all provenance is encoded before any polyline or the selection list is changed, so a budget
 * or encoding failure leaves the input untouched while cancellation propagates.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CadBoundaryConsolidation
{
    /**
     * Prefix of the two properties written on consolidated contours: "sources" holds the Base64
     * record from origins, "sourceIds" the ';'-joined source ids.
     */
    private static final String BOUNDARY_PREFIX = "zavia.cad.boundary.";
    private CadBoundaryConsolidation() { }

    private static String directoryOf(String sourceId)
    { // Source id prefix up to its last slash, or empty.
        if(sourceId == null)
        {
            return "";
        }
        // For "plans/a/part.dxf" this yields "plans/a/", so entities from one source directory
        // share an instance key.
        int separator = sourceId.lastIndexOf('/');
        return separator < 0 ? "" : sourceId.substring(0, separator + 1);
    }

    /**
     * Style signature compared between families and segments and embedded in segment keys; a
     * missing layer-style property contributes the text "null" rather than failing.
     */
    private static String style(Polyline line)
    {
        return line.getColor() + ":" + line.getThickness() + ":"
                + line.getDashStyle() + ":"
                + line.getProperty("zavia.cad.layer.style");
    }

    private static boolean near(double[] a, double[] b)
    {
        // Tolerance is 128 ulps of the largest coordinate magnitude, never below 128 ulps of 1:
        // near the origin about 2.8e-14, for coordinates around 1000 it is 128 × 2^-43 ≈ 1.46e-11,
        // so the test scales with double precision instead of using a fixed distance; only x and y
        // are compared, so 3D points can be passed directly.
        double scale = Math.max(1, Math.max(Math.max(Math.abs(a[0]),
                Math.abs(a[1])), Math.max(Math.abs(b[0]), Math.abs(b[1]))));
        double epsilon = 128 * Math.ulp(scale);
        return Math.hypot(a[0] - b[0], a[1] - b[1]) <= epsilon;
    }

    private static List<double[]> ring(List<double[]> points, Budget budget)
            throws IOException
    { // Removes repeated, closing and collinear vertices.
        List<double[]> result = new ArrayList<double[]>();
        for(double[] point : points)
        {
            budget.step();
            if(result.isEmpty() || !near(result.get(result.size() - 1), point))
            {
                result.add(point);
            }
        }
        // A ring that repeats its start point at the end loses that last copy, so rings compare by
        // distinct vertices only.
        if(result.size() > 1 && near(result.get(0), result.get(result.size() - 1)))
        {
            result.remove(result.size() - 1);
        }
        // The scan restarts after each removal because indices shift, and it stops at three
        // vertices so a triangle is never reduced further; each vertex tested costs one budget
        // step.
        for(boolean changed = true; changed && result.size() > 3;)
        { // Drop a vertex lying on the segment between its neighbours.
            changed = false;
            for(int i = 0; i < result.size(); i++)
            {
                budget.step();
                double[] previous = result.get((i + result.size() - 1)
                        % result.size());
                double[] current = result.get(i);
                double[] next = result.get((i + 1) % result.size());
                double dx = next[0] - previous[0];
                double dy = next[1] - previous[1];
                double length = Math.hypot(dx, dy);
                // Coinciding neighbours give no segment to project onto, so the vertex is kept.
                if(length == 0)
                {
                    continue;
                }
                // projection is the parameter t of the vertex's foot on previous→next; for
                // (0,0),(1,0),(2,0) t is 0.5 and the foot (1,0) equals the vertex, so it is
                // dropped.
                double projection = ((current[0] - previous[0]) * dx
                        + (current[1] - previous[1]) * dy) / (length * length);
                if(projection >= 0 && projection <= 1 && near(current,
                        new double[] {previous[0] + projection * dx,
                                previous[1] + projection * dy}))
                {
                    result.remove(i);
                    changed = true;
                    break;
                }
            }
        }
        return result;
    }

    private static boolean sameRing(List<double[]> first, List<double[]> second,
            Budget budget) throws IOException
    { // Compares rings regardless of start vertex and orientation.
        // Rings of fewer than three vertices never match, so degenerate loops are never merged.
        if(first.size() != second.size() || first.size() < 3)
        {
            return false;
        }
        // Every vertex of second that is near first's start is tried as an alignment point.
        for(int offset = 0; offset < second.size(); offset++)
        {
            budget.step();
            if(!near(first.get(0), second.get(offset)))
            {
                continue;
            }
            // Step 1 walks second forward from offset, -1 backward; for first A,B,C and second
            // C,B,A, offset 2 with step -1 visits indices 1 then 0, i.e. B then A, so reversed
            // rings match.
            for(int step : new int[] {1, -1})
            {
                boolean same = true;
                for(int i = 1; i < first.size(); i++)
                {
                    budget.step();
                    if(!near(first.get(i), second.get(
                            (offset + step * i + second.size())
                                    % second.size())))
                    {
                        same = false;
                        break;
                    }
                }
                if(same)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static String key(Polyline line)
    {
        // Grouping key for loose segments: two segments share a bucket only when layer, style
        // signature, source directory and block path all agree.
        return line.getProperty("zavia.cad.layer") + '\n'
                + style(line) + '\n'
                + directoryOf(line.getProperty("zavia.cad.sourceId")) + '\n'
                + line.getProperty("zavia.cad.blockPath");
    }

    /**
     * Serializes each line's id and every property as a versioned binary record (format 1, line
     * count, then per line the id, property count, each name and a length-prefixed UTF-8 value)
     * and returns it as Base64; over 4,000,000 bytes throws IOException, and writeUTF throws
     * UTFDataFormatException, also an IOException, for an id or name above 65535 encoded bytes,
     * both handled by consolidate as a limit.
     */
    private static String origins(List<Polyline> lines) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeInt(1);
        output.writeInt(lines.size());
        for(Polyline line : lines)
        {
            output.writeUTF(line.getId());
            output.writeInt(line.getPropertyNames().size());
            for(String name : line.getPropertyNames())
            {
                output.writeUTF(name);
                byte[] value = line.getProperty(name).getBytes("UTF-8");
                output.writeInt(value.length);
                output.write(value);
            }
        }
        output.close();
        if(buffer.size() > 4000000)
        {
            throw new IOException("CAD boundary provenance budget");
        }
        return java.util.Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    /**
     * Mutates selectables in place, adding new hatch contours and removing every polyline mapped
     * to a replacement, and appends one summary or failure message; an interrupted thread surfaces
     * as InterruptedIOException and is rethrown, while any other IOException leaves selectables
     * untouched.
     */
    public static void consolidate(List<Selectable> selectables,
            List<String> messages) throws IOException
    {
        List<Polyline> lines = new ArrayList<Polyline>();
        for(Selectable selectable : selectables)
        {
            if(selectable instanceof Polyline)
            {
                lines.add((Polyline)selectable);
            }
        }
        // held supplies the hatch entries and the member set used below to keep hatch-held
        // polylines out of the standalone and segment phases.
        CadHatchMetadata.Result held = CadHatchMetadata.collect(lines);
        // Imported point lists keyed by identity, so equal-valued Polylines stay distinct; null
        // lists are skipped by the later phases.
        Map<Polyline, List<double[]>> source =
                new IdentityHashMap<Polyline, List<double[]>>();
        for(Polyline line : lines)
        {
            source.put(line, CadPathMetadata.unchanged(line));
        }
        Budget budget = new Budget();
        List<Boundary> families = new ArrayList<Boundary>();
        Map<Polyline, Polyline> replacements =
                new IdentityHashMap<Polyline, Polyline>();
        Map<Boundary, String[]> provenance =
                new IdentityHashMap<Boundary, String[]>();
        try
        {
            // Phase 1: each hatch loop becomes or joins a Boundary, with loop index hole paired to
            // the outline polyline at the same index.
            for(CadHatchMetadata.Entry entry : held.entries)
            {
                List<double[][]> holes = entry.hatch.loops();
                for(int hole = 0; hole < holes.size(); hole++)
                {
                    Polyline line = entry.outlines.get(hole);
                    List<double[]> points = new ArrayList<double[]>();
                    for(double[] point : holes.get(hole))
                    {
                        // Only x and y are copied, so hatch loops are treated as flat.
                        points.add(new double[] {point[0], point[1]});
                    }
                    List<double[]> region = ring(points, budget);
                    Boundary match = null;
                    for(Boundary candidate : families)
                    { // Never join two outlines of one hatch.
                        budget.step();
                        // A loop joins an existing family only with equal layer and source
                        // directory and a ring equal up to start vertex and direction.
                        if(!candidate.groups.contains(entry)
                                && candidate.layer.equals(entry.hatch.layer)
                                && candidate.instance.equals(
                                        directoryOf(entry.hatch.sourceId))
                                && sameRing(candidate.ring, region, budget))
                        {
                            match = candidate;
                            break;
                        }
                    }
                    if(match == null)
                    {
                        match = new Boundary();
                        match.line = line;
                        match.ring = region;
                        match.layer = entry.hatch.layer;
                        match.style = style(line);
                        match.instance = directoryOf(entry.hatch.sourceId);
                        families.add(match);
                    }
                    else if(line.getPointCount() < match.line.getPointCount())
                    {
                        match.line = line;
                    }
                    match.members.add(line);
                    match.groups.add(entry);
                }
            }
            // Phase 2: each closed, flat, non-spline polyline outside hatches and not marked as a
            // door candidate becomes its own single-member family with no hatch groups.
            for(Polyline line : lines)
            {
                if(held.members.contains(line) || !line.isClosedPath()
                        || line.getProperty("zavia.cad.door.candidate") != null)
                {
                    continue;
                }
                List<double[]> imported = source.get(line);
                if(imported == null
                        || CadPathMetadata.unchangedSpline(line) != null)
                {
                    continue;
                }
                boolean flat = true;
                for(double[] point : imported)
                {
                    // Exact comparison: any nonzero z, however small, excludes the polyline.
                    flat &= point[2] == 0;
                }
                if(!flat)
                {
                    continue;
                }
                Boundary match = new Boundary();
                match.line = line;
                match.ring = ring(imported, budget);
                match.layer = line.getProperty("zavia.cad.layer");
                match.style = style(line);
                match.instance = directoryOf(line.getProperty(
                        "zavia.cad.sourceId"));
                match.members.add(line);
                families.add(match);
            }

            // Phase 3: loose two-point open segments bucketed by key; insertion order keeps
            // matching deterministic for a given input order.
            Map<String, List<Polyline>> segments =
                    new LinkedHashMap<String, List<Polyline>>();
            for(Polyline line : lines)
            {
                if(held.members.contains(line) || line.isClosedPath()
                        || line.getPointCount() != 2
                        || line.getProperty("zavia.cad.door.candidate") != null)
                {
                    continue;
                }
                List<double[]> imported = source.get(line);
                // Both points' z are tested.
                if(imported == null || imported.size() != 2
                        || imported.get(0)[2] != 0 || imported.get(1)[2] != 0
                        || CadPathMetadata.unchangedSpline(line) != null)
                {
                    continue;
                }
                String family = key(line);
                if(!segments.containsKey(family))
                {
                    segments.put(family, new ArrayList<Polyline>());
                }
                segments.get(family).add(line);
            }
            // Identity set of segments already used by an earlier family, so one segment closes at
            // most one family.
            Set<Polyline> claimed =
                    Collections.newSetFromMap(new IdentityHashMap<Polyline, Boolean>());
            // Phase 4: families run in creation order, hatch loops first, so earlier families get
            // first claim on shared segments.
            for(Boundary family : families)
            {
                List<List<Polyline>> matched = new ArrayList<List<Polyline>>();
                for(List<Polyline> candidateLines : segments.values())
                {
                    Polyline example = candidateLines.get(0);
                    // A bucket must share the family's source directory; hatch families also need
                    // the same layer unless they merged two or more hatches, and standalone closed
                    // polylines need both the same layer and style.
                    if(!family.instance.equals(directoryOf(
                                example.getProperty("zavia.cad.sourceId")))
                            || ((held.members.contains(family.line)
                                && !Objects.equals(family.layer,
                                example.getProperty("zavia.cad.layer"))
                                && family.groups.size() < 2)
                            || !held.members.contains(family.line)
                                && (!Objects.equals(family.layer,
                                example.getProperty("zavia.cad.layer"))
                                    || !family.style.equals(style(example)))))
                    {
                        continue;
                    }
                    // Walks the ring edge by edge; a ring of n vertices closes only with n
                    // distinct segments, one per edge including the closing edge.
                    List<Polyline> chain = new ArrayList<Polyline>();
                    boolean closed = true;
                    for(int i = 0; i < family.ring.size(); i++)
                    {
                        double[] start = family.ring.get(i);
                        double[] end = family.ring.get(
                                (i + 1) % family.ring.size());
                        Polyline chosen = null;
                        for(Polyline candidate : candidateLines)
                        { // Requires exactly one unclaimed segment along this edge.
                            budget.step();
                            if(claimed.contains(candidate))
                            {
                                continue;
                            }
                            List<double[]> ends = source.get(candidate);
                            if((near(start, ends.get(0)) && near(end, ends.get(1)))
                                    || (near(start, ends.get(1))
                                    && near(end, ends.get(0))))
                            {
                                // A second match on the same edge makes it ambiguous, so the edge
                                // fails rather than guessing.
                                if(chosen != null)
                                {
                                    chosen = null;
                                    break;
                                }
                                chosen = candidate;
                            }
                        }
                        // Reusing a segment already in this chain also fails, so two edges never
                        // share one segment.
                        if(chosen == null || chain.contains(chosen))
                        {
                            closed = false;
                            break;
                        }
                        chain.add(chosen);
                    }
                    if(closed)
                    {
                        matched.add(chain);
                    }
                }
                // Only a unique closing bucket is accepted; if two buckets both trace the ring,
                // the family keeps its original geometry.
                if(matched.size() == 1)
                {
                    List<Polyline> chain = matched.get(0);
                    family.sources.addAll(chain);
                    claimed.addAll(chain);
                }
            }
            // Provenance is encoded for every family before anything is changed.
            for(Boundary family : families)
            {
                // Slot 0 holds the segments' provenance for the new contour; slot 1, only for
                // standalone families, also includes the representative line that is reused in
                // place.
                if(!family.sources.isEmpty())
                {
                    List<Polyline> contributors =
                            new ArrayList<Polyline>(family.sources);
                    contributors.add(family.line);
                    provenance.put(family, new String[] {origins(family.sources),
                            held.members.contains(family.line) ? null
                                    : origins(contributors)});
                }
            }
        }
        catch(InterruptedIOException cancelled)
        {
            // Cancellation is passed on as is rather than reported as a limit.
            throw cancelled;
        }
        catch(IOException limit)
        {
            // Budget or provenance overrun: report and return before any mutation, leaving every
            // polyline and the selection as they were.
            messages.add(limit.getMessage()
                    + "; original boundaries preserved");
            return;
        }

        // Mutations start here, after every fallible step has succeeded.
        int removed = 0;
        for(Boundary family : families)
        {
            if(!family.sources.isEmpty())
            {
                // The first chained segment supplies color, thickness, dash style and properties
                // of the replacement.
                Polyline template = family.sources.get(0);
                List<CadImportDrawing.Point> points =
                        new ArrayList<CadImportDrawing.Point>();
                // Ring vertices are narrowed to float for the Polyline outline, while the attached
                // path keeps the double values.
                float[][] outline = new float[family.ring.size()][2];
                for(int i = 0; i < family.ring.size(); i++)
                {
                    double[] point = family.ring.get(i);
                    points.add(new CadImportDrawing.Point(point[0], point[1]));
                    outline[i] = new float[] {(float)point[0], (float)point[1]};
                }
                Polyline replacement = new Polyline(outline);
                replacement.setClosedPath(true);
                replacement.setColor(template.getColor());
                replacement.setThickness(template.getThickness());
                replacement.setDashStyle(template.getDashStyle());
                for(String name : template.getPropertyNames())
                {
                    // Properties under "zavia.cad.path." are not copied from the segment; the
                    // replacement's path comes from the attach call below.
                    if(!name.startsWith("zavia.cad.path."))
                    {
                        replacement.setProperty(name, template.getProperty(name));
                    }
                }
                CadPathMetadata.attach(replacement,
                        new CadImportDrawing.Path(family.layer, points, true),
                        1, 0, 0, false);
                replacement.setProperty(BOUNDARY_PREFIX + "sources",
                        provenance.get(family)[0]);
                replacement.setProperty(BOUNDARY_PREFIX + "sourceIds",
                        sourceIds(family.sources));

                // Standalone closed polyline: it already draws the ring, so it is kept and given
                // the provenance and ids of the segments plus itself, and the newly built polyline
                // is discarded.
                if(!held.members.contains(family.line))
                {
                    List<Polyline> contributors =
                            new ArrayList<Polyline>(family.sources);
                    contributors.add(family.line);
                    family.line.setProperty(BOUNDARY_PREFIX + "sources",
                            provenance.get(family)[1]);
                    family.line.setProperty(BOUNDARY_PREFIX + "sourceIds",
                            sourceIds(contributors));
                    replacement = family.line;
                }
                else
                {
                    // Hatch family: the new contour becomes the representative and joins the
                    // selection, so every outline member, including the former representative, is
                    // mapped to it below.
                    family.line = replacement;
                    selectables.add(replacement);
                }
                for(Polyline original : family.sources)
                {
                    replacements.put(original, replacement);
                }
            }
            // Runs for every family, even without sources, so merged hatch outlines other than the
            // representative are retired in its favour.
            for(Polyline hidden : family.members)
            {
                if(hidden != family.line)
                {
                    replacements.put(hidden, family.line);
                }
            }
        }
        // Nothing matched or merged: no rebind and no message.
        if(replacements.isEmpty())
        {
            return;
        }
        // Hatch entries receive the full old-to-new map before the replaced polylines leave the
        // selection.
        CadHatchMetadata.rebind(held.entries, replacements);
        for(Iterator<Selectable> iterator = selectables.iterator();
                iterator.hasNext();)
        {
            // New contours and reused standalone lines are never keys, so they stay in the
            // selection.
            if(replacements.containsKey(iterator.next()))
            {
                iterator.remove();
                removed++;
            }
        }
        messages.add("CAD: " + removed
                + " redundant boundary objects consolidated; exact editable"
                + " contours and all hatch groups/source layers retained");
    }

    private static String sourceIds(List<Polyline> lines)
    {
        // Joins the lines' source ids with ';' in list order; a missing id appears as "null".
        StringBuilder result = new StringBuilder();
        for(Polyline line : lines)
        {
            if(result.length() > 0)
            {
                result.append(';');
            }
            result.append(line.getProperty("zavia.cad.sourceId"));
        }
        return result.toString();
    }

    /**
     * Work counter shared by one consolidate call; each step checks the thread's interrupt flag
     * and throws a plain IOException after 2,000,000 steps, which consolidate turns into a
     * message.
     */
    private static final class Budget
    {
        int work;
        void step() throws IOException
        {
            if(Thread.currentThread().isInterrupted())
            {
                throw new InterruptedIOException("CAD import cancelled");
            }
            if(++work > 2000000)
            {
                throw new IOException("CAD boundary comparison budget");
            }
        }
    }

    /**
     * One family: line is the representative polyline, ring its normalized vertices, layer, style
     * and instance the matching criteria, groups the merged hatch entries, members the outline
     * polylines behind line, sources the segment chain that closes the ring.
     */
    private static final class Boundary
    {
        Polyline line;
        List<double[]> ring;
        String layer;
        String style;
        String instance;
        final Set<CadHatchMetadata.Entry> groups =
                Collections.newSetFromMap(new IdentityHashMap<CadHatchMetadata.Entry, Boolean>());
        final List<Polyline> members = new ArrayList<Polyline>();
        final List<Polyline> sources = new ArrayList<Polyline>();
    }
}
