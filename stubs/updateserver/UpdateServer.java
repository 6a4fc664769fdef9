/*
 * Stand-in for the app's version and download servers (the real ones can't be had). It binds 127.0.0.1
 * only and answers UpdateChecker's protocol from the files under its root:
 *   <root>/<app version with '_'>/<patch no>/...   files of a patch, served zipped as <no>_plist.zip
 *   <root>/master/<master no>/master*.sqlite       master data; the highest number is the current one
 *   <root>/master/<master no>/<name>.tsv           or its rows (market, scode, fname, sname, tab-separated),
 *                                                  served as <name>.sqlite with table search
 * GET /VersionControl.do?AppNo=&verNo=  "<app version>[|<patch>...][/<master no>[/<EverSafe state>]]"
 *     (patches newer than verNo; "UNAVAILABLE_VERSION" for an app version the server does not know
 *     that is not older than its own)
 * GET /download/plistzip/<version>/<no>_plist.zip, GET /upload/master/<name>.zip, GET /MtsAppDownload.jsp
 * Run: java updateserver.UpdateServer <root> [port] [app version]; the app is pointed here by the system
 * properties mtsplus.versionServer and mtsplus.downloadServer.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer implements Closeable {
    private final HttpServer server;
    private final File root;
    /** the newest app version in the store */
    public volatile String appVersion;
    /** the EverSafe state sent as the third field, or null */
    public volatile String everSafeState;
    public volatile String storeUrl = "market://details?id=com.hygood.mtsplus";

    public UpdateServer(File root, int port, String appVersion) throws IOException {
        this.root = root;
        this.appVersion = appVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** points the app at this server */
    public void install() {
        System.setProperty("mtsplus.versionServer", baseUrl());
        System.setProperty("mtsplus.downloadServer", baseUrl());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        if (path.equals("/VersionControl.do")) {
            body = versionAnswer(query.get("AppNo"), query.get("verNo")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/MtsAppDownload.jsp")) {
            body = storeUrl.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/download/plistzip/") && path.endsWith("_plist.zip")) {
            String[] parts = path.substring("/download/plistzip/".length()).split("/");
            if (parts.length == 2) {
                body = zipOf(new File(new File(root, parts[0]), parts[1].replace("_plist.zip", "")), null);
            }
        } else if (path.startsWith("/upload/master/") && path.endsWith(".zip")) {
            String name = path.substring("/upload/master/".length()).replace(".zip", ".sqlite");
            String masterNo = masterNo();
            if (masterNo != null) {
                File dir = new File(new File(root, "master"), masterNo);
                body = zipOf(dir, name);
                File tsv = new File(dir, name.replace(".sqlite", ".tsv"));
                if (body == null && tsv.isFile()) {
                    body = zipOne(name, masterOf(tsv));
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String versionAnswer(String clientVersion, String verNo) {
        File versionDir = new File(root, String.valueOf(clientVersion).replace('.', '_'));
        if (!versionDir.isDirectory() && !olderThan(clientVersion, appVersion)) {
            return "UNAVAILABLE_VERSION";
        }
        StringBuilder answer = new StringBuilder(appVersion);
        int known = verNo == null ? 0 : Integer.parseInt(verNo);
        for (int patch : numbers(versionDir)) {
            if (patch > known) {
                answer.append('|').append(patch);
            }
        }
        String masterNo = masterNo();
        if (masterNo != null || everSafeState != null) {
            answer.append('/').append(masterNo == null ? "" : masterNo);
        }
        if (everSafeState != null) {
            answer.append('/').append(everSafeState);
        }
        return answer.toString();
    }

    private static boolean olderThan(String version, String other) {
        if (version == null) {
            return false;
        }
        String[] a = version.split("[.]");
        String[] b = other.split("[.]");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int diff = Integer.parseInt(a[i]) - Integer.parseInt(b[i]);
            if (diff != 0) {
                return diff < 0;
            }
        }
        return a.length < b.length;
    }

    private String masterNo() {
        TreeSet<Integer> masters = numbers(new File(root, "master"));
        return masters.isEmpty() ? null : String.valueOf(masters.last());
    }

    private static TreeSet<Integer> numbers(File dir) {
        TreeSet<Integer> result = new TreeSet<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && f.getName().matches("\\d+")) {
                    result.add(Integer.parseInt(f.getName()));
                }
            }
        }
        return result;
    }

    /** the files under dir (or only the one named), zipped with paths relative to dir; null when there are none */
    private static byte[] zipOf(File dir, String only) throws IOException {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                if (only == null || only.equals(name)) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                    count++;
                }
            }
        }
        return count == 0 ? null : bytes.toByteArray();
    }

    /** master.sqlite with table search from the lines of a tsv file */
    private static byte[] masterOf(File tsv) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return SqliteFile.table("search", new String[] {"market", "scode", "fname", "sname"}, rows);
    }

    private static byte[] zipOne(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    collect(f, out);
                } else {
                    out.add(f);
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? args[2] : "3.32.0");
        System.out.println("update server on " + server.baseUrl());
    }
}
