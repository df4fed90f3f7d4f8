/*
 * Measures, for a straight wall, the clear distance from each of its faces to the nearest parallel
 * straight wall across from it. find projects the wall outline onto the wall direction to get each
 * face's extent, then casts rays along the face normal from several points on that face. cast
 * returns a span only when the first wall hit is straight and parallel. Each span keeps the two
 * points and the interior distance, which getLength turns into interior, axis or exterior
 * measures.
 */
package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Straight wall to straight parallel opposite guides for one side.
 */
public final class WallFaceSpan {
  private static final double PARALLEL = 0.002;
  private static final double SAME = 0.05;
  private static final double EPSILON = 0.01;
  /**
   * Ray positions as fractions of the face extent, middle first; since later duplicates are
   * dropped, the middle hit is kept when several agree.
   */
  private static final double[] SAMPLES = {.5, .3, .7, .15, .85};
  public final Wall wall;
  public final Wall opposite;
  public final int side; public final double dirX, dirY;
  public final float[] pointOnWall, pointOnOpposite;
  public final double interior;
  private WallFaceSpan(Wall w, Wall o, int s, double dx, double dy,
      double ox, double oy, double d) {
    wall=w; opposite=o; side=s; dirX=dx; dirY=dy; interior=d;
    pointOnWall=new float[]{(float)ox,(float)oy};
    pointOnOpposite=new float[]{(float)(ox+d*dx),(float)(oy+d*dy)};
  }
  /**
   * With interior 300 and thicknesses 10 and 20, INTERIOR gives 300, AXIS 315 and EXTERIOR 330.
   */
  public double getLength(Reference reference) {
    double t=(double) wall.getThickness()+opposite.getThickness();
    switch (reference) {
      case AXIS: return interior+t/2;
      case EXTERIOR: return interior+t;
      default: return interior;
    }
  }
  public static boolean isStraight(Wall wall) {
    Float arc=wall.getArcExtent(); return arc==null || arc==0;
  }
  public static boolean isParallel(Wall first, Wall second) {
    double ax=first.getXEnd()-first.getXStart(), ay=first.getYEnd()-first.getYStart();
    double bx=second.getXEnd()-second.getXStart(), by=second.getYEnd()-second.getYStart();
    double scale=Math.hypot(ax, ay) * Math.hypot(bx, by);
    // The cross product divided by the length product is the sine of the angle between the walls,
    // so up to 0.002 passes, including walls drawn in opposite directions; a zero-length wall is
    // never parallel.
    return scale>0 && Math.abs(ax*by-ay*bx) <= scale*PARALLEL;
  }
  public static List<WallFaceSpan> find(Wall wall, Collection<Wall> walls,
      Level level) {
    List<WallFaceSpan> spans = new ArrayList<WallFaceSpan>();
    double length=Math.hypot((double) wall.getXEnd()-wall.getXStart(),
        (double) wall.getYEnd()-wall.getYStart());
    // Curved walls, zero-length walls and walls whose thickness is not positive (NaN included)
    // yield no spans.
    if (!isStraight(wall) || length==0 || !(wall.getThickness()>0)) return spans;
    double ux=((double) wall.getXEnd()-wall.getXStart())/length, uy=((double) wall.getYEnd()-wall.getYStart())/length;
    List<Wall> candidates=new ArrayList<Wall>();
    for (Wall candidate : walls) {
      if (candidate != wall && candidate.isAtLevel(level)) candidates.add(candidate);
    }
    float[][] points=wall.getPoints(false);
    for (int side : new int[] {1,-1}) {
      // Side 1 takes the left normal of the wall direction and -1 the right; the ray origin sits
      // half a thickness out, on the face.
      double nx=-uy*side, ny=ux*side, offset=wall.getThickness()/2.0;
      double min=Double.MAX_VALUE, max=-Double.MAX_VALUE;
      for (float[] point : points) {
        double x=(double) point[0]-wall.getXStart(), y=(double) point[1]-wall.getYStart();
        // Only outline points strictly on this side count, so [min, max] is this face's extent
        // along the wall.
        if (x*nx+y*ny>0) {
          double t=x*ux+y*uy;
          min=Math.min(min,t); max=Math.max(max,t);
        }
      }
      if (max-min<EPSILON*2) continue;
      for (double sample : SAMPLES) {
        double t=min+(max-min)*sample;
        WallFaceSpan span=cast(wall,candidates,side,
            wall.getXStart()+t*ux+offset*nx,
            wall.getYStart()+t*uy+offset*ny,nx,ny);
        // One side can yield several spans when different samples reach different walls at
        // different distances.
        if (span!=null && !isKnown(spans, span)) spans.add(span);
      }
    }
    return spans;
  }
  private static boolean isKnown(List<WallFaceSpan> spans, WallFaceSpan span) {
    for (WallFaceSpan known : spans) {
      if (known.side==span.side && (known.opposite==span.opposite
          || Math.abs(known.interior-span.interior)<=EPSILON)) return true;
    }
    return false;
  }
  private static WallFaceSpan cast(Wall wall, List<Wall> walls, int side,
      double ox, double oy, double dx, double dy) {
    Wall hit=null; double distance=Double.MAX_VALUE;
    for (Wall other : walls) {
      float[][] points=other.getPoints(false);
      double best=Double.MAX_VALUE;
      for (int index=0; index<points.length; index++) {
        float[] p1=points[index], p2=points[(index+1)%points.length];
        double ex=(double) p2[0]-p1[0], ey=(double) p2[1]-p1[1], den=dx*ey-dy*ex;
        if (Math.abs(den)<1E-9) continue;
        // Solves origin + t·dir = p1 + s·edge with cross products; t is the distance along the ray
        // and s the position on the edge, accepted with a 1e-6 margin.
        double t=((p1[0]-ox)*ey-(p1[1]-oy)*ex)/den;
        double s=((p1[0]-ox)*dy-(p1[1]-oy)*dx)/den;
        if (s>=-1E-6 && s<=1.000001) best=Math.min(best,t);
      }
      // A wall's nearest crossing counts only if it beats the best so far and lies less than that
      // wall's thickness behind the origin.
      if (best==Double.MAX_VALUE || !(best<distance) || !(best>-other.getThickness()))
        continue;
      // A crossing within EPSILON of the face, or behind it, means the face touches or sits inside
      // another wall, so the ray gives no span.
      if (best<=EPSILON) return null;
      distance=best; hit=other;
    }
    // Only the nearest wall decides; if it is curved or not parallel, the ray yields nothing
    // rather than looking further.
    return hit!=null && isStraight(hit) && isParallel(wall,hit)
        ? new WallFaceSpan(wall,hit,side,dx,dy,ox,oy,distance) : null;
  }
  static double getSameTolerance() { return SAME; }
  public enum Reference { INTERIOR, AXIS, EXTERIOR }
}
