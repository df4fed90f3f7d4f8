/*
 * Splits a DWG file held in memory into its named sections and returns each section's decoded
 * bytes keyed by name. The six-byte version string at the start picks the path. One version is
 * read through a fixed locator table in legacySections. Four others go through the paged
 * container: the scrambled physical header gives the page map, the page map fills the pages table
 * with page addresses and sizes, and the section map then resolves each section's pages through
 * that table. Every slice of the file goes through range for bounds checks, and loops poll the
 * thread's interrupt flag so an import can be cancelled.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

final class DwgSectionInput {
    /**
     * Upper bound in bytes (64 MiB) for the whole file, for each declared section size and for the
     * running total of all section sizes.
     */
    private static final int LIMIT = 64 * 1024 * 1024;
    /**
     * Maps a page number to {file address, size}; it is filled by the page map loop in sections()
     * and must be complete before the section map is read.
     */
    private final byte [] file; private final Map<Integer, int[]> pages = new LinkedHashMap<>();
    /**
     * Files under 256 bytes are rejected because paged addresses start at byte 256 and the
     * physical header occupies bytes 128 to 235.
     */
    private DwgSectionInput(byte[] file) throws IOException { if (file == null || file.length < 256 || file.length > LIMIT) throw new IOException("DWG file size limit/header"); this.file = file; }
    static Map<String, byte[]> read(byte[] file) throws IOException { return new DwgSectionInput(file).sections(); }
    private Map<String, byte[]> sections() throws IOException {
        String v = new String(file, 0, 6, StandardCharsets.US_ASCII);
        if (v.equals("AC1015")) return legacySections();
        if (!Arrays.asList("AC1018","AC1024","AC1027","AC1032").contains(v)) throw new IOException("DWG physical container not implemented: " + v);
        // The physical header is XOR-ed with a linear congruential byte stream
        byte [] header = Arrays.copyOfRange(file,128,236); int seed=1; for(int i=0;i<header.length;i++){seed=seed*214013+2531011; header[i]^=(byte)(seed>>>16);} if(!new String(header,0,12,StandardCharsets.US_ASCII).equals("AcFssFcAJMB\0")) throw new IOException("Invalid DWG physical header signature");
        // The stored CRC at offset 104 was computed with that field zeroed, so it is cleared in
        // the decoded copy before CRC32 is recomputed over all 108 bytes.
        ByteBuffer h=little(header); int expected=h.getInt(104); h.putInt(104,0); CRC32 crc=new CRC32(); crc.update(header); if((int)crc.getValue()!=expected) throw new IOException("DWG physical header CRC mismatch");
        // The page map offset is relative to byte 256, so it must leave room for that base within
        // the file.
        long pageMap=h.getLong(84); if(pageMap<0||pageMap>file.length-256) throw new IOException("DWG page map offset");
        // Page map: consecutive (number, size) pairs, negative numbers being gaps followed by 16 bytes of metadata
        ByteBuffer map=little(systemPage((int)pageMap+256,0x41630E3B)); int address=256; while(map.hasRemaining()){ cancelled(); if(map.remaining()<8||pages.size()>=100000) throw new IOException("DWG page map limit/truncation"); int number=map.getInt(); int size=map.getInt(); boolean tail=!map.hasRemaining()&&number==h.getInt(80)&&address==(int)pageMap+256; if(size<=0||size>LIMIT-address||(size>file.length-address&&!tail)) throw new IOException("DWG physical page bounds: number="+number+" address="+address+" size="+size+" file="+file.length); if(pages.put(number,new int[]{address,size})!=null) throw new IOException("Duplicate DWG page number"); address+=size; if(number<0){if(map.remaining()<16) throw new IOException("Truncated DWG gap metadata"); map.position(map.position()+16);} }
        // The header int at offset 92 is the page number of the section map, resolved through the
        // pages table built above.
        int[] sectionPage=pages.get(h.getInt(92)); if(sectionPage==null) throw new IOException("Missing DWG section map");
        // The section count is the first int and descriptors start at byte 20; between 1 and 64
        // sections are accepted.
        ByteBuffer sm=little(systemPage(sectionPage[0],0x4163003B)); if(sm.remaining()<20) throw new IOException("Truncated DWG section map"); int sectionCount=sm.getInt(); sm.position(20); if(sectionCount<1||sectionCount>64) throw new IOException("DWG section count limit");
        Map<String, byte[]> result=new LinkedHashMap<>(); long declared=0;
        // Each descriptor is 96 bytes: an 8-byte size, page count, maximum page size, an ignored
        // int, compression mode, section id, encryption flag and a zero-padded 64-byte name,
        // followed directly by 16-byte page entries.
        for(int s=0;s<sectionCount;s++){ cancelled(); if(sm.remaining()<96) throw new IOException("Truncated DWG section descriptor"); long size=sm.getLong(); int pageCount=sm.getInt(); int maxPageSize=sm.getInt(); sm.getInt(); int compressed=sm.getInt(); int sectionId=sm.getInt(); int encrypted=sm.getInt(); byte[] raw=new byte[64]; sm.get(raw); int len=0; while(len<64&&raw[len]!=0)len++; String name=new String(raw,0,len,StandardCharsets.US_ASCII);
            // Empty descriptor
            if(len==0 && sectionId==0 && size==0 && pageCount==0 && encrypted==0) continue;
            // The running total declared is updated inside this condition, so the 64 MiB cap also
            // holds across all sections; encrypted sections and compression modes other than 1
            // (raw) or 2 (decompressed) are rejected.
            if(!name.matches("AcDb:[A-Za-z0-9_]+")||result.containsKey(name)||size<0||size>LIMIT||(declared+=size)>LIMIT||maxPageSize<=0||maxPageSize>0x7400||pageCount<0||pageCount>100000||pageCount>sm.remaining()/16||encrypted!=0||(compressed!=1&&compressed!=2)) throw new IOException("Invalid/unsupported DWG section descriptor: " + name);
            // A section with a non-zero size but no pages is skipped and does not appear in the
            // result.
            if(pageCount==0 && size!=0) continue;
            // The page count must be the ceiling of size over maxPageSize, e.g. size 36864 with
            // maxPageSize 29696 gives (36864+29695)/29696 = 2 pages; size 0 gives 0 pages and
            // yields an empty array.
            if(pageCount!=(int)((size+maxPageSize-1)/maxPageSize)) throw new IOException("DWG section page count/length mismatch");
            byte[] out=new byte[(int)size]; long filled=0;
            for(int i=0;i<pageCount;i++){ cancelled(); int page=sm.getInt(); int pageSize=sm.getInt(); long offset=sm.getLong(); int[] entry=pages.get(page);
                // Pages must come in order, each starting exactly where the previous one ended;
                // the last page can decode to more than the remaining bytes, so the copy is
                // clamped to size-offset.
                if(entry==null||offset!=filled||offset>=size||pageSize<0) throw new IOException("Invalid/noncontiguous DWG section page"); byte[] data=dataPage(entry,sectionId,offset,pageSize,maxPageSize,compressed); int copy=(int)Math.min(data.length,size-offset); System.arraycopy(data,0,out,(int)offset,copy); filled+=copy; }
            if(filled!=size) throw new IOException("Incomplete DWG section: "+name+" ("+filled+"/"+size+", pages "+pageCount+")"); result.put(name,out);
        }
        return result;
    }
    /**
     * The locator table holds count 9-byte records (number, offset, length) starting at byte 25,
     * then a CRC-16 and a 16-byte sentinel; with count 3, end = 52 and sections must start at or
     * after 70. Sections 0 and 1 are each framed by 16 bytes whose closing copy is their bitwise
     * complement, store len-38 at byte 16, and carry a CRC-16 before the closing frame. Sections 0
     * to 2 are required, and the objects entry is the whole file array.
     */
    private Map<String, byte[]> legacySections() throws IOException { ByteBuffer h=little(file); int count=h.getInt(21); if(count<3||count>6)throw new IOException("DWG AC1015 section count limit"); int end=25+count*9; if(DwgObjectIndex.crc16(file,0,end)!=(h.getShort(end)&0xffff))throw new IOException("DWG AC1015 header CRC mismatch"); byte[] sentinel=range(end+2,16); StringBuilder s=new StringBuilder(); for(byte b:sentinel)s.append(String.format(Locale.ROOT,"%02x",b&0xff)); if(!s.toString().equals("95a04e2899821ae55e41e05f9d3a4d00"))throw new IOException("DWG AC1015 header sentinel mismatch"); Map<Integer,byte[]> raw=new LinkedHashMap<>(); int[] starts=new int[count],ends=new int[count]; for(int i=0;i<count;i++){cancelled(); int o=25+i*9; int number=file[o]&0xff,off=h.getInt(o+1),len=h.getInt(o+5); if(number>5||raw.containsKey(number)||off<end+18||len<=0)throw new IOException("Invalid DWG AC1015 section locator"); byte[] data=range(off,len); for(int j=0;j<i;j++) if(off<ends[j]&&starts[j]<off+len)throw new IOException("Overlapping DWG AC1015 sections"); starts[i]=off; ends[i]=off+len; if(number==0||number==1){ if(len<38||little(data).getInt(16)!=len-38)throw new IOException("DWG AC1015 logical section length mismatch"); for(int j=0;j<16;j++) if((data[j]^data[len-16+j])!=(byte)0xff)throw new IOException("DWG AC1015 section sentinels mismatch"); if(DwgObjectIndex.crc16(data,16,len-34)!=(little(data).getShort(len-18)&0xffff))throw new IOException("DWG AC1015 section CRC mismatch"); } raw.put(number,data);} if(!raw.containsKey(0)||!raw.containsKey(1)||!raw.containsKey(2))throw new IOException("Missing DWG AC1015 required section"); Map<String,byte[]> out=new LinkedHashMap<>(); out.put("AcDb:Header",raw.get(0)); out.put("AcDb:Classes",raw.get(1)); out.put("AcDb:Handles",raw.get(2)); out.put("AcDb:AcDbObjects",file); return out; }
    /**
     * The 20-byte header holds the signature, decoded size, stored size, compression mode and
     * checksum; the checksum runs over the header with that field zeroed and then continues over
     * the body.
     */
    private byte[] systemPage(int off, int signature) throws IOException { ByteBuffer h=little(range(off,20)); if(h.getInt(0)!=signature)throw new IOException("Invalid DWG system page type"); int decoded=h.getInt(4),

comp=h.getInt(8),pack=h.getInt(12),expected=h.getInt(16); if(decoded<0||decoded>LIMIT||comp<0||comp>LIMIT)throw new IOException("DWG system page size limit"); byte[] body=range(off+20,comp); h.putInt(16,0); int actual=checksum(checksum(0,h.array()),body); if(actual!=expected)throw new IOException("DWG system page checksum mismatch"); if(pack==2)return DwgPageInput.decompress(body,decoded); if(pack!=1||comp!=decoded)throw new IOException("DWG system page compression mode"); return body; }
    // Data page headers are XOR-ed with a mask derived from the page address
    private byte[] dataPage(int[] entry,int sectionId,long offset,int compressedSize,int decodedTarget,int compression) throws IOException { ByteBuffer h=little(range(entry[0],32)); int encode=0x4164536b^entry[0]; for(int i=0;i<32;i+=4)h.putInt(i,h.getInt(i)^encode); if(h.getInt(0)!=0x4163043B||h.getInt(4)!=sectionId||h.getLong(16)!=offset||h.getInt(8)!=compressedSize||compressedSize>entry[1]-32)throw new IOException("DWG data page header mismatch"); byte[] body=range(entry[0]+32,compressedSize); int dataChecksum=h.getInt(24),headerChecksum=h.getInt(28); h.putInt(24,0); if(checksum(0,body)!=headerChecksum||checksum(headerChecksum,h.array())!=dataChecksum)throw new IOException("DWG data page checksum mismatch"); if(compression==2)return DwgPageInput.decompress(body,decodedTarget); if(body.length!=decodedTarget)throw new IOException("DWG raw page size mismatch"); return body; }
    /**
     * Bounds are checked as len > file.length - off so that off + len cannot overflow; the result
     * is a copy, so callers may modify it.
     */
    private byte[] range(int off,int len) throws IOException { cancelled(); if(off<0||len<0||off>file.length||len>file.length-off)throw new IOException("Truncated DWG physical page"); return Arrays.copyOfRange(file,off,off+len); }
    /**
     * Wraps without copying, so putInt calls that zero checksum fields write into the array passed
     * in.
     */
    private static ByteBuffer little(byte[] b){return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);}
    /**
     * Reads the interrupt flag without clearing it, so later checks and callers still see the
     * cancellation.
     */
    private static void cancelled() throws IOException { if(Thread.currentThread().isInterrupted())throw new IOException("CAD import cancelled"); }
    // Adler-32 style checksum continued from the given seed
    private static int checksum(int seed,byte[] data) throws IOException { long a=seed&0xffff,b=seed>>>16; for(int i=0;i<data.length;i++){ if((i&0xfff)==0)cancelled(); a=(a+(data[i]&0xff))%0xfff1;b=(b+a)%0xfff1;} return (int)((b<<16)|a); }
}
