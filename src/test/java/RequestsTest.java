import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class RequestsTest {

    /**
     * Starts the emulator before REQUEST::HOST is read, so every URL built from it points at a
     * running emulator.
     */
    private static String host() throws Exception {
        Emulator.start();
        return "http://" + Config.getString("REQUEST::HOST");
    }

    // a GET follows the redirect, reads headers, fills var and video, reports progress and runs the callback
    @Test
    public void getFollowsRedirectIntoVarAndVideo() throws Exception {
        String url = host() + "/redirect/hello.txt";
        // Starting at 0 means the "100" read back at the end can only come from this request's
        // progress events.
        Config.setValue("REQUEST::PROGRESS", "0");
        // The prog video copies REQUEST::PROGRESS into progressed each time
        // *onRequestProgressChanged fires, and cb sets called once the request finishes.
        Emulator.run("v cb {\nc call,,setMany,,called,T\n}\nv prog {\nc call,,setMany,,progressed,REQUEST::PROGRESS\n}\n"
                + "c call,,setMany,,*onRequestProgressChanged,prog\n"
                + "c runRequest,url," + url + ",var,got,video,gotv,headers,X-Served-By,callback,cb");
        byte[] file = Files.readAllBytes(Paths.get("stubs/content/files/hello.txt"));
        assertEquals(new String(file, "UTF-8"), Config.getString("got"));
        // The video target gets the raw bytes, compared byte for byte, while var gets the same
        // file as UTF-8 text.
        assertArrayEquals(file, Config.getPostBytes("gotv"));
        assertEquals("mobi-standin", Config.getString("http.response.header.X-Served-By"));
        assertEquals("0", Config.getString("http.error"));
        assertEquals("200", Config.getString("http.response.code"));
        assertEquals("OK", Config.getString("http.response.message"));
        // The server log proves the first hop was a redirect and not a direct fetch of
        // /files/hello.txt.
        assertTrue(Emulator.serverLog().contains("redirect /redirect/hello.txt -> /files/hello.txt"));
        assertEquals("T", Config.getString("called"));
        assertEquals("100", Config.getString("progressed"));
    }

    // a missing file and a redirect beyond maxredirects set http.error and the response code
    @Test
    public void httpErrorsAreReported() throws Exception {
        String host = host();
        Emulator.run("c runRequest,url," + host + "/files/missing.txt,var,miss");
        assertEquals("fail404", Config.getString("http.error"));
        assertEquals("404", Config.getString("http.response.code"));
        assertEquals("Not Found", Config.getString("http.response.message"));
        // With maxredirects 0 the first 302 already fails, so the reported code is the redirect's
        // own and not the target's.
        Emulator.run("c runRequest,url," + host + "/redirect/hello.txt,maxredirects,0,var,miss");
        assertEquals("maxredirects", Config.getString("http.error"));
        assertEquals("302", Config.getString("http.response.code"));
    }

    // POST of a variable and a video; socket:// var is the last value; sms:// sends and runs a command callback; lbs/email unsupported
    @Test
    public void postSocketSmsLbsEmail() throws Exception {
        String host = host();
        Config.setValue("msg", "posted text");
        Emulator.run("v clip {\nc noOp\n}\nc runRequest,url," + host + "/files/a.txt,postVar,msg\n"
                + "c runRequest,url," + host + "/files/b.txt,postVideo,clip\n"
                + "c runRequest,url,socket://" + Config.getString("REQUEST::HOST") + ",requestHeaders,GET /files/hello.txt HTTP/1.0,var,sock\n"
                + "c runRequest,url,sms://+15550100,message,Hi there,callback,call\\,\\,setMany\\,\\,smsCalled\\,T\n"
                + "c runRequest,url,lbs://here\nc runRequest,url,email://someone");
        String log = Emulator.serverLog();
        // 11 is the byte count of "posted text", which is all ASCII.
        assertTrue(log.contains("POST /files/a.txt 11 bytes: posted text"));
        assertTrue(log.contains("POST /files/b.txt 9 bytes: c"));
        assertEquals("hello from the stand-in server", Config.getString("sock"));
        assertTrue(org.microemu.cldc.sms.Connection.sent.contains("+15550100 Hi there"));
        assertEquals("0", Config.getString("sms.error"));
        assertEquals("T", Config.getString("smsCalled"));
        assertEquals("unsupported", Config.getString("lbs.error"));
        assertEquals("unsupported", Config.getString("email.error"));
    }

    // a body with no length runs to the end; a socket reply ending in a line end gives its last value; a failed one is closed
    @Test
    public void repliesWithoutLengthOrLastLineEnd() throws Exception {
        host();
        // Port 0 lets the OS pick a free port, and the backlog of 5 covers the three connections
        // made one after another.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            String host = "127.0.0.1:" + server.getLocalPort();
            // With no Content-Length, the HTTP/1.0 body lasts until the server shuts its output,
            // so all of "no length" must arrive.
            answer(server, "HTTP/1.0 200 OK\r\n\r\nno length");
            Emulator.run("c runRequest,url,http://" + host + "/,var,t.body");
            assertEquals("no length", Config.getString("t.body"));
            // The reply ends in a line end, and var must get only the value after "status: ".
            answer(server, "HTTP/1.0 200 OK\r\n\r\nstatus: ready\n");
            Emulator.run("c runRequest,url,socket://" + host + ",requestHeaders,GET /,var,t.sock");
            assertEquals("ready", Config.getString("t.sock"));
            // A reply with no line end gives nothing to check in var; the test asserts only that
            // the client closes the socket.
            FutureTask<Boolean> closed = answer(server, "no line end");
            Emulator.run("c runRequest,url,socket://" + host + ",requestHeaders,GET /,var,t.sock");
            assertTrue(closed.get());
        }
    }

    /** Answers the next connection with the reply and ends its output; then tells whether the client closed within 5 s */
    private static FutureTask<Boolean> answer(ServerSocket server, String reply) {
        FutureTask<Boolean> closed = new FutureTask<>(() -> {
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write(reply.getBytes("UTF-8"));
                // Shutting down output ends the client's stream while the server can still read,
                // so it can see when the client closes.
                socket.shutdownOutput();
                // The timeout caps the wait for the client's close at 5 s and returns false rather
                // than hanging the test.
                socket.setSoTimeout(5000);
                // read gives -1 only once the client has closed or shut its output.
                while (socket.getInputStream().read() != -1) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            }
        });
        // The answer runs on its own thread so that runRequest can connect from the test thread;
        // get() blocks until the accept and read loop end.
        new Thread(closed).start();
        return closed;
    }
}
