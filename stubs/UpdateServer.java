// Stand-in for the game's update server, which can't be had here. It serves GET /latest.json,
// naming the newest package in DIR as {"versionCode", "versionName", "file"}, and GET /<file>,
// the package itself. Package files are named NAME-VERSIONCODE-VERSIONNAME.apk.
// Start: java stubs/UpdateServer.java DIR PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern PACKAGE = Pattern.compile(".+-(\\d+)-([^-]+)\\.apk");

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("latest.json")) {
                File newest = null; long code = -1; String name = null;
                File[] files = dir.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    Matcher m = PACKAGE.matcher(file.getName());
                    if (m.matches() && Long.parseLong(m.group(1)) > code) { code = Long.parseLong(m.group(1)); name = m.group(2); newest = file; }
                }
                if (newest == null) send(exchange, 404, "no package".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, String.format("{\"versionCode\": %d, \"versionName\": \"%s\", \"file\": \"%s\"}",
                        code, name, newest.getName()).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(dir, path);
                if (PACKAGE.matcher(path).matches() && !path.contains("/") && file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
                else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + args[1] + " serving " + dir.getAbsolutePath());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
