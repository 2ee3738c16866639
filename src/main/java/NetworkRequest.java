/*
 * Performs one request described by a Hashtable of string parameters, choosing the transport from
 * the scheme of the url parameter: HTTP or HTTPS with redirects and an optional POST body, a raw
 * socket or SSL exchange, or one SMS text message; lbs and email only record "unsupported".
 * Results and error codes go into Config under fixed keys or under the key named by the var
 * parameter, and a non-blank callback is run through the StreamPlayer once the attempt ends. The
 * open connection and streams are kept in fields so cancel and closeStreams can close whatever is
 * open.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class NetworkRequest implements Resizable {
    /**
     * Values are cast to String when read, so a non-String value under a used key throws
     * ClassCastException.
     */
    private final Hashtable params;
    private final StreamPlayer listener;
    private final String url;
    private final String callback;
    private Connection connection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public NetworkRequest(final Hashtable params, final StreamPlayer listener) {
        this.params = params;
        this.listener = listener;
        // Both are read once here; execute calls startsWith on url, so url must be present.
        this.url = this.getParam("url");
        this.callback = this.getParam("callback");
    }

    private String getParam(final String key) {
        return (String)this.params.get(key);
    }

    private String getParamOrDefault(final String key, final String defaultValue) {
        final Object value = this.params.get(key);
        if (value != null) {
            return (String)value;
        }
        return defaultValue;
    }

    /**
     * An unrecognized scheme does nothing at all: no result is written and the callback is not
     * run.
     */
    public final void execute() {
        if (this.url.startsWith("http://")) {
            this.httpRequest();
        } else if (this.url.startsWith("https://")) {
            this.httpRequest();
        } else if (this.url.startsWith("socket://") || this.url.startsWith("ssl://")) {
            this.socketRequest();
        } else if (this.url.startsWith("sms://")) {
            this.smsSend();
        } else if (this.url.startsWith("lbs://")) {
            this.lbsRequest();
        } else if (this.url.startsWith("email://")) {
            this.emailSend();
        }
    }

    public final void cancel() {
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (IOException ex) {}
        }
        this.closeStreams();
    }

    /**
     * Each field is copied to a local and nulled before closing, so a repeated call finds nothing
     * left to close; close failures are ignored.
     */
    private void closeStreams() {
        final InputStream in = this.inputStream;
        this.inputStream = null;
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException ex) {}
        }
        final OutputStream out = this.outputStream;
        this.outputStream = null;
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException ex) {}
        }
        final Connection conn = this.connection;
        this.connection = null;
        if (conn != null) {
            try {
                conn.close();
            }
            catch (IOException ex) {}
        }
    }

    private static void putResult(final String key, final String value) {
        Config.setString(key, value);
    }

    private void notifyCallback() {
        // A callback that is empty after trimming is skipped.
        if (this.callback != null && this.callback.trim().length() > 0) {
            this.listener.runEncoded(this.callback);
        }
    }

    public final void refresh() {
    }

    /**
     * Progress is an integer percentage: 3000 of 12000 bytes gives 100*3000/12000 = 25. Config and
     * the progress handler are updated only when the percentage changes. httpRequest calls this
     * only when totalBytes is positive, and receivedBytes must stay below 21474837 for 100 times
     * it to fit in an int.
     */
    public final void resize(final int receivedBytes, final int totalBytes) {
        final int oldProgress = Config.getInt("REQUEST::PROGRESS", 0);
        final int newProgress = 100 * receivedBytes / totalBytes;
        if (oldProgress != newProgress) {
            Config.setString("REQUEST::PROGRESS", String.valueOf(newProgress));
            this.listener.loadStored("*onRequestProgressChanged");
        }
    }

    private void httpRequest() {
        try {
            final String var = this.getParam("var");
            final String video = this.getParam("video");
            final String postVar = this.getParam("postVar");
            final String postVideo = this.getParam("postVideo");
            final String headers = this.getParam("headers");
            // Parsed on each redirect check; a non-numeric value throws NumberFormatException,
            // which the general catch records in http.error.
            final String maxRedirects = this.getParamOrDefault("maxredirects", "5");
            int redirectCount = 0;
            String url = this.url;
            HttpConnection htc;
            String responseMessage;
            int responseCode;
            while (true) {
                // Each pass closes the previous hop's connection and streams before opening the
                // next URL.
                this.closeStreams();
                this.connection = Connector.open(withSuffix(url), Connector.READ_WRITE);
                htc = (HttpConnection)this.connection;
                byte[] postData = null;
                // postVar wins over postVideo; with neither the connection keeps its default GET
                // method. The body is rebuilt and sent again on every redirect.
                if (postVar != null) {
                    postData = Config.getPostString(postVar).getBytes();
                }
                else if (postVideo != null) {
                    postData = Config.getPostBytes(postVideo);
                }
                if (postData != null) {
                    htc.setRequestMethod(HttpConnection.POST);
                    htc.setRequestProperty("content-type", "application/binary");
                    htc.setRequestProperty("content-length", String.valueOf(postData.length));
                    this.outputStream = htc.openOutputStream();
                    this.outputStream.write(postData);
                }
                responseCode = htc.getResponseCode();
                responseMessage = htc.getResponseMessage();
                // Any code outside 300..399 ends the loop; 200 records "0" and others record
                // "fail" plus the code, such as "fail404".
                if (responseCode < 300 || responseCode >= 400) {
                    if (responseCode != 200) {
                        putResult("http.error", "fail" + responseCode);
                    }
                    else {
                        putResult("http.error", "0");
                    }
                    break;
                }
                final String header = htc.getHeaderField("location");
                if (header == null || header.length() <= 0) {
                    putResult("http.error", "noredirecturl");
                    break;
                }
                // With the default of 5, five redirects are followed and a sixth 3xx response
                // stops with "maxredirects".
                if (redirectCount >= Integer.parseInt(maxRedirects)) {
                    putResult("http.error", "maxredirects");
                    break;
                }
                url = header;
                ++redirectCount;
            }
            // These come from the last response, which is a 3xx when the loop stopped on a
            // redirect.
            putResult("http.response.code", Integer.toString(responseCode));
            putResult("http.response.message", responseMessage);
            if (headers != null) {
                // headers is a comma-separated list of names; each value is stored under
                // "http.response.header." plus the name.
                final Tokenizer headerToks = new Tokenizer(headers, ",");
                String name;
                while ((name = headerToks.nextToken()) != null) {
                    final String value = htc.getHeaderField(name);
                    putResult("http.response.header." + name, value);
                }
            }
            // The body is read only when it has a destination: var receives it as text, video as
            // raw bytes.
            if (var != null || video != null) {
                final Buffer buffer = new PagedBuffer();
                final int contentLength = (int)htc.getLength();
                this.inputStream = htc.openInputStream();
                int totalRead = 0;
                int read;
                if (contentLength < 0) {
                    buffer.load(this.inputStream); // no length: the body runs to the end of the stream
                }
                // With a known length each read asks for at most the remaining bytes and progress
                // is reported after each chunk, stopping when a read returns zero or less; with an
                // unknown length the loop never runs, since 0 is not below a negative length.
                while (totalRead < contentLength && (read = buffer.readFromStream(this.inputStream, contentLength - totalRead)) > 0) {
                    totalRead += read;
                    this.resize(totalRead, contentLength);
                }
                final byte[] raw = buffer.getData();
                if (var != null) {
                    putResult(var, Buffer.toText(raw, 0, raw.length));
                }
                if (video != null) {
                    Config.setBytes(video, raw);
                }
            }
        }
        catch (IOException ex) {
            // Any IOException, including a failed open, fires the stored *onNetworkingError
            // handler; this branch writes no http.error itself.
            this.listener.loadStored("*onNetworkingError");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            putResult("http.error", ex.toString());
        }
        finally {
            // Runs on success and on failure, so the callback always follows an HTTP attempt.
            this.closeStreams();
            notifyCallback();
        }
    }

    /**
     * Appends the APN suffix from ApnLookup; when that class cannot be loaded on the device the
     * URL is used unchanged.
     */
    private static String withSuffix(final String url) {
        String u = null;
        try {
            u = url + ApnLookup.getApnSuffix();
        }
        catch (NoClassDefFoundError e) {
            u = url;
        }
        return u;
    }

    private void lbsRequest() {
        putResult("lbs.error", "unsupported");
        notifyCallback();
    }

    private void smsSend() {
        try {
            final String message = this.getParam("message");
            final MessageConnection smsConn = (MessageConnection)Connector.open(this.url);
            this.connection = smsConn;
            if (smsConn == null) {
                putResult("sms.error", "smsConn==null");
            }
            else {
                try {
                    final TextMessage textMsg = (TextMessage)smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
                    textMsg.setPayloadText(message);
                    smsConn.send(textMsg);
                    putResult("sms.error", "0");
                }
                finally {
                    smsConn.close();
                }
            }
        }
        catch (Exception e) {
            putResult("sms.error", e.toString());
        }
        finally {
            notifyCallback();
        }
        this.connection = null;
    }

    private void emailSend() {
        putResult("email.error", "unsupported");
        notifyCallback();
    }

    private void socketRequest() {
        String result = null;
        final String requestStr = this.getParam("requestHeaders");
        final String var = this.getParam("var");
        try {
            final Connection conn = this.connection = Connector.open(this.url, Connector.READ_WRITE, true);
            final StreamConnection streamConn = (StreamConnection)conn;
            final SocketConnection socketConn = (SocketConnection)streamConn;
            socketConn.setSocketOption(SocketConnection.LINGER, 5);
            final InputStream is = this.inputStream = streamConn.openInputStream();
            final OutputStream os = this.outputStream = streamConn.openOutputStream();
            // A missing requestHeaders parameter throws NullPointerException here, which the catch
            // records in http.error.
            os.write(requestStr.getBytes());
            os.flush();
            // The first read must return at least one byte or EOFException is thrown; the rest is
            // read in NET::MAX::READ::LEN chunks until read returns 0 or -1.
            final byte[] buf = new byte[Config.getInt("NET::MAX::HEADERS::LEN", 512)];
            int bytesRead = is.read(buf);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bytesRead <= 0) {
                throw new EOFException("early eof");
            }
            baos.write(buf, 0, bytesRead);
            final byte[] buf2 = new byte[Config.getInt("NET::MAX::READ::LEN", 512)];
            int i;
            while ((i = is.read(buf2)) > 0) {
                baos.write(buf2, 0, i);
            }
            result = baos.toString();
            putResult("http.response.body", result);
            final int eol = result.indexOf('\n');
            // The status line is the text before the first newline; without a newline indexOf
            // gives -1, substring throws, and the catch records http.error.
            final String firstLine = result.substring(0, eol).trim();
            putResult("http.response.line", firstLine);
            final int firstSpace = firstLine.indexOf(' ');
            final int secondSpace = firstLine.indexOf(' ', firstSpace + 1);
            // For "HTTP/1.1 200 OK" the spaces are at 8 and 12, so the code is substring(9,
            // 13).trim() = "200" and the message is substring(13) = "OK".
            putResult("http.response.code", firstLine.substring(firstSpace + 1, secondSpace + 1).trim());
            putResult("http.response.message", firstLine.substring(secondSpace + 1).trim());
            // the value is the text after the last colon, taken from its last line
            final int lastColon = result.lastIndexOf(':');
            // For a response ending in "key: 42" this leaves "42"; with no newline after the
            // colon, lastIndexOf gives -1 and substring(0) keeps the whole text.
            result = result.substring(lastColon + 1).trim();
            final int lastNewline = result.lastIndexOf('\n');
            result = result.substring(lastNewline + 1);
            result = result.trim();
            is.close();
            os.close();
            conn.close();
        }
        catch (Throwable x) {
            x.printStackTrace();
            result = null;
            putResult("http.error", x.toString());
        }
        // var is written only on success; after a failure the body, line, code or message may
        // already be stored, along with http.error.
        if (result != null && var != null) {
            putResult(var, result);
        }
        this.closeStreams(); // also after a failure
        notifyCallback();
    }
}
