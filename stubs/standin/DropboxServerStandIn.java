// Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com): a local HTTP
// server on 127.0.0.1 that keeps the app folder's files in a folder and answers the v2 calls the
// app makes: files/list_folder, files/download, files/upload and files/delete_v2, with Dropbox's
// JSON metadata and its 409 error bodies. The setting "dropbox_server_url" (http://127.0.0.1:PORT)
// points the app's client at it through DropboxHttpRequestorStandIn.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServerStandIn {

    private final File folder;
    private HttpServer server;

    public DropboxServerStandIn(File folder) {
        this.folder = folder;
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/2/files/".length());
        if (!call.matches("list_folder|download|upload|delete_v2")) {
            send(exchange, 400, ("Unknown API function: " + call).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // download and upload carry their argument in a header, the other calls in the JSON body
        String arg = call.matches("download|upload") ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = JsonParser.parseString(arg).getAsJsonObject().get("path").getAsString();
        File file = resolve(path);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        switch (call) {
            case "list_folder": {
                if (file == null || !file.isDirectory()) {
                    send(exchange, 409, notFound("path"));
                    return;
                }
                // recursive and limit are ignored and all children come at once with has_more
                // false; the cursor cannot be continued, unlike Dropbox's.
                JsonArray entries = new JsonArray();
                File[] children = file.listFiles();
                for (File child : children) {
                    entries.add(metadata(child));
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                result.addProperty("cursor", "cursor-" + children.length);
                result.addProperty("has_more", false);
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "download": {
                if (file == null || !file.isFile()) {
                    send(exchange, 409, notFound("path"));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            case "upload": {
                // the body is the file's bytes, written over a file of that path (the app uploads
                // in overwrite mode) or as a new file
                if (file == null) {
                    file = new File(folder, path);
                }
                Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
                send(exchange, 200, metadata(file).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "delete_v2": {
                if (file == null || file.equals(folder)) {
                    send(exchange, 409, notFound("path_lookup"));
                    return;
                }
                JsonObject result = new JsonObject();
                result.add("metadata", metadata(file));
                // Dropbox removes a folder with all it holds; File.delete only removes an empty
                // one, and the reply is the same either way.
                file.delete();
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Dropbox paths are "" for the folder itself or "/a/b", matched without regard to case. */
    private File resolve(String path) {
        File file = folder;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File match = null;
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(part)) match = new File(file, names[i]);
            }
            if (match == null) return null;
            file = match;
        }
        return file;
    }

    private JsonObject metadata(File file) {
        String path = file.getAbsolutePath().substring(folder.getAbsolutePath().length());
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        // The id is built from the path, so it changes on rename, unlike Dropbox's fixed ids.
        metadata.addProperty("id", "id:" + path);
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            // rev is the modification time in 16 hex digits, so a write within the same
            // millisecond keeps the rev; there is no content_hash, which Dropbox sends.
            metadata.addProperty("rev", String.format("%016x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    /** The 409 body of a route error whose tag (path, path_lookup) holds not_found. */
    private static byte[] notFound(String tag) {
        JsonObject notFound = new JsonObject();
        notFound.addProperty(".tag", "not_found");
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        error.add(tag, notFound);
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", tag + "/not_found/");
        body.add("error", error);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
