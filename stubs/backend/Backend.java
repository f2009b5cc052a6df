/*
 * Replacement of the ticketing server (www.eventhost.example and www.ticketing.example) for local
 * runs and tests. It is not part of the app: it answers the app's own HTTP calls (URLs built in
 * com.daldenix.post.CommContants) over TLS on port 443 of the address stubs/hosts gives the names (127.0.0.1), in the reply forms the app's parsers
 * read, working on the data in stubs/backend/data.json and on state kept in memory while it runs.
 * The JVM that runs the app points the host names here with -Djdk.net.hosts.file=stubs/hosts and
 * trusts the key with -Djavax.net.ssl.trustStore=target/keys/truststore.jks (see pom.xml).
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Tests call start() (then reset() for fresh data and state) and read the public state below;
 * only test code sets approveCards. Run alone from the project root, as root for port 443:
 * java -Djdk.net.hosts.file=stubs/hosts -cp target/classes:gson.jar backend.Backend
 * (target/keys is made by mvn generate-sources). The server's TLS comes from the JVM's default
 * provider: under Robolectric that is Conscrypt, whose presence breaks a SunJSSE server engine.
 * State is changed under the class lock; tests that change it while the app runs take the same lock.
 */
public class Backend {

    public static final String HOST = "www.eventhost.example";
    public static final String DATA_FILE = "stubs/backend/data.json";
    /** System property under which the running server is found by every copy of this class. */
    private static final String SERVER_KEY = "backend.server";

    /** Payment-gateway stand-in: card charges are declined unless a test sets this. */
    public static volatile boolean approveCards = false;

    // ---- data (from data.json) ----

    public static class User { public String email, password; }

    public static class Event {
        public String eventid, eventdateid, title, description, eventlink, reglink, showregbutton, date;
        public boolean open;
    }

    public static class TicketType {
        public String itemid, eventdateid, section, name, price, servicefee, servicefeepromoter, facilityfee,
                timedentry, isprimary, issecondary, primaryno, secondaryno;
        /** Tickets left; lowered by paid orders and uploaded offline sales. */
        public int stock;

        public double unit() {
            return num(price) + num(servicefee) + num(facilityfee);
        }
    }

    /** A ticket holder (with barcode) or a guest-list entry (barcode null), with its scan state. */
    public static class Ticket {
        public String id, barcode, itemid, eventdateid, orderid, seat, info, firstname, lastname, email, phone;
        /** "in", "out" or null when never scanned. */
        public String state;
        public long time;
        public int scans;

        public String name() {
            return (s(firstname) + " " + s(lastname)).trim();
        }
    }

    public static class Data {
        public User user;
        public Map<String, String> org;
        public List<Event> events = new ArrayList<>();
        public List<TicketType> tickettypes = new ArrayList<>();
        public List<Ticket> tickets = new ArrayList<>();
        public List<Ticket> guests = new ArrayList<>();
    }

    // ---- state ----

    public static class Order {
        public int id;
        public String uoid, eid, edid;
        /** "open", "saved", "paid" or "cancelled". */
        public String status = "open";
        public String paymenttype = "";
        public final Map<String, Integer> cart = new LinkedHashMap<>();
        /** Fields of the last save_order post or confirm page (names as posted). */
        public final Map<String, String> bill = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final List<String> barcodes = new ArrayList<>();

        public int count() {
            int n = 0;
            for (int q : cart.values()) n += q;
            return n;
        }

        public double total() {
            double t = 0;
            for (Map.Entry<String, Integer> e : cart.entrySet()) t += type(e.getKey()).unit() * e.getValue();
            return t;
        }
    }

    public static class Payment {
        public String uoid, type, amount, reply;
        public boolean approved;
    }

    public static Data data;
    public static final Map<String, Order> orders = new LinkedHashMap<>();
    public static final List<Payment> payments = new ArrayList<>();
    public static final List<String> cancellations = new ArrayList<>();
    /** Uploaded offline scans as "in:BARCODE:timestamp" / "out:...". */
    public static final List<String> uploadedScans = new ArrayList<>();
    /** Uploaded offline sales, one map (CSV header to value) per row. */
    public static final List<Map<String, String>> offlineSales = new ArrayList<>();
    /** Uploaded photos by barcode (upper case). */
    public static final Map<String, byte[]> photos = new HashMap<>();
    /** Scanner ids handed out, by device id. */
    public static final Map<String, Integer> scanners = new LinkedHashMap<>();
    /** Every request seen, as "METHOD /path?query". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static int nextOrder, nextTicket;
    private static final SecureRandom random = new SecureRandom();

    // ---- starting ----

    /**
     * Starts the server once per JVM. A later call, also from another copy of this class (a
     * Robolectric sandbox loads its own), makes the calling copy the one that answers; a port
     * bound by another process is reported and left alone.
     */
    public static synchronized void start() {
        if (data == null) reset();
        HttpHandler handler = Backend::handle;
        Object running = System.getProperties().get(SERVER_KEY);
        if (running instanceof HttpServer) {
            if (System.getProperties().get(SERVER_KEY + ".owner") != Backend.class) {
                ((HttpServer) running).removeContext("/");
                ((HttpServer) running).createContext("/", handler);
                System.getProperties().put(SERVER_KEY + ".owner", Backend.class);
            }
            return;
        }
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance(new File(System.getProperty("backend.keystore", "target/keys/backend.jks")), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            final HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", handler);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread so that its dispatcher thread does not keep the JVM alive
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            System.getProperties().put(SERVER_KEY, s);
            System.getProperties().put(SERVER_KEY + ".owner", Backend.class);
        } catch (BindException e) {
            System.err.println("backend: " + HOST + ":443 is already bound by another process; leaving it to that one");
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
    }

    /** Stops the server: its address is unreachable until the next start(). */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(SERVER_KEY);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
    }

    /** Reloads data.json and clears all state. */
    public static synchronized void reset() {
        try {
            File f = new File(System.getProperty("backend.data", DATA_FILE));
            data = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot read the data file", e);
        }
        orders.clear();
        payments.clear();
        cancellations.clear();
        uploadedScans.clear();
        offlineSales.clear();
        photos.clear();
        scanners.clear();
        requests.clear();
        approveCards = false;
        nextOrder = 5001;
        nextTicket = 9101;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend: listening on https://127.0.0.1:443 for " + HOST + " and www.ticketing.example");
        Thread.currentThread().join();
    }

    // ---- lookups ----

    public static Ticket ticket(String barcode) {
        for (Ticket t : data.tickets) if (t.barcode != null && t.barcode.equalsIgnoreCase(barcode)) return t;
        return null;
    }

    public static TicketType type(String itemid) {
        for (TicketType t : data.tickettypes) if (t.itemid.equals(itemid)) return t;
        return null;
    }

    public static Order order(String uoid) {
        return uoid == null ? null : orders.get(uoid);
    }

    private static Event event(String eid, String edid) {
        for (Event e : data.events) if (e.eventid.equals(eid) && e.eventdateid.equals(edid)) return e;
        return null;
    }

    /** Tickets and guests of an event date: the guest list. */
    private static List<Ticket> holders(String edid) {
        List<Ticket> l = new ArrayList<>();
        for (Ticket t : data.tickets) if (t.eventdateid.equals(edid)) l.add(t);
        for (Ticket t : data.guests) if (t.eventdateid.equals(edid)) l.add(t);
        return l;
    }

    private static boolean ourOrg(Map<String, String> p) {
        return data.org.get("pid").equals(p.get("orgid"));
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.US);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, byte[]> files = new HashMap<>();
            query(ex.getRequestURI().getRawQuery(), p, false, "UTF-8");
            body(ex, p, files);
            String reply;
            String type = "text/xml; charset=utf-8";
            synchronized (Backend.class) {
                if (path.startsWith("/photos/")) {
                    byte[] b = photos.get(path.substring(8).replace(".jpg", "").toUpperCase(Locale.US));
                    send(ex, b == null ? 404 : 200, "image/jpeg", b == null ? new byte[0] : b);
                    return;
                }
                if (path.equals("/images/logo.png")) {
                    send(ex, 200, "image/png", logo());
                    return;
                }
                String a = s(p.get("a"));
                switch (path) {
                    case "/_modules/xml/authentication.xml.asp": reply = login(p); break;
                    case "/_modules/xml/events.xml.asp": reply = events(p); break;
                    case "/_modules/xml/events_tickettypes.xml.asp": reply = ticketTypes(p); break;
                    case "/_modules/xml/tickets.xml.asp": reply = stock(p); break;
                    case "/_modules/xml/receive_single.xml.asp": reply = scan(p); break;
                    case "/_modules/xml/badge_get.xml.asp": type = "text/plain; charset=utf-8"; reply = photo(p, files); break;
                    case "/_modules/xml/scannerids.xml.asp": reply = scannerId(p); break;
                    case "/_modules/xml/list_barcodes.asp": reply = barcodes(p); break;
                    case "/_modules/xml/receive_multi.xml.asp": reply = uploadScans(p); break;
                    case "/_modules/xml/receive_tickets.asp": type = "text/plain; charset=utf-8"; reply = uploadSales(p); break;
                    case "/_modules/xml/guestlist.xml.asp":
                        reply = a.equals("set_gueststatus") ? guestStatus(p) : guests(p);
                        break;
                    case "/_modules/xml/boxoffice.xml.asp":
                        if (a.equals("get_order_id")) reply = newOrder(p);
                        else if (a.equals("get_order_info")) reply = orderInfo(p);
                        else if (a.equals("save_order")) reply = saveOrder(p);
                        else if (a.equals("cancel_cart")) reply = cancel(p);
                        else if (a.equals("get_cart")) reply = cart(p);
                        else reply = rss(x("msg", "Unknown action"));
                        break;
                    case "/_gateway/processor_boxoffice.asp": type = "text/plain; charset=utf-8"; reply = process(p); break;
                    case "/app/sell.asp": type = "text/html; charset=utf-8"; reply = sellPage(p); break;
                    case "/app/confirm.asp": type = "text/html; charset=utf-8"; reply = confirmPage(p); break;
                    default:
                        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
            send(ex, 200, type, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void query(String q, Map<String, String> p, boolean override, String charset) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), charset);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), charset);
            if (override) p.put(k, v);
            else p.putIfAbsent(k, v);
        }
    }

    /** Form posts (url-encoded) and multipart posts; text parts go to p, file parts to files. */
    private static void body(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        byte[] b;
        try (InputStream in = ex.getRequestBody()) {
            b = in.readAllBytes();
        }
        if (b.length == 0) return;
        String ct = s(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!ct.toLowerCase(Locale.US).startsWith("multipart/")) {
            int cs = ct.toLowerCase(Locale.US).indexOf("charset=");
            query(new String(b, StandardCharsets.ISO_8859_1), p, true, cs < 0 ? "UTF-8" : ct.substring(cs + 8).split(";")[0].trim());
            return;
        }
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(b, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name");
            if (name == null) continue;
            if (attr(head, "filename") != null) files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            else p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int st = i + name.length() + 3;
        return head.substring(st, head.indexOf('"', st));
    }

    // ---- account and events ----

    /** authentication.xml.asp?un=&pw=: the user's permissions, theme and contacts, or pid 0. */
    private static String login(Map<String, String> p) {
        if (!data.user.email.equalsIgnoreCase(s(p.get("un"))) || !data.user.password.equals(p.get("pw")))
            return rss(x("pid", "0") + x("userid", "0") + x("msg", "Invalid email or password"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : data.org.entrySet()) sb.append(x(e.getKey(), e.getValue()));
        return rss(sb + x("msg", "Success"));
    }

    /** events.xml.asp?orgid=&type=open&uid=: the organisation's events (only open ones for "open"). */
    private static String events(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        if (ourOrg(p)) for (Event e : data.events) {
            if (!e.open && "open".equalsIgnoreCase(p.get("type"))) continue;
            sb.append("<event>").append(x("eventid", e.eventid)).append(x("eventdateid", e.eventdateid))
                    .append(x("title", e.title)).append(x("description", e.description))
                    .append(x("eventlink", e.eventlink)).append(x("reglink", e.reglink))
                    .append(x("eventdate", eventDate(e.date))).append(x("showregbutton", e.showregbutton))
                    .append("</event>");
        }
        return rss(sb.toString());
    }

    /** events_tickettypes.xml.asp?edid=&orgid=: ticket types of the event date as tixid/tixname. */
    private static String ticketTypes(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        if (ourOrg(p)) for (TicketType t : data.tickettypes)
            if (t.eventdateid.equals(p.get("edid")))
                sb.append("<ticket>").append(x("tixid", t.itemid)).append(x("tixname", t.name)).append("</ticket>");
        return rss(sb.toString());
    }

    /** tickets.xml.asp?eid=&edid=&orgid=: ticket types with prices, fees and stock left (offline selling). */
    private static String stock(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        if (ourOrg(p) && event(s(p.get("eid")), s(p.get("edid"))) != null) for (TicketType t : data.tickettypes) {
            if (!t.eventdateid.equals(p.get("edid"))) continue;
            sb.append("<ticket>").append(x("itemid", t.itemid)).append(x("itemsection", t.section))
                    .append(x("itemname", t.name)).append(x("qty", t.stock)).append(x("price", t.price))
                    .append(x("servicefee", t.servicefee)).append(x("servicefeepromoter", t.servicefeepromoter))
                    .append(x("facilityfee", t.facilityfee)).append(x("total", money(t.unit())))
                    .append(x("timedentry", t.timedentry)).append(x("isprimary", t.isprimary))
                    .append(x("issecondary", t.issecondary)).append(x("primaryno", t.primaryno))
                    .append(x("secondaryno", t.secondaryno)).append("</ticket>");
        }
        return rss(sb.toString());
    }

    // ---- scanning ----

    /**
     * receive_single.xml.asp?eid=&edid=&bc=&check=in|out&group=0|1[&eep=ids]: 1 checked in, 2 checked
     * out, 3 already in, 4 not in (already out or never in), 5 not a ticket of this event date.
     */
    private static String scan(Map<String, String> p) {
        String eid = s(p.get("eid")), edid = s(p.get("edid"));
        Ticket t = ticket(s(p.get("bc")));
        List<String> excluded = Arrays.asList(s(p.get("eep")).split(","));
        if (t == null || !t.eventdateid.equals(edid) || event(eid, edid) == null || !eventOfBarcode(t.barcode, eid, edid)
                || excluded.contains(t.itemid))
            return barcodeReply(x("Status", 5));
        long now = System.currentTimeMillis();
        if ("out".equalsIgnoreCase(p.get("check"))) {
            if (!"in".equals(t.state))
                return barcodeReply(x("Status", 4) + ("out".equals(t.state) ? x("ScanDate", "Scanned @ " + time(t.time)) : ""));
            mark(t, "out", now);
            return barcodeReply(x("Status", 2));
        }
        if ("in".equals(t.state)) return barcodeReply(x("Status", 3) + x("ScanDate", "Scanned @ " + time(t.time)));
        mark(t, "in", now);
        int in = 0, all = 0;
        for (Ticket o : data.tickets) {
            if (o.orderid == null || !o.orderid.equals(t.orderid) || !o.eventdateid.equals(edid)) continue;
            if ("1".equals(p.get("group")) && !"in".equals(o.state) && !excluded.contains(o.itemid)) mark(o, "in", now);
            all++;
            if ("in".equals(o.state)) in++;
        }
        boolean pic = photos.containsKey(t.barcode.toUpperCase(Locale.US));
        return barcodeReply(x("Status", 1) + x("Name", t.name()) + x("OrderID", "#" + t.orderid) + x("Seat", t.seat)
                + x("NoOfSeat", in + "/" + all) + x("IsTixPic", pic ? 1 : 0)
                + x("TixPic", pic ? photoUrl(t.barcode) : ""));
    }

    private static void mark(Ticket t, String state, long when) {
        t.state = state;
        t.time = when;
        t.scans++;
    }

    /** The barcode's fifth dash-separated part is the event id (or event date id) in base 36. */
    private static boolean eventOfBarcode(String bc, String eid, String edid) {
        String[] parts = bc.split("-");
        if (parts.length < 5) return false;
        try {
            String id = Long.toString(Long.parseLong(parts[4], 36));
            return id.equals(eid) || id.equals(edid);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** badge_get.xml.asp, multipart bc + picture: stores the holder's photo. */
    private static String photo(Map<String, String> p, Map<String, byte[]> files) {
        Ticket t = ticket(s(p.get("bc")));
        if (t == null) return "Invalid Ticket";
        byte[] pic = files.get("picture");
        if (pic == null || pic.length == 0) return "Invalid Picture";
        photos.put(t.barcode.toUpperCase(Locale.US), pic);
        return "Success";
    }

    private static String photoUrl(String bc) {
        try {
            return "https://" + HOST + "/photos/" + URLEncoder.encode(bc.toUpperCase(Locale.US), "UTF-8") + ".jpg";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** scannerids.xml.asp?eid=&edid=&userid=&mid=<device id>: a scanner id per device. */
    private static String scannerId(Map<String, String> p) {
        String mid = s(p.get("mid"));
        if (!scanners.containsKey(mid)) scanners.put(mid, scanners.size() + 1);
        return rss(x("ScannerID", scanners.get(mid)));
    }

    /** list_barcodes.asp?eid=&edid=: the event date's barcodes with their scan state (seconds). */
    private static String barcodes(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Tickets>");
        if (event(s(p.get("eid")), s(p.get("edid"))) != null) for (Ticket t : data.tickets) {
            if (t.barcode == null || !t.eventdateid.equals(p.get("edid"))) continue;
            sb.append("<Ticket>").append(x("Barcode", t.barcode)).append(x("ScanStatus", "in".equals(t.state) ? 1 : 0))
                    .append(x("ScanCheckout", "out".equals(t.state) ? 1 : 0)).append(x("ScanCount", t.scans))
                    .append(x("ScanDate", t.time > 0 ? String.valueOf(t.time / 1000) : "")).append("</Ticket>");
        }
        return sb.append("</Tickets>").toString();
    }

    /** receive_multi.xml.asp, multipart in/out ("BARCODE:seconds,..."), eid, edid, SID: offline scans. */
    private static String uploadScans(Map<String, String> p) {
        int unknown = 0;
        for (String dir : new String[] {"in", "out"}) {
            for (String code : s(p.get(dir)).split(",")) {
                if (code.trim().isEmpty()) continue;
                String[] c = code.trim().split(":");
                uploadedScans.add(dir + ":" + code.trim());
                Ticket t = ticket(c[0]);
                if (t == null || !t.eventdateid.equals(p.get("edid"))) {
                    unknown++;
                    continue;
                }
                long when = System.currentTimeMillis();
                try {
                    if (c.length > 1) when = Long.parseLong(c[1]) * 1000;
                } catch (NumberFormatException e) {
                    // no time sent: now
                }
                mark(t, dir, when);
            }
        }
        String device = "";
        for (Map.Entry<String, Integer> e : scanners.entrySet())
            if (String.valueOf(e.getValue()).equals(p.get("SID"))) device = e.getKey();
        return rss(x("Scanner", device) + x("Message", unknown == 0 ? "" : unknown + " unknown barcodes"));
    }

    // ---- guests ----

    /** guestlist.xml.asp?a=list_guests&edid=&filter=: totals and the (filtered) guest list. */
    private static String guests(Map<String, String> p) {
        List<Ticket> all = holders(s(p.get("edid")));
        String f = s(p.get("filter")).toLowerCase(Locale.US);
        int in = 0, out = 0;
        StringBuilder sb = new StringBuilder();
        for (Ticket t : all) {
            if ("in".equals(t.state)) in++;
            if ("out".equals(t.state)) out++;
            String hay = (t.name() + " " + s(t.email) + " " + s(t.orderid) + " " + s(t.phone)).toLowerCase(Locale.US);
            if (!f.isEmpty() && !hay.contains(f)) continue;
            TicketType type = t.itemid == null ? null : type(t.itemid);
            sb.append("<guest>").append(x("firstname", t.firstname)).append(x("lastname", t.lastname))
                    .append(x("orderid", t.orderid)).append(x("ticketid", t.id))
                    .append(x("ticketinfo", type != null ? type.name + " - " + t.seat : s(t.info)))
                    .append(x("phone", t.phone)).append(x("email", t.email))
                    .append(x("timestamp", t.time > 0 ? time(t.time) : ""))
                    .append(x("checkinstatus", "in".equals(t.state) ? 1 : 0))
                    .append(x("checkoutstatus", "out".equals(t.state) ? 1 : 0)).append("</guest>");
        }
        // guests_noscan carries the checked-out count: the app shows and updates it as such
        return rss(x("guests_total", all.size()) + x("guests_checkedin", in) + x("guests_noscan", out) + sb);
    }

    /** guestlist.xml.asp?a=set_gueststatus&TicketID=&scanstatus=1|2: checks a guest in (1) or out (2). */
    private static String guestStatus(Map<String, String> p) {
        for (Ticket t : holders(s(p.get("edid")))) {
            if (!t.id.equals(p.get("TicketID"))) continue;
            boolean in = "1".equals(p.get("scanstatus"));
            mark(t, in ? "in" : "out", System.currentTimeMillis());
            return rss(x("result", "success") + x("scanstatus", in ? 1 : 2));
        }
        return rss(x("result", "invalid ticket") + x("scanstatus", 0));
    }

    // ---- selling ----

    /** boxoffice.xml.asp?a=get_order_id&eid=&edid=&orgid=: a new, empty order. */
    private static String newOrder(Map<String, String> p) {
        if (!ourOrg(p) || event(s(p.get("eid")), s(p.get("edid"))) == null)
            return rss(x("orderid", 0) + x("uniqueorderid", ""));
        Order o = new Order();
        o.id = nextOrder++;
        o.uoid = "U" + o.id + "X" + Integer.toHexString(0x100000 + random.nextInt(0xEFFFFF)).toUpperCase(Locale.US);
        o.eid = p.get("eid");
        o.edid = p.get("edid");
        orders.put(o.uoid, o);
        return rss(x("orderid", o.id) + x("uniqueorderid", o.uoid));
    }

    /** boxoffice.xml.asp?a=get_order_info&uoid=: cart size, total and the saved billing fields. */
    private static String orderInfo(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        boolean live = o != null && !o.status.equals("cancelled") && !o.status.equals("paid");
        Map<String, String> b = o != null ? o.bill : new HashMap<String, String>();
        return rss(x("cartcount", live ? o.count() : 0) + x("carttotal", money(live ? o.total() : 0))
                + x("creditcard", "") + x("cardcode", "") + x("billaddress1", b.get("BillAddress1"))
                + x("billzipcode", b.get("BillZipCode")) + x("billfirstname", b.get("BillFirstName"))
                + x("billlastname", b.get("BillLastName")) + x("billphone", b.get("BillPhone"))
                + x("billemailaddress", b.get("BillEmailaddress")));
    }

    /** boxoffice.xml.asp POST a=save_order, oid, uoid, Bill*, paymenttype, card fields: saves the order for payment. */
    private static String saveOrder(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        String msg = "Success";
        if (o == null || !String.valueOf(o.id).equals(p.get("oid"))) msg = "Order not found";
        else if (o.status.equals("paid") || o.status.equals("cancelled")) msg = "This order is closed";
        else if (o.cart.isEmpty()) msg = "Your cart is empty";
        else {
            o.bill.putAll(p);
            splitName(o.bill, s(p.get("BillFullName")));
            o.paymenttype = s(p.get("paymenttype"));
            o.status = "saved";
        }
        return rss(x("msg", msg) + x("orderid", o == null ? 0 : o.id) + x("uniqueorderid", o == null ? "" : o.uoid));
    }

    private static void splitName(Map<String, String> bill, String full) {
        if (!s(bill.get("BillFirstName")).isEmpty() || full.trim().isEmpty()) return;
        int i = full.trim().indexOf(' ');
        bill.put("BillFirstName", i < 0 ? full.trim() : full.trim().substring(0, i));
        bill.put("BillLastName", i < 0 ? "" : full.trim().substring(i + 1));
    }

    /** boxoffice.xml.asp?a=cancel_cart&uoid=&oid=: cancels an unpaid order. */
    private static String cancel(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        String info = "Success";
        if (o == null) info = "Order not found";
        else if (o.status.equals("paid")) info = "This order is already paid";
        else {
            o.status = "cancelled";
            o.cart.clear();
            cancellations.add(o.uoid);
        }
        return rss(x("cartinfo", info));
    }

    /** boxoffice.xml.asp?a=get_cart&uoid= (www.ticketing.example): cart lines "itemid|name|qty|total". */
    private static String cart(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        StringBuilder sb = new StringBuilder();
        if (o != null) for (Map.Entry<String, Integer> e : o.cart.entrySet()) {
            TicketType t = type(e.getKey());
            sb.append(x("cartitem", t.itemid + "|" + t.name + "|" + e.getValue() + "|" + money(t.unit() * e.getValue())));
        }
        return rss(sb.toString());
    }

    /**
     * processor_boxoffice.asp?oid=&uoid=: pays a saved order. Cash (or other) is recorded as paid;
     * a card goes through the gateway stand-in, which declines unless approveCards is set.
     * Replies "1|..." approved, "2|Declined: ..." declined, "3|Error: ..." not payable.
     */
    private static String process(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        if (o == null || !String.valueOf(o.id).equals(p.get("oid"))) return "3|Error: Order not found.";
        if (o.status.equals("paid")) return "3|Error: This order is already paid.";
        if (!o.status.equals("saved")) return "3|Error: The order has not been saved.";
        String lack = stockLack(o);
        if (lack != null) return "3|Error: " + lack;
        Payment pay = new Payment();
        pay.uoid = o.uoid;
        pay.type = o.paymenttype;
        pay.amount = money(o.total());
        payments.add(pay);
        if (o.paymenttype.equalsIgnoreCase("credit")) {
            boolean card = !s(o.bill.get("CreditCard")).isEmpty() || !s(o.bill.get("CardSwipeData")).isEmpty();
            if (!approveCards || !card) {
                pay.reply = "2|Declined: This transaction has been declined.";
                return pay.reply;
            }
        }
        pay.approved = true;
        pay.reply = "1|This transaction has been approved.|" + o.id + "|" + (100000 + random.nextInt(900000));
        pay(o);
        return pay.reply;
    }

    private static String stockLack(Order o) {
        for (Map.Entry<String, Integer> e : o.cart.entrySet())
            if (type(e.getKey()).stock < e.getValue()) return "Only " + type(e.getKey()).stock + " " + type(e.getKey()).name + " tickets left.";
        return null;
    }

    /** Marks the order paid, takes its tickets from the stock and issues them with barcodes. */
    private static void pay(Order o) {
        o.status = "paid";
        int n = 0;
        for (Map.Entry<String, Integer> e : o.cart.entrySet()) {
            TicketType type = type(e.getKey());
            type.stock -= e.getValue();
            for (int i = 0; i < e.getValue(); i++) {
                Ticket t = new Ticket();
                t.id = String.valueOf(nextTicket++);
                t.barcode = String.format(Locale.US, "%s-%d-%04d-%s-%s", data.org.get("pid"), o.id, ++n,
                        Integer.toString(46656 + random.nextInt(1632960), 36), Long.toString(Long.parseLong(o.eid), 36)).toUpperCase(Locale.US);
                t.itemid = type.itemid;
                t.eventdateid = o.edid;
                t.orderid = String.valueOf(o.id);
                t.seat = type.section;
                t.firstname = o.bill.get("BillFirstName");
                t.lastname = o.bill.get("BillLastName");
                t.email = o.bill.get("BillEmailaddress");
                t.phone = o.bill.get("BillPhone");
                data.tickets.add(t);
                o.barcodes.add(t.barcode);
            }
        }
    }

    /** receive_tickets.asp POST eid, edid, info (CSV of offline sales): records them and lowers the stock. */
    private static String uploadSales(Map<String, String> p) {
        String[] lines = s(p.get("info")).trim().split("\r?\n");
        if (lines.length < 2) return "No sales received";
        String[] head = csv(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            String[] v = csv(lines[i]);
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < head.length && k < v.length; k++) row.put(head[k], v[k]);
            offlineSales.add(row);
            TicketType t = type(s(row.get("ItemID")));
            if (t != null) t.stock = Math.max(0, t.stock - (int) num(row.get("Qty")));
        }
        return "Success";
    }

    private static String[] csv(String line) {
        List<String> l = new ArrayList<>();
        for (String c : line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1)) l.add(c.replaceAll("^\"|\"$", ""));
        return l.toArray(new String[0]);
    }

    // ---- sell pages (the app's WebView) ----

    /** sell.asp?eid=&edid=&orgid=&oid=&uoid=[&a=add&q<itemid>=n | &a=remove&item=]: the order's cart page. */
    private static String sellPage(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        if (o == null || !String.valueOf(o.id).equals(p.get("oid"))) return page("Sell", "<p class=err>Order not found.</p>");
        Event ev = event(o.eid, o.edid);
        String msg = "";
        String a = s(p.get("a"));
        if ((a.equals("add") || a.equals("remove")) && (o.status.equals("paid") || o.status.equals("cancelled")))
            msg = "This order is closed.";
        else if (a.equals("add")) {
            for (TicketType t : data.tickettypes) {
                int q = (int) num(p.get("q" + t.itemid));
                if (q <= 0 || !t.eventdateid.equals(o.edid)) continue;
                int have = o.cart.containsKey(t.itemid) ? o.cart.get(t.itemid) : 0;
                if (have + q > t.stock) msg += "Only " + t.stock + " " + t.name + " tickets left. ";
                else o.cart.put(t.itemid, have + q);
                o.status = "open";
            }
        } else if (a.equals("remove") && o.cart.remove(s(p.get("item"))) != null) o.status = "open";
        String keys = "<input type=hidden name=eid value='" + esc(o.eid) + "'><input type=hidden name=edid value='" + esc(o.edid)
                + "'><input type=hidden name=orgid value='" + esc(data.org.get("pid")) + "'><input type=hidden name=oid value='" + o.id
                + "'><input type=hidden name=uoid value='" + esc(o.uoid) + "'>";
        StringBuilder sb = new StringBuilder("<h2>" + esc(ev.title) + "</h2><p>" + esc(eventDate(ev.date)) + " &middot; Order #" + o.id + "</p>");
        if (!msg.isEmpty()) sb.append("<p class=err>").append(esc(msg)).append("</p>");
        sb.append("<form method=get action='sell.asp'>").append(keys).append("<input type=hidden name=a value=add><table>");
        for (TicketType t : data.tickettypes) {
            if (!t.eventdateid.equals(o.edid)) continue;
            sb.append("<tr><td>").append(esc(t.name)).append(" (").append(esc(t.section)).append(")</td><td>")
                    .append(money(t.unit())).append("</td><td>").append(t.stock).append(" left</td><td><input type=number min=0 max=")
                    .append(t.stock).append(" name='q").append(esc(t.itemid)).append("' value=0></td></tr>");
        }
        sb.append("</table><button type=submit>Add to cart</button></form><h3>Cart</h3><table>");
        for (Map.Entry<String, Integer> e : o.cart.entrySet()) {
            TicketType t = type(e.getKey());
            sb.append("<tr><td>").append(e.getValue()).append(" x ").append(esc(t.name)).append("</td><td>")
                    .append(money(t.unit() * e.getValue())).append("</td><td><a href='sell.asp?a=remove&item=").append(esc(t.itemid))
                    .append("&oid=").append(o.id).append("&uoid=").append(esc(o.uoid)).append("'>Remove</a></td></tr>");
        }
        sb.append("<tr><td><b>Total</b></td><td><b>").append(money(o.total())).append("</b></td></tr></table>");
        sb.append("<form method=post action='confirm.asp'>").append(keys)
                .append("<p><input name=name placeholder='Name'> <input name=phone placeholder='Phone'> <input name=email placeholder='E-mail'></p>")
                .append("<button type=submit>Confirm order</button></form>");
        return page("Sell", sb.toString());
    }

    /** confirm.asp POST uoid, name, phone, email: completes the box-office sale; carries #response_json. */
    private static String confirmPage(Map<String, String> p) {
        Order o = order(p.get("uoid"));
        if (o == null || o.status.equals("paid") || o.status.equals("cancelled"))
            return page("Confirm", "<p class=err>This order cannot be confirmed.</p>");
        if (o.cart.isEmpty()) return page("Confirm", "<p class=err>Your cart is empty.</p>");
        String lack = stockLack(o);
        if (lack != null) return page("Confirm", "<p class=err>" + esc(lack) + "</p>");
        o.bill.put("BillFullName", s(p.get("name")));
        o.bill.put("BillPhone", s(p.get("phone")));
        o.bill.put("BillEmailaddress", s(p.get("email")));
        splitName(o.bill, s(p.get("name")));
        o.paymenttype = "boxoffice";
        Payment pay = new Payment();
        pay.uoid = o.uoid;
        pay.type = o.paymenttype;
        pay.amount = money(o.total());
        pay.approved = true;
        pay.reply = "confirmed";
        payments.add(pay);
        pay(o);
        Map<String, String> json = new LinkedHashMap<>();
        json.put("name", s(p.get("name")));
        json.put("phone", s(p.get("phone")));
        json.put("email", s(p.get("email")));
        json.put("price", pay.amount);
        json.put("orderid", String.valueOf(o.id));
        json.put("uniqueorderid", o.uoid);
        return page("Confirm", "<h2>Order #" + o.id + " confirmed</h2><p>Total " + pay.amount + "</p>"
                + "<input type=hidden id='response_json' value='" + esc(new Gson().toJson(json)) + "'>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>" + title
                + "</title><style>body{font-family:sans-serif}.err{color:#b00}td{padding:4px}</style></head><body>" + body + "</body></html>";
    }

    // ---- small helpers ----

    private static byte[] logo() throws IOException {
        BufferedImage img = new BufferedImage(240, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(data.org.get("btnstdcolor")));
        g.fillRoundRect(0, 0, 240, 80, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String rss(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>" + inner + "</channel></rss>";
    }

    private static String barcodeReply(String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode>" + inner + "</Barcode>";
    }

    private static String x(String tag, Object v) {
        return "<" + tag + ">" + esc(v == null ? "" : String.valueOf(v)) + "</" + tag + ">";
    }

    private static String esc(String v) {
        return s(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(s(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** data.json "yyyy-MM-dd HH:mm" to the app's "EEEE, MMMM dd, yyyy @ hh:mm aa". */
    private static String eventDate(String d) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(d);
            return new SimpleDateFormat("EEEE, MMMM dd, yyyy @ hh:mm aa", Locale.US).format(date);
        } catch (java.text.ParseException e) {
            return d;
        }
    }

    private static String time(long ms) {
        return new SimpleDateFormat("d MMMM yyyy hh:mm:ss a", Locale.US).format(new Date(ms));
    }
}
