/*
 * Keeps one immutable Entry per room-division or apartment measurement stored in two home
 * properties, with its state (pending, updating, current or needs review), contours, area and
 * label position. Wall, furniture, level and polyline changes start a one-shot Swing timer whose
 * expiry runs process(), while edits to either property run process() at once. process() sorts
 * each decoded record into reuse, review or re-analysis, captures level snapshots on the event
 * thread and hands the batch to a SwingWorker, whose done() writes results back and may schedule
 * another pass. Room and apartment records use separate workers but share the entry map, the label
 * cache and the Runnable change listeners.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.CollectionEvent;
import com.ralranor.sweethome3d.model.CollectionListener;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.RoomBoundaryAnalysis;
import com.ralranor.sweethome3d.model.RoomMeasurementAnchors;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingWorker;
import javax.swing.Timer;

public final class RoomMeasurementTracker implements RoomMeasurementLabel.Store {
    /**
     * Entry states: PENDING has no analysed result yet, UPDATING keeps an older result that is
     * being or must be recomputed, CURRENT matches the present geometry, and REVIEW carries a
     * reason string.
     */
    public static final String CURRENT="current", UPDATING="updating", REVIEW="needs_review", PENDING="pending";
    /**
     * Delay of the one-shot timer in schedule(); changes arriving while it runs are folded into
     * the same process() call.
     */
    static final int DELAY_MS=60;
    private final Home home;
    /**
     * Label objects are created on demand and kept for the tracker's life, so an id keeps the same
     * label while its Entry is replaced.
     */
    private final Map<String,RoomMeasurementLabel> labels=new HashMap<String,RoomMeasurementLabel>();
    /**
     * Linked map, so entries(Level) lists entries in first-insertion order; replacing an existing
     * key keeps its place.
     */
    private final Map<String,Entry> entries=new LinkedHashMap<String,Entry>();
    private final List<Runnable> listeners=new ArrayList<Runnable>();
    /**
     * Raw property string last passed to decode; records() decodes again only when the property
     * differs from it.
     */
    private String decodedRaw;
    private List<RoomMeasurementDivisions.Record> decoded=Collections.emptyList();
    private boolean storeInvalid;
    private Timer timer;
    private SwingWorker<Map<String,RoomMeasurementAnchors.Resolution>,Void> worker;
    /**
     * Set when a change is seen while the room worker runs; done() then schedules one more pass.
     */
    private boolean again;
    /**
     * Counts finished room and apartment batches together.
     */
    private long completedBatches;
    /**
     * For a wall change, nearby current entries are flagged updating at once, before the delayed
     * analysis runs.
     */
    private final PropertyChangeListener geometryListener=new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getSource() instanceof Wall) markUpdating((Wall)e.getSource());
            schedule();
        }
    };

    public RoomMeasurementTracker(final Home home) {
        this.home=home;
        // Walls already in the home get the listener here; the collection listener below covers
        // walls added later.
        for (Wall w:home.getWalls()) w.addPropertyChangeListener(geometryListener);
        home.addWallsListener(new CollectionListener<Wall>() {
            public void collectionChanged(CollectionEvent<Wall> e) {
                // Any event type other than ADD is treated as a removal and detaches the listener.
                if (e.getType()==CollectionEvent.Type.ADD) e.getItem().addPropertyChangeListener(geometryListener);
                else e.getItem().removePropertyChangeListener(geometryListener);
                // Runs for removed walls too, so entries next to a deleted wall show as updating.
                markUpdating(e.getItem()); schedule();
            }});
        for (HomePieceOfFurniture p:home.getFurniture()) p.addPropertyChangeListener(geometryListener);
        home.addFurnitureListener(new CollectionListener<HomePieceOfFurniture>() {
            public void collectionChanged(CollectionEvent<HomePieceOfFurniture> e) {
                if (e.getType()==CollectionEvent.Type.ADD) e.getItem().addPropertyChangeListener(geometryListener);
                else e.getItem().removePropertyChangeListener(geometryListener);
                schedule();
            }});
        home.addLevelsListener(new CollectionListener<Level>() { public void collectionChanged(CollectionEvent<Level> e){schedule();}});
        home.addPolylinesListener(new CollectionListener<Polyline>() { public void collectionChanged(CollectionEvent<Polyline> e){schedule();}});
        // Edits to the stored records skip the timer and are processed immediately.
        home.addPropertyChangeListener("zavia.roomMeasurement.divisions.v1", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){process();}});
        home.addPropertyChangeListener("zavia.apartmentMeasurement.v1", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){process();}});
        // Visibility and selected-level changes alter only what is shown, so listeners are told
        // without re-analysis.
        home.addPropertyChangeListener("zavia.roomMeasurement.visible", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){notifyListeners();}});
        home.addPropertyChangeListener(Home.Property.SELECTED_LEVEL, new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){notifyListeners();}});
        process();
    }
    public void addChangeListener(Runnable r){listeners.add(r);}
    /**
     * Iterates a copy, so a listener may register another listener while being notified.
     */
    private void notifyListeners(){for(Runnable r:new ArrayList<Runnable>(listeners))r.run();}
    /**
     * Visible unless the property is exactly "false"; an absent property counts as visible.
     */
    public boolean isVisible(){return !"false".equals(home.getProperty("zavia.roomMeasurement.visible"));}
    /**
     * Calls records() first so the flag reflects the current property value.
     */
    public boolean isStoreInvalid(){records();return storeInvalid;}
    /**
     * Idle means neither worker is running and the timer is not waiting to fire.
     */
    public boolean isIdle(){return worker==null && apartmentWorker==null && (timer==null || !timer.isRunning());}
    public long getCompletedBatches(){return completedBatches;}
    public List<RoomMeasurementDivisions.Record> records() {
        String raw=home.getProperty("zavia.roomMeasurement.divisions.v1");
        // Also decodes again when both strings are null but a non-empty list is cached.
        if (!Objects.equals(raw,decodedRaw) || (raw==null && decodedRaw==null && !decoded.isEmpty())) {
            // Stored before decoding, so a string that fails to decode is not retried until the
            // property changes.
            decodedRaw=raw;
            try{decoded=RoomMeasurementDivisions.decode(raw);storeInvalid=false;}
            catch(IllegalArgumentException e){decoded=Collections.emptyList();storeInvalid=true;}
        }
        return decoded;
    }
    public RoomMeasurementLabel label(String id){
        RoomMeasurementLabel l=labels.get(id); if(l==null){l=new RoomMeasurementLabel(id,this);labels.put(id,l);} return l;
    }
    public Entry entry(String id){return entries.get(id);}
    public Entry entry(RoomMeasurementLabel label){return label==null?null:entries.get(label.getId());}
    /**
     * A null level matches entries whose level id is null.
     */
    public List<Entry> entries(Level level){
        String id=level==null?null:level.getId(); List<Entry> r=new ArrayList<Entry>();
        for(Entry e:entries.values()) if(Objects.equals(id,e.levelId)) r.add(e); return r;
    }

    private void markUpdating(Wall w){
        // Margin is the wall thickness plus 150 on every side of the wall's bounding box.
        boolean changed=false; float m=w.getThickness()+150;
        double minX=Math.min(w.getXStart(),w.getXEnd())-m,maxX=Math.max(w.getXStart(),w.getXEnd())+m;
        double minY=Math.min(w.getYStart(),w.getYEnd())-m,maxY=Math.max(w.getYStart(),w.getYEnd())+m;
        // Iterates a copy because put writes into entries; only CURRENT entries can be flagged.
        for(Entry e:new ArrayList<Entry>(entries.values())){
            // An entry counts as near if its anchors name this wall, if any contour point lies in
            // the widened box, or by the distance test below.
            if(!CURRENT.equals(e.state))continue; boolean near=e.record!=null&&e.record.anchors!=null&&
                e.record.anchors.wallIds().contains(w.getId());
            if(!near)for(float[][]c:e.contours)for(float[]p:c)if(p[0]>=minX&&p[0]<=maxX&&p[1]>=minY&&p[1]<=maxY){near=true;break;}
            // Straight walls only: the segment-to-centre distance is compared with margin plus
            // region radius. Example: a wall of thickness 10 from (0,0) to (100,0) gives m=160; a
            // centre at (50,300) with radius 200 lies 300 away, within 360, so it is near.
            if(!near&&w.getArcExtent()==null){float[]c=center(e.contours.isEmpty()?new float[][]{{e.baseX,e.baseY}}:e.contours.get(0));
                near=Line2D.ptSegDist(w.getXStart(),w.getYStart(),w.getXEnd(),w.getYEnd(),c[0],c[1])<=m+regionRadius(e);}
            // Reason is cleared but the fingerprint kept, so process() can restore CURRENT if the
            // fingerprint proves unchanged.
            if(near){put(e.with(UPDATING,null,e.fingerprint));changed=true;}
        }
        if(changed)notifyListeners();
    }

    /**
     * Largest distance from the centre of the first contour to any contour point; 0 when there are
     * no contours. A square (0,0)-(100,100) gives centre (50,50) and radius about 70.7.
     */
    private static double regionRadius(Entry e){
        double r=0; float[]c=e.contours.isEmpty()?new float[]{e.baseX,e.baseY}:center(e.contours.get(0));
        for(float[][]p:e.contours)for(float[]q:p)r=Math.max(r,Math.hypot(q[0]-c[0],q[1]-c[1])); return r;
    }

    void schedule(){
        // A running timer is not restarted, so process() runs 60 ms after the first change of a
        // burst, not after the last.
        if(timer==null){timer=new Timer(DELAY_MS,event->process());timer.setRepeats(false);} if(!timer.isRunning())timer.start();
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    void process(){
        final List<RoomMeasurementDivisions.Record> records=records();
        // Level lookup by id, used to detect records whose level no longer exists.
        final Map<String,Level> levels=new HashMap<String,Level>(); for(Level l:home.getLevels())levels.put(l.getId(),l);
        // ids collects every id seen this pass, for pruning; prints holds the fingerprint each
        // batched record had when queued, for comparison in done().
        boolean changed=false; Set<String> ids=new HashSet<String>(); Map<String,String> prints=new LinkedHashMap<String,String>();
        final List<RoomMeasurementDivisions.Record> batch=new ArrayList<RoomMeasurementDivisions.Record>();
        for(RoomMeasurementDivisions.Record r:records){
            // Records without an annotation get no entry and are pruned below.
            if(r.annotation==null)continue; ids.add(r.id); Entry old=entries.get(r.id); RoomMeasurementLabel label=label(r.id);
            // A record naming a missing level goes to review and keeps any previous contours and
            // area; it is not analysed.
            if(r.levelId!=null&&!levels.containsKey(r.levelId)){
                put(new Entry(r,label,REVIEW,"level_reference_lost",old==null?r.getContours():old.contours,old==null?r.annotation.lastAreaCm2:old.areaCm2,base(old,r)[0],base(old,r)[1],null));
                changed=true;continue;
            }
            // Records without anchors are queued on every pass under the fixed print "legacy"; if
            // a worker is running the batch is dropped at the return below and only again is set.
            if(r.anchors==null){
                put(new Entry(r,label,PENDING,null,r.getContours(),r.annotation.lastAreaCm2,base(old,r)[0],base(old,r)[1],null));
                prints.put(r.id,"legacy");batch.add(r);changed=true;if(worker!=null)again=true;continue;
            }
            // Requires anchors; computed over the old entry's contours when one exists.
            String print=fingerprint(r,old,levels.get(r.levelId));
            // Same fingerprint and same anchor key: no analysis. A tentative UPDATING from
            // markUpdating reverts to CURRENT; the entry is rewritten only if the record object or
            // the state changed.
            if(old!=null&&old.record!=null&&print.equals(old.fingerprint)&&sameAnchors(old.record,r)){
                String state=UPDATING.equals(old.state)?CURRENT:old.state;
                if(old.record!=r||!state.equals(old.state)){put(new Entry(r,label,state,old.reason,old.contours,old.areaCm2,old.baseX,old.baseY,old.fingerprint));changed=true;}
            } else if(worker!=null){
                again=true;
                if(old!=null&&CURRENT.equals(old.state)){put(new Entry(r,label,UPDATING,null,old.contours,old.areaCm2,old.baseX,old.baseY,old.fingerprint));changed=true;}
                else if(old==null){put(new Entry(r,label,PENDING,null,r.getContours(),r.annotation.lastAreaCm2,base(null,r)[0],base(null,r)[1],null));changed=true;}
            } else {
                // Queued for analysis; an existing entry keeps its old result and fingerprint,
                // shown as UPDATING.
                put(new Entry(r,label,old==null?PENDING:UPDATING,null,old==null?r.getContours():old.contours,old==null?r.annotation.lastAreaCm2:old.areaCm2,base(old,r)[0],base(old,r)[1],old==null?null:old.fingerprint));
                prints.put(r.id,print);batch.add(r);changed=true;
            }
        }
        // Apartments run before pruning so their ids are in the set and their entries survive.
        changed|=apartments(levels,ids);
        for(Iterator<String> it=entries.keySet().iterator();it.hasNext();)if(!ids.contains(it.next())){it.remove();changed=true;}
        // Listeners hear of state changes before any analysis starts; only one room worker runs at
        // a time.
        if(changed)notifyListeners(); if(batch.isEmpty()||worker!=null)return;
        final Map<String,RoomBoundaryAnalysis.Snapshot> snapshots=new HashMap<String,RoomBoundaryAnalysis.Snapshot>();
        final Map<String,Map> walls=new HashMap<String,Map>();
        // One boundary snapshot and wall capture per level key, taken on the event thread; the key
        // is String.valueOf, so records without a level share the key "null".
        try{for(RoomMeasurementDivisions.Record r:batch){String k=String.valueOf(r.levelId);if(!snapshots.containsKey(k)){Level l=r.levelId==null?null:levels.get(r.levelId);snapshots.put(k,RoomBoundaryAnalysis.capture(home,l));walls.put(k,RoomMeasurementAnchors.capture(home,l));}}}
        catch(RuntimeException e){for(RoomMeasurementDivisions.Record r:batch){Entry entry=entries.get(r.id);put(new Entry(r,entry.label,REVIEW,"capture_refused",entry.contours,entry.areaCm2,entry.baseX,entry.baseY,null));}notifyListeners();return;}
        // Optional pause in the background thread, read from a system property and 0 by default.
        final long delay=Long.getLong("zavia.roomMeasurement.testDelayMs",0L);
        worker=new SwingWorker<Map<String,RoomMeasurementAnchors.Resolution>,Void>(){
            @Override protected Map<String,RoomMeasurementAnchors.Resolution> doInBackground() throws Exception {
                if(delay>0)Thread.sleep(delay);Map<String,RoomMeasurementAnchors.Resolution>r=new HashMap<String,RoomMeasurementAnchors.Resolution>();
                for(RoomMeasurementDivisions.Record x:batch){if(isCancelled())break;String k=String.valueOf(x.levelId);
                    // Legacy records need no resolution: a null result means the stored geometry
                    // revision still equals the snapshot's; otherwise a review with reason
                    // obsolete_geometry.
                    if(x.anchors==null){boolean ok=x.geometryRevision.equals(snapshots.get(k).revision);r.put(x.id,ok?null:RoomMeasurementAnchors.review("obsolete_geometry"));continue;}
                    r.put(x.id,RoomMeasurementAnchors.resolve(x.anchors,x.options,walls.get(k),snapshots.get(k)));
                }return r;}
            // worker is cleared first so a process() started from here or from listeners can start
            // a new batch.
            @Override protected void done(){worker=null;completedBatches++;
                // A failed or cancelled computation gives an empty map, leaving every entry
                // unchanged.
                Map<String,RoomMeasurementAnchors.Resolution> out;try{out=get();}catch(Exception e){out=Collections.emptyMap();}
                Map<String,Level> levelsNow=new HashMap<String,Level>();for(Level l:home.getLevels())levelsNow.put(l.getId(),l);
                boolean reanalyze=false;
                // Skips ids removed meanwhile or whose anchors changed; such changes set again in
                // process().
                for(RoomMeasurementDivisions.Record r:batch){Entry e=entries.get(r.id);if(e==null||e.record==null||!sameAnchors(e.record,r))continue;
                    // Recomputes the fingerprint against the geometry now; a mismatch with the
                    // queued print means the model moved during analysis, so another pass is
                    // scheduled.
                    boolean current=(r.anchors==null?"legacy":fingerprint(e.record,e,levelsNow.get(r.levelId))).equals(prints.get(r.id));
                    if(!current)reanalyze=true;RoomMeasurementAnchors.Resolution res=out.get(r.id);
                    if(!out.containsKey(r.id))continue;if(r.anchors==null)put(new Entry(e.record,e.label,res==null&&current?CURRENT:REVIEW,res==null?null:"obsolete_geometry",e.contours,e.areaCm2,e.baseX,e.baseY,null));
                    else if(res.isCurrent()){float[]c=center(res.result.getRectangles().get(0));String newPrint=fingerprint(e.record,new Entry(e.record,e.label,CURRENT,null,res.result.getContours(),0,c[0],c[1],null),levelsNow.get(r.levelId));put(new Entry(e.record,e.label,current?CURRENT:UPDATING,null,res.result.getContours(),res.result.areaCm2,c[0],c[1],current?newPrint:null));}
                    else put(new Entry(e.record,e.label,current?REVIEW:UPDATING,res.reason,e.contours,e.areaCm2,e.baseX,e.baseY,current?prints.get(r.id):null));
                }notifyListeners();if(reanalyze||again){again=false;schedule();}
            }};worker.execute();
    }

    /**
     * Pushes level, displayed position (base plus annotation offset) and first contour, or null,
     * into the label.
     */
    private void put(Entry e){entries.put(e.id,e);e.label.setGeometry(e.levelId,e.getX(),e.getY(),e.contours.isEmpty()?null:e.contours.get(0));}

    private List<ApartmentMeasurements.Record> apartmentDecoded=Collections.emptyList();
    private String apartmentRaw; private boolean apartmentInvalid;
    private boolean apartmentAgain; private SwingWorker<Map<String,ApartmentMeasurements.Measurement>,Void> apartmentWorker;
    /**
     * Same caching as records(), but decodes again whenever the property is null and the cached
     * list is not empty.
     */
    public List<ApartmentMeasurements.Record> apartmentRecords(){String r=home.getProperty("zavia.apartmentMeasurement.v1");
        if(!Objects.equals(r,apartmentRaw)||(r==null&&!apartmentDecoded.isEmpty())){apartmentRaw=r;try{apartmentDecoded=ApartmentMeasurements.decode(r);apartmentInvalid=false;}catch(IllegalArgumentException e){apartmentDecoded=Collections.emptyList();apartmentInvalid=true;}}
        return apartmentDecoded;}
    public boolean isApartmentStoreInvalid(){apartmentRecords();return apartmentInvalid;}

    @SuppressWarnings({"unchecked","rawtypes"})
    private boolean apartments(Map<String,Level> levels,Set<String> ids){
        // With no apartment records nothing is added to ids, so any apartment entries are pruned
        // by process().
        List<ApartmentMeasurements.Record>records=apartmentRecords();if(records.isEmpty())return false;boolean changed=false;
        Map<String,String>revisions=new HashMap<String,String>();
        Map<String,String>prints=new HashMap<String,String>();List<ApartmentMeasurements.Record>batch=new ArrayList<ApartmentMeasurements.Record>();
        Map<String,RoomBoundaryAnalysis.Snapshot>snapshots=new HashMap<String,RoomBoundaryAnalysis.Snapshot>();
        Map<String,Map>walls=new HashMap<String,Map>();
        for(ApartmentMeasurements.Record r:records){
            // A room entry with the same id is not reused as the previous apartment result.
            ids.add(r.id);Entry old=entries.get(r.id);if(old!=null&&old.apartment==null)old=null;RoomMeasurementLabel label=label(r.id);
            // Without a previous entry the base point is the first component, so each record is
            // expected to have at least one.
            float x=old!=null?old.baseX:(float)r.components.get(0).x,y=old!=null?old.baseY:(float)r.components.get(0).y;
            List<float[][]>contours=old==null?Collections.<float[][]>emptyList():old.contours;
            double area=old==null?r.annotation.lastAreaCm2:old.areaCm2,max=old==null?area:old.maxAreaCm2;int pending=old==null?0:old.pendingLimits;
            if(r.levelId!=null&&!levels.containsKey(r.levelId)){put(new Entry(null,r,label,REVIEW,"level_reference_lost",contours,area,max,pending,x,y,null));changed=true;continue;}
            // Capture runs once per level key per pass; a failure stores a null revision so later
            // records on that level skip capture.
            String k=String.valueOf(r.levelId);if(!revisions.containsKey(k)){try{Level l=r.levelId==null?null:levels.get(r.levelId);RoomBoundaryAnalysis.Snapshot s=RoomBoundaryAnalysis.capture(home,l);snapshots.put(k,s);walls.put(k,RoomMeasurementAnchors.capture(home,l));revisions.put(k,s.revision);}catch(RuntimeException ignored){revisions.put(k,null);}}
            String revision=revisions.get(k);if(revision==null){put(new Entry(null,r,label,REVIEW,"capture_refused",contours,area,max,pending,x,y,null));changed=true;continue;}
            // Coarser than the room fingerprint: any revision change on the level re-analyses the
            // apartment.
            String print=r.dependencyKey()+"#"+revision;
            if(old!=null&&print.equals(old.fingerprint)){String state=UPDATING.equals(old.state)?CURRENT:old.state;if(old.apartment!=r||!state.equals(old.state)){put(new Entry(null,r,label,state,old.reason,old.contours,old.areaCm2,old.maxAreaCm2,old.pendingLimits,old.baseX,old.baseY,old.fingerprint));changed=true;}continue;}
            // The fingerprint is cleared, so the entry cannot be taken as unchanged until a worker
            // result stores one.
            put(new Entry(null,r,label,old==null?PENDING:UPDATING,null,contours,area,max,pending,x,y,null));changed=true;
            // Queued only when no apartment worker runs; otherwise apartmentAgain requests a later
            // pass.
            if(apartmentWorker!=null){apartmentAgain=true;continue;}prints.put(r.id,print);batch.add(r);
        }
        if(batch.isEmpty())return changed;
        final long delay=Long.getLong("zavia.roomMeasurement.testDelayMs",0L);
        apartmentWorker=new SwingWorker<Map<String,ApartmentMeasurements.Measurement>,Void>(){
            @Override protected Map<String,ApartmentMeasurements.Measurement> doInBackground() throws Exception{
                if(delay>0)Thread.sleep(delay);Map<String,ApartmentMeasurements.Measurement>r=new HashMap<String,ApartmentMeasurements.Measurement>();
                // Each record is resolved from the captures made on the event thread in this pass.
                for(ApartmentMeasurements.Record x:batch){if(isCancelled())break;String k=String.valueOf(x.levelId);r.put(x.id,ApartmentMeasurements.resolve(x.components,x.corrections,walls.get(k),snapshots.get(k)));}return r;}
            @Override protected void done(){apartmentWorker=null;completedBatches++;
                Map<String,ApartmentMeasurements.Measurement>out;try{out=get();}catch(Exception e){out=Collections.emptyMap();}
                boolean reanalyze=false;Map<String,String>revisionsNow=new HashMap<String,String>();
                // Skips ids removed meanwhile or whose dependency key changed.
                for(ApartmentMeasurements.Record r:batch){Entry o=entries.get(r.id);if(o==null||o.apartment==null||!o.apartment.dependencyKey().equals(r.dependencyKey()))continue;
                    // Revision is captured again now; a failure stores "", which cannot equal a
                    // queued print, so the record is re-analysed.
                    String k=String.valueOf(r.levelId);if(!revisionsNow.containsKey(k)){Level l=null;for(Level x:home.getLevels())if(x.getId().equals(r.levelId))l=x;try{revisionsNow.put(k,RoomBoundaryAnalysis.capture(home,l).revision);}catch(RuntimeException e){revisionsNow.put(k,"");}}
                    String print=r.dependencyKey()+"#"+revisionsNow.get(k);boolean current=print.equals(prints.get(r.id));if(!current)reanalyze=true;
                    // A missing result, for example after a failed computation, leaves the entry
                    // as it is.
                    ApartmentMeasurements.Measurement m=out.get(r.id);if(m==null)continue;
                    // Base point is the centre of the first environment's first contour; a stale
                    // result is stored as UPDATING without fingerprint.
                    if(m.isResolved()){float[]c=center(m.environments.get(0).getContours().get(0));put(new Entry(null,o.apartment,o.label,current?CURRENT:UPDATING,null,m.result.getContours(),m.result.areaCm2,m.result.maxAreaCm2,m.result.pendingCount(),c[0],c[1],current?print:null));}
                    else put(new Entry(null,o.apartment,o.label,current?REVIEW:UPDATING,m.reason,o.contours,o.areaCm2,o.maxAreaCm2,o.pendingLimits,o.baseX,o.baseY,current?print:null));
                }
                notifyListeners();if(reanalyze||apartmentAgain){apartmentAgain=false;schedule();}}};
        // The returned flag covers only entries changed in this pass; worker results notify
        // listeners on their own.
        apartmentWorker.execute();return changed;
    }

    /**
     * Two records have the same anchors when their anchor key strings are equal.
     */
    private static boolean sameAnchors(RoomMeasurementDivisions.Record a,RoomMeasurementDivisions.Record b){return anchorKey(a).equals(anchorKey(b));}
    @SuppressWarnings({"unchecked","rawtypes"})
    private static String anchorKey(RoomMeasurementDivisions.Record r){StringBuilder s=new StringBuilder(r.levelId+"|"+r.x+","+r.y+"|"+r.options.orientationRadians);
        for(RoomBoundaryAnalysis.Seed a:r.options.additions)s.append('|').append(a.x).append(',').append(a.y);
        for(RoomBoundaryAnalysis.Division d:r.options.divisions)s.append('|').append(d.id).append(d.x1).append(d.y1).append(d.x2).append(d.y2);
        s.append('|').append(r.anchors==null?"-":r.anchors.wallIds().toString()).append(r.geometryRevision);
        if(r.anchors!=null)for(RoomMeasurementAnchors.Parcel p:r.anchors.parcels)s.append('|').append(p.u).append(',').append(p.v);
        return s.toString();}
    /**
     * Base point: the previous entry's, else the centre of the first contour, else the record's
     * seed point.
     */
    private static float[] base(Entry old,RoomMeasurementDivisions.Record r){if(old!=null)return new float[]{old.baseX,old.baseY};List<float[][]>c=r.getContours();return c.isEmpty()?new float[]{(float)r.x,(float)r.y}:center(c.get(0));}
    /**
     * Centre of the bounding box: points (0,0), (40,10), (20,30) give (20,15). An empty array
     * yields (0,0) because the opposite sentinels cancel.
     */
    static float[] center(float[][]r){float minX=Float.MAX_VALUE,minY=Float.MAX_VALUE,maxX=-Float.MAX_VALUE,maxY=-Float.MAX_VALUE;
        for(float[]p:r){minX=Math.min(minX,p[0]);minY=Math.min(minY,p[1]);maxX=Math.max(maxX,p[0]);maxY=Math.max(maxY,p[1]);}return new float[]{(minX+maxX)/2,(minY+maxY)/2};}
    @SuppressWarnings({"unchecked","rawtypes"})
    private String fingerprint(RoomMeasurementDivisions.Record r,Entry e,Level level){
        List<float[][]> contours=e==null?r.getContours():e.contours;double minX=Double.MAX_VALUE,minY=Double.MAX_VALUE,maxX=-Double.MAX_VALUE,maxY=-Double.MAX_VALUE;
        for(float[][]p:contours)for(float[]q:p){minX=Math.min(minX,q[0]);minY=Math.min(minY,q[1]);maxX=Math.max(maxX,q[0]);maxY=Math.max(maxY,q[1]);}
        // With no contours the padded box stays inverted, so no overlap test passes and only
        // anchor walls contribute.
        double pad=150;minX-=pad;minY-=pad;maxX+=pad;maxY+=pad;Set<String>ids=r.anchors.wallIds();StringBuilder s=new StringBuilder(anchorKey(r)).append(level==null?"#":level.getId());
        for(Wall w:home.getWalls()){if(w.getLevel()!=level)continue;float th=w.getThickness();double wallMinX=Math.min(w.getXStart(),w.getXEnd())-th,wallMaxX=Math.max(w.getXStart(),w.getXEnd())+th,
            wallMinY=Math.min(w.getYStart(),w.getYEnd())-th,wallMaxY=Math.max(w.getYStart(),w.getYEnd())+th;if(w.getArcExtent()!=null){double chord=Math.hypot(w.getXEnd()-w.getXStart(),w.getYEnd()-w.getYStart());wallMinX-=chord;wallMinY-=chord;wallMaxX+=chord;wallMaxY+=chord;}
            if(ids.contains(w.getId())||(wallMaxX>=minX&&wallMinX<=maxX&&wallMaxY>=minY&&wallMinY<=maxY))s.append('|').append(w.getId()).append(':').append(w.getXStart()).append(',').append(w.getYStart()).append(',').append(w.getXEnd()).append(',').append(w.getYEnd()).append(',').append(th).append(',').append(w.getArcExtent()).append(',').append(w.getWallAtStart()==null?"":w.getWallAtStart().getId()).append(',').append(w.getWallAtEnd()==null?"":w.getWallAtEnd().getId());}
        // Doors and windows count when a square of half-side equal to their width around their
        // position overlaps the padded box; their placement and visibility enter the key.
        for(HomePieceOfFurniture p:home.getFurniture())if(p instanceof HomeDoorOrWindow&&p.getLevel()==level&&!(p.getX()+p.getWidth()<minX||p.getX()-p.getWidth()>maxX||p.getY()+p.getWidth()<minY||p.getY()-p.getWidth()>maxY))s.append("|d").append(p.getId()).append(':').append(p.getX()).append(',').append(p.getY()).append(',').append(p.getWidth()).append(',').append(p.getDepth()).append(',').append(p.getAngle()).append(',').append(p.getElevation()).append(',').append(p.isVisible());
        return s.toString();}
    @Override
    public void moveLabel(RoomMeasurementLabel label,float dx,float dy){
        if(ApartmentMeasurements.isApartmentId(label.getId())){String raw=home.getProperty("zavia.apartmentMeasurement.v1");try{for(ApartmentMeasurements.Record r:ApartmentMeasurements.decode(raw))if(r.id.equals(label.getId())){home.setProperty("zavia.apartmentMeasurement.v1",ApartmentMeasurements.put(raw,r.withAnnotation(r.annotation.withOffset(r.annotation.dx+dx,r.annotation.dy+dy))));break;}}catch(IllegalArgumentException e){}return;}
        String raw=home.getProperty("zavia.roomMeasurement.divisions.v1");
        try{for(RoomMeasurementDivisions.Record r:RoomMeasurementDivisions.decode(raw))if(r.id.equals(label.getId())&&r.annotation!=null){home.setProperty("zavia.roomMeasurement.divisions.v1",RoomMeasurementDivisions.put(raw,r.withAnnotation(r.annotation.withOffset(r.annotation.dx+dx,r.annotation.dy+dy))));break;}}catch(IllegalArgumentException e){}
    }
    /**
     * Immutable snapshot; exactly one of record and apartment is expected, and id, level and
     * annotation come from whichever is set.
     */
    public static final class Entry{public final RoomMeasurementDivisions.Record record;public final ApartmentMeasurements.Record apartment;public final RoomMeasurementLabel label;public final String id,levelId;
        public final RoomMeasurementDivisions.Annotation annotation;public final String state,reason;public final List<float[][]>contours;
        public final double areaCm2,maxAreaCm2;public final int pendingLimits;public final float baseX,baseY;final String fingerprint;
        /**
         * Room form: maximum area equals the area and no limits are pending.
         */
        Entry(RoomMeasurementDivisions.Record r,RoomMeasurementLabel l,String s,String reason,List<float[][]>c,double a,float x,float y,String f){
            this(r,null,l,s,reason,c,a,a,0,x,y,f);
        }
        Entry(RoomMeasurementDivisions.Record r,ApartmentMeasurements.Record ap,RoomMeasurementLabel l,String s,String reason,List<float[][]>c,double a,double max,int pending,float x,float y,String f){
            record=r;apartment=ap;label=l;state=s;this.reason=reason;contours=c;id=r!=null?r.id:ap.id;levelId=r!=null?r.levelId:ap.levelId;
            annotation=r!=null?r.annotation:ap.annotation;areaCm2=a;maxAreaCm2=max;pendingLimits=pending;baseX=x;baseY=y;fingerprint=f;
        }
        /**
         * Copy with a new state, reason and fingerprint, keeping geometry and area.
         */
        Entry with(String s,String reason,String f){return new Entry(record,apartment,label,s,reason,contours,areaCm2,maxAreaCm2,pendingLimits,baseX,baseY,f);}
        public boolean isApartment(){return apartment!=null;}
        /**
         * Position is the analysed base plus the user's offset, so moving a label changes only the
         * offset.
         */
        public float getX(){return baseX+annotation.dx;}public float getY(){return baseY+annotation.dy;}public String getName(){return annotation.name;}
        public boolean isAreaCurrent(){return CURRENT.equals(state);}public boolean isHidden(){return annotation.presentation==RoomMeasurementDivisions.HIDDEN;}
    }
}
