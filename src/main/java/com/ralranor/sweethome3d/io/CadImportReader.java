/*
 * Opens a CAD file by its extension and hands it to the DXF or DWG parser, enforcing size limits
 * and honouring the calling thread's interrupt flag. DWG files are read whole into a byte array.
 * DXF files are first probed for their version and codepage to choose a charset, then streamed
 * through a strict decoder. A legacy DXF without a codepage gets an extra diagnostic on the
 * returned drawing.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CadImportReader {
  private CadImportReader() { } private static final long MAX_SOURCE = 64L * 1024 * 1024, MAX_OUTPUT = 128L * 1024 * 1024;
  public static CadImportDrawing read(Path source) throws IOException { checkCancelled();
    if (!Files.isRegularFile(source) || Files.size(source) > MAX_SOURCE) throw new IOException("CAD source missing or exceeds 64 MiB");
    String name = source.getFileName().toString().toLowerCase(Locale.ROOT); if (name.endsWith(".dxf")) return readDxf(source); if (!name.endsWith(".dwg")) throw new IOException("Choose a DWG or DXF file");
    long expected = Files.size(source); if (expected > MAX_SOURCE) throw new IOException("CAD source exceeds 64 MiB");
    // Reads exactly the size measured above, in 16 KiB chunks, checking for interruption between
    // chunks. An early end or a leftover byte means the file changed meanwhile, and the read fails
    // rather than parsing a partial copy.
    byte[] bytes = new byte[(int)expected]; try (InputStream input = Files.newInputStream(source)) { int off = 0; while (off < bytes.length) { checkCancelled(); int read = input.read(bytes, off, Math.min(16384, bytes.length - off)); if (read < 0) throw new IOException("DWG source changed size while reading"); off += read; } checkCancelled(); if (input.read() != -1) throw new IOException("DWG source changed size while reading"); }
    return DwgImportReader.read(bytes); }
  private static void checkCancelled() throws IOException { if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled"); }
  private static CadImportDrawing readDxf(Path source) throws IOException { if (Files.size(source) > MAX_OUTPUT) throw new IOException("DXF exceeds input limit");
    // Only the first 64 KiB are probed; header variables placed later are not found, and the
    // defaults apply.
    byte[] prefix = new byte[65536]; int read = 0; try (InputStream in = Files.newInputStream(source)) { while (read < prefix.length) { int n = in.read(prefix, read, prefix.length - read); if (n <= 0) break; read += n; } }
    // ISO-8859-1 maps each byte to one char, so the probe works whatever the real encoding is.
    String[] lines = new String(prefix, 0, read, StandardCharsets.ISO_8859_1).split("\\r?\\n");
    String version = "", code = ""; for (int i = 0; i + 3 < lines.length; i += 2) { if (lines[i].trim().equals("9") && lines[i+1].trim().equals("$ACADVER")) version = lines[i+3].trim(); if (lines[i].trim().equals("9") && lines[i+1].trim().equals("$DWGCODEPAGE")) code = lines[i+3].trim(); }
    Charset charset = StandardCharsets.UTF_8; boolean legacyVersion = Arrays.asList("AC1009", "AC1012", "AC1014", "AC1015", "AC1018").contains(version);
    // Only the listed versions use $DWGCODEPAGE; for example, ANSI_1252 selects windows-1252. An
    // unknown name fails instead of decoding with a wrong charset.
    if (legacyVersion && code.startsWith("ANSI_")) { try { charset = Charset.forName("windows-" + code.substring(5)); } catch (IllegalArgumentException e) { throw new IOException("Unsupported DXF codepage: " + code, e); } }
    // REPORT makes undecodable bytes raise a CharacterCodingException, which is an IOException,
    // instead of turning them into replacement characters.
    try (Reader reader = new InputStreamReader(Files.newInputStream(source), charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT))) { CadImportDrawing drawing = DxfImportReader.read(reader);
      // The drawing is immutable, so the warning is added by copying every part into a new one.
      if (legacyVersion && code.length() == 0) { List<String> diagnostics = new ArrayList<String>(drawing.diagnostics);
        diagnostics.add("Legacy DXF codepage absent: decoded as UTF-8; review text before confirming");
        return new CadImportDrawing(drawing.sourceFormat, drawing.sourceVersion, drawing.version,
            drawing.units, drawing.paths, drawing.texts, drawing.dimensions, drawing.hatches, diagnostics, drawing.layerStyles); }
      return drawing; } } }
