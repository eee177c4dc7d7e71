/*
 * Replacement for the app's backend, which cannot be had (NOTES.md decision 4): a small HTTP
 * server on 127.0.0.1 with in-memory state seeded from stubs/server/seed.json. It is no part of
 * the app; tests and the start command run it in-process, and it can also run alone:
 *   java -cp <classes>:<gson-2.8.9.jar> server.ReplacementServer [port]   (default 8089, 0 = any free port)
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Pages.Reply;

/**
 * The server. URL layout, relative to http://127.0.0.1:PORT:
 * <ul>
 * <li>/api/… main base (URLConfig.baseURL = address + "/api")</li>
 * <li>/console/… console base (URLConfig.consoleBaseURL, and getappconfiguration's console_url)</li>
 * <li>/pay/payment?bid=… payment page (URLConfig.paymentURL = address + "/pay/payment?"), which leads to
 * /pay/paymentfailed.php?bid=… or, when {@link #paymentsSucceed} is on, /pay/success_direct.php?bid=…&amp;txnid=…</li>
 * <li>/smartreport/&lt;base64&gt; smart report page, /report/&lt;report id&gt;.pdf, /invoice/&lt;booking id&gt;.pdf</li>
 * <li>/maps/api/directions/json?origin=lat,lng&amp;destination=lat,lng driving directions; /img/… images</li>
 * </ul>
 */
public final class ReplacementServer {

    /** The payment gateway's answer: false (the default) declines every payment. Only tests switch it on. */
    public static volatile boolean paymentsSucceed = false;

    private final Store store = new Store();
    private final MainApi api = new MainApi(store);
    private final ConsoleApi console = new ConsoleApi(store);
    private final Pages pages = new Pages(store);
    private HttpServer http;
    private ExecutorService executor;

    /** Starts serving on 127.0.0.1:port (0 binds a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (http != null) return port();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        return port();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    /** The bound port, or -1 when not started. */
    public synchronized int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for the app's server_address setting. */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    /** The state, for tests: e.g. store().setBookingStatus(id, 5), store().expireTokens(). */
    public Store store() {
        return store;
    }

    /** The SMS the server would have sent so far (OTPs), oldest first, in the form SMSReceiver parses. */
    public List<String> outbox() {
        synchronized (store) {
            List<String> texts = new ArrayList<>();
            for (String[] sms : store.outbox) texts.add(sms[1]);
            return texts;
        }
    }

    /** The last SMS sent to the mobile number, or null. */
    public String lastSmsTo(String mobile) {
        synchronized (store) {
            for (int i = store.outbox.size() - 1; i >= 0; i--) if (store.outbox.get(i)[0].equals(mobile)) return store.outbox.get(i)[1];
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.store.echoSms = true;
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Replacement server on http://127.0.0.1:" + port
                + " (main base /api, console base /console, payment page /pay/payment?bid=)");
    }

    // ---- request handling ----

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            byte[] body = readAll(ex.getRequestBody());
            synchronized (store) {
                if (path.startsWith("/api/")) reply = api(ex, path.substring(5), body, base);
                else if (path.startsWith("/console/")) reply = console(ex, path.substring(9), body, base);
                else reply = pages.serve(path, ex.getRequestURI().getRawQuery(), base);
            }
            if (reply == null) reply = Reply.json(404, Json.error("Not found."));
        } catch (RuntimeException e) {
            reply = Reply.json(500, Json.error("Server error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // a malformed field is left out
            }
        }
        return map;
    }

    /** Percent-decoding of a path segment (a "+" stays a "+", as Retrofit leaves it unencoded). */
    private static String unescapePath(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply api(HttpExchange ex, String path, byte[] body, String base) {
        MainApi.Req r = new MainApi.Req();
        r.base = base;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
            int slash = path.lastIndexOf('/');
            if (slash <= 0) return null;
            r.name = path.substring(0, slash);
            String[] parts;
            try {
                parts = new String(Base64.getDecoder().decode(unescapePath(path.substring(slash + 1))), StandardCharsets.UTF_8).split("/", -1);
            } catch (IllegalArgumentException e) {
                return Reply.json(200, Json.error("Invalid request."));
            }
            if (parts.length < 2) return Reply.json(200, Json.error("Invalid request."));
            r.token = parts[0];
            r.segs.addAll(Arrays.asList(parts).subList(2, parts.length));
        } else if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            r.name = path;
            multipart(body, type, r);
            r.token = r.parts.getOrDefault("accesstoken", "");
        } else {
            r.name = path;
            r.data = Json.parse(form(body).get("data"));
            r.token = Json.s(r.data, "accesstoken");
        }
        JsonObject out = api.handle(r);
        return out == null ? null : Reply.json(200, out);
    }

    private Reply console(HttpExchange ex, String name, byte[] body, String base) {
        JsonObject out = console.handle(name, form(body), ex.getRequestHeaders().getFirst("Authorization"), base);
        return out == null ? null : Reply.json(200, out);
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into text parts and the one file part. */
    private static void multipart(byte[] body, String type, MainApi.Req r) {
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8).replace("%22", "\"");
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILE.matcher(headers).find()) r.file = content;
                else r.parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
