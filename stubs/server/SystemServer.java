/*
 * A stand-in for the surveillance system's server - NOT the real one. It serves what the app asks
 * of that server (camera list, live and archive JPEGs, remote switches, event list and event
 * files) from a data folder, for manual runs and tests. Plain JDK 17, no libraries:
 *
 *     java stubs/server/SystemServer.java <port> <data folder> <user> <password>
 *
 * It listens on 127.0.0.1 only. Every request but the event list and event files (the event
 * server's part, which the app fetches without credentials) needs Basic auth with
 * <user>:<password> (the app encodes them as windows-1251), else 401 with WWW-Authenticate.
 *
 * Data folder (read at start, except pictures and events which are read on each request):
 *   config.txt         one entry a line, fields split by '|', '#' starts a comment line:
 *                        server | <clsid> | <description>
 *                        child  | <description>                      (under the last server)
 *                        video  | <moniker_hash> | <moniker> | <videosignal> | <description>
 *                        switch | <moniker_hash> | <moniker> | <ValueType> | <description>
 *                      video/switch go under the last child. Cameras of a server whose clsid is
 *                      {0B3EF755-295D-11D8-823E-0008C7B3416D} are the app's archive cameras.
 *   switches.txt       initial switch states: <moniker_hash> <true|false> <NoDamage|ShortCircuit|BrokenCircuit>
 *                      (a switch not listed starts as false NoDamage)
 *   <moniker_hash>/    one folder per camera: live.jpg (current frame) and archive frames
 *                      <ms since epoch>.jpg
 *   events/            event files YY-MM-DD-hh-mm-ss_<camera>_<severity>.{mp4,jpg,xml}
 *
 * Answers:
 *   GET  /enum/all                               text/xml, server > child > grandchild, from config.txt
 *   GET  /<hash>/video?jpeg[&big]                image/jpeg, <hash>/live.jpg
 *   GET  /<hash>/video?jpeg&begin=<ms>&skip=<n>&info
 *                                                multipart/mixed: <time value="<ms>"/> then the JPEG of
 *                                                the n-th archive frame at or after begin; 500 if none
 *                                                (the app takes a 500 without picture as the archive's end)
 *                                                (without &info: that JPEG alone)
 *   GET  /<hash>/config                          text/xml, <config><state/><damage/></config>
 *   POST /<hash>/config                          stores the posted <state> (in memory), answers as GET
 *   GET  /                                       text/plain, event base names in events/, one a line
 *   GET  /<name>.<mp4|jpg|xml>                   that event file
 * Anything missing: 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class SystemServer {
    static final String BOUNDARY = "archiveframe";

    final Path data;
    final byte[] credentials;
    final String enumXml;
    /** moniker_hash -> {state, damage} for every configured switch. */
    final Map<String, String[]> switches = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java SystemServer.java <port> <data folder> <user> <password>");
            System.exit(2);
        }
        SystemServer s = new SystemServer(Path.of(args[1]), args[2], args[3]);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("SystemServer stand-in on http://127.0.0.1:" + http.getAddress().getPort() + "/ data " + s.data);
    }

    SystemServer(Path data, String user, String password) throws IOException {
        this.data = data;
        this.credentials = (user + ":" + password).getBytes(Charset.forName("windows-1251"));
        this.enumXml = readConfig();
        Path init = data.resolve("switches.txt");
        if (Files.exists(init)) {
            for (String line : Files.readAllLines(init, StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && switches.containsKey(f[0])) switches.put(f[0], new String[] {f[1], f[2]});
            }
        }
    }

    /** Reads config.txt into the /enum/all XML and registers the switches. */
    String readConfig() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<enum>\n");
        boolean inServer = false, inChild = false;
        int n = 0;
        for (String line : Files.readAllLines(data.resolve("config.txt"), StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = Arrays.stream(line.split("\\|")).map(String::trim).toArray(String[]::new);
            switch (f[0]) {
                case "server" -> {
                    need(f, 3, n);
                    if (inChild) xml.append("    </child>\n");
                    if (inServer) xml.append("  </server>\n");
                    xml.append("  <server>\n    <clsid>").append(esc(f[1])).append("</clsid>\n")
                       .append("    <description>").append(esc(f[2])).append("</description>\n");
                    inServer = true;
                    inChild = false;
                }
                case "child" -> {
                    need(f, 2, n);
                    if (!inServer) throw new IllegalArgumentException("config.txt line " + n + ": child before any server");
                    if (inChild) xml.append("    </child>\n");
                    xml.append("    <child>\n      <description>").append(esc(f[1])).append("</description>\n");
                    inChild = true;
                }
                case "video", "switch" -> {
                    need(f, 5, n);
                    if (!inChild) throw new IllegalArgumentException("config.txt line " + n + ": " + f[0] + " before any child");
                    String valueTag = f[0].equals("video") ? "videosignal" : "ValueType";
                    xml.append("      <grandchild>\n")
                       .append("        <description>").append(esc(f[4])).append("</description>\n")
                       .append("        <moniker>").append(esc(f[2])).append("</moniker>\n")
                       .append("        <moniker_hash>").append(esc(f[1])).append("</moniker_hash>\n")
                       .append("        <type>").append(f[0]).append("</type>\n")
                       .append("        <").append(valueTag).append('>').append(esc(f[3]))
                       .append("</").append(valueTag).append(">\n")
                       .append("      </grandchild>\n");
                    if (f[0].equals("switch")) switches.put(f[1], new String[] {"false", "NoDamage"});
                }
                default -> throw new IllegalArgumentException("config.txt line " + n + ": unknown entry " + f[0]);
            }
        }
        if (inChild) xml.append("    </child>\n");
        if (inServer) xml.append("  </server>\n");
        return xml.append("</enum>\n").toString();
    }

    static void need(String[] f, int count, int line) {
        if (f.length != count) throw new IllegalArgumentException("config.txt line " + line + ": expected " + count + " fields");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (NumberFormatException e) {
            status(ex, 400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status(ex, 500);
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String[] seg = path.substring(1).split("/", -1);
        boolean get = method.equals("GET");
        boolean events = get && seg.length == 1; // "/" and "/<name>.<ext>"
        if (!events && !authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"system\"");
            status(ex, 401);
            return;
        }

        if (path.equals("/enum/all") && get) {
            send(ex, 200, "text/xml; charset=UTF-8", enumXml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/") && get) {
            send(ex, 200, "text/plain; charset=UTF-8", eventList().getBytes(StandardCharsets.UTF_8));
        } else if (seg.length == 1 && get) {
            eventFile(ex, seg[0]);
        } else if (seg.length == 2 && seg[1].equals("video") && get && safe(seg[0])) {
            video(ex, seg[0], query);
        } else if (seg.length == 2 && seg[1].equals("config") && switches.containsKey(seg[0])) {
            String[] sw = switches.get(seg[0]);
            if (method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<state>\\s*(true|false)\\s*</state>").matcher(body);
                if (!m.find()) { status(ex, 400); return; }
                switches.put(seg[0], sw = new String[] {m.group(1), sw[1]});
            } else if (!get) {
                status(ex, 405);
                return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n  <state>" + sw[0]
                    + "</state>\n  <damage>" + sw[1] + "</damage>\n</config>\n";
            send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } else {
            status(ex, 404);
        }
    }

    boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            return Arrays.equals(Base64.getDecoder().decode(h.substring(6).trim()), credentials);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Live picture, or with begin= the skip-th archive frame at or after begin. */
    void video(HttpExchange ex, String hash, Map<String, String> q) throws IOException {
        Path cam = data.resolve(hash);
        if (!Files.isDirectory(cam)) { status(ex, 404); return; }
        if (!q.containsKey("begin")) {
            sendFile(ex, cam.resolve("live.jpg"), "image/jpeg");
            return;
        }
        long begin = Long.parseLong(q.get("begin"));
        int skip = q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0;
        List<Long> frames = new ArrayList<>();
        try (var files = Files.list(cam)) {
            files.map(p -> p.getFileName().toString()).filter(s -> s.matches("\\d+\\.jpg"))
                 .map(s -> Long.parseLong(s.substring(0, s.length() - 4))).filter(t -> t >= begin)
                 .sorted().forEach(frames::add);
        }
        if (skip < 0 || skip >= frames.size()) { status(ex, 500); return; }
        long time = frames.get(skip);
        byte[] jpeg = Files.readAllBytes(cam.resolve(time + ".jpg"));
        if (!q.containsKey("info")) { send(ex, 200, "image/jpeg", jpeg); return; }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, "text/xml", ("<time value=\"" + time + "\"/>").getBytes(StandardCharsets.US_ASCII));
        part(body, "image/jpeg", jpeg);
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        send(ex, 200, "multipart/mixed; boundary=" + BOUNDARY, body.toByteArray());
    }

    static void part(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Base names of the .mp4/.jpg/.xml files in events/, sorted, one a line. */
    String eventList() throws IOException {
        Path dir = data.resolve("events");
        TreeSet<String> names = new TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                files.map(p -> p.getFileName().toString()).filter(s -> s.matches(".+\\.(mp4|jpg|xml)"))
                     .forEach(s -> names.add(s.substring(0, s.lastIndexOf('.'))));
            }
        }
        StringBuilder sb = new StringBuilder();
        names.forEach(s -> sb.append(s).append('\n'));
        return sb.toString();
    }

    void eventFile(HttpExchange ex, String name) throws IOException {
        Map<String, String> types = Map.of("mp4", "video/mp4", "jpg", "image/jpeg", "xml", "text/xml");
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (!safe(name) || !name.contains(".") || !types.containsKey(ext)) { status(ex, 404); return; }
        sendFile(ex, data.resolve("events").resolve(name), types.get(ext));
    }

    static boolean safe(String segment) {
        return !segment.isEmpty() && !segment.contains("..") && !segment.contains("\\");
    }

    static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) status(ex, 404);
        else send(ex, 200, type, Files.readAllBytes(file));
    }

    static void status(HttpExchange ex, int code) throws IOException { send(ex, code, null, new byte[0]); }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
        }
        return q;
    }
}
