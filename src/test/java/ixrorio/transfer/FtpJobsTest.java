/*
 * Runs the bridge against an in-process Apache FtpServer whose one user's home folder plays the
 * console's root, so each remote path can be checked as a file under home. Tests connect through
 * /connect, pick local files through the base class, queue them with /queue, start them and follow
 * them with waitFor. They check device and path rules, refusal to overwrite, pause and resume from
 * the remote size, and reordering of waiting jobs.
 */
package ixrorio.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The consoles here are an Apache FtpServer on 127.0.0.1 with a home folder. */
public class FtpJobsTest extends BridgeTestBase {
    File home, local;
    int port;
    FtpServer server;

    @Before
    public void setUp() throws Exception {
        home = temp.newFolder("console");
        local = temp.newFolder("local");
        // Port 0 lets the system choose a free port. The socket closes at once so the FTP listener
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the bridge make folders and upload under home. Without it, mkdir
        // and uploads would be refused.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String connect(String device, int port, String password) {
        // Values are pasted into the JSON unescaped, so they must contain no quotes or
        // backslashes.
        return "{\"ip\":\"127.0.0.1\",\"device\":\"" + device + "\",\"port\":" + port + ",\"username\":\"user\",\"password\":\"" + password + "\"}";
    }

    /** Picks the files under local as DesktopMain does, returning the group ids in order. */
    List<String> pick() throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray groups = pickAll(local);
        for (int i = 0; i < groups.length(); i++) ids.add(groups.getJSONObject(i).getString("id"));
        return ids;
    }

    static byte[] ps3Pkg(int size) {
        byte[] b = new byte[size];
        // The "\177PKG" magic and the content id at 0x30 are what the pick tests expect to yield
        // title id BLES01234.
        System.arraycopy("\177PKG".getBytes(), 0, b, 0, 4);
        System.arraycopy("UP0001-BLES01234_00".getBytes(), 0, b, 0x30, 19);
        // Bytes from 0x100 on take the low byte of i * 31: 0x100 gives 0x00 and 0x101 gives 0x1F,
        // so a chunk written at the wrong offset changes the content. size must be at least 0x43,
        // or the second copy runs past the array.
        for (int i = 0x100; i < size; i++) b[i] = (byte) (i * 31);
        return b;
    }

    @Test
    public void connectBrowseAndMkdirOnTheConsole() throws Exception {
        // The FTP reply code 530 for the bad login must appear in the bridge's message.
        refused("/connect", connect("PS3", port, "wrong"), "530");
        // The refused login closes its control connection.
        FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
        // Up to 50 waits of 100 ms give the server 5 s to see the refused login's connection
        // close.
        for (int i = 0; i < 50 && stats.getCurrentConnectionNumber() > 0; i++) Thread.sleep(100);
        assertEquals(0, stats.getCurrentConnectionNumber());
        // PS2 is not an accepted device and 70000 exceeds 65535, the highest TCP port. Both give
        // the "device or port is invalid" message.
        refused("/connect", connect("PS2", port, "pass"), "الجهاز أو المنفذ غير صالح");
        refused("/connect", connect("PS3", 70000, "pass"), "الجهاز أو المنفذ غير صالح");
        // A public address is refused with a message mentioning IPv4.
        refused("/connect", connect("PS3", port, "pass").replace("127.0.0.1", "8.8.8.8"), "IPv4");
        refused("/browse", "{\"path\":\"/\"}", "اتصل بالجهاز أولاً");
        assertTrue(call("/connect", connect("PS3", port, "pass")).getBoolean("connected"));
        call("/mkdir", "{\"path\":\"/dev_hdd0/packages/new\"}");
        assertTrue(new File(home, "dev_hdd0/packages/new").isDirectory());
        refused("/mkdir", "{\"path\":\"/dev_flash/sys\"}", "مجلدات النظام محمية");
        refused("/mkdir", "{\"path\":\"/dev_hdd0/../x\"}", "المسار غير صالح");
        // The doubled slash must still reach dev_hdd0/packages, whose only entry at this point is
        // the folder made above.
        JSONArray entries = call("/browse", "{\"path\":\"/dev_hdd0//packages\"}").getJSONArray("entries");
        assertEquals("new", entries.getJSONObject(0).getString("name"));
        assertTrue(entries.getJSONObject(0).getBoolean("directory"));
        assertTrue(new File(home, "dev_hdd0/packages/old.pkg").createNewFile());
        Files.write(new File(home, "dev_hdd0/packages/old.pkg").toPath(), new byte[42]);
        entries = call("/browse", "{\"path\":\"/dev_hdd0/packages\"}").getJSONArray("entries");
        assertEquals(2, entries.length());
        assertTrue(entries.toString(), entries.toString().contains("\"size\":42"));
        // Switching device is allowed here because no jobs are queued. The next test shows it
        // refused once jobs exist.
        call("/connect", connect("XBOX 360", port, "pass"));
        call("/mkdir", "{\"path\":\"/Hdd1/Content/0000000000000000\"}");
        assertTrue(new File(home, "Hdd1/Content/0000000000000000").isDirectory());
        // After the switch to XBOX 360, the PS3 path used above is refused as a protected system
        // folder.
        refused("/mkdir", "{\"path\":\"/dev_hdd0/packages\"}", "مجلدات النظام محمية");
    }

    @Test
    public void queuedGroupsAreUploadedKeepingFolders() throws Exception {
        // The pick makes three groups: a 300000-byte PS3 package, the PS3 game folder MyGame, and
        // Taken.pkg, whose name already exists on the console with one byte.
        Files.write(new File(local, "Game.pkg").toPath(), ps3Pkg(300000));
        File game = new File(local, "MyGame/PS3_GAME/USRDIR");
        assertTrue(game.mkdirs());
        Files.write(new File(game, "EBOOT.BIN").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(game.getParentFile(), "PARAM.SFO").toPath(), new byte[]{4, 5});
        Files.write(new File(local, "Taken.pkg").toPath(), ps3Pkg(500));
        new File(home, "dev_hdd0/packages").mkdirs();
        Files.write(new File(home, "dev_hdd0/packages/Taken.pkg").toPath(), new byte[]{9});
        call("/connect", connect("PS3", port, "pass"));
        List<String> ids = pick();
        assertEquals(3, ids.size());
        refused("/queue", "{\"groups\":[\"" + ids.get(0) + "\"],\"destination\":\"/dev_flash\"}", "مجلدات النظام محمية");
        // With destination auto, packages land in dev_hdd0/packages and the game folder in
        // dev_hdd0/GAMES, as the final assertions check. overwrite false is what makes Taken fail.
        JSONArray jobs = call("/queue", "{\"groups\":" + new JSONArray(ids) + ",\"destination\":\"auto\",\"overwrite\":false}").getJSONArray("jobs");
        // The device cannot change while jobs are queued. The message asks for the jobs to be
        // deleted.
        refused("/connect", connect("XBOX 360", port, "pass"), "احذف المهام");
        call("/start", "{}");
        JSONObject done = null;
        // Taken must end in error with "file already exists". Each other job must end done with
        // verified equal to its size.
        for (int i = 0; i < 3; i++) {
            JSONObject job = waitFor(jobs.getJSONObject(i).getString("id"), "done", "error");
            String name = job.getString("name");
            if (name.equals("Taken")) {
                assertEquals("error", job.getString("status"));
                assertTrue(job.toString(), job.getString("message").contains("الملف موجود مسبقاً"));
            } else {
                assertEquals(job.toString(), "done", job.getString("status"));
                assertEquals(job.getLong("size"), job.getLong("verified"));
                done = job;
            }
        }
        assertTrue(done != null);
        assertArrayEquals(ps3Pkg(300000), Files.readAllBytes(new File(home, "dev_hdd0/packages/Game.pkg").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(home, "dev_hdd0/GAMES/MyGame/PS3_GAME/USRDIR/EBOOT.BIN").toPath()));
        // The console's Taken.pkg keeps its single byte, so the refused job wrote nothing over it.
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(home, "dev_hdd0/packages/Taken.pkg").toPath()));
    }

    @Test
    public void pausedUploadResumesFromTheRemoteSize() throws Exception {
        // 4 << 20 is 4194304 bytes, which slow sends in no fewer than 128 reads of 10 ms, long
        // enough to pause midway.
        byte[] data = ps3Pkg(4 << 20);
        List<Long> opened = new CopyOnWriteArrayList<>();
        // The source goes straight into picked, so the next /pick hands it over without a folder
        // walk.
        picked.add(slow("Slow.pkg", data, opened));
        call("/connect", connect("PS3", port, "pass"));
        call("/pick", "{}");
        String group = call("/state", "{}").getJSONArray("groups").getJSONObject(0).getString("id");
        String job = call("/queue", "{\"groups\":[\"" + group + "\"],\"destination\":\"/dev_hdd0/packages\"}").getJSONArray("jobs").getJSONObject(0).getString("id");
        call("/start", "{}");
        // Each pass waits for sending or done and stops once the job reports canPause.
        for (int i = 0; i < 400 && !waitFor(job, "sending", "done").getBoolean("canPause"); i++) Thread.sleep(10);
        // The extra 200 ms lets some bytes reach the server, so the partial file is non-empty when
        // paused.
        Thread.sleep(200);
        call("/job", "{\"id\":\"" + job + "\",\"action\":\"pause\"}");
        waitFor(job, "paused");
        long partial = new File(home, "dev_hdd0/packages/Slow.pkg").length();
        assertTrue(partial + " of " + data.length, partial > 0 && partial < data.length);
        // A paused job cannot be removed. The message asks for the job to be stopped first.
        refused("/job", "{\"id\":\"" + job + "\",\"action\":\"remove\"}", "أوقف المهمة أولاً");
        call("/job", "{\"id\":\"" + job + "\",\"action\":\"resume\"}");
        waitFor(job, "done");
        assertArrayEquals(data, Files.readAllBytes(new File(home, "dev_hdd0/packages/Slow.pkg").toPath()));
        // The last open offset must be above zero and at most 262144 bytes below the partial size
        // seen on the server. This shows the resume continued from the remote size rather than
        // from the start.
        assertTrue(opened.toString(), opened.get(opened.size() - 1) >= partial - 262144 && opened.get(opened.size() - 1) > 0);
        call("/job", "{\"id\":\"" + job + "\",\"action\":\"remove\"}");
        assertEquals(0, call("/state", "{}").getJSONArray("jobs").length());
    }

    @Test
    public void waitingJobsAreReorderedCancelledAndRemoved() throws Exception {
        for (String name : new String[]{"A", "B", "C"}) Files.write(new File(local, name + ".pkg").toPath(), ps3Pkg(400));
        call("/connect", connect("PS3", port, "pass"));
        List<String> ids = pick();
        JSONArray jobs = call("/queue", "{\"groups\":" + new JSONArray(ids) + ",\"destination\":\"auto\"}").getJSONArray("jobs");
        String first = jobs.getJSONObject(0).getString("id"), second = jobs.getJSONObject(1).getString("id");
        // Queuing a group that is already queued is refused with "the game is in the queue".
        refused("/queue", "{\"groups\":[\"" + ids.get(0) + "\"]}", "اللعبة موجودة في الطابور");
        // down moves the first job below the second, and up moves it back. Each reply carries the
        // whole job list in order.
        jobs = call("/job", "{\"id\":\"" + first + "\",\"action\":\"down\"}").getJSONArray("jobs");
        assertEquals(second, jobs.getJSONObject(0).getString("id"));
        jobs = call("/job", "{\"id\":\"" + first + "\",\"action\":\"up\"}").getJSONArray("jobs");
        assertEquals(first, jobs.getJSONObject(0).getString("id"));
        // A cancelled job stays in the list, still at index 1, until it is removed.
        jobs = call("/job", "{\"id\":\"" + second + "\",\"action\":\"cancel\"}").getJSONArray("jobs");
        assertEquals("cancelled", jobs.getJSONObject(1).getString("status"));
        jobs = call("/job", "{\"id\":\"" + second + "\",\"action\":\"remove\"}").getJSONArray("jobs");
        assertEquals(2, jobs.length());
        call("/start", "{}");
        // After the removal, index 1 holds C. The count of two files below expects A and C to
        // arrive and the cancelled B never to.
        waitFor(jobs.getJSONObject(1).getString("id"), "done");
        assertEquals(2, new File(home, "dev_hdd0/packages").list().length);
    }
}
