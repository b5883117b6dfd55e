package com.pelnenix.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in for the event hub: serves the events directory, access checks, event packages,
 * bookmarks and live Q&A questions from a data folder (events.json and one folder per event).
 * Run: java stubs/hub/com/pelnenix/hub/HubStub.java [port] [dataDir]
 */
public class HubStub {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final HttpServer server;
    private final Path data;
    private final Set<String> bookmarks = ConcurrentHashMap.newKeySet();
    private final List<String> questions = new CopyOnWriteArrayList<>();

    private HubStub(int port, String dataDir) throws IOException {
        data = Paths.get(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static HubStub start(int port, String dataDir) throws IOException {
        return new HubStub(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        HubStub hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/hub/data");
        System.out.println("Hub stand-in at " + hub.baseUrl() + ", data " + hub.data.toAbsolutePath());
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    public Set<String> bookmarks() { return bookmarks; }

    public List<String> questions() { return questions; }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] out = new byte[0];
        String type = "application/json";
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (p.length < 3 || !p[0].equals("api") || !p[1].equals("v3")) {
                status = 404;
            } else if (p[2].equals("events") && p.length == 3 && method.equals("GET")) {
                out = events(q).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (p[2].equals("events") && p.length == 5 && p[4].equals("access") && method.equals("POST")) {
                Map<String, String> e = event(p[3]);
                String code = field(body, "code");
                status = e == null ? 404 : e.get("accessCode") == null || e.get("accessCode").equals(code) ? 200 : 403;
            } else if (p[2].equals("events") && p.length == 5 && p[4].equals("package") && method.equals("GET")) {
                Path dir = data.resolve(p[3]);
                status = event(p[3]) == null || !Files.isDirectory(dir) ? 404 : 200;
                if (status == 200) {
                    out = zip(dir);
                    type = "application/zip";
                }
            } else if (p[2].equals("bookmarks") && p.length == 3 && !body.isEmpty()
                    && (method.equals("POST") || method.equals("DELETE"))) {
                if (method.equals("POST")) bookmarks.add(body); else bookmarks.remove(body);
                status = 200;
            } else if (p[2].equals("live-qa") && p.length == 5 && p[4].equals("questions") && method.equals("POST")) {
                String question = field(body, "question");
                status = question == null || question.isBlank() ? 400 : 201;
                if (status == 201) questions.add(p[3] + ": " + question);
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String events(Map<String, String> q) throws IOException {
        boolean past = "past".equals(q.get("window"));
        boolean hidden = "true".equals(q.get("hidden"));
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<long[]> times = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (Map<String, String> e : events()) {
            long start = today + Long.parseLong(e.get("startInDays")) * DAY;
            long end = today + Long.parseLong(e.get("endInDays")) * DAY;
            if ((end <= now) != past || ("true".equals(e.get("hidden")) && !hidden)
                    || !e.get("name").toLowerCase(Locale.ROOT).contains(search)) continue;
            times.add(new long[]{past ? -end : start, rows.size()});
            rows.add("{\"oid\":" + str(e.get("oid")) + ",\"name\":" + str(e.get("name")) + ",\"start\":" + start
                    + ",\"end\":" + end + ",\"requiresAccessCode\":" + (e.get("accessCode") != null)
                    + ",\"requiresLogin\":" + "true".equals(e.get("requiresLogin")) + "}");
        }
        times.sort(Comparator.comparingLong(t -> t[0]));
        return times.stream().map(t -> rows.get((int) t[1])).collect(Collectors.joining(",", "[", "]"));
    }

    private Map<String, String> event(String oid) throws IOException {
        return events().stream().filter(e -> oid.equals(e.get("oid"))).findFirst().orElse(null);
    }

    /** events.json: an array of flat objects, read with a pattern (the stand-in has no JSON library). */
    private List<Map<String, String>> events() throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        Matcher objects = Pattern.compile("\\{[^{}]*}").matcher(Files.readString(data.resolve("events.json")));
        while (objects.find()) {
            Map<String, String> e = new HashMap<>();
            Matcher f = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(objects.group());
            while (f.find()) e.put(f.group(1), f.group(3) != null ? unescape(f.group(3)) : f.group(2));
            list.add(e);
        }
        return list;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** The event's folder as a zip, with "{hub}" in each file replaced by this hub's base URL. */
    private byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readString(f).replace("{hub}", baseUrl()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
