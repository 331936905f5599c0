/*
 * Speaks raw HTTP/1.1 to the started bridge's control port to check which requests it admits. Only
 * a JSON POST with the right bearer token, a local Host and no foreign Origin gets 200. An OPTIONS
 * preflight from the page's origin gets 204 with CORS headers.
 */
package ixrorio.transfer;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ControlGateTest {
    static String send(String method, String host, String extra, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Bridge.CONTROL_PORT)) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " /state HTTP/1.1\r\nHost: " + host + "\r\n" + extra + "Content-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
            InputStream in = s.getInputStream();
            // readAllBytes returns only when the bridge closes the socket, so each reply is read
            // whole only after the connection ends.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void onlyAuthorisedJsonPostsFromThisMachineReachTheBridge() throws Exception {
        // Unlike the other tests, this bridge gets a null picker and false, and is started, so
        // requests pass through its listener.
        try (Bridge bridge = new Bridge(null, false)) {
            bridge.start();
            String json = "Content-Type: application/json\r\n", auth = "Authorization: Bearer " + bridge.token() + "\r\n";
            String ok = send("POST", "127.0.0.1:17654", json + auth, "{}");
            assertTrue(ok, ok.startsWith("HTTP/1.1 200") && ok.contains("\"app\":\"ixrorio-transfer\""));
            // A wrong token is expected to give 400. A foreign Host or Origin with the right token
            // gives 403.
            assertTrue(send("POST", "localhost:17654", json + "Authorization: Bearer wrong\r\n", "{}").startsWith("HTTP/1.1 400"));
            assertTrue(send("POST", "evil.example:17654", json + auth, "{}").startsWith("HTTP/1.1 403"));
            assertTrue(send("POST", "127.0.0.1:17654", json + auth + "Origin: https://evil.example\r\n", "{}").startsWith("HTTP/1.1 403"));
            assertTrue(send("GET", "127.0.0.1:17654", auth, "").startsWith("HTTP/1.1 405"));
            assertTrue(send("POST", "127.0.0.1:17654", "Content-Type: text/plain\r\n" + auth, "{}").startsWith("HTTP/1.1 415"));
            String preflight = send("OPTIONS", "127.0.0.1:17654", "Origin: https://games-transfer.example\r\n", "");
            assertTrue(preflight, preflight.startsWith("HTTP/1.1 204") && preflight.contains("Access-Control-Allow-Origin: https://games-transfer.example"));
        }
    }
}
