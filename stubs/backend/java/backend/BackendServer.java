/*
 * Stand-in for the app's backend at https://www.backend.example (the app reaches it through the
 * setting "backend_url"). A small HTTP server on 127.0.0.1, written from what the app's code asks
 * for, that answers from the data files in stubs/backend/data:
 *
 *   /accounts/{any}/appbase/?interface=authenticate&authcode=A   data/A/layout.json (layout config)
 *   /accounts/{any}/appbase/?interface=accountlist               data/accountlist.json
 *   /accounts/{any}/appbase/?interface=N&authcode=A              data/A/N.json, else N.xml, else N.html
 *        (content config, lists, grid, detail, calendar, places, ...); on a JSON array the
 *        parameter id keeps the items with that id, and search keeps the items whose name holds
 *        it, ignoring case
 *   /accounts/app-designer/A/fileadmin.zip                       data/A/fileadmin zipped in memory
 *   /accounts/vendor/analytics/index.php?tracking_id=T&...       counts each POST per tracking id,
 *                                                                answers the count
 *   /img/RRGGBB.png                                              a 64x64 PNG of that colour
 *   /files/NAME                                                  data/files/NAME
 *
 * In the text it serves, {{BACKEND}} becomes getUrl(), and {{DAY}}, {{DAY+N}}, {{DAY-N}} become
 * the epoch seconds of 10:00 today, N days later or earlier (for the calendar's events).
 * The JSON arrays hold one item per line, which is what the id and search filters read.
 * getRequests() gives the path and query of each request in the order they came.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    private static final Pattern NAME = Pattern.compile("[\\w-]+");
    private static final Pattern APPBASE = Pattern.compile("/accounts/[\\w-]+/appbase/?");
    private static final Pattern FILEADMIN = Pattern.compile("/accounts/app-designer/([\\w-]+)/fileadmin\\.zip");
    private static final Pattern IMAGE = Pattern.compile("/img/([0-9a-fA-F]{6})\\.png");
    private static final Pattern FILE = Pattern.compile("/files/([\\w.-]+)");
    private static final Pattern DAY = Pattern.compile("\\{\\{DAY([+-]\\d+)?\\}\\}");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path data;
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        return start(port, "stubs/backend/data");
    }

    public static BackendServer start(int port, String dataFolder) {
        try {
            return new BackendServer(port, Paths.get(dataFolder));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getCounter(String trackingId) {
        return counters.getOrDefault(trackingId, 0);
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) {
        BackendServer backendServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backendServer.getUrl() + " serving " + backendServer.data.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Matcher matcher;
            if (APPBASE.matcher(path).matches()) {
                serveInterface(exchange, query);
            } else if ((matcher = FILEADMIN.matcher(path)).matches()) {
                Path folder = data.resolve(matcher.group(1)).resolve("fileadmin");
                if (Files.isDirectory(folder)) {
                    send(exchange, 200, "application/zip", zip(folder));
                } else {
                    sendNotFound(exchange);
                }
            } else if (path.equals("/accounts/vendor/analytics/index.php")) {
                String trackingId = query.getOrDefault("tracking_id", "");
                int count = exchange.getRequestMethod().equals("POST") ? counters.merge(trackingId, 1, Integer::sum) : getCounter(trackingId);
                send(exchange, 200, "text/plain; charset=utf-8", String.valueOf(count).getBytes(StandardCharsets.UTF_8));
            } else if ((matcher = IMAGE.matcher(path)).matches()) {
                send(exchange, 200, "image/png", png(Integer.parseInt(matcher.group(1), 16)));
            } else if ((matcher = FILE.matcher(path)).matches() && Files.isRegularFile(data.resolve("files").resolve(matcher.group(1)))) {
                String name = matcher.group(1);
                send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", Files.readAllBytes(data.resolve("files").resolve(name)));
            } else {
                sendNotFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveInterface(HttpExchange exchange, Map<String, String> query) throws IOException {
        String name = query.getOrDefault("interface", "");
        String authcode = query.getOrDefault("authcode", "");
        Path folder = data.resolve(authcode);
        if (name.equals("authenticate")) {
            name = "layout";
        } else if (name.equals("accountlist")) {
            folder = data;
        }
        if (!NAME.matcher(name).matches() || !(authcode.isEmpty() || NAME.matcher(authcode).matches())) {
            sendNotFound(exchange);
            return;
        }
        for (String type : new String[]{"json", "xml", "html"}) {
            Path file = folder.resolve(name + "." + type);
            if (Files.isRegularFile(file)) {
                String text = fillPlaceholders(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                if (type.equals("json") && query.containsKey("id")) {
                    text = filterItems(text, "id", query.get("id"), false);
                }
                if (type.equals("json") && query.containsKey("search")) {
                    text = filterItems(text, "name", query.get("search"), true);
                }
                String contentType = type.equals("json") ? "application/json" : type.equals("xml") ? "text/xml" : "text/html";
                send(exchange, 200, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        sendNotFound(exchange);
    }

    private String fillPlaceholders(String text) {
        text = text.replace("{{BACKEND}}", getUrl());
        long today = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        Matcher matcher = DAY.matcher(text);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            int days = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1).replace("+", ""));
            matcher.appendReplacement(filled, String.valueOf(today + days * 86400L));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    // Keeps the array's items (one a line) whose field equals the value, or holds it when contains.
    private static String filterItems(String json, String field, String value, boolean contains) {
        Pattern fieldPattern = Pattern.compile("\"" + field + "\":\"((?:[^\"\\\\]|\\\\.)*)\"");
        List<String> items = new ArrayList<>();
        for (String line : json.split("\n")) {
            String item = line.trim();
            if (!item.startsWith("{")) {
                continue;
            }
            if (item.endsWith(",")) {
                item = item.substring(0, item.length() - 1);
            }
            Matcher matcher = fieldPattern.matcher(item);
            String itemValue = matcher.find() ? matcher.group(1) : "";
            if (contains ? itemValue.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)) : itemValue.equals(value)) {
                items.add(item);
            }
        }
        return "[\n" + String.join(",\n", items) + "\n]\n";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // Directory entries come before the files in them: the app's unzip creates folders only from those.
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList())) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] png(int rgb) throws IOException {
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        writeChunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        writeChunk(png, "IDAT", pixels.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        writeInt(png, content.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
