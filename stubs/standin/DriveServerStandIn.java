// Stand-in for Google Drive's server: answers, on 127.0.0.1, the Drive v3 calls that
// drive.DriveClient makes (files list with a query, folder create, resumable upload, media
// download, delete) and keeps the files in a folder, Drive folders as its directories. A file's id
// is its path under that folder in URL-safe Base64; "root" is the folder itself.
// Start it with start(folder), put url() in the APP_DATA_PREF setting "drive_root_url", stop() it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServerStandIn {
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";

    private final File root;
    private final HttpServer server;
    /** Metadata of resumable uploads begun and not yet sent, by upload id. */
    private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();

    private DriveServerStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveServerStandIn start(File folder) throws IOException {
        folder.mkdirs();
        return new DriveServerStandIn(folder);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(in) : in).readAllBytes();
            if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query.getOrDefault("q", ""));
            } else if (path.equals(FILES) && method.equals("POST")) {
                File created = place(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                // An existing file of that name is reused here, while Drive creates another file
                // beside it, as names need not be unique.
                if (!created.exists() && !created.createNewFile()) {
                    throw new IOException("cannot create " + created.getName());
                }
                sendJson(exchange, 200, describe(created));
            } else if (path.equals(UPLOADS) && method.equals("POST")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                exchange.getResponseHeaders().set("Location", url() + UPLOADS.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, new byte[0]);
            } else if (path.equals(UPLOADS) && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                // The whole content must arrive in one PUT, and a same-named file is overwritten;
                // Drive also takes chunks with Content-Range, answering 308 until the last.
                File target = place(uploads.remove(query.get("upload_id")));
                Files.write(target.toPath(), body);
                sendJson(exchange, 200, describe(target));
            } else if (path.startsWith(FILES + "/")) {
                File file = fileOf(path.substring(FILES.length() + 1));
                if (file == null || !file.exists()) {
                    error(exchange, 404, "File not found: " + path.substring(FILES.length() + 1));
                } else if (method.equals("DELETE")) {
                    // A folder with children fails to delete here and yields 500; Drive removes
                    // its contents with it.
                    if (!file.delete()) {
                        throw new IOException("cannot delete " + file.getName());
                    }
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    // Any other method gets the bytes, with or without alt=media; Drive gives the
                    // JSON metadata unless alt=media is asked.
                    download(exchange, file);
                }
            } else {
                error(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /** Answers the query terms DriveClient writes: name='..', mimeType='..' and '..' in parents. */
    private void list(HttpExchange exchange, String q) throws IOException {
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(q);
        Matcher type = Pattern.compile("mimeType\\s*=\\s*'([^']*)'").matcher(q);
        List<File> candidates = new ArrayList<>();
        if (parent.find()) {
            File folder = fileOf(parent.group(1));
            File[] children = folder == null ? null : folder.listFiles();
            if (children != null) {
                candidates.addAll(List.of(children));
            }
        } else {
            collect(root, candidates);
        }
        String wantedName = name.find() ? name.group(1) : null;
        String wantedType = type.find() ? type.group(1) : null;
        // Other query terms such as trashed, and/or, fields and page tokens are ignored, and all
        // matches come in one page with no nextPageToken.
        JsonArray files = new JsonArray();
        for (File file : candidates) {
            JsonObject described = describe(file);
            if ((wantedName == null || wantedName.equals(file.getName()))
                    && (wantedType == null || wantedType.equals(described.get("mimeType").getAsString()))) {
                files.add(described);
            }
        }
        JsonObject result = new JsonObject();
        result.add("files", files);
        sendJson(exchange, 200, result);
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || content.length == 0) {
            send(exchange, 200, content);
            return;
        }
        // Only the FROM-TO and FROM- forms are read, one range per request; e.g. bytes=2-99 on 10
        // bytes sends bytes 2 to 9 as 206.
        String[] bounds = range.replace("bytes=", "").split("-");
        int from = Integer.parseInt(bounds[0]);
        int to = bounds.length > 1 ? (int) Math.min(Long.parseLong(bounds[1]), content.length - 1) : content.length - 1;
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(content, from, part, 0, part.length);
        send(exchange, 206, part);
    }

    private static void collect(File folder, List<File> into) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                into.add(child);
                if (child.isDirectory()) {
                    collect(child, into);
                }
            }
        }
    }

    /** The place on disk for new metadata: its name in its first parent; a folder is made. */
    private File place(JsonObject metadata) throws IOException {
        File parent = metadata.has("parents") ? fileOf(metadata.getAsJsonArray("parents").get(0).getAsString()) : root;
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("parent folder not found");
        }
        File file = new File(parent, metadata.get("name").getAsString());
        if (metadata.has("mimeType") && FOLDER_TYPE.equals(metadata.get("mimeType").getAsString())) {
            file.mkdirs();
        }
        return file;
    }

    private JsonObject describe(File file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", idOf(file));
        json.addProperty("name", file.getName());
        // Every non-folder is reported as text/x-vcard, whatever mimeType its upload gave; Drive
        // returns the stored type.
        json.addProperty("mimeType", file.isDirectory() ? FOLDER_TYPE : "text/x-vcard");
        return json;
    }

    private String idOf(File file) {
        String relative = root.toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
    }

    /** The file of that id, or null for an id that no file can have. */
    private File fileOf(String id) {
        if (id.equals("root")) {
            return root;
        }
        try {
            String relative = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            File file = new File(root, relative);
            return file.toPath().normalize().startsWith(root.toPath().normalize()) ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, code, body);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
