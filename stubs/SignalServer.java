/*
 * Stand-in for the RaldeFen signal server, the program on the user's PC that drives the trading
 * terminal and signs users in; that server is not part of this project and is not rebuilt here.
 * This stand-in serves only what the app calls, on 127.0.0.1:PORT:
 *   /ping        200;
 *   /api/signal  the JSON text of SIGNAL_FILE, read afresh on each request, so editing the file
 *                changes what the app's next poll sees (a new signal id is a new signal);
 *   /terminal and /masuk  a plain HTML page each (no chart, no sign-in).
 * Run: java stubs/SignalServer.java PORT SIGNAL_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SignalServer {
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path signal = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/ping", x -> send(x, "text/plain", "ok"));
    server.createContext("/api/signal", x -> send(x, "application/json", Files.readString(signal)));
    server.createContext("/terminal", x -> send(x, "text/html", page("Chart (stand-in)")));
    server.createContext("/masuk", x -> send(x, "text/html", page("Masuk (stand-in)")));
    server.start();
    System.out.println("Signal server stand-in on http://127.0.0.1:" + port + ", signal from " + signal);
  }

  private static String page(String title) {
    return "<html><body><h2>" + title + "</h2><p>RaldeFen signal server stand-in.</p></body></html>";
  }

  private static void send(HttpExchange x, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    x.sendResponseHeaders(200, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
}
