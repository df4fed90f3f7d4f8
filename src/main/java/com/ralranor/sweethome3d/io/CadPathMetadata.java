/*
 * Records an imported path's double precision vertices, bulges, origin, approximation error and
 * spline as string properties on a Polyline, together with a SHA-256 fingerprint of the polyline's
 * float geometry. unchanged and unchangedSpline return the stored data only while that fingerprint
 * still matches. Any change to the points, closed state or join style therefore makes them return
 * null. attach must run after the polyline's points are set, because the fingerprint is taken from
 * them.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.Polyline;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stores double precision CAD vertices as properties of polylines, whose own points are floats. */
public final class CadPathMetadata {
  private static final String PREFIX="zavia.cad.path.";
  private static final int MAX_POINTS=200000, MAX_TEXT=24_000_000;
  private CadPathMetadata() { }
  public static void attach(Polyline polyline, CadImportDrawing.Path path, double unitScale,
      double offsetX, double offsetY, boolean mirrored) throws IOException {
    if(!path.sourceId.isEmpty()) polyline.setProperty("zavia.cad.sourceId", path.sourceId);
    if(!path.blockPath.isEmpty()) polyline.setProperty("zavia.cad.blockPath", path.blockPath);
    StringBuilder text=new StringBuilder();
    for(int i=0;i<path.points.size();i++) { CadImportDrawing.Point p=path.points.get(i);
      // Each vertex is scaled, has y negated when mirrored, and is then offset. Mirroring also
      // negates the bulge, because a reflection reverses the turning direction of every arc.
      double x=p.x*unitScale+offsetX, y=(mirrored?-p.y:p.y)*unitScale+offsetY,
          bulge=path.bulges.get(i)*(mirrored?-1:1);
      if(!Double.isFinite(x)||!Double.isFinite(y)) throw new IOException("CAD path metadata overflow");
      // Double.toString writes enough digits to parse back to the same double, so unchanged
      // recovers the exact values.
      if(i>0) text.append(';'); text.append(x).append(',').append(y).append(',').append(bulge); }
    if(path.points.size()>MAX_POINTS||text.length()>MAX_TEXT)
      throw new IOException("CAD path metadata budget exceeded");
    polyline.setProperty(PREFIX+"vertices", text.toString());
    polyline.setProperty(PREFIX+"native", fingerprint(polyline));
    double approximationError=path.approximationError*Math.abs(unitScale);
    if(!Double.isFinite(approximationError))
      throw new IOException("CAD approximation error overflow");
    polyline.setProperty(PREFIX+"approximationError", Double.toString(approximationError));
    // The spline gets the same scale, mirror and offset as the vertices, applied as one affine
    // transform.
    if(path.spline!=null) polyline.setProperty(PREFIX+"spline",
        path.spline.transform(new AffineTransform(unitScale,0,0,mirrored?-unitScale:unitScale,
            offsetX,offsetY)).encode());
  }
  public static List<double[]> unchanged(Polyline polyline) throws IOException {
    String raw=polyline.getProperty(PREFIX+"vertices"), storedFingerprint=polyline.getProperty(PREFIX+"native");
    if(raw==null||storedFingerprint==null||!storedFingerprint.equals(fingerprint(polyline))) return null;
    if(raw.length()>MAX_TEXT) throw new IOException("CAD path metadata budget exceeded");
    // At least two records are required. The -1 limit keeps empty trailing records, so "1,2,3;"
    // fails on its field count instead of passing.
    String[] records=raw.split(";",-1); if(records.length<2||records.length>MAX_POINTS)
      throw new IOException("Invalid CAD path metadata count");
    List<double[]> result=new ArrayList<double[]>(records.length);
    try { for(String record:records) { String[] fields=record.split(",",-1);
        if(fields.length!=3) throw new NumberFormatException();
        double[] point=new double[3]; for(int i=0;i<3;i++) { point[i]=Double.parseDouble(fields[i]);
          if(!Double.isFinite(point[i])) throw new NumberFormatException(); } result.add(point); }
    } catch(NumberFormatException cause) { throw new IOException("Invalid CAD path metadata", cause); }
    return result;
  }
  public static CadSpline unchangedSpline(Polyline polyline) throws IOException {
    String text=polyline.getProperty(PREFIX+"spline"), fingerprint=polyline.getProperty(PREFIX+"native");
    return text==null||fingerprint==null||!fingerprint.equals(fingerprint(polyline))?null:CadSpline.decode(text); }
  public static String geometryFingerprint(Polyline polyline) throws IOException { return fingerprint(polyline); }
  private static String fingerprint(Polyline polyline) throws IOException {
    try { MessageDigest digest=MessageDigest.getInstance("SHA-256");
      digest.update((byte)(polyline.isClosedPath()?1:0));
      // One byte each for the closed flag and the join style ordinal comes first. Each float then
      // follows as four bytes, lowest first, and the digest is returned as 64 lowercase hex
      // digits.
      digest.update((byte)polyline.getJoinStyle().ordinal()); for(float[] point:polyline.getPoints())
        for(float value:point) { int bits=Float.floatToIntBits(value);
          for(int i=0;i<32;i+=8) digest.update((byte)(bits>>>i)); }
      StringBuilder hex=new StringBuilder(); for(byte b:digest.digest())
        hex.append(String.format(Locale.ROOT,"%02x",b&0xff)); return hex.toString();
    } catch(NoSuchAlgorithmException e) { throw new IOException(e); }
  }
}
