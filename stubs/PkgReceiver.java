/*
 * Stand-in for the package receiver that a PS4/PS5 owner runs on the console, for trying the
 * bridge on a machine without a console. It answers only the calls Bridge makes, in the fields
 * Bridge reads, and really downloads each package URL it is told to install into DIR, continuing
 * with a Range request after a pause. Run: java stubs/PkgReceiver.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PkgReceiver {
    static final class Task {
        final List<String> urls = new ArrayList<>();
        final List<File> files = new ArrayList<>();
        volatile long transferred, length;
        volatile int error;
        volatile boolean paused, stopped;
    }

    static final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[1]);
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/api/", PkgReceiver::handle);
        server.start();
        System.out.println("receiver on port " + args[0] + ", saving to " + dir);
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), reply;
        String api = ex.getRequestURI().getPath().substring(5);
        Task task = tasks.get(field(body, "task_id").isEmpty() ? -1 : Integer.parseInt(field(body, "task_id")));
        if (api.equals("status")) reply = "{\"status\":\"success\",\"tasks\":" + tasks.size() + "}";
        else if (api.equals("is_exists")) {
            String id = field(body, "title_id");
            String[] found = dir.list((d, name) -> name.contains(id));
            reply = "{\"status\":\"success\",\"exists\":" + (found != null && found.length > 0) + "}";
        } else if (api.equals("install")) {
            Task t = new Task();
            Matcher url = Pattern.compile("\"(https?://[^\"]+)\"").matcher(body);
            String name = field(body, "name").replaceAll("[^A-Za-z0-9._-]", "_");
            while (url.find()) {
                t.urls.add(url.group(1).replace("\\/", "/"));
                t.files.add(new File(dir, name + (t.urls.size() > 1 ? "_" + t.urls.size() : "") + ".pkg"));
            }
            if (t.urls.isEmpty()) reply = "{\"status\":\"fail\",\"error\":\"no packages\"}";
            else {
                int id = tasks.size() + 1;
                tasks.put(id, t);
                new Thread(() -> download(t), "download-" + id).start();
                reply = "{\"status\":\"success\",\"task_id\":" + id + "}";
            }
        } else if (task == null) reply = "{\"status\":\"fail\",\"error\":\"unknown task\"}";
        else if (api.equals("get_task_progress"))
            reply = "{\"status\":\"success\",\"transferred_total\":" + task.transferred + ",\"length_total\":" + task.length + ",\"error\":" + task.error + "}";
        else if (api.equals("pause_task")) { task.paused = true; reply = "{\"status\":\"success\"}"; }
        else if (api.equals("resume_task")) {
            synchronized (task) { task.paused = false; task.notifyAll(); }
            reply = "{\"status\":\"success\"}";
        } else if (api.equals("stop_task")) {
            synchronized (task) { task.stopped = true; task.notifyAll(); }
            reply = "{\"status\":\"success\"}";
        } else reply = "{\"status\":\"fail\",\"error\":\"unknown call\"}";
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Learns each package's length with HEAD, then fetches what is missing, pausing between chunks. */
    static void download(Task t) {
        try {
            long length = 0;
            for (String u : t.urls) {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setRequestMethod("HEAD");
                if (c.getResponseCode() != 200) throw new IOException("HEAD " + u + ": " + c.getResponseCode());
                length += c.getContentLengthLong();
                c.disconnect();
            }
            t.length = length;
            long before = 0;
            for (int i = 0; i < t.urls.size() && !t.stopped; i++) {
                File file = t.files.get(i);
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.setLength(0);
                    while (!t.stopped) {
                        synchronized (t) { while (t.paused && !t.stopped) t.wait(); }
                        if (t.stopped || fetch(t, t.urls.get(i), out, before)) break;
                    }
                    before += out.length();
                }
                System.out.println("fetched " + t.urls.get(i) + " -> " + file);
            }
        } catch (Exception e) {
            System.out.println("download failed: " + e);
            t.error = 1;
        }
    }

    /** Fetches from the file's current end; returns false when a pause or stop cut it short. */
    static boolean fetch(Task t, String u, RandomAccessFile out, long before) throws IOException {
        long have = out.length();
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        int code = c.getResponseCode();
        if (code == 416) return true;
        if (code != (have > 0 ? 206 : 200)) throw new IOException("GET " + u + ": " + code);
        try (InputStream in = c.getInputStream()) {
            out.seek(have);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                t.transferred = before + out.length();
                if (t.paused || t.stopped) return false;
            }
        } finally {
            c.disconnect();
        }
        return true;
    }
}
