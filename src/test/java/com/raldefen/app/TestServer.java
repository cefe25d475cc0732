/*
 * Gives each test its own HTTP server on a loopback port chosen by the OS, so servers never clash
 * between tests. The fields are volatile because the test thread writes pingCode and signal while
 * the server's handler threads read them, and the reverse for cookie. base() builds the URL from
 * the chosen port. stop(0) closes at once, after which connections are refused.
 */
package com.raldefen.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The tests' signal server on 127.0.0.1: /ping answers pingCode, /api/signal the signal text. */
final class TestServer {
  volatile int pingCode = 200;
  volatile String signal = "{}";
  volatile String cookie;
  private final HttpServer server;

  TestServer() throws IOException {
    // Port 0 lets the OS pick a free port; backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ping", x -> reply(x, pingCode, ""));
    server.createContext("/api/signal", x -> {
      // Null when the request carried no Cookie header.
      cookie = x.getRequestHeaders().getFirst("Cookie");
      reply(x, 200, signal);
    });
    server.start();
  }

  String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  void stop() { server.stop(0); }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    // For HttpExchange, -1 means no body follows, while 0 would mean chunked, so /ping replies
    // with headers only.
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
