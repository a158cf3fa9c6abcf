// Stand-in for the app's HTTP server (/SE/... on 203.0.113.10 and 203.0.113.1), which is not here.
// A small working server kept in memory, for the tests and the start command: the JVM's
// http.proxyHost/http.proxyPort send every http:// URL the app opens to it, whatever host it names.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

public class StubServer {

    /** Answers one request: a JSONObject, a JSONArray or image bytes. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A request's query, form and multipart fields in one map, and its files. */
    public static class Request {
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, List<byte[]>> files = new HashMap<String, List<byte[]>>();
        public String path;

        /** A missing field gives "". */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public static final String HOST = "http://203.0.113.10";

    static final Map<String, Route> routes = new HashMap<String, Route>();
    static final Map<String, byte[]> images = new HashMap<String, byte[]>();

    /** Starts the server once per JVM, on the proxy port. */
    public static synchronized void start(int port) throws Exception {
        if (System.getProperty("stub.running") != null) {
            return;
        }
        Users.register();
        Friends.register();
        Diaries.register();
        Messages.register();
        Notices.register();
        Translate.register();
        images.put("banner.png", banner());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("stub.running", "true");
    }

    static void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Keeps an uploaded picture and gives its absolute URL. */
    static synchronized String saveImage(byte[] bytes) {
        String name = (images.size() + 1) + ".jpg";
        images.put(name, bytes);
        return HOST + "/SE/images/" + name;
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A number field; anything else gives 0. */
    static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean contains(String text, String part) {
        return text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Up to 20 of items (kept in id order), newest first: those older than since when given, else
     * the 20 just newer than last when given, else the newest.
     */
    static <T> List<T> page(List<T> items, ToIntFunction<T> id, String since, String last) {
        List<T> page = new ArrayList<T>();
        if (since.isEmpty() && !last.isEmpty()) {
            for (T item : items) {
                if (id.applyAsInt(item) > num(last) && page.size() < 20) {
                    page.add(0, item);
                }
            }
        } else {
            for (int i = items.size() - 1; i >= 0 && page.size() < 20; i--) {
                if (since.isEmpty() || id.applyAsInt(items.get(i)) < num(since)) {
                    page.add(items.get(i));
                }
            }
        }
        return page;
    }

    private static void serve(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.path = exchange.getRequestURI().getPath();
            parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            } else if (body.length > 0) {
                parseQuery(new String(body, "UTF-8"), request.params);
            }
            byte[] answer;
            int status = 200;
            if (request.path.startsWith("/SE/images/")) {
                answer = images.get(request.path.substring("/SE/images/".length()));
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                Route route = routes.get(request.path);
                Object result;
                synchronized (StubServer.class) {
                    result = route == null ? null : route.handle(request);
                }
                if (result == null) {
                    status = 404;
                    answer = new byte[0];
                } else {
                    answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes("UTF-8");
                }
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static void parseQuery(String query, Map<String, String> into) throws Exception {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) throws Exception {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, "UTF-8");
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                if (!request.files.containsKey(name)) {
                    request.files.put(name, new ArrayList<byte[]>());
                }
                request.files.get(name).add(content);
            } else {
                request.params.put(name, new String(content, "UTF-8"));
            }
            start = next;
        }
    }

    private static String between(String text, String from, String to) {
        int i = text.indexOf(from) + from.length();
        return text.substring(i, text.indexOf(to, i));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The login screen's banner: one orange block. */
    private static byte[] banner() throws Exception {
        BufferedImage image = new BufferedImage(250, 150, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0xff9800));
        g.fillRect(0, 0, 250, 150);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
