// Stand-in for the vendor's media server (not the real one), for local runs of the client.
// Usage: java server.MediaServer [port] [contentDir]   (defaults: 8765, stubs/content)
// Serves /stream (chunks written from <contentDir>/stream/*.txt in turn), /files/<name>,
// /redirect/<name> and /slow/<name>; logs one line per event.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaServer {
    private final int port;
    private final File content;
    private int streamCount;

    private MediaServer(int port, File content) {
        this.port = port;
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File content = new File(args.length > 1 ? args[1] : "stubs/content");
        new MediaServer(port, content).run();
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void run() throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            log("media server stand-in on 127.0.0.1:" + port + ", content " + content.getAbsolutePath());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        log("connection from " + peer);
        try (socket) {
            socket.setSoTimeout(1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (handle(socket, in, out)) {
                // next request on the same connection
            }
        } catch (IOException | RuntimeException e) {
            log("error on " + peer + ": " + e);
        }
        log("closed " + peer);
    }

    /** Answers one request; returns true when the connection stays open for another. */
    private boolean handle(Socket socket, InputStream in, OutputStream out) throws IOException {
        String line;
        do {
            line = readLine(in, false);
            if (line == null) {
                return false;
            }
        } while (line.isEmpty());
        String[] parts = line.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";
        String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
        Map<String, String> headers = new HashMap<>();
        String header;
        while ((header = readLine(in, true)) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        if (header == null) {
            return false;
        }
        byte[] body = new byte[0];
        if (headers.containsKey("content-length")) {
            int length = Integer.parseInt(headers.get("content-length"));
            body = in.readNBytes(length);
            if (body.length < length) {
                return false;
            }
        }
        String connection = headers.getOrDefault("connection", "").toLowerCase();
        boolean keepAlive = connection.contains("keep-alive")
                || (version.equals("HTTP/1.1") && !connection.contains("close"));

        if (path.startsWith("/stream")) {
            if (!stream(path, version, out, keepAlive)) {
                return false;
            }
        } else if (path.startsWith("/files/") && method.equals("POST")) {
            String text = new String(body, 0, Math.min(60, body.length), StandardCharsets.UTF_8);
            log("POST " + path + " " + body.length + " bytes: " + text.replace("\r", "\\r").replace("\n", "\\n"));
            respond(out, "200 OK", "text/plain", ("received " + body.length + " bytes").getBytes(), keepAlive, "");
        } else if (path.startsWith("/files/") || path.startsWith("/slow/")) {
            boolean slow = path.startsWith("/slow/");
            File file = contentFile(path.substring(slow ? 6 : 7));
            if (file == null) {
                log(method + " " + path + " -> 404");
                respond(out, "404 Not Found", "text/plain", "not found".getBytes(), keepAlive, "");
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                log(method + " " + path + " -> 200 (" + data.length + " bytes" + (slow ? ", in thirds 3 s apart)" : ")"));
                respond(out, "200 OK", "application/octet-stream", data, keepAlive,
                        "X-Served-By: mobi-standin\r\n", slow);
            }
        } else if (path.startsWith("/redirect/")) {
            String target = "/files/" + path.substring(10);
            log("redirect " + path + " -> " + target);
            respond(out, "302 Found", "text/plain", new byte[0], keepAlive,
                    "Location: http://127.0.0.1:" + port + target + "\r\n");
        } else {
            log(method + " " + path + " -> 404");
            respond(out, "404 Not Found", "text/plain", "not found".getBytes(), keepAlive, "");
        }
        return keepAlive;
    }

    /** Answers a stream request with the next chunk source; returns false if it dropped the connection. */
    private boolean stream(String path, String version, OutputStream out, boolean keepAlive) throws IOException {
        int question = path.indexOf('?');
        String query = question < 0 ? "" : path.substring(question + 1);
        if (query.startsWith("s=")) {
            query = query.substring(2);
        }
        String stats;
        try {
            stats = URLDecoder.decode(query, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            stats = query;
        }
        File[] sources = new File(content, "stream").listFiles((dir, name) -> name.endsWith(".txt"));
        int n;
        synchronized (this) {
            n = ++streamCount;
        }
        if (sources == null || sources.length == 0) {
            log("stream #" + n + " no sources in " + new File(content, "stream") + " stats: " + stats);
            respond(out, "404 Not Found", "text/plain", "no stream sources".getBytes(), keepAlive, "");
            return true;
        }
        Arrays.sort(sources);
        File source = sources[(n - 1) % sources.length];
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        if (!lines.isEmpty() && lines.get(0).strip().startsWith("#drop")) {
            log("drop #" + n + " " + source.getName() + " stats: " + stats);
            return false;
        }
        byte[] chunk;
        try {
            chunk = ChunkWriter.write(source, Map.of("host", "127.0.0.1:" + port, "n", String.valueOf(n)));
        } catch (IOException e) {
            log("stream #" + n + " " + source.getName() + " FAILED: " + e.getMessage());
            respond(out, "500 Internal Server Error", "text/plain", String.valueOf(e.getMessage()).getBytes(),
                    keepAlive, "");
            return true;
        }
        log("stream #" + n + " " + source.getName() + " " + chunk.length + " bytes " + version + " stats: " + stats);
        respond(out, "200 OK", "application/octet-stream", chunk, keepAlive, "");
        return true;
    }

    /** The file under <content>/files for a request name, or null if there is none. */
    private File contentFile(String name) {
        int question = name.indexOf('?');
        if (question >= 0) {
            name = name.substring(0, question);
        }
        File file = new File(new File(content, "files"), name);
        return name.isEmpty() || name.contains("..") || !file.isFile() ? null : file;
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean keepAlive,
            String extraHeaders) throws IOException {
        respond(out, status, type, body, keepAlive, extraHeaders, false);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean keepAlive,
            String extraHeaders, boolean slow) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + extraHeaders
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        int parts = slow ? 3 : 1;
        for (int i = 0; i < parts; i++) {
            if (i > 0) {
                out.flush();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, body.length * i / parts, body.length * (i + 1) / parts - body.length * i / parts);
        }
        out.flush();
    }

    /**
     * Reads a line ending in \n or \r\n (without the ending); null at end of stream. A raw socket://
     * client may send its request without the line ends: a second of silence ends a begun line,
     * or, on an empty line, the request.
     */
    private static String readLine(InputStream in, boolean inRequest) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = 0;
        while (true) {
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                if (line.size() > 0 || inRequest) {
                    break;
                }
                continue;
            }
            if (b == -1 || b == '\n') {
                break;
            }
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
