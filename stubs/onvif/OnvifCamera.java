/*
 * A stand-in for an ONVIF IP camera - NOT a real one. It answers what the app's ONVIF screen
 * (ItemListActivity's WS-Discovery probe, ItemDetailFragment's native library over Debian's
 * libonvif, Picasso's snapshot download) asks of a camera, for manual runs and tests.
 * Plain JDK 17, no libraries:
 *
 *     java stubs/onvif/OnvifCamera.java <port> <user> <password>
 *
 * Everything listens on 127.0.0.1:<port>, UDP and TCP:
 *   UDP  WS-Discovery: a Probe gets a ProbeMatch back to its sender, with the scopes
 *        onvif://www.onvif.org/name/<VENDOR> and .../hardware/<MODEL> and the XAddrs
 *        http://127.0.0.1:<port>/onvif/device_service.
 *   TCP  HTTP/1.1, one request a connection:
 *        POST /onvif/device_service, /onvif/media_service, /onvif/imaging_service - SOAP 1.2.
 *          Every operation but GetSystemDateAndTime needs a WS-Security UsernameToken for <user>
 *          whose PasswordDigest is Base64(SHA-1(nonce + created + <password>)), else HTTP 400 with
 *          a ter:NotAuthorized fault. Operations (the ones libonvif and the app's library send):
 *          GetSystemDateAndTime, GetCapabilities, GetProfiles, GetProfile, GetStreamUri,
 *          GetVideoEncoderConfiguration, GetSnapshotUri, GetOptions, GetImagingSettings,
 *          SetImagingSettings (brightness and contrast, 0..100, kept until the stand-in stops).
 *        GET /snapshot?profile=<token> - a JPEG test picture drawn at the current brightness
 *          and contrast; Basic auth with <user>:<password>, else 401 with WWW-Authenticate.
 * Profiles: Profile_1 (H264 1920x1080) and Profile_2 (JPEG 640x360), streams
 * rtsp://127.0.0.1:8554/<token>. Each request is logged on stdout as
 * "<method> <path> <operation> <status>".
 */

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.Executors;

public class OnvifCamera {
    static final String VENDOR = "StandIn";
    static final String MODEL = "IPC 100";
    static final String NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:timg=\"http://www.onvif.org/ver20/imaging/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\"";

    record Profile(String token, String encoding, int width, int height) {}
    static final List<Profile> PROFILES = List.of(
            new Profile("Profile_1", "H264", 1920, 1080),
            new Profile("Profile_2", "JPEG", 640, 360));

    record Response(int code, String type, byte[] body, String log) {}

    final int port;
    final String user, password;
    volatile int brightness = 50, contrast = 50;

    OnvifCamera(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java OnvifCamera.java <port> <user> <password>");
            System.exit(2);
        }
        OnvifCamera cam = new OnvifCamera(Integer.parseInt(args[0]), args[1], args[2]);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, cam.port));
        new Thread(() -> cam.discovery(udp)).start();
        var pool = Executors.newCachedThreadPool();
        try (ServerSocket tcp = new ServerSocket(cam.port, 50, lo)) {
            log("ONVIF camera stand-in on 127.0.0.1:" + cam.port);
            while (true) {
                Socket s = tcp.accept();
                pool.execute(() -> cam.serve(s));
            }
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    void discovery(DatagramSocket udp) {
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                Document probe = parse(Arrays.copyOf(p.getData(), p.getLength()));
                // Every Probe gets a ProbeMatch here, whatever Types or Scopes it asks for.
                // WS-Discovery has a target answer only the probes whose types and scopes it
                // matches.
                if (first(probe, "Probe") == null) continue;
                Element id = first(probe, "MessageID");
                String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                        + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                        + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                        + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
                        + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                        + "<a:RelatesTo>" + (id == null ? "" : esc(id.getTextContent())) + "</a:RelatesTo>"
                        + "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>"
                        + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>"
                        + "</s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>"
                        + "<a:EndpointReference><a:Address>urn:uuid:00000000-0000-0000-0000-" + String.format("%012d", port)
                        + "</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                        + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                        + URLEncoder.encode(VENDOR, StandardCharsets.UTF_8).replace("+", "%20")
                        + " onvif://www.onvif.org/hardware/" + URLEncoder.encode(MODEL, StandardCharsets.UTF_8).replace("+", "%20")
                        + "</d:Scopes><d:XAddrs>http://127.0.0.1:" + port + "/onvif/device_service</d:XAddrs>"
                        + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
                byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                log("UDP - Probe 200");
            } catch (Exception e) {
                log("UDP - bad probe: " + e);
            }
        }
    }

    void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            // Only Content-Length sets the body size. HTTP/1.1 servers must also accept a body
            // sent with chunked Transfer-Encoding, but here such a body is read as empty. The SOAP
            // parse then throws, and the connection closes with no reply.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Response r;
            if (request[0].equals("POST") && request[1].startsWith("/onvif/")) r = soap(body);
            else if (request[0].equals("GET") && request[1].startsWith("/snapshot?")) r = snapshot(request[1], headers.get("authorization"));
            else r = new Response(404, "text/plain", new byte[0], "-");
            log(request[0] + " " + request[1] + " " + r.log + " " + r.code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                    + (r.code == 401 ? "\r\nWWW-Authenticate: Basic realm=\"camera\"" : "")
                    + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(r.body);
            s.getOutputStream().write(out.toByteArray());
        } catch (Exception e) {
            log("TCP - " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    Response soap(byte[] request) throws Exception {
        Document doc = parse(request);
        Element body = first(doc, "Body");
        Node op = body == null ? null : body.getFirstChild();
        while (op != null && op.getNodeType() != Node.ELEMENT_NODE) op = op.getNextSibling();
        if (op == null) return fault("ter:InvalidArgVal", "No operation");
        String name = op.getLocalName();
        if (!name.equals("GetSystemDateAndTime") && !authorized(doc)) return fault("ter:NotAuthorized", "Sender not authorized");
        String xml = switch (name) {
            case "GetSystemDateAndTime" -> {
                ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
                yield "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType>"
                        + "<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>UTC0</tt:TZ></tt:TimeZone><tt:UTCDateTime>"
                        + "<tt:Time><tt:Hour>" + t.getHour() + "</tt:Hour><tt:Minute>" + t.getMinute() + "</tt:Minute><tt:Second>"
                        + t.getSecond() + "</tt:Second></tt:Time><tt:Date><tt:Year>" + t.getYear() + "</tt:Year><tt:Month>"
                        + t.getMonthValue() + "</tt:Month><tt:Day>" + t.getDayOfMonth() + "</tt:Day></tt:Date>"
                        + "</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
            }
            case "GetCapabilities" -> "<tds:GetCapabilitiesResponse><tds:Capabilities>"
                    + "<tt:Device><tt:XAddr>" + url("/onvif/device_service") + "</tt:XAddr></tt:Device>"
                    + "<tt:Imaging><tt:XAddr>" + url("/onvif/imaging_service") + "</tt:XAddr></tt:Imaging>"
                    + "<tt:Media><tt:XAddr>" + url("/onvif/media_service") + "</tt:XAddr></tt:Media>"
                    + "</tds:Capabilities></tds:GetCapabilitiesResponse>";
            case "GetProfiles" -> {
                StringBuilder sb = new StringBuilder("<trt:GetProfilesResponse>");
                for (Profile p : PROFILES) sb.append(profile("trt:Profiles", p));
                yield sb.append("</trt:GetProfilesResponse>").toString();
            }
            case "GetProfile" -> {
                Profile p = profile(text(op, "ProfileToken"));
                yield p == null ? null : "<trt:GetProfileResponse>" + profile("trt:Profile", p) + "</trt:GetProfileResponse>";
            }
            case "GetVideoEncoderConfiguration" -> {
                Profile p = profile(text(op, "ConfigurationToken").replace("VEC", "Profile"));
                yield p == null ? null : "<trt:GetVideoEncoderConfigurationResponse>" + encoder("trt:Configuration", p)
                        + "</trt:GetVideoEncoderConfigurationResponse>";
            }
            case "GetStreamUri", "GetSnapshotUri" -> {
                Profile p = profile(text(op, "ProfileToken"));
                if (p == null) yield null;
                String uri = name.equals("GetStreamUri") ? "rtsp://127.0.0.1:8554/" + p.token : url("/snapshot?profile=" + p.token);
                yield "<trt:" + name + "Response><trt:MediaUri><tt:Uri>" + esc(uri) + "</tt:Uri>"
                        + "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
                        + "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:" + name + "Response>";
            }
            case "GetOptions" -> "<timg:GetOptionsResponse><timg:ImagingOptions>"
                    + "<tt:Brightness><tt:Min>0</tt:Min><tt:Max>100</tt:Max></tt:Brightness>"
                    + "<tt:Contrast><tt:Min>0</tt:Min><tt:Max>100</tt:Max></tt:Contrast>"
                    + "</timg:ImagingOptions></timg:GetOptionsResponse>";
            case "GetImagingSettings" -> "<timg:GetImagingSettingsResponse><timg:ImagingSettings>"
                    + "<tt:Brightness>" + brightness + "</tt:Brightness><tt:Contrast>" + contrast + "</tt:Contrast>"
                    + "</timg:ImagingSettings></timg:GetImagingSettingsResponse>";
            case "SetImagingSettings" -> {
                // Both values must be present here. If Brightness or Contrast is missing, text
                // gives an empty string and parseFloat throws. The exception leaves soap, and
                // serve closes the connection without an answer. ONVIF's imaging settings instead
                // let a request leave out either setting.
                int b = Math.round(Float.parseFloat(text(op, "Brightness")));
                int c = Math.round(Float.parseFloat(text(op, "Contrast")));
                if (b < 0 || b > 100 || c < 0 || c > 100) yield null;
                brightness = b;
                contrast = c;
                name += " brightness=" + b + " contrast=" + c;
                yield "<timg:SetImagingSettingsResponse/>";
            }
            default -> null;
        };
        if (xml == null) return fault("ter:InvalidArgVal", name + " not supported or bad argument");
        return new Response(200, "application/soap+xml; charset=utf-8", envelope(xml), name);
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    static Profile profile(String token) {
        for (Profile p : PROFILES) if (p.token.equals(token)) return p;
        return null;
    }

    static String profile(String tag, Profile p) {
        return "<" + tag + " token=\"" + p.token + "\" fixed=\"true\"><tt:Name>" + p.token + "</tt:Name>"
                + "<tt:VideoSourceConfiguration token=\"VSC_1\"><tt:Name>VideoSource</tt:Name><tt:UseCount>2</tt:UseCount>"
                + "<tt:SourceToken>VideoSource_1</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\" width=\"1920\" height=\"1080\"/>"
                + "</tt:VideoSourceConfiguration>" + encoder("tt:VideoEncoderConfiguration", p) + "</" + tag + ">";
    }

    static String encoder(String tag, Profile p) {
        return "<" + tag + " token=\"" + p.token.replace("Profile", "VEC") + "\"><tt:Name>" + p.token + "</tt:Name>"
                + "<tt:UseCount>1</tt:UseCount><tt:Encoding>" + p.encoding + "</tt:Encoding><tt:Resolution><tt:Width>"
                + p.width + "</tt:Width><tt:Height>" + p.height + "</tt:Height></tt:Resolution><tt:Quality>5</tt:Quality>"
                + "<tt:RateControl><tt:FrameRateLimit>25</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval>"
                + "<tt:BitrateLimit>4096</tt:BitrateLimit></tt:RateControl></" + tag + ">";
    }

    /** The WS-Security UsernameToken digest: Base64(SHA-1(nonce + created + password)). */
    boolean authorized(Document doc) throws Exception {
        Element token = first(doc, "UsernameToken");
        if (token == null) return false;
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(Base64.getDecoder().decode(text(token, "Nonce").trim()));
        sha.update(text(token, "Created").trim().getBytes(StandardCharsets.UTF_8));
        sha.update(password.getBytes(StandardCharsets.UTF_8));
        return user.equals(text(token, "Username").trim())
                && Base64.getEncoder().encodeToString(sha.digest()).equals(text(token, "Password").trim());
    }

    static Response fault(String subcode, String reason) {
        String xml = "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode>"
                + "</s:Code><s:Reason><s:Text xml:lang=\"en\">" + esc(reason) + "</s:Text></s:Reason></s:Fault>";
        return new Response(400, "application/soap+xml; charset=utf-8", envelope(xml), subcode);
    }

    static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + NS + "><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    Response snapshot(String target, String auth) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(auth)) return new Response(401, "text/plain", new byte[0], "snapshot");
        if (profile(target.substring(target.indexOf("profile=") + 8)) == null) return new Response(404, "text/plain", new byte[0], "snapshot");
        // A gradient test picture; brightness shifts and contrast scales every channel around the middle.
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        float scale = contrast / 50f, shift = (brightness - 50) * 2.55f;
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                int rgb = 0;
                for (int v : new int[] {x * 255 / 319, y * 255 / 179, 128}) {
                    rgb = rgb << 8 | Math.max(0, Math.min(255, Math.round((v - 128) * scale + 128 + shift)));
                }
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return new Response(200, "image/jpeg", jpeg.toByteArray(), "snapshot");
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element first(Document doc, String localName) {
        return (Element) doc.getElementsByTagNameNS("*", localName).item(0);
    }

    static String text(Node parent, String localName) {
        Node n = ((Element) parent).getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
