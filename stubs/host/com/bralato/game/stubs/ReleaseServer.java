/*
 * Stand-in for the release server that Updater asks. It lists releases built from a folder of
 * release files: each subfolder is a release whose name is its tag, its files are the assets (with
 * size and an https download link), and the marker files "draft" and "prerelease" and the text of
 * "notes.txt" set those fields. It serves the assets' downloads too. It runs on this machine's
 * loopback; HttpsRoute sends the JVM's https requests for the release hosts here, so Updater's URLs
 * stay as written and no request leaves the machine.
 */
package com.bralato.game.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseServer {
    /** The system property through which HttpsRoute finds the running stand-in. */
    public static final String PROPERTY = "release.stand-in";
    private static final String[] MARKERS = { "draft", "prerelease", "notes.txt" };
    private static HttpServer server;

    /** Serves the releases under folder until stop(). */
    public static void start(File folder) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, folder);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                ex.close();
            }
        });
        server.start();
        InetSocketAddress a = server.getAddress();
        System.setProperty(PROPERTY, a.getHostString() + ":" + a.getPort());
    }

    public static void stop() {
        System.clearProperty(PROPERTY);
        if (server != null) server.stop(0);
        server = null;
    }

    // Paths arrive as /<host>/<path>: /api.github.com/repos/<owner>/<repo>/releases lists,
    // /github.com/<owner>/<repo>/releases/download/<tag>/<name> downloads.
    private static void handle(HttpExchange ex, File folder) throws Exception {
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length == 6 && p[2].equals("repos") && p[5].equals("releases")) {
            send(ex, 200, list(folder, "https://github.com/" + p[3] + "/" + p[4]).toString()
                .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (p.length == 8 && p[4].equals("releases") && p[5].equals("download")) {
            File f = new File(new File(folder, p[6]), p[7]);
            if (f.exists() && !f.isDirectory() && !Arrays.asList(MARKERS).contains(f.getName())) {
                send(ex, 200, Files.readAllBytes(f.toPath()));
                return;
            }
        }
        send(ex, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray list(File folder, String repoUrl) throws Exception {
        JSONArray out = new JSONArray();
        File[] releases = folder.listFiles(File::isDirectory);
        if (releases == null) return out;
        // Newest first, as the real listing is.
        Arrays.sort(releases, Comparator.comparingLong(File::lastModified).reversed());
        for (File r : releases) {
            JSONArray assets = new JSONArray();
            File[] files = r.listFiles(f -> !f.isDirectory());
            Arrays.sort(files);
            for (File f : files) {
                if (Arrays.asList(MARKERS).contains(f.getName())) continue;
                assets.put(new JSONObject().put("name", f.getName()).put("size", f.length())
                    .put("browser_download_url",
                        repoUrl + "/releases/download/" + r.getName() + "/" + f.getName()));
            }
            File notes = new File(r, "notes.txt");
            out.put(new JSONObject().put("tag_name", r.getName()).put("name", r.getName())
                .put("draft", new File(r, "draft").exists())
                .put("prerelease", new File(r, "prerelease").exists())
                .put("body", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()),
                    StandardCharsets.UTF_8) : "")
                .put("assets", assets));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
