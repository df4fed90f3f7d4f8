/*
 * Validates a layer's color and flag bits and converts them to and from the text "hexcolor:flags".
 */
package com.ralranor.sweethome3d.io;

public final class CadLayerStyle {
  private static final int[] WEIGHTS = {0,5,9,13,15,18,20,25,30,35,40,50,53,60,70,80,90,100,106,
      120,140,158,200,211,0,0,0,0,0,-1,-2,-3};
  public final int color, flags;
  public CadLayerStyle(int color, int flags) {
    int kind=color>>>24; if((kind!=0xc2&&kind!=0xc3)||flags<0||flags>0x3ff||(kind==0xc3&&(color&0xffffff)>256))
      throw new IllegalArgumentException("Invalid CAD layer style");
    this.color=color; this.flags=flags; }
  /**
   * Bits 5 to 9 of flags select one of the 32 table entries.
   */
  public int lineweight() { int c=(flags>>>5)&31; return WEIGHTS[c]; }
  public static int weightCode(int lineweight) { for(int i=0;i<WEIGHTS.length;i++) if(WEIGHTS[i]==lineweight) return i;
    return 31; }
  public String encode() { return Integer.toHexString(color)+":"+flags; }
  public static CadLayerStyle decode(String text) {
    if(text==null||text.length()>40) return null; try { String[] p=text.split(":");
      if(p.length!=2) return null;
      // Long.parseLong accepts colors with the top bit set, such as "c2000000", which
      // Integer.parseInt rejects. A bad number or an invalid style gives null.
      return new CadLayerStyle((int)Long.parseLong(p[0],16),Integer.parseInt(p[1])); }
    catch(IllegalArgumentException e) { return null; } }
}
