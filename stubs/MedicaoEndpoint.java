/*
 * Stand-in for the usage-measurement endpoint that MedicaoAplicativo posts its batches to.
 * It is not part of Zavia: it listens on a loopback port, answers 200 to each POST and prints
 * each batch it receives, so usage measurement can be tried on this machine.
 *
 * Run it with: java stubs/MedicaoEndpoint.java [port]   (8765 by default)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MedicaoEndpoint {
  public static void main(String [] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args [0]) : 8765;
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", (HttpExchange exchange) -> {
        try (InputStream in = exchange.getRequestBody()) {
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          in.transferTo(body);
          int status = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
          if (status == 200) {
            System.out.println(exchange.getRequestURI() + " "
                + body.toString(StandardCharsets.UTF_8));
            System.out.flush();
          }
          exchange.sendResponseHeaders(status, -1);
        } finally {
          exchange.close();
        }
      });
    server.start();
    System.out.println("Listening on http://127.0.0.1:" + port + "/");
  }
}
