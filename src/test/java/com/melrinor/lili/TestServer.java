package com.melrinor.lili;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A broadcast server on 127.0.0.1 for the tests, set as BroadcastCenter's bases /primary then
 * /mirror: each answers 200 with the body the test put under its name, else 503. It also drops
 * BroadcastCenter's single instance so that each test starts anew.
 */
final class TestServer implements AutoCloseable {
  /**
   * serverTime in every reply; tests build expiresAt from it.
   */
  static final long NOW = 1_800_000_000_000L;
  /**
   * The lowercase hyphenated id form that valid accepts.
   */
  static final String ID = "0123abcd-0000-4000-8000-00000000beef";
  final Map<String, String> bodies = new ConcurrentHashMap<>();
  final AtomicInteger requests = new AtomicInteger();
  private final HttpServer server;

  TestServer() throws Exception {
    // Port 0 lets the system pick a free port; the chosen one is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      requests.incrementAndGet();
      // Removing the API path leaves the base name, /primary or /mirror, as the key. The query is
      // ignored.
      String body = bodies.get(x.getRequestURI().getPath().replace("/api/broadcast", ""));
      byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // A length of -1 sends no body, as HttpExchange requires when there is nothing to write.
      x.sendResponseHeaders(body == null ? 503 : 200, b.length == 0 ? -1 : b.length);
      x.getResponseBody().write(b); x.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Bases are separated by a space, primary first.
    System.setProperty("lili.broadcast", base + "/primary " + base + "/mirror");
    reset();
  }

  /** Drops BroadcastCenter's single instance, as a new process would start without it. */
  static void reset() throws Exception { field("instance").set(null, null); }

  static String reply(String message) { return "{\"schema\":1,\"serverTime\":" + NOW + ",\"message\":" + message + "}"; }

  static String message(String id, String extra) {
    return "{\"id\":\"" + id + "\",\"revision\":1,\"title\":\"Owner\",\"text\":\"Hello from the owner\",\"intervalSeconds\":60,\"platforms\":[\"android\",\"windows\"]" + extra + "}";
  }

  /** Waits until the poll on BroadcastCenter's network thread is done. */
  static void settle(BroadcastCenter center) throws Exception { ((ExecutorService) field("net").get(center)).submit(() -> {}).get(); }

  /**
   * Reads private fields by name, so renaming instance or net breaks these tests.
   */
  private static Field field(String name) throws Exception { Field f = BroadcastCenter.class.getDeclaredField(name); f.setAccessible(true); return f; }

  @Override public void close() { server.stop(0); System.clearProperty("lili.broadcast"); }
}
