/*
 * Checks that usage measurement posts batches only when its settings allow it. A loopback HTTP
 * server on a free port keeps the body of each POST to /ingest. program builds a throwaway folder
 * holding an empty Zavia.jar and, if asked, a settings file. start puts that jar first on
 * java.class.path and calls MedicaoAplicativo.iniciar with a new user folder. The first test
 * changes java.class.path for the whole JVM and puts it back in finally. The second test calls
 * enderecoAceito directly.
 */
package com.ralranor.sweethome3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Usage measurement sends its batches to a loopback endpoint, and nothing without its settings.
 */
public class MedicaoAplicativoTest {
  @Test
  public void testBatchesReachEndpointOnlyWithSettings() throws Exception {
    // The server's handler thread adds to this list while the test thread reads it in waitFor, so
    // the list must tolerate reads during writes.
    final List<String> batches = new CopyOnWriteArrayList<String>();
    // Port 0 lets the system pick a free port, which getAddress().getPort() then reports for the
    // endpoint URLs.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/ingest", exchange -> {
        batches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // A length of -1 sends the 200 status with no response body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      });
    server.start();
    // Saved before any start call changes the property, so finally can restore it for later tests.
    String classPath = System.getProperty("java.class.path");
    try {
      String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/ingest";
      // Without medicao.properties beside Zavia.jar, nothing is sent
      File noSettings = program(null);
      start(noSettings, classPath);
      // An http endpoint on another host is refused by enderecoAceito
      File refused = program("http://192.0.2.1:" + server.getAddress().getPort() + "/ingest");
      start(refused, classPath);
      // Gives any batch sent against the first two folders time to arrive before the emptiness
      // check; a batch sent after this wait would not be caught.
      Thread.sleep(1500);
      assertTrue(batches.toString(), batches.isEmpty());

      File program = program(endpoint);
      start(program, classPath);
      waitFor(batches, "\"tipo\":\"app_inicio\"");
      // Called only after app_inicio has been seen, so the app_pronto batch belongs to the third
      // folder's start.
      MedicaoAplicativo.pronto();
      String ready = waitFor(batches, "\"tipo\":\"app_pronto\"");
      // The site value "teste" comes from the settings that program(endpoint) wrote.
      assertTrue(ready, ready.contains("\"site\":\"teste\"") && ready.contains("\"primeira\":true"));
    } finally {
      System.setProperty("java.class.path", classPath);
      server.stop(0);
    }
  }

  @Test
  public void testEndpointAcceptance() {
    assertTrue(MedicaoAplicativo.enderecoAceito("http://127.0.0.1:8765/ingest"));
    assertTrue(MedicaoAplicativo.enderecoAceito("https://medicao.example.com/ingest"));
    assertFalse(MedicaoAplicativo.enderecoAceito("http://192.0.2.1/ingest"));
    assertFalse(MedicaoAplicativo.enderecoAceito("ftp://127.0.0.1/ingest"));
    assertFalse(MedicaoAplicativo.enderecoAceito("endereço"));
  }

  private static File program(String endpoint) throws IOException {
    File folder = Files.createTempDirectory("zavia-programa").toFile();
    // Only the existence and location of Zavia.jar matter here, so it is created empty.
    new FileOutputStream(new File(folder, "Zavia.jar")).close();
    if (endpoint != null) {
      String settings = "endpoint=" + endpoint + "\nsite=teste\naplicativo=zavia\nversao=1.0\n";
      // The settings are four key=value lines, written in ISO-8859-1.
      Files.write(new File(folder, MedicaoAplicativo.ARQUIVO_CONFIGURACAO).toPath(),
          settings.getBytes(StandardCharsets.ISO_8859_1));
    }
    return folder;
  }

  private static void start(File program, String classPath) throws IOException {
    // Each call gets a new, empty user folder, which the Callable hands to iniciar.
    final File user = Files.createTempDirectory("zavia-usuario").toFile();
    System.setProperty("java.class.path",
        new File(program, "Zavia.jar").getPath() + File.pathSeparator + classPath);
    MedicaoAplicativo.iniciar(new Callable<File>() {
        public File call() {
          return user;
        }
      });
  }

  private static String waitFor(List<String> batches, String text) throws InterruptedException {
    // Rescans the whole list every 50 ms for up to 15 seconds and returns the first batch that
    // contains the text.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (String batch : batches) {
        if (batch.contains(text)) {
          return batch;
        }
      }
    }
    // The list's string is never empty, so this assertion always fails, and its message shows
    // every batch that did arrive; the null return is never reached.
    assertEquals("No batch with " + text, "", batches.toString());
    return null;
  }
}
