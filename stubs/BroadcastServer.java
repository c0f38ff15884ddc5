/*
 * Stand-in for the LiLi owner's broadcast server, to try the app's broadcasts on this machine (see
 * README). Run: java stubs/BroadcastServer.java PORT FILE
 * GET /api/broadcast?platform=P answers {"schema":1,"serverTime":<its clock, ms>,"message":M}, M being
 * the message held in FILE, read again on each request (null when FILE is missing or empty, or when
 * the message's platforms don't name P). Any other path answers 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BroadcastServer {
  private static final Pattern PLATFORM = Pattern.compile("(?:^|&)platform=([^&]*)"), PLATFORMS = Pattern.compile("\"platforms\"\\s*:\\s*\\[([^\\]]*)\\]");

  public static void main(String[] args) throws Exception {
    Path file = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", x -> {
      if (!"/api/broadcast".equals(x.getRequestURI().getPath())) { x.sendResponseHeaders(404, -1); x.close(); return; }
      Matcher platform = PLATFORM.matcher(x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery());
      String message = Files.exists(file) ? Files.readString(file).trim() : "";
      Matcher platforms = PLATFORMS.matcher(message);
      if (message.isEmpty() || !platform.find() || !platforms.find() || !platforms.group(1).contains("\"" + platform.group(1) + "\"")) message = "null";
      byte[] body = ("{\"schema\":1,\"serverTime\":" + System.currentTimeMillis() + ",\"message\":" + message + "}").getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close();
    });
    server.start();
    System.out.println("broadcast server on http://127.0.0.1:" + args[0] + " serving " + file);
  }
}
