// Stand-in for the hosts the app talks to, run on 127.0.0.1 for runs and tests (not part of the app):
// the XMPP cloud xmpp.heating-cloud.example (Apache Vysper, TLS with stubs/hosts/standin.jks), the
// thermostat's gateway behind it (bot rrcgateway_<serial>, values in memory, loaded from a data file),
// the gateway's alarm and mail services (bots gservice_alarm, gservice_smtp), the gateway's LAN side
// (UDP announcement to port 50505 + HTTP) and the content (CMS) server (files from stubs/hosts/cms).
// What the gateway and services receive is printed as stdout lines: "get <path>" (XMPP), "put <path> <json>",
// "alarm <operation> <json body>", "mail <json>". Prints "stand-ins ready"; stops when stdin closes.
package standin;

import com.bosch.rrc.app.common.PayloadCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import eu.geekplace.javapinning.JavaPinning;
import eu.geekplace.javapinning.pin.Pin;
import eu.geekplace.javapinning.pin.PlainPin;

/**
 * main loads the data file into values, then starts the XMPP server with one client account and
 * three bot accounts that share a random password, and logs each bot in over TLS pinned to the
 * public key of the key store's "xmpp" certificate. It then starts the LAN HTTP server with its
 * once-a-second UDP announcer, and the CMS HTTP server. Chat messages reach gateway, alarm or mail
 * through bot, which sends back any non-null reply and drops the message on an exception or a null
 * reply, as with offline. gateway and the LAN server share get and put, both synchronized on this
 * instance, and every payload passes through codec. A write to the password path is logged, then
 * handed to codec.setPassword.
 */
public class StandIns {
    static final String DOMAIN = "xmpp.heating-cloud.example", PASSWORD_PATH = "/gateway/user/changepassword";
    /** Writes the gateway reflects in its uiStatus (the values in the form written): path -> uiStatus key. */
    static final Map<String, String> UI_STATUS = Map.ofEntries(Map.entry("/heatingCircuits/hc1/usermode", "UMD"),
            Map.entry("/heatingCircuits/hc1/temperatureRoomManual", "TSP"), Map.entry("/heatingCircuits/hc1/manualTempOverride/temperature", "TSP"),
            Map.entry("/heatingCircuits/hc1/manualTempOverride/status", "TOR"), Map.entry("/heatingCircuits/hc1/control", "CTR"),
            Map.entry("/heatingCircuits/hc1/operationMode", "CPM"), Map.entry("/heatingCircuits/hc1/holidayMode/activated", "HMD"),
            Map.entry("/ecus/rrc/temperatureunit", "FAH"), Map.entry("/ecus/rrc/userprogram/fireplacefunction", "FPA"),
            Map.entry("/dhwCircuits/dhwA/dhwOperationMode", "DHW"), Map.entry("/dhwCircuits/dhwA/dhwClockMode", "DHW"),
            Map.entry("/dhwCircuits/dhwA/dhwManualMode", "DHW"));

    final File dir = new File(System.getProperty("standin.dir", "stubs/hosts"));
    final Map<String, JSONObject> values = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    String serial, accessCode;
    PayloadCodec codec;
    boolean offline;

    public static void main(String[] args) throws Exception {
        // Vysper's TLS (MINA) loses the client's first bytes after a TLS 1.3 handshake: offer TLS 1.2
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        StandIns s = new StandIns();
        s.load(args.length > 0 ? new File(args[0]) : new File(s.dir, "gateway.json"));
        s.startXmpp(Integer.getInteger("standin.xmpp.port", 5222));
        s.startLan(Integer.getInteger("standin.lan.port", 8088));
        s.startCms(Integer.getInteger("standin.cms.port", 8089));
        System.out.println("stand-ins ready");
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    /** Data file: {"serial","accessCode","password","brandId", ["offline": true,] "values": {path: value}}; a value that is an
     *  object with "value" or "values" is the whole resource (extra fields such as status/srcType). */
    void load(File file) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        serial = data.getString("serial");
        accessCode = data.getString("accessCode");
        codec = new PayloadCodec(serial, accessCode, data.getString("password"));
        offline = data.optBoolean("offline"); // a gateway that is logged in but never answers
        JSONObject v = data.getJSONObject("values");
        for (Iterator<String> it = v.keys(); it.hasNext(); ) {
            String path = it.next();
            Object value = v.get(path);
            boolean whole = value instanceof JSONObject && (((JSONObject) value).has("value") || ((JSONObject) value).has("values"));
            values.put(path, whole ? (JSONObject) value : new JSONObject().put("value", value));
        }
        // the gateway reports its brand id as the hex code of its hexadecimal text
        StringBuilder hex = new StringBuilder();
        for (byte b : Integer.toHexString(data.getInt("brandId")).toUpperCase().getBytes()) hex.append(String.format("%02x", b));
        values.put("/gateway/brandID", new JSONObject().put("value", hex.toString()));
    }

    static String line(String base64) {
        return base64.replaceAll("\\s", "");
    }

    /** The stored resource under the path asked for (with or without its query), encrypted, or null. */
    synchronized String get(String path) {
        JSONObject res = values.containsKey(path) ? values.get(path) : values.get(path.split("\\?")[0]);
        try {
            // the gateway's clock
            if (res != null && path.startsWith("/ecus/rrc/uiStatus")) res.getJSONObject("value").put("CTD", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX EE", Locale.ENGLISH).format(new Date()));
            return res == null ? null : line(codec.encodeMessage(new JSONObject(res.toString()).put("id", path).toString().replace("\\/", "/")));
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts and stores a written value; false if the body does not decrypt to {"value":...}. */
    synchronized boolean put(String path, String body) {
        Object value;
        try {
            value = new JSONObject(codec.decodeResponse(line(body))).get("value");
            if (!path.equals(PASSWORD_PATH)) {
                values.computeIfAbsent(path.split("\\?")[0], p -> new JSONObject()).put("value", value);
                JSONObject ui = values.get("/ecus/rrc/uiStatus");
                if (UI_STATUS.containsKey(path) && ui != null) ui.getJSONObject("value").put(UI_STATUS.get(path), String.valueOf(value));
            }
            System.out.println("put " + path + " " + new JSONObject().put("value", value));
        } catch (Exception e) {
            return false;
        }
        // the gateway's key follows its password
        if (path.equals(PASSWORD_PATH)) codec.setPassword(String.valueOf(value));
        return true;
    }

    /** Chat bodies: "GET <path> HTTP /1.0..." or "PUT <path> HTTP:/1.0...\n\n\n\n<base64>"; the app reads the last line. */
    String gateway(String body) {
        if (offline) return null;
        String path = body.split("\n")[0].split(" ")[1];
        if (body.startsWith("PUT ")) {
            return put(path, body.substring(body.indexOf("\n\n\n\n") + 4)) ? "HTTP/1.0 204 No Content\nconnection: close" : "HTTP/1.0 400 Bad Request";
        }
        System.out.println("get " + path);
        String reply = get(path);
        return reply == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK\nContent-Type: application/json\n\n" + reply;
    }

    /** Alarm service: keeps the push tokens registered for this gateway. */
    String alarm(String body) throws Exception {
        JSONObject request = new JSONObject(codec.decodeAlarmResponse(line(body)));
        String urn = request.getString("urn"), op = urn.replaceAll(".*/gservice_alarm/([^?]*).*", "$1");
        JSONObject b = request.getJSONObject("body");
        boolean ok = true;
        if (op.equals("registerDevice")) tokens.add(b.getString("deviceIdentificationKey"));
        if (op.equals("showDevice")) ok = tokens.contains(b.getString("deviceIdentificationKey"));
        if (op.equals("unregisterDeviceGroup")) ok = tokens.remove(b.getString("deviceIdentificationKey"));
        if (op.equals("updateDeviceGroup") && (ok = tokens.remove(b.getString("deviceIdentificationKeyOld")))) tokens.add(b.getString("deviceIdentificationKeyNew"));
        System.out.println("alarm " + op + " " + b);
        return line(codec.encodeAlarm("{\"id\":\"" + urn + "\",\"status\":\"" + (ok ? "OK" : "NOT_FOUND") + "\"}"));
    }

    String mail(String body) throws Exception {
        System.out.println("mail " + codec.decodeEmailResponse(line(body)).replace("\n", "\\n"));
        return line(codec.encodeEmail("{\"id\":\"/gservice_smtp/nefit/rrc/send\",\"status\":\"OK\"}"));
    }

    void startXmpp(int port) throws Exception {
        XMPPServer server = new XMPPServer(DOMAIN);
        MemoryStorageProviderRegistry reg = new MemoryStorageProviderRegistry();
        AccountManagement accounts = (AccountManagement) reg.retrieve(AccountManagement.class);
        accounts.addUser(EntityImpl.parseUnchecked("rrccontact_" + serial + "@" + DOMAIN), "ACCESS_KEY_PREFIX_" + accessCode);
        String botPassword = UUID.randomUUID().toString();
        for (String bot : new String[] {"rrcgateway_" + serial, "gservice_alarm", "gservice_smtp"}) {
            accounts.addUser(EntityImpl.parseUnchecked(bot + "@" + DOMAIN), botPassword);
        }
        server.setStorageProviderRegistry(reg);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(new FileInputStream(new File(dir, "standin.jks")), "standin");
        server.start();
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(new File(dir, "standin.jks")), "standin".toCharArray());
        Certificate cert = keys.getCertificate("xmpp");
        bot(port, cert, "rrcgateway_" + serial, botPassword, this::gateway);
        bot(port, cert, "gservice_alarm", botPassword, this::alarm);
        bot(port, cert, "gservice_smtp", botPassword, this::mail);
    }

    interface Answer {
        String apply(String body) throws Exception;
    }

    void bot(int port, Certificate cert, String user, String password, Answer answer) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setXmppDomain(DOMAIN)
                .setHostAddress(InetAddress.getLoopbackAddress()).setPort(port)
                .setCustomSSLContext(JavaPinning.forPins(List.<Pin>of(PlainPin.fromPublicKey(cert.getPublicKey()))))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        c.connect().login();
        c.addAsyncStanzaListener(stanza -> {
            Message m = (Message) stanza;
            if (m.getBody() == null) return;
            String reply;
            try {
                reply = answer.apply(m.getBody());
            } catch (Exception e) {
                System.err.println(user + ": " + e);
                return;
            }
            if (reply == null) return;
            Message r = new Message(m.getFrom(), Message.Type.chat);
            r.setBody(reply);
            c.sendStanza(r);
        }, StanzaTypeFilter.MESSAGE);
    }

    /** The gateway's LAN side: announcement datagrams to 127.0.0.1:50505 (HTTP port at bytes 8-9, serial at
     *  60-68) and HTTP GET (body = encrypted JSON) / PUT (encrypted body; 204). */
    void startLan(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("PUT")) {
                respond(ex, put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) ? 204 : 400, null);
            } else {
                String reply = get(path);
                respond(ex, reply == null ? 404 : 200, reply == null ? null : reply.getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        byte[] d = new byte[110];
        d[8] = (byte) (port >> 8);
        d[9] = (byte) port;
        System.arraycopy(serial.getBytes(), 0, d, 60, Math.min(9, serial.length()));
        DatagramSocket udp = new DatagramSocket();
        Thread announcer = new Thread(() -> {
            try {
                while (true) {
                    udp.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), 50505));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                System.err.println("announcer: " + e);
            }
        });
        announcer.setDaemon(true);
        announcer.start();
    }

    /** CMS: <server>/rest/sync answers cms/sync.json; <server>/download/file?...&file=<id> answers folder cms/<id> as a zip. */
    void startCms(int port) throws IOException {
        File root = new File(dir, "cms");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
            File doc = new File(root, query.replaceAll("(?:.*&)?file=(\\w*).*|.*", "$1"));
            byte[] out = null;
            if (path.endsWith("/rest/sync")) out = Files.readAllBytes(new File(root, "sync.json").toPath());
            else if (path.endsWith("/download/file") && doc.isDirectory() && !doc.equals(root)) out = zip(doc);
            respond(ex, out == null ? 404 : 200, out);
        });
        http.start();
    }

    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void respond(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }
}
