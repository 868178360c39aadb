// Stand-in for the app's host (an IIS web server with directory browsing and WebDAV-style PUT /
// DELETE, plus the host program that answers GetSerialNumber requests): serves a folder on
// 127.0.0.1 with the JDK's com.sun.net.httpserver. Our own code.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET of a file: 200 and its bytes. GET of a folder (with or without a trailing slash): the IIS
 * directory listing inside one-line pre block that Commfuncs parses. Missing: 404 Not Found.
 * PUT stores the body (folders are made), 201; a stored .trx whose 9th CRLF line is
 * GetSerialNumber also gets Responses/(same name).res in its folder, first line = the next serial
 * number (counter kept in serial.counter in the served root, first number 1000). DELETE of a
 * file: 200. Paths are URL-decoded; a path outside the root gets 403.
 * Command: java stubs/java/stubs/HostServer.java [folder] [port]  (defaults stubs/host, 8088)
 */
public final class HostServer
{
  public static final String COUNTER_FILE = "serial.counter";
  public static final int FIRST_SERIAL = 1000;

  private final Path root;
  private final HttpServer server;
  private final ExecutorService executor;

  private HostServer(Path root, HttpServer server, ExecutorService executor)
  {
    this.root = root;
    this.server = server;
    this.executor = executor;
  }

  // Port 0 takes a free port (see port()).
  public static HostServer start(File root, int port) throws IOException
  {
    Path rootPath = root.getCanonicalFile().toPath();
    if (!Files.isDirectory(rootPath))
    {
      throw new IOException("Not a folder: " + rootPath);
    }
    // Listens only on the loopback address, while IIS answers on whatever bindings its site is
    // configured with.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    ExecutorService executor = Executors.newFixedThreadPool(4, r ->
    {
      Thread t = new Thread(r, "host-stand-in");
      t.setDaemon(true);
      return t;
    });
    HostServer host = new HostServer(rootPath, server, executor);
    server.createContext("/", host::handle);
    server.setExecutor(executor);
    server.start();
    return host;
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException
  {
    File folder = new File(args.length > 0 ? args[0] : "stubs/host");
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
    HostServer host = start(folder, port);
    System.out.println("Host stand-in serving " + host.root + " at http://127.0.0.1:" + host.port() + "/");
  }

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath();
      if (path == null || path.isEmpty())
      {
        path = "/";
      }
      Path target = root.resolve(path.substring(1)).normalize();
      if (!target.startsWith(root))
      {
        send(ex, 403, null);
        return;
      }
      switch (ex.getRequestMethod())
      {
        case "GET":
        case "HEAD":
          get(ex, path, target);
          break;
        case "PUT":
          put(ex, target);
          break;
        case "DELETE":
          // A folder gets 404 here and is never removed, whereas WebDAV DELETE on a collection
          // removes it with everything inside.
          if (Files.isRegularFile(target))
          {
            Files.delete(target);
            send(ex, 200, null);
          }
          else
          {
            send(ex, 404, null);
          }
          break;
        default:
          ex.getResponseHeaders().set("Allow", "GET, HEAD, PUT, DELETE");
          send(ex, 405, null);
      }
    }
    catch (Exception e)
    {
      try
      {
        send(ex, 500, null);
      }
      catch (IOException | RuntimeException ignored)
      {
        // The answer had already begun.
      }
    }
    finally
    {
      ex.close();
    }
  }

  private void get(HttpExchange ex, String path, Path target) throws IOException
  {
    // A folder asked for without its trailing slash is listed directly, where IIS first redirects
    // the client to the URL ending in a slash.
    if (Files.isDirectory(target))
    {
      byte[] body = listing(path, target).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      send(ex, 200, body);
    }
    else if (Files.isRegularFile(target))
    {
      ex.getResponseHeaders().set("Content-Type", contentType(target.getFileName().toString()));
      send(ex, 200, Files.readAllBytes(target));
    }
    else
    {
      send(ex, 404, null);
    }
  }

  private void put(HttpExchange ex, Path target) throws IOException
  {
    if (Files.isDirectory(target))
    {
      send(ex, 409, null);
      return;
    }
    // Missing parent folders are created, while WebDAV answers a PUT into a nonexistent collection
    // with 409 Conflict.
    Files.createDirectories(target.getParent());
    byte[] body;
    try (InputStream in = ex.getRequestBody())
    {
      body = in.readAllBytes();
    }
    Files.write(target, body);
    String name = target.getFileName().toString();
    if (name.toLowerCase(Locale.ROOT).endsWith(".trx"))
    {
      String[] lines = new String(body, StandardCharsets.UTF_8).split("\r\n");
      if (lines.length >= 9 && lines[8].trim().equals("GetSerialNumber"))
      {
        Path responses = target.getParent().resolve("Responses");
        Files.createDirectories(responses);
        String res = name.substring(0, name.length() - 4) + ".res";
        Files.write(responses.resolve(res), (nextSerial() + "\r\n").getBytes(StandardCharsets.US_ASCII));
      }
    }
    // 201 is sent even when an existing file was overwritten, whereas HTTP and WebDAV answer a PUT
    // that replaces a resource with 200 or 204.
    send(ex, 201, null);
  }

  // The next serial number; the counter file holds the number to give next.
  private synchronized long nextSerial() throws IOException
  {
    Path counter = root.resolve(COUNTER_FILE);
    long next = FIRST_SERIAL;
    if (Files.isRegularFile(counter))
    {
      String text = new String(Files.readAllBytes(counter), StandardCharsets.US_ASCII).trim();
      if (!text.isEmpty())
      {
        next = Long.parseLong(text);
      }
    }
    Path tmp = root.resolve(COUNTER_FILE + ".tmp");
    Files.write(tmp, (next + 1 + "\r\n").getBytes(StandardCharsets.US_ASCII));
    Files.move(tmp, counter, StandardCopyOption.REPLACE_EXISTING);
    return next;
  }

  // IIS style: all on one line, A tags upper case, the HREF last, <br> after each row.
  private String listing(String path, Path dir) throws IOException
  {
    String base = path.endsWith("/") ? path : path + "/";
    StringBuilder sb = new StringBuilder("<html><body><pre>");
    if (!dir.equals(root))
    {
      String parent = base.substring(0, base.lastIndexOf('/', base.length() - 2) + 1);
      sb.append("<A HREF=\"").append(encodePath(parent)).append("\">[To Parent Directory]</A><br><br>");
    }
    File[] entries = dir.toFile().listFiles();
    if (entries == null)
    {
      entries = new File[0];
    }
    Arrays.sort(entries, Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
    SimpleDateFormat date = new SimpleDateFormat("M/d/yyyy", Locale.US);
    SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
    for (File f : entries)
    {
      Date modified = new Date(f.lastModified());
      String size = String.format(Locale.US, "%12s", f.isDirectory() ? "<dir>" : String.valueOf(f.length()));
      String href = encodePath(base + f.getName()) + (f.isDirectory() ? "/" : "");
      sb.append(String.format(Locale.US, "%10s %8s ", date.format(modified), time.format(modified)));
      sb.append(escape(size)).append(' ');
      sb.append("<A HREF=\"").append(href).append("\">").append(escape(f.getName())).append("</A><br>");
    }
    sb.append("</pre></body></html>");
    return sb.toString();
  }

  private static String encodePath(String path)
  {
    String[] segments = path.split("/", -1);
    for (int i = 0; i < segments.length; i++)
    {
      segments[i] = URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20");
    }
    return String.join("/", segments);
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String contentType(String name)
  {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.endsWith(".htm") || n.endsWith(".html"))
    {
      return "text/html";
    }
    if (n.endsWith(".txt") || n.endsWith(".csv") || n.endsWith(".fmt") || n.endsWith(".res") || n.endsWith(".trx"))
    {
      return "text/plain";
    }
    if (n.endsWith(".png"))
    {
      return "image/png";
    }
    if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
    {
      return "image/jpeg";
    }
    return "application/octet-stream";
  }

  private static void send(HttpExchange ex, int code, byte[] body) throws IOException
  {
    boolean head = "HEAD".equals(ex.getRequestMethod());
    if (body == null && code >= 400)
    {
      // Error bodies are short plain text (404 gives "404 Not Found", others only the number),
      // unlike the HTML error pages IIS sends.
      body = (code + (code == 404 ? " Not Found" : "")).getBytes(StandardCharsets.US_ASCII);
      ex.getResponseHeaders().set("Content-Type", "text/plain");
    }
    if (body == null || head)
    {
      ex.sendResponseHeaders(code, -1);
      return;
    }
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(body);
    }
  }
}
