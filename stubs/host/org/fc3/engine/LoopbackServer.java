/*
 * Stand-in for the download, update, report and crash servers: a small HTTP server on 127.0.0.1.
 * GET serves files from a folder; POST keeps the body and its headers and answers {"id":n}.
 * Setting status makes every answer that code instead. The app reaches it only through the
 * settings it reads (the Notnolib property, update_bases, crash/config.txt, reports_url).
 */
package org.fc3.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoopbackServer implements AutoCloseable {
    /** A received POST: its path, headers and body. */
    public static final class Post {
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Post(String path, Map<String, List<String>> headers, byte[] body) {
            this.path = path; this.headers = headers; this.body = body;
        }
    }

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    public volatile int status;
    private final File root;
    private final HttpServer server;

    public LoopbackServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        byte[] out;
        int code;
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            posts.add(new Post(path, ex.getRequestHeaders(), body));
            code = 200;
            out = ("{\"id\":" + posts.size() + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(root, path.substring(1));
            boolean ok = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
            code = ok ? 200 : 404;
            out = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
        }
        if (status != 0) code = status;
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
