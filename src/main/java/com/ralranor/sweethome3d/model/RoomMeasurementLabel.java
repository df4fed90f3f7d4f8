/*
 * Exposes one room measurement label as a Selectable item: setGeometry publishes its level, anchor
 * point and outline, while move forwards the offset to the Store without changing any coordinates,
 * so the position changes only when setGeometry is called again.
 */
package com.ralranor.sweethome3d.model;

/** Selectable label of one room measurement; moves are delegated to its store. */
public final class RoomMeasurementLabel implements Selectable {
    private final String id;
    private final Store store;
    /**
     * Volatile so geometry set on one thread is visible to readers; the outline is replaced as a
     * whole array.
     */
    private volatile float x;
    private volatile float y;
    private volatile float[][] outline = new float[0][];
    private volatile String levelId;

    public interface Store { void moveLabel(RoomMeasurementLabel label, float dx, float dy); }

    public RoomMeasurementLabel(String id, Store store) {
        this.id = id;
        this.store = store;
    }
    public String getId() { return id; }
    public String getLevelId() { return levelId; }
    public float getX() { return x; }
    public float getY() { return y; }
    public void setGeometry(String levelId, float x, float y, float[][] outline) {
        this.levelId = levelId; this.x = x; this.y = y;
        this.outline = outline == null ? new float[0][] : outline;
    }
    @Override public float[][] getPoints() {
        float[][] current = outline;
        if (current.length > 0) {
            float[][] copy = new float[current.length][];
            for (int i = 0; i < current.length; i++) copy[i] = current[i].clone();
            return copy;
        }
        // Without an outline, four copies of the anchor point form a degenerate rectangle.
        return new float[][]{{x, y}, {x, y}, {x, y}, {x, y}};
    }
    /**
     * Only the anchor point is tested, not the outline.
     */
    @Override public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
        return x >= Math.min(x0, x1) && x <= Math.max(x0, x1)
                && y >= Math.min(y0, y1) && y <= Math.max(y0, y1);
    }
    @Override public boolean containsPoint(float px, float py, float margin) { return false; }
    @Override public void move(float dx, float dy) {
        if (store != null) store.moveLabel(this, dx, dy);
    }
    /**
     * Returns the same instance, so a clone shares its id and store.
     */
    @Override public RoomMeasurementLabel clone() { return this; }
    @Override public String toString() { return "RoomMeasurementLabel[" + id + "]"; }
}
