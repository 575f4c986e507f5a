// Stand-in for the publisher's content server, written from the client's calls (the protocol that the app's content keys speak).
// Data files (TAB-separated, '#' lines skipped): titles.tsv, issues.tsv, accounts.tsv, config.tsv; pages/<siteId>.txt holds one line per page: "<text>[\tlink\t<kind>\t<arg>\t<label>]...".
package com.fenlarex.stubs.server;

import com.fenlarex.stubs.server.ContentData.Account;
import com.fenlarex.stubs.server.ContentData.Issue;
import com.fenlarex.stubs.server.ContentData.Title;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public final class ContentServer {
    private static final String SECRET = "stand-in-server-secret";
    private static final long ZIP_ENTRY_TIME = 1_700_000_000_000L; // fixed, so a resumed download gets the same bytes
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final ContentData data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final AtomicInteger registrations = new AtomicInteger();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    /** A refusal or error: the HTTP status and a short text. */
    private static final class Refusal extends RuntimeException {
        final int status;
        private static final long serialVersionUID = 1L;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** One request: its action arguments, parameters and the account its credentials name (null when invalid). */
    private final class Call {
        final String[] args;
        final Map<String, String> params;
        final Account account;
        final boolean full;

        Call(String[] args, Map<String, String> params) {
            this.args = args;
            this.params = params;
            this.account = data.login(param("user"), param("pass"));
            this.full = account != null && account.subscribed() && !"1".equals(param("free"));
        }

        String param(String name) { return params.getOrDefault(name, ""); }

        String arg(int i) {
            if (i >= args.length || args[i].isEmpty()) throw new Refusal(400, "missing argument " + i);
            return args[i];
        }

        int intArg(int i) {
            try { return Integer.parseInt(arg(i)); } catch (NumberFormatException e) { throw new Refusal(400, "bad number " + args[i]); }
        }

        Account requireAccount() {
            if (account == null) throw new Refusal(403, "bad credentials");
            return account;
        }

        /** Full-access ranges of an issue for this request. */
        String ranges(Issue i) {
            if (full) return "0:" + i.numPages();
            return i.freeRanges().isEmpty() ? "-" : String.join(",", i.freeRanges().stream().map(Object::toString).toList());
        }

        boolean granted(Issue i, int page) { return full || i.freePage(page); }

        String issueRecord(Issue i) {
            String zip = i.hasZip() ? baseUrl() + "cortado?appaction=zip." + i.siteId() + "." + zipToken(account == null ? "" : account.username(), full, i.siteId()) + "&proto=29" : ".";
            return i.title().record() + "\t" + i.siteId() + "\t" + i.name() + "\t" + i.numPages() + "\t" + i.coverDate() + "\t"
                    + i.publicationDate() + "\t" + i.supplementIndex() + "\t" + zip + "\t" + (full ? 0 : 1) + "\t" + ranges(i);
        }

        String issueRecords(List<Issue> list) {
            StringBuilder sb = new StringBuilder();
            for (Issue i : list) sb.append(issueRecord(i)).append('\n');
            return sb.toString();
        }
    }

    private ContentServer(int port, Path dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = new ContentData(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/cortado", this::handle);
    }

    public static ContentServer start(int port, Path dataDir) {
        try {
            ContentServer s = new ContentServer(port, dataDir);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts on a free port with stubs/data found from the working directory (the Maven project root) or a parent of it. */
    public static ContentServer startDefault() {
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path dir = p.resolve("stubs").resolve("data");
            if (Files.isRegularFile(dir.resolve("titles.tsv"))) return start(0, dir);
        }
        throw new IllegalStateException("stubs/data not found from " + Path.of("").toAbsolutePath());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int registrations() { return registrations.get(); }

    public int requests(String action) {
        AtomicInteger n = requests.get(action);
        return n == null ? 0 : n.get();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ContentServer s = start(port, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Content server stand-in at " + s.baseUrl() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            try {
                Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
                String[] args = params.getOrDefault("appaction", "").split("\\.");
                requests.computeIfAbsent(args[0], k -> new AtomicInteger()).incrementAndGet();
                if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) throw new Refusal(405, "GET only");
                dispatch(ex, new Call(args, params));
            } catch (Refusal r) {
                send(ex, r.status, "text/plain; charset=utf-8", (r.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain; charset=utf-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void dispatch(HttpExchange ex, Call c) throws IOException {
        switch (c.args[0]) {
            case "titles" -> {
                StringBuilder sb = new StringBuilder();
                for (Title t : data.titles.values()) sb.append(t.record()).append('\n');
                text(ex, sb.toString());
            }
            case "issues" -> text(ex, c.issueRecords(data.issuesOf(title(c.intArg(1)))));
            case "autosync" -> text(ex, c.issueRecords(data.issuesOf(null).stream().filter(Issue::autosync).toList()));
            case "config" -> text(ex, data.config.getOrDefault("syncThrottleMillis", "3600000") + "\n");
            case "login" -> { c.requireAccount(); text(ex, "OK\n"); }
            case "account" -> {
                Account a = c.requireAccount();
                text(ex, (a.deletable() ? 1 : 0) + "\t" + (a.hasStoreSubscription() ? 1 : 0) + "\n");
            }
            case "deleteAccount" -> {
                Account a = c.requireAccount();
                if (!a.deletable() || !data.delete(a)) throw new Refusal(403, "account cannot be deleted");
                text(ex, "OK\n");
            }
            case "latest" -> {
                if (!"1".equals(c.param("free")) && !c.full) throw new Refusal(403, "subscription required");
                List<Issue> all = data.issuesOf(null);
                if (all.isEmpty()) throw new Refusal(404, "no issues");
                text(ex, c.issueRecord(all.get(0)) + "\n");
            }
            case "page" -> text(ex, page(issue(c.intArg(1)), c.intArg(2)).content());
            case "image" -> {
                Issue i = issue(c.intArg(1));
                int page = c.intArg(2), size = c.intArg(3);
                page(i, page);
                if (size != 1 && size != 3) throw new Refusal(404, "no image size " + size);
                if (size == 3 && !c.granted(i, page)) throw new Refusal(403, "page " + page + " needs a subscription");
                send(ex, 200, "image/png", png(i.siteId(), page, size));
            }
            case "zip" -> zip(ex, issue(c.intArg(1)), c.arg(2));
            case "search" -> text(ex, search(c, title(c.intArg(1))));
            case "registerInstallation" -> {
                c.arg(1); c.arg(2); c.arg(3);
                registrations.incrementAndGet();
                text(ex, "OK\n");
            }
            case "storeLogin" -> {
                Account a = data.byStoreToken(c.param("token"));
                if (a == null) throw new Refusal(403, "unknown purchase token");
                text(ex, a.username() + "\t" + a.password() + "\n");
            }
            default -> throw new Refusal(404, "unknown action " + c.args[0]);
        }
    }

    private Title title(int id) {
        Title t = data.titles.get(id);
        if (t == null) throw new Refusal(404, "no title " + id);
        return t;
    }

    private Issue issue(int siteId) {
        Issue i = data.issues.get(siteId);
        if (i == null) throw new Refusal(404, "no issue " + siteId);
        return i;
    }

    private static ContentData.Page page(Issue i, int page) {
        if (page < 1 || page > i.numPages()) throw new Refusal(404, "no page " + page + " in issue " + i.siteId());
        return i.pages().get(page - 1);
    }

    private String search(Call c, Title t) {
        String q = c.param("q").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) throw new Refusal(400, "empty query");
        LocalDate a = date(c.param("from"), LocalDate.MAX), b = date(c.param("to"), LocalDate.MIN);
        LocalDate lo = a.isBefore(b) ? a : b, hi = a.isBefore(b) ? b : a; // order-agnostic; a missing bound is open
        StringBuilder sb = new StringBuilder();
        for (Issue i : data.issuesOf(t)) {
            if (i.publicationDate().isBefore(lo) || i.publicationDate().isAfter(hi)) continue;
            for (int p = 1; p <= i.numPages(); p++) {
                if (i.pages().get(p - 1).text().toLowerCase(Locale.ROOT).contains(q)) sb.append(p).append('\t').append(c.issueRecord(i)).append('\n');
            }
        }
        return sb.toString();
    }

    private static LocalDate date(String s, LocalDate absent) {
        if (s.isEmpty()) return absent;
        try { return LocalDate.parse(s); } catch (DateTimeParseException e) { throw new Refusal(400, "bad date " + s); }
    }

    /** The token tying a zip URL to an account (empty user = anonymous) and its access level. */
    private static String zipToken(String user, boolean full, int siteId) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((user + ":" + (full ? 1 : 0) + ":" + siteId + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void zip(HttpExchange ex, Issue i, String token) throws IOException {
        if (!i.hasZip()) throw new Refusal(404, "issue " + i.siteId() + " has no zip");
        Boolean full = null;
        if (token.equals(zipToken("", false, i.siteId()))) full = false;
        for (Account a : data.accountList()) {
            if (token.equals(zipToken(a.username(), false, i.siteId()))) full = false;
            if (a.subscribed() && token.equals(zipToken(a.username(), true, i.siteId()))) full = true;
        }
        if (full == null) throw new Refusal(403, "bad zip token");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int p = 1; p <= i.numPages(); p++) {
                entry(zip, "page_" + p, i.pages().get(p - 1).content().getBytes(StandardCharsets.UTF_8));
                entry(zip, "image_" + p + "_1", png(i.siteId(), p, 1));
                if (full || i.freePage(p)) entry(zip, "image_" + p + "_3", png(i.siteId(), p, 3));
            }
        }
        byte[] body = bytes.toByteArray();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, "application/zip", body);
            return;
        }
        long start = Long.parseLong(m.group(1));
        if (start > 0) requests.computeIfAbsent("zip-resume", k -> new AtomicInteger()).incrementAndGet(); // requests("zip-resume")
        if (start >= body.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            throw new Refusal(416, "range starts past " + body.length);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        send(ex, 206, "application/zip", Arrays.copyOfRange(body, (int) start, body.length));
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(ZIP_ENTRY_TIME);
        zip.putNextEntry(e);
        zip.write(content);
        zip.closeEntry();
    }

    /** A plain rectangle whose colour follows the issue and page; size 1 is a thumbnail, size 3 the full page. */
    static byte[] png(int siteId, int page, int size) throws IOException {
        int w = size == 1 ? 60 : 300, h = size == 1 ? 80 : 400;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((siteId * 37 + page * 71) % 360) / 360f, 0.55f, 0.85f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "bad encoding in " + pair);
            }
        }
        return params;
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
    }
}
