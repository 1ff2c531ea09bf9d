/*
 * Server stand-in (stubs/, not part of the MIDlet): the HTTP image service. POST
 * /ImageService/ImageManagerServlet with URL=..&width=..&height=.. returns that image scaled to
 * width x height as PNG with its exact Content-Length (none, chunked, while the system property
 * chatserver.chunked is true); a plain GET of a photo URL returns the
 * stored bytes. Images: shared photos (p/..), avatars (avatar/<id>), files under the data
 * folder's widgets/ and themes/, or any other http URL fetched as is.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

final class HttpService implements HttpHandler {
    static final String SERVLET = "/ImageService/ImageManagerServlet";
    private static final List<String> OUR_HOSTS = Arrays.asList("images.example", "server.example",
            "www.fallback-host.example", "localhost", "127.0.0.1");
    private final ChatServer server;
    private final int port;
    /** Shared photos by path, e.g. "p/1.jpg". */
    final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

    HttpService(ChatServer server, int port) {
        this.server = server;
        this.port = port;
    }

    void start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The base of the URLs handed to the program. */
    String base() {
        return "http://images.example" + (port == 80 ? "" : ":" + port) + "/";
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                params.putAll(form(new String(readAll(ex.getRequestBody(), 1 << 16), StandardCharsets.UTF_8)));
            }
            String url = path.equals(SERVLET) ? params.get("URL") : path;
            int w = number(params.get("width"));
            int h = number(params.get("height"));
            byte[] image = url == null ? null : find(url);
            if (image != null && w > 0 && h > 0) {
                image = scale(image, w, h);
            }
            ChatServer.log("   http " + ex.getRequestMethod() + " " + path + (path.equals(SERVLET) ? " URL=" + url : "")
                    + (w > 0 ? " " + w + "x" + h : "") + " -> " + (image == null ? "404" : image.length + " bytes"));
            if (image == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", image[0] == (byte) 0xFF ? "image/jpeg" : "image/png");
                ex.sendResponseHeaders(200, Boolean.getBoolean("chatserver.chunked") ? 0 : image.length);
                OutputStream out = ex.getResponseBody();
                out.write(image);
                out.close();
            }
        } catch (RuntimeException e) {
            ChatServer.log("   http error " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private byte[] find(String url) {
        String path = url;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URL u = new URL(url);
                if (!OUR_HOSTS.contains(u.getHost().toLowerCase())) {
                    URLConnection c = u.openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    return readAll(c.getInputStream(), 4 << 20);
                }
                path = u.getPath();
            }
        } catch (IOException e) {
            ChatServer.log("   cannot fetch " + url + ": " + e);
            return null;
        }
        path = path.startsWith("/") ? path.substring(1) : path;
        if (photos.containsKey(path)) {
            return photos.get(path);
        }
        if (path.startsWith("avatar/")) {
            synchronized (server) {
                Account a = server.byId(path.substring(7));
                return a == null ? null : a.avatar;
            }
        }
        if ((path.startsWith("widgets/") || path.startsWith("themes/")) && !path.contains("..")) {
            try {
                return Files.readAllBytes(new File(server.dataDir, path).toPath());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** The image scaled to exactly w x h, as PNG; the bytes as they are when no size is given. */
    static byte[] scale(byte[] data, int w, int h) {
        BufferedImage src = read(data);
        if (src == null || w <= 0 || h <= 0) {
            return src == null ? null : data;
        }
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return png(dst);
    }

    /** A made-up ad picture: the text's lines ('\n') centred on a blue gradient. */
    static byte[] banner(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x000080), 0, h, new Color(0x3399FF)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.YELLOW);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.setColor(Color.WHITE);
        String[] lines = text.split("\n");
        int lh = g.getFontMetrics().getHeight();
        int y = (h - lines.length * lh) / 2 + g.getFontMetrics().getAscent();
        for (String line : lines) {
            g.drawString(line, Math.max(2, (w - g.getFontMetrics().stringWidth(line)) / 2), y);
            y += lh;
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<String, String>();
        if (body == null) {
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1 && out.size() < limit; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
