/*
 * Runs the bridge against the receiver program in stubs/, launched as a child process, which
 * downloads each queued package from the bridge's file server into saved. Tests pick slow sources,
 * connect as PS4 on the receiver's port, queue and start. They follow the job through installing
 * to sent while checking the saved file, then check the file server's rules on client address and
 * Range headers.
 */
package ixrorio.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The console is the stubs/ package receiver, started as the README starts it. */
public class PkgJobsTest extends BridgeTestBase {
    Process receiver;
    BufferedReader log;
    File saved;
    int port;

    @Before
    public void startReceiver() throws Exception {
        saved = temp.newFolder("receiver");
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The stub is run from source by the running JDK's java, with its path resolved against
        // the working folder. stderr is merged so log reads both streams.
        receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PkgReceiver.java", "" + port, saved.getPath()).redirectErrorStream(true).start();
        log = new BufferedReader(new InputStreamReader(receiver.getInputStream(), StandardCharsets.UTF_8));
        // The receiver prints this line only after its HTTP server has started, so reading it
        // waits until the port takes requests.
        assertTrue(log.readLine().startsWith("receiver on port"));
    }

    @After
    public void stopReceiver() {
        receiver.destroy();
    }

    static byte[] ps4Pkg(int size) {
        byte[] b = FtpJobsTest.ps3Pkg(size);
        System.arraycopy("\177CNT".getBytes(), 0, b, 0, 4);
        // The CNT magic and a CUSA content id overwrite the PS3 header so the bridge sees a PS4
        // package. size must be at least 0x64.
        System.arraycopy("UP0000-CUSA12345_00-GAME000000000000".getBytes(), 0, b, 0x40, 36);
        return b;
    }

    String connect(String device) throws Exception {
        return call("/connect", "{\"ip\":\"127.0.0.1\",\"device\":\"" + device + "\",\"port\":" + port + "}").getString("device");
    }

    String queue(int group) throws Exception {
        String id = call("/state", "{}").getJSONArray("groups").getJSONObject(group).getString("id");
        JSONArray jobs = call("/queue", "{\"groups\":[\"" + id + "\"]}").getJSONArray("jobs");
        // The last job in the reply is taken as the one just queued.
        return jobs.getJSONObject(jobs.length() - 1).getString("id");
    }

    static String get(String from, String path, String range) throws Exception {
        try (Socket s = new Socket()) {
            // Binding the client side to a chosen loopback address lets a request come from an
            // address other than the receiver's.
            s.bind(new InetSocketAddress(from, 0));
            s.connect(new InetSocketAddress("127.0.0.1", Bridge.FILE_PORT));
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n" + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // ISO-8859-1 maps each byte to one char, so the body can be compared with the data
            // byte for byte.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void pkgIsDownloadedByTheReceiverFromTheFileServer() throws Exception {
        byte[] data = ps4Pkg(700000);
        picked.add(slow("Game.pkg", data, new CopyOnWriteArrayList<>()));
        picked.add(slow("Old.pkg", FtpJobsTest.ps3Pkg(500), new CopyOnWriteArrayList<>()));
        call("/pick", "{}");
        assertEquals("PS5", connect("PS5"));
        assertEquals("PS4", connect("PS4"));
        // Group 1 is expected to be Old.pkg, a PS3 package, which a PS4 refuses as "not
        // compatible".
        refused("/queue", "{\"groups\":[\"" + call("/state", "{}").getJSONArray("groups").getJSONObject(1).getString("id") + "\"]}", "غير متوافق");
        String job = queue(0);
        call("/start", "{}");
        JSONObject sent = waitFor(job, "sent", "error");
        assertEquals(sent.toString(), "sent", sent.getString("status"));
        assertArrayEquals(data, Files.readAllBytes(new File(saved, "Game.pkg").toPath()));
        String line = log.readLine();
        while (!line.startsWith("fetched")) line = log.readLine();
        String path = line.substring(line.indexOf("/share/"), line.indexOf(" -> "));
        assertEquals("", get("127.0.0.2", path, null));
        // A suffix range and a range starting at the file's length both give 416. bytes=2-5 gives
        // 206 with four bytes and the total after the slash.
        assertTrue(get("127.0.0.1", path, "bytes=-5").startsWith("HTTP/1.1 416"));
        assertTrue(get("127.0.0.1", path, "bytes=" + data.length + "-").startsWith("HTTP/1.1 416"));
        String part = get("127.0.0.1", path, "bytes=2-5");
        assertTrue(part, part.startsWith("HTTP/1.1 206") && part.contains("Content-Range: bytes 2-5/" + data.length));
        assertEquals(new String(data, 2, 4, StandardCharsets.ISO_8859_1), part.substring(part.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void pauseResumeAndCancelActOnTheReceiversTask() throws Exception {
        // 8 << 20 is 8388608 bytes, at least 256 slow reads or about 2.6 s, long enough to pause
        // and later cancel while installing.
        byte[] data = ps4Pkg(8 << 20);
        picked.add(slow("Big.pkg", data, new CopyOnWriteArrayList<>()));
        call("/pick", "{}");
        connect("PS4");
        String job = queue(0);
        call("/start", "{}");
        waitFor(job, "installing");
        call("/job", "{\"id\":\"" + job + "\",\"action\":\"pause\"}");
        waitFor(job, "paused");
        File file = new File(saved, "Big.pkg");
        // 1.5 s lets chunks already in flight land. The length must then hold for another second
        // and be short of the whole file.
        Thread.sleep(1500);
        long stopped = file.length();
        Thread.sleep(1000);
        assertEquals(stopped, file.length());
        assertTrue(stopped < data.length);
        call("/job", "{\"id\":\"" + job + "\",\"action\":\"resume\"}");
        JSONObject sent = waitFor(job, "sent", "error");
        assertEquals(sent.toString(), "sent", sent.getString("status"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        call("/job", "{\"id\":\"" + job + "\",\"action\":\"remove\"}");
        // Removing the finished job lets group 0 be queued again. The receiver empties Big.pkg
        // when its download starts, so after cancel the file is again left short.
        String again = queue(0);
        call("/start", "{}");
        waitFor(again, "installing");
        call("/job", "{\"id\":\"" + again + "\",\"action\":\"cancel\"}");
        waitFor(again, "cancelled");
        Thread.sleep(1500);
        long cut = file.length();
        Thread.sleep(1000);
        assertEquals(cut, file.length());
        assertTrue(cut < data.length);
    }
}
