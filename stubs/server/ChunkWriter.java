// Stand-in for the vendor's content tool that writes chunks (not the real one).
// Turns a small text source into the chunk bytes the streaming client reads.
// Usage: java server.ChunkWriter <source.txt> <out.chunk> [host]
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class ChunkWriter {
    private final File source;
    private final List<String> lines;
    private final Map<String, String> vars;
    private int pos;

    private ChunkWriter(File source, Map<String, String> vars) throws IOException {
        this.source = source;
        this.lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        this.vars = vars;
    }

    /** Writes the chunk for a source; every ${host} in it becomes the given host. */
    public static byte[] write(File source, String host) throws IOException {
        return write(source, Map.of("host", host));
    }

    /** Writes the chunk for a source; every ${key} in it becomes vars.get(key). */
    public static byte[] write(File source, Map<String, String> vars) throws IOException {
        return new ChunkWriter(source, vars).records(false);
    }

    private byte[] records(boolean nested) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < lines.size()) {
            String line = lines.get(pos++).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("}")) {
                if (!nested) {
                    throw error(pos, "'}' without an open group");
                }
                return out.toByteArray();
            }
            record(line, out);
        }
        if (nested) {
            throw error(pos, "missing '}' at end of file");
        }
        return out.toByteArray();
    }

    private void record(String line, ByteArrayOutputStream out) throws IOException {
        int lineNo = pos;
        char tag = line.charAt(0);
        if (tag > 0xff) {
            throw error(lineNo, "tag '" + tag + "' is not a single byte");
        }
        String rest = line.substring(1);
        if (rest.startsWith(" ")) {
            rest = rest.substring(1);
        }
        for (Map.Entry<String, String> e : vars.entrySet()) {
            rest = rest.replace("${" + e.getKey() + "}", e.getValue());
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int at = rest.lastIndexOf('@');
        if (tag == 'c') {
            payload.write(unescape(rest).getBytes(StandardCharsets.UTF_8));
        } else if (rest.endsWith("{")) {
            String text = rest.substring(0, rest.length() - 1).trim();
            byte[] inner = records(true);
            if (tag == 'Z') {
                if (!text.isEmpty()) {
                    throw error(lineNo, "a Z group has no tag text");
                }
                try (GZIPOutputStream gz = new GZIPOutputStream(payload)) {
                    gz.write(inner);
                }
            } else {
                tagText(text, payload);
                payload.write(inner);
            }
        } else if (at >= 0 && !rest.substring(at + 1).trim().isEmpty()) {
            File file = new File(source.getAbsoluteFile().getParentFile(), rest.substring(at + 1).trim());
            if (!file.isFile()) {
                throw error(lineNo, "no such file: " + file);
            }
            tagText(rest.substring(0, at).trim(), payload);
            payload.write(Files.readAllBytes(file.toPath()));
        } else {
            payload.write(rest.getBytes(StandardCharsets.UTF_8));
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(tag);
        data.writeInt(payload.size());
        payload.writeTo(data);
        data.flush();
    }

    /** Turns the escapes \\n, \\r and \\uXXXX of a command into their characters. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 'r')) {
                out.append(next == 'n' ? '\n' : '\r');
                i++;
            } else if (c == '\\' && next == 'u' && i + 6 <= text.length()) {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void tagText(String text, ByteArrayOutputStream payload) throws IOException {
        if (!text.isEmpty()) {
            payload.write(text.getBytes(StandardCharsets.UTF_8));
            payload.write(0);
        }
    }

    private IOException error(int lineNo, String message) {
        return new IOException(source + ":" + lineNo + ": " + message);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java server.ChunkWriter <source.txt> <out.chunk> [host]");
            System.exit(2);
        }
        String host = args.length > 2 ? args[2] : "127.0.0.1:8765";
        byte[] chunk = write(new File(args[0]), host);
        Files.write(new File(args[1]).toPath(), chunk);
        System.out.println("wrote " + chunk.length + " bytes to " + args[1]);
    }
}
