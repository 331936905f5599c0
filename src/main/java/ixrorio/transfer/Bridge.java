/*
 * Runs a local helper that lets a page on the same machine pick game files, group them into titles
 * and send them to a console on the local network. A loopback HTTP control server passes each
 * authenticated JSON POST to call, which updates the selection groups, the connection settings and
 * the job list; state returns a snapshot of all three. Queued jobs run one after another on a
 * single worker thread. FTP devices get each file uploaded, resumed and size-checked through
 * FtpClient. Other devices are sent an install request and then pull the files from a second HTTP
 * server, which answers only the connected console's address and records the bytes it has sent.
 * Worker, request and file threads share the job fields, so those fields are volatile and the job
 * list is copy-on-write, while groups and snapshots are guarded by the Bridge lock.
 */
package ixrorio.transfer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Closing cancels the jobs, closes both servers and stops every executor; see close.
 */
public final class Bridge implements Closeable {
    /**
     * Reported as the version field of every state snapshot.
     */
    public static final String VERSION = "1.0.0";
    /**
     * The control server binds this port on loopback, and serve requires the Host header to name
     * it.
     */
    public static final int CONTROL_PORT = 17654;
    /**
     * Bound on all interfaces, and only when the first non-FTP transfer starts; the URLs sent to
     * the receiver embed it.
     */
    public static final int FILE_PORT = 17655;
    /**
     * Invoked by the pick request, with true for a folder chooser; selectionPending stays set
     * until addSources or selectionFailed runs, and further pick requests are refused meanwhile.
     */
    public interface Picker { void pick(boolean folder) throws Exception; }

    /**
     * One picked file; its random id names it in file-server URLs and keys its served byte ranges.
     */
    public static final class Entry {
        public final String id = Bridge.nonce();
        public final MetadataReader.Source source;
        Entry(MetadataReader.Source source) { this.source = source; }
    }

    /**
     * A selected title made of one or more entries plus the metadata shown to the page; prefix is
     * the shared folder path or split-ISO base name, and it stays empty for single-file groups.
     */
    public static final class Group {
        public final String id = Bridge.nonce();
        public final List<Entry> files = new ArrayList<>();
        public JSONObject meta;
        public String prefix = "";
        /**
         * Sum of the entry sizes, recomputed on every call; validateGroup rejects groups where
         * this is zero or less.
         */
        public long size() { long s = 0; for (Entry e : files) s += e.source.size(); return s; }
        /**
         * Works on a copy made by round-tripping meta through text, so removing the large base64
         * cover here leaves the stored meta intact; the page receives a hasCover flag and fetches
         * the image through the cover request.
         */
        JSONObject json() throws Exception {
            JSONObject out = new JSONObject(meta.toString());
            boolean hasCover = out.has("cover");
            out.remove("cover");
            return out.put("hasCover", hasCover).put("id", id).put("size", size()).put("fileCount", files.size());
        }
    }

    /**
     * Transfer of one group to one destination; the worker, request threads and file-server
     * threads all read and write it.
     */
    private static final class Job {
        /**
         * share is the secret path segment in this job's file URLs and is separate from the job id
         * returned to the page.
         */
        final String id = Bridge.nonce(), share = Bridge.nonce();
        final Group group; final String destination; final boolean overwrite;
        /**
         * status moves through queued, connecting, sending or submitted and installing, and ends
         * in done, sent, cancelled, error or paused; message is the user-facing text for the
         * current status.
         */
        volatile String status = "queued", message = "بانتظار بدء النقل";
        /**
         * sent is the bytes transferred so far across the whole group, verified is the bytes
         * confirmed by a size check, index counts the leading entries already uploaded and
         * verified, and taskId stays -1 until a receiver returns a task number.
         */
        volatile long sent = 0, verified = 0; volatile int index = 0, taskId = -1;
        /**
         * Running transfers poll pause and cancel; ftp holds the client of the current upload so
         * pause, cancel and close can close it; served is the count of distinct bytes the file
         * server has sent.
         */
        volatile boolean pause = false, cancel = false; volatile FtpClient ftp; volatile long served = 0;
        /**
         * Remote paths this job has written itself, so an existing file at one of them is resumed
         * instead of being treated as a conflict.
         */
        final Set<String> touched = new HashSet<>();
        /**
         * Per entry id, a map from start to exclusive end of the disjoint byte ranges already
         * served. For example, {0→100} plus a served [50,200) merges into {0→200}, and a later
         * [300,400) adds a second range, for a total of 300.
         */
        final Map<String, TreeMap<Long, Long>> ranges = new HashMap<>();
        Job(Group group, String destination, boolean overwrite) { this.group = group; this.destination = destination; this.overwrite = overwrite; }
        /**
         * canPause is true for a job with a receiver task id, or for an FTP upload in progress;
         * the group JSON is rebuilt on every call.
         */
        JSONObject json() throws Exception { return group.json().put("id", id).put("groupId", group.id).put("status", status).put("message", message).put("sent", sent).put("verified", verified).put("taskId", taskId).put("canPause", taskId >= 0 || (status.equals("sending") && ftp != null)); }
        // Merges the served byte range [a, b) into the per-entry interval set and recomputes the total of distinct bytes served.
        synchronized void served(String id, long a, long b) { TreeMap<Long, Long> r = ranges.get(id); if (r == null) { r = new TreeMap<>(); ranges.put(id, r); } Map.Entry<Long, Long> f = r.floorEntry(a); if (f != null && f.getValue() >= a) { a = f.getKey(); b = Math.max(b, f.getValue()); r.remove(f.getKey()); } Map.Entry<Long, Long> c; while ((c = r.ceilingEntry(a)) != null && c.getKey() <= b) { b = Math.max(b, c.getValue()); r.remove(c.getKey()); } r.put(a, b); long total = 0; for (TreeMap<Long, Long> x : ranges.values()) for (Map.Entry<Long, Long> y : x.entrySet()) total += y.getValue() - y.getKey(); served = total; }
    }

    private final String token = nonce(); private final boolean testMode; private final Picker picker;
    /**
     * groups keeps insertion order, which is the order state lists them in; jobs is copy-on-write
     * because several threads iterate it while request threads add, remove and swap entries.
     */
    private final LinkedHashMap<String, Group> groups = new LinkedHashMap<>(); private final List<Job> jobs = new CopyOnWriteArrayList<>();
    /**
     * Control and file connections each get four threads; the single worker thread, together with
     * the running flag, makes transfers run one after another.
     */
    private final ExecutorService connections = Executors.newFixedThreadPool(4), fileConnections = Executors.newFixedThreadPool(4), worker = Executors.newSingleThreadExecutor();
    /**
     * files stays null until startFiles runs; the selection flags carry a picker request across
     * the pick request, the picker and addSources.
     */
    private ServerSocket control, files; private volatile boolean closed = false, selectionPending = false, running = false, awaitingPicker = false, selectionFolder = false; private volatile String selectionError = "";
    /**
     * connect writes these settings after its check succeeds, and the worker thread reads them,
     * hence volatile; port starts at the FTP port.
     */
    private volatile String consoleIp = "", device = "PS3", username = "", password = ""; private volatile int port = 21;
    /**
     * Nothing is bound until start is called.
     */
    public Bridge(Picker picker, boolean testMode) { this.picker = picker; this.testMode = testMode; }
    /**
     * The value serve expects after Bearer in the Authorization header.
     */
    public String token() { return token; }
    /**
     * Returns 32 lowercase hex characters from 16 random bytes; x & 255 stops negative bytes from
     * sign-extending in the format call.
     */
    public static String nonce() { byte[] b = new byte[16]; new SecureRandom().nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }

    // Standard padded Base64 encoding.
    public static String base64(byte[] b) {
        // Each output character indexes this 64-entry alphabet with a 6-bit value.
        char[] t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        // Every 3 input bytes, including a short final group, yield 4 characters; for 2 bytes the
        // capacity is (2+2)/3*4 = 4.
        StringBuilder s = new StringBuilder((b.length + 2) / 3 * 4);
        for (int i = 0; i < b.length; i += 3) {
            // Missing trailing bytes are read as zero so the bit shifts below still work.
            int x = b[i] & 255, y = i + 1 < b.length ? b[i + 1] & 255 : 0, z = i + 2 < b.length ? b[i + 2] & 255 : 0;
            // Trace for the bytes 0x4D 0x61: 77>>2 = 19 gives T, (1<<4)|(97>>4) = 22 gives W,
            // (1<<2)|0 = 4 gives E, and the absent third byte gives =, so the result is TWE=.
            s.append(t[x >> 2]).append(t[((x & 3) << 4) | (y >> 4)])
                    .append(i + 1 < b.length ? t[((y & 15) << 2) | (z >> 6)] : '=')
                    .append(i + 2 < b.length ? t[z & 63] : '=');
        }
        return s.toString();
    }

    // Accepts only dotted IPv4 addresses in the private 10/8, 172.16/12 and 192.168/16 ranges.
    public static boolean localIp(String ip) {
        // The pattern admits only four dot-separated groups of one to three digits, so parseInt
        // cannot fail below.
        if (!ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false; int[] n = new int[4]; String[] p = ip.split("\\.");
        for (int i = 0; i < 4; i++) { n[i] = Integer.parseInt(p[i]); if (n[i] > 255 || (p[i].length() > 1 && p[i].startsWith("0"))) return false; }
        return n[0] == 10 || (n[0] == 192 && n[1] == 168) || (n[0] == 172 && n[1] >= 16 && n[1] <= 31);
    }

    public void start() throws Exception { control = new ServerSocket(); control.bind(new InetSocketAddress("127.0.0.1", CONTROL_PORT)); accept(control, false); }
    /**
     * Each accepted socket goes to the pool for its server kind, so a slow client ties up a pool
     * thread and not the accept thread.
     */
    private void accept(ServerSocket server, boolean f) { Thread t = new Thread(new Runnable() { public void run() { while (!closed) { try { final Socket s = server.accept(); (f ? fileConnections : connections).execute(new Runnable() { public void run() { serve(s, f); } }); } catch (Exception e) { if (closed) break; } } } }, f ? "ixrorio-file-server" : "ixrorio-control"); t.setDaemon(true); t.start(); }
    /**
     * Synchronized and guarded by the null check, so the file server is bound once however many
     * non-FTP jobs start.
     */
    private synchronized void startFiles() throws Exception { if (files == null) { files = new ServerSocket(); files.bind(new InetSocketAddress("0.0.0.0", FILE_PORT)); accept(files, true); } }
    /**
     * awaitingPicker marks a pick request whose chooser has not been launched yet; selectionFolder
     * tells the launcher which kind of chooser was asked for.
     */
    public boolean awaitingPicker() { return awaitingPicker; } public boolean selectionFolder() { return selectionFolder; } public void pickerLaunched() { awaitingPicker = false; }
    /**
     * Ends a pick attempt with a message that the next state snapshot reports.
     */
    public synchronized void selectionFailed(String m) { selectionPending = false; awaitingPicker = false; selectionError = m; }

    /**
     * Turns a picked file list into groups. Files are first clustered by folder layout into
     * multi-file titles, the leftovers become one group each, and metadata for each group is read
     * best-effort.
     */
    public synchronized void addSources(List<MetadataReader.Source> input) throws Exception {
        // The limits apply per call.
        if (input.size() > 100000) throw new IOException("اختر حتى 100 ألف ملف في المرة الواحدة");
        // This check runs before anything is added, and one call can add up to 200 more groups.
        if (groups.size() >= 400) throw new IOException("وصلت إلى 400 عنصر في هذه الجلسة؛ أكمل الطابور ثم أعد تشغيل المساعد لدفعة جديدة");
        // Entries with a negative size are skipped. FtpClient.safe runs on every relative path, so
        // one bad name fails the whole call before any group is created.
        List<Entry> entries = new ArrayList<>(); for (MetadataReader.Source s : input) { if (s.size() < 0) continue; FtpClient.safe(s.relative()); entries.add(new Entry(s)); }
        LinkedHashMap<String, String> prefixes = new LinkedHashMap<>();
        // Finds title roots in paths normalised to forward slashes. A/PS3_GAME/USRDIR/EBOOT.BIN
        // gives prefix A as ps3-folder; X/default.xex drops its 12-character tail to give X as
        // xex-folder; A/0123abcd/000D0000/f gives A/0123abcd as content-folder; Game.iso.0 gives
        // Game.iso as split-iso. A prefix seen again keeps its first position but takes the latest
        // format.
        for (Entry e : entries) { String p = e.source.relative().replace('\\', '/'), l = p.toLowerCase(Locale.ROOT); int i = l.indexOf("/ps3_game/"); if (i >= 0) prefixes.put(p.substring(0, i), "ps3-folder"); if (l.endsWith("/default.xex")) prefixes.put(p.substring(0, p.length() - 12), "xex-folder"); Matcher m = Pattern.compile("(?i)(^|/)([0-9a-f]{8})/(00007000|000d0000|00000002|000b0000)/").matcher(p); if (m.find()) prefixes.put(p.substring(0, m.start()) + (m.group(1).equals("/") ? "/" : "") + m.group(2), "content-folder"); Matcher split = Pattern.compile("(?i)^(.*\\.iso)\\.[0-9]+$").matcher(p); if (split.matches()) prefixes.put(split.group(1), "split-iso"); }
        // Groups are built in prefix order, and the used set lets each entry join at most one
        // group, so earlier prefixes claim shared files. Split ISOs match the prefix plus a
        // numeric suffix; other formats need the prefix plus a slash, so Game does not capture
        // GameX/... files. The name is the last prefix segment, and deviceHint follows the format.
        // Metadata from PARAM.SFO, ICON0.PNG, default.xex or the first stfs container that reads
        // correctly overwrites the defaults; any failure keeps the filename-based values.
        Set<String> used = new HashSet<>(); int created = 0; for (Map.Entry<String, String> item : prefixes.entrySet()) { if (created >= 200) break; Group g = new Group(); g.prefix = item.getKey(); String format = item.getValue(); for (Entry e : entries) { String rel = e.source.relative(); if ((format.equals("split-iso") ? rel.matches(Pattern.quote(g.prefix) + "\\.[0-9]+$") : rel.startsWith(g.prefix + "/")) && !used.contains(e.id)) { g.files.add(e); used.add(e.id); } } if (g.files.isEmpty()) continue; String name = g.prefix.substring(g.prefix.lastIndexOf('/') + 1); g.meta = new JSONObject().put("name", name).put("titleId", "").put("titleSource", "filename").put("format", format).put("deviceHint", format.startsWith("ps3") || format.equals("split-iso") ? "PS3" : "XBOX 360"); if (format.equals("ps3-folder")) for (Entry e : g.files) { String rel = e.source.relative().toLowerCase(Locale.ROOT); if (rel.endsWith("/ps3_game/param.sfo")) try { MetadataReader.apply(g.meta, MetadataReader.sfo(MetadataReader.read(e.source, 0, (int) Math.min(e.source.size(), 1048576)))); } catch (Exception ignored) {} if (rel.endsWith("/ps3_game/icon0.png") && e.source.size() <= 2097152) try { byte[] b = MetadataReader.read(e.source, 0, (int) e.source.size()); if (MetadataReader.png(b)) g.meta.put("cover", base64(b)); } catch (Exception ignored) {} } if (format.equals("xex-folder")) for (Entry e : g.files) if (e.source.name().equalsIgnoreCase("default.xex")) try { JSONObject info = MetadataReader.inspect(e.source); if (info.has("titleId")) g.meta.put("titleId", info.getString("titleId")); } catch (Exception ignored) {} if (format.equals("content-folder")) for (Entry e : g.files) if (!e.source.relative().contains(".data/")) try { JSONObject info = MetadataReader.inspect(e.source); if (info.optString("format").equals("stfs")) { g.meta.put("titleId", info.optString("titleId")).put("contentType", info.optString("contentType")); if (info.optString("titleSource").equals("embedded")) g.meta.put("name", info.optString("name")).put("titleSource", "embedded"); if (info.has("cover")) g.meta.put("cover", info.getString("cover")); break; } } catch (Exception ignored) {} groups.put(g.id, g); created++; }
        // Files no folder claimed become single-file groups, except loose .png, .sfo and .jpg
        // files, which are dropped. A file that cannot be read still gets a group, with basic
        // metadata and a warning.
        for (Entry e : entries) { if (used.contains(e.id) || created >= 200) continue; String l = e.source.name().toLowerCase(Locale.ROOT); if (!l.endsWith(".png") && !l.endsWith(".sfo") && !l.endsWith(".jpg")) { Group g = new Group(); g.files.add(e); try { g.meta = MetadataReader.inspect(e.source); } catch (Exception ex) { g.meta = MetadataReader.base(e.source).put("warning", "تعذرت قراءة بيانات الملف؛ راجع الاسم والصيغة"); } groups.put(g.id, g); created++; } }
        // Clears the pending pick so another can start; an error is reported when this call
        // produced no group.
        selectionPending = false; selectionError = created == 0 ? "لم نجد ملفات ألعاب مدعومة داخل التحديد" : "";
    }

    /**
     * The two device types reached over FTP; the other two go through the receiver's HTTP API.
     */
    private boolean ftpDevice() { return device.equals("PS3") || device.equals("XBOX 360"); }
    /**
     * consoleIp is set only by a successful connect, so an empty value means no device has been
     * set yet.
     */
    private void ensureConfigured() throws IOException { if (consoleIp.isEmpty()) throw new IOException("اتصل بالجهاز أولاً"); }
    /**
     * Dispatches one control request by path. MessageDigest.isEqual compares the token in time
     * that does not depend on where the bytes first differ. The pick branch claims the picker
     * under the lock so only one chooser is open, then calls it outside the lock; if the picker
     * throws, the selection is released before the exception reaches the page.
     */
    public JSONObject call(String path, JSONObject body, String presented) throws Exception { if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8))) throw new IOException("رمز الربط غير صحيح أو انتهت جلسة المساعد"); if (path.equals("/state")) return state(body.optBoolean("includeGroups", true)); if (path.equals("/cover")) { synchronized (this) { Group g = groups.get(body.optString("id")); if (g == null) throw new IOException("الملف غير موجود"); return new JSONObject().put("cover", g.meta.optString("cover")); } } if (path.equals("/pick")) { synchronized (this) { if (selectionPending) throw new IOException("نافذة اختيار الملفات مفتوحة"); selectionPending = true; awaitingPicker = true; selectionFolder = body.optBoolean("folder"); selectionError = ""; } try { picker.pick(selectionFolder); } catch (Exception e) { selectionFailed("تعذر فتح منتقي الملفات"); throw e; } return new JSONObject().put("pending", true); }
        // Changing the device is refused while any job is queued, active, paused or in error. The
        // port defaults to 21 for FTP devices and 12800 otherwise. The settings are stored only
        // after a live check: an FTP login plus PWD, or a receiver API call, which is a GET when
        // the body is null.
        if (path.equals("/connect")) { for (Job j : jobs) if (!Arrays.asList("done", "sent", "cancelled").contains(j.status)) throw new IOException("احذف المهام المنتظرة أو الموقوفة قبل تغيير الجهاز"); String ip = body.optString("ip").trim(), d = body.optString("device"), u = body.optString("username"), p = body.optString("password"); int pt = body.optInt("port", d.equals("PS3") || d.equals("XBOX 360") ? 21 : 12800); if (!localIp(ip) && !(testMode && ip.equals("127.0.0.1"))) throw new IOException("أدخل عنوان IPv4 محلياً صحيحاً مثل 192.168.1.10"); if (!Arrays.asList("PS3", "XBOX 360", "PS4", "PS5").contains(d) || pt < 1 || pt > 65535) throw new IOException("الجهاز أو المنفذ غير صالح"); FtpClient.safe(u); FtpClient.safe(p); if (d.equals("PS3") || d.equals("XBOX 360")) try (FtpClient check = new FtpClient(ip, pt, u, p)) { check.command("PWD"); } else checkRemote(remote(ip, pt, d.equals("PS4") ? "/api/is_exists" : "/api/status", d.equals("PS4") ? new JSONObject().put("title_id", "CUSA00000") : null)); consoleIp = ip; device = d; port = pt; username = u; password = p; return new JSONObject().put("connected", true).put("device", device); }
        // Browsing is FTP-only; the path is normalised by FtpClient.path, and each request opens
        // and closes its own connection.
        if (path.equals("/browse")) { ensureConfigured(); if (!ftpDevice()) throw new IOException("تصفح الملفات هنا مخصص لاتصال FTP"); String dir = FtpClient.path(body.optString("path", "/")); try (FtpClient client = ftp()) { return new JSONObject().put("path", dir).put("entries", client.list(dir)); } }
        // writable limits the directory to the allowed game roots before any connection is made.
        if (path.equals("/mkdir")) { ensureConfigured(); String dir = FtpClient.path(body.optString("path")); writable(dir); try (FtpClient client = ftp()) { client.mkdirs(dir); } return new JSONObject().put("ok", true); }
        // Queuing is all-or-nothing: jobs collect in added and join the list only after every id
        // has been found, validated and checked for duplicates. A group blocks re-queuing while
        // its job is not done, sent, cancelled or in error. With auto, the destination follows the
        // device and format; for example, a ps3-folder group goes to /dev_hdd0/GAMES, and content
        // or stfs groups go to /Hdd1/Content/0000000000000000.
        if (path.equals("/queue")) { ensureConfigured(); JSONArray ids = body.getJSONArray("groups"); String destination = body.optString("destination", defaultDestination()); boolean overwrite = body.optBoolean("overwrite", false); if (ids.length() > 200 || jobs.size() + ids.length() > 400) throw new IOException("الدفعة كبيرة جداً؛ أكمل أو احذف المهام السابقة أولاً"); if (ftpDevice() && !destination.equals("auto")) writable(FtpClient.path(destination)); List<Job> added = new ArrayList<>(); synchronized (this) { for (int i = 0; i < ids.length(); i++) { Group g = groups.get(ids.getString(i)); if (g == null) throw new IOException("أعد اختيار الملف"); validateGroup(g); for (Job j : jobs) if (j.group == g && !Arrays.asList("done", "sent", "cancelled", "error").contains(j.status)) throw new IOException("اللعبة موجودة في الطابور"); String dest = destination; if (ftpDevice() && destination.equals("auto")) { String format = g.meta.optString("format"); dest = device.equals("PS3") ? "/dev_hdd0/" + (format.equals("pkg") ? "packages" : format.equals("ps3-folder") ? "GAMES" : "PS3ISO") : format.equals("content-folder") || format.equals("stfs") ? "/Hdd1/Content/0000000000000000" : "/Hdd1/Games"; } if (ftpDevice()) writable(FtpClient.path(dest)); added.add(new Job(g, dest, overwrite)); } jobs.addAll(added); } return state(); }
        // Starts the worker if it is idle; the worker picks up queued jobs.
        if (path.equals("/start")) { ensureConfigured(); startQueue(); return new JSONObject().put("ok", true); }
        // On pause, receiver tasks are paused on the device, and FTP uploads are paused by closing
        // the client so the upload throws and the worker marks the job paused. Resume accepts
        // paused or error jobs: receiver jobs return to submitted, so transferPkg skips
        // resubmitting and goes back to polling, while FTP jobs are requeued and continue from
        // index and the partial file. Cancel stops the receiver task or closes the upload.
        // Reordering swaps only with an adjacent queued job.
        if (path.equals("/job")) { Job job = findJob(body.getString("id")); String action = body.optString("action"); if (action.equals("pause")) { if (job.taskId >= 0) { checkRemote(remote(consoleIp, port, "/api/pause_task", new JSONObject().put("task_id", job.taskId))); job.pause = true; job.message = "متوقف مؤقتاً على الجهاز"; job.status = "paused"; } else if (job.ftp != null) { job.pause = true; job.ftp.close(); } else throw new IOException("المستقبِل لا يوفّر إيقافاً مؤقتاً لهذه المهمة"); } else if (action.equals("resume")) { if (!job.status.equals("paused") && !job.status.equals("error")) throw new IOException("المهمة غير متوقفة"); if (job.taskId >= 0) { checkRemote(remote(consoleIp, port, "/api/resume_task", new JSONObject().put("task_id", job.taskId))); job.pause = false; job.status = "submitted"; startQueue(); } else if (ftpDevice()) { job.pause = false; job.status = "queued"; job.message = "بانتظار الاستئناف"; startQueue(); } else throw new IOException("راجع المهمة على جهاز PlayStation قبل إرسال طلب جديد؛ المستقبِل لم يرجع رقم مهمة"); } else if (action.equals("cancel")) { if (job.taskId >= 0) checkRemote(remote(consoleIp, port, "/api/stop_task", new JSONObject().put("task_id", job.taskId))); else if (active(job) && job.ftp == null) throw new IOException("أوقف هذه المهمة من واجهة المستقبِل على الجهاز"); job.cancel = true; job.pause = false; if (job.ftp != null) job.ftp.close(); job.status = "cancelled"; job.message = "تم إيقاف المهمة؛ قد يبقى ملف جزئي على الجهاز"; } else if (action.equals("remove")) { if (active(job) || job.status.equals("paused")) throw new IOException("أوقف المهمة أولاً"); jobs.remove(job); } else if (action.equals("up") || action.equals("down")) { if (!job.status.equals("queued")) throw new IOException("غيّر ترتيب المهام المنتظرة فقط"); synchronized (jobs) { int i = jobs.indexOf(job), j = i + (action.equals("up") ? -1 : 1); if (j >= 0 && j < jobs.size() && jobs.get(j).status.equals("queued")) Collections.swap(jobs, i, j); } } return state(); }
        // Any other path fails, and serve turns the failure into a 400 carrying the message.
        throw new IOException("عملية غير مدعومة");
    }

    /**
     * Used by queue when no destination is given.
     */
    private String defaultDestination() { return device.equals("PS3") ? "/dev_hdd0/PS3ISO" : "/Hdd1/Games"; }
    // Only game/content folders may be written; everything else on the console is treated as protected.
    private void writable(String p) throws IOException { String q = FtpClient.path(p).toLowerCase(Locale.ROOT); for (String root : device.equals("PS3") ? new String[]{"/dev_hdd0/ps3iso", "/dev_hdd0/games", "/dev_hdd0/packages", "/dev_usb000/ps3iso", "/dev_usb000/games", "/dev_usb000/packages"} : new String[]{"/hdd1/games", "/hdd1/content", "/usb0/games", "/usb0/content", "/usb1/games", "/usb1/content"}) if (q.equals(root) || q.startsWith(root + "/")) return; throw new IOException("اختر مجلد ألعاب مدعوماً؛ مجلدات النظام محمية من الكتابة"); }

    /**
     * Checks that a group suits the connected device type and is complete, and throws a user
     * message otherwise; queue calls it under the Bridge lock.
     */
    private void validateGroup(Group g) throws Exception {
        String format = g.meta.optString("format"), hint = g.meta.optString("deviceHint");
        // Each FTP device type accepts a fixed set of formats and needs a matching deviceHint; the
        // final branch covers the two non-FTP types, which allow only pkg, and one of them also
        // accepts the other's hint.
        if (device.equals("PS3")) { if (!hint.equals("PS3") || !Arrays.asList("pkg", "iso", "ps3-folder", "split-iso").contains(format)) throw new IOException("اختر ISO لـPS3 أو PKG لـPS3 أو مجلد PS3_GAME كاملاً"); }
        else if (device.equals("XBOX 360")) { if (!hint.equals("XBOX 360") || !Arrays.asList("xex-folder", "content-folder", "stfs").contains(format)) throw new IOException("Xbox 360 يحتاج مجلد default.xex كاملاً أو محتوى GOD/XBLA؛ حوّل ISO أولاً"); if (format.equals("stfs") && g.meta.optString("contentType").equals("00007000")) throw new IOException("اختر مجلد GOD كاملاً بما فيه مجلد .data"); if (format.equals("stfs") && !Arrays.asList("000D0000", "00000002", "000B0000").contains(g.meta.optString("contentType"))) throw new IOException("نوع حاوية Xbox غير مدعوم للنقل التلقائي"); }
        else if (!format.equals("pkg") || !(hint.equals(device) || (device.equals("PS5") && hint.equals("PS4")))) throw new IOException("ملف PKG غير متوافق مع الجهاز المختار");
        // A folder title must include both PARAM.SFO and USRDIR/EBOOT.BIN under its PS3_GAME
        // directory.
        if (format.equals("ps3-folder")) { boolean metadata = false, eboot = false; for (Entry e : g.files) { String p = e.source.relative().toLowerCase(Locale.ROOT); metadata |= p.endsWith("/ps3_game/param.sfo"); eboot |= p.endsWith("/ps3_game/usrdir/eboot.bin"); } if (!metadata || !eboot) throw new IOException("مجلد PS3 غير مكتمل: يلزم PARAM.SFO وUSRDIR/EBOOT.BIN"); }
        // Needs a readable container, and each container under a 00007000 directory needs some
        // selected file whose path starts with the container's own path plus .data/.
        if (format.equals("content-folder")) { if (g.meta.optString("contentType").isEmpty()) throw new IOException("لم نجد حاوية Xbox قابلة للقراءة داخل المجلد"); for (Entry e : g.files) { String p = e.source.relative(); if (p.toLowerCase(Locale.ROOT).contains("/00007000/") && !p.contains(".data/")) { boolean found = false; for (Entry other : g.files) if (other.source.relative().startsWith(p + ".data/")) found = true; if (!found) throw new IOException("مجلد GOD ناقص: لم يتم تحديد مجلد .data المقابل للحاوية"); } } }
        // Part numbers come from the suffix after the last dot. The sorted set must read 0, 1, 2
        // and on without gaps, so parts {0, 1, 3} fail at 3 and {1, 2} fail at 1.
        if (format.equals("split-iso")) { TreeSet<Integer> parts = new TreeSet<>(); for (Entry e : g.files) parts.add(Integer.parseInt(e.source.name().substring(e.source.name().lastIndexOf('.') + 1))); int expected = 0; for (int part : parts) if (part != expected++) throw new IOException("أجزاء ISO غير متسلسلة أو ناقصة؛ ابدأ من الجزء 0"); }
        // Zero-byte groups are refused here, so nothing empty gets queued.
        if (g.size() <= 0) throw new IOException("الملف فارغ");
    }
    /**
     * A new FTP connection from the current settings; callers close it.
     */
    private FtpClient ftp() throws Exception { return new FtpClient(consoleIp, port, username, password); }
    /**
     * States in which a transfer is running or has been handed to the receiver.
     */
    private static boolean active(Job job) { return Arrays.asList("connecting", "sending", "submitted", "installing").contains(job.status); }
    /**
     * Linear search over the copy-on-write list.
     */
    private Job findJob(String id) throws IOException { for (Job j : jobs) if (j.id.equals(id)) return j; throw new IOException("المهمة غير موجودة"); }
    /**
     * The running flag, set under the lock, keeps a single drain loop going. Each pass rescans
     * from the start and takes the first queued job or unpaused submitted one, so a reorder takes
     * effect between jobs. A thrown exception makes the job cancelled, paused or error, checking
     * cancel first and then pause. The loop returns when nothing can run, and finally resets
     * running so startQueue can launch it again.
     */
    private synchronized void startQueue() { if (running) return; running = true; worker.execute(new Runnable() { public void run() { try { while (!closed) { Job pick = null; for (Job j : jobs) if (j.status.equals("queued") || (j.status.equals("submitted") && !j.pause)) { pick = j; break; } if (pick == null) return; try { if (ftpDevice()) transferFtp(pick); else transferPkg(pick); } catch (Exception e) { if (pick.cancel) pick.status = "cancelled"; else if (pick.pause) { pick.message = "متوقف مؤقتاً؛ الملف الجزئي محفوظ على الجهاز"; pick.status = "paused"; } else { pick.message = error(e); pick.status = "error"; } } } } finally { running = false; } } }); }

    /**
     * Uploads each group file over its own FTP connection, resuming after the last verified entry
     * and from a partial remote file, and checks the remote size of each.
     */
    private void transferFtp(Job job) throws Exception {
        // completed totals the sizes of entries finished or skipped so far, so sent stays
        // cumulative across the group.
        job.status = "connecting"; job.message = "جارٍ الاتصال بالجهاز"; long completed = 0;
        for (int i = 0; i < job.group.files.size(); i++) {
            // before is final so the progress callback can add this file's bytes to it.
            Entry entry = job.group.files.get(i); final long before = completed; String target;
            // Single-file and split-ISO groups upload each file by name into the destination,
            // while folder groups keep their tree under the last prefix segment. For example,
            // prefix Games/MyGame with relative path Games/MyGame/PS3_GAME/PARAM.SFO gives
            // MyGame/PS3_GAME/PARAM.SFO.
            if (job.group.prefix.isEmpty()) target = entry.source.name(); else if (job.group.meta.optString("format").equals("split-iso")) target = entry.source.name(); else { String rel = entry.source.relative().substring(job.group.prefix.length() + 1); target = job.group.prefix.substring(job.group.prefix.lastIndexOf('/') + 1) + "/" + rel; }
            // On the first FTP device type each format needs its own folder segment in the path,
            // checked case-insensitively; for example, pkg needs packages. On the other FTP type,
            // content must go under Content/0000000000000000, and a lone stfs file is placed at
            // titleId/contentType/name.
            String destination = job.destination, format = job.group.meta.optString("format"); if (device.equals("PS3")) { String required = format.equals("pkg") ? "packages" : format.equals("ps3-folder") ? "GAMES" : "PS3ISO"; if (!destination.toLowerCase(Locale.ROOT).matches(".*/" + required.toLowerCase(Locale.ROOT) + "(?:/.*)?")) throw new IOException("هذا النوع يحتاج مجلد " + required); } if (device.equals("XBOX 360") && (format.equals("content-folder") || format.equals("stfs"))) { if (!destination.toLowerCase(Locale.ROOT).endsWith("/content/0000000000000000")) throw new IOException("اختر مسار Content/0000000000000000 لمحتوى GOD/XBLA/DLC/TU"); if (format.equals("stfs")) target = job.group.meta.getString("titleId") + "/" + job.group.meta.getString("contentType") + "/" + entry.source.name(); }
            // FATX limits names to 42 characters and forbids some symbols.
            String remote = FtpClient.path(destination + "/" + target); writable(remote); if (device.equals("XBOX 360")) for (String part : remote.split("/")) if (part.length() > 42 || part.matches(".*[<>:\"\\\\|?*].*")) throw new IOException("اسم أحد الملفات غير متوافق مع FATX (حتى 42 حرفاً، بدون الرموز المحجوزة)");
            // These path checks run for every entry, even those already done. Entries below index
            // were verified earlier and only add to completed, and the pause check before
            // connecting lets a pause between files take effect.
            if (i < job.index) { completed += entry.source.size(); continue; } if (job.pause || job.cancel) throw new IOException("المهمة متوقفة");
            // The client is published in job.ftp so pause, cancel and close can reach it, and
            // finally clears it.
            try (FtpClient client = ftp()) {
                // A partial file left by this job is resumed; any other existing file needs overwrite permission.
                job.ftp = client; client.mkdirs(remote.substring(0, remote.lastIndexOf('/'))); long offset = 0, size = client.size(remote);
                // A non-negative size means the file exists. A file this job touched is resumed
                // from its length unless that length exceeds the source; an untouched file fails
                // unless overwrite is set, in which case the upload starts at offset 0.
                if (size >= 0) { if (job.touched.contains(remote)) { if (size > entry.source.size()) throw new IOException("حجم الملف الجزئي أكبر من المصدر"); offset = size; } else if (!job.overwrite) throw new IOException("الملف موجود مسبقاً؛ فعّل السماح بالاستبدال وأعد إضافته إن أردت استبداله"); }
                // The path is marked touched before uploading so that an interrupted upload is
                // resumed, not refused, on the next attempt.
                job.touched.add(remote); job.status = "sending"; job.message = "نقل " + entry.source.name(); job.sent = completed + offset;
                // The source is opened at the offset and only the remaining bytes are sent; the
                // callback throws to stop mid-file when the job is paused or cancelled.
                if (offset < entry.source.size()) try (InputStream input = entry.source.open(offset)) { client.upload(remote, input, offset, entry.source.size() - offset, new FtpClient.Progress() { public void update(long sent) throws IOException { job.sent = before + sent; if (job.pause || job.cancel) throw new IOException("المهمة متوقفة"); } }); }
                // index moves past this entry only once the remote size equals the source size; a
                // mismatch makes the job an error, and a resume retries this file.
                if (client.size(remote) != entry.source.size()) throw new IOException("لم يتطابق حجم الملف على الجهاز؛ أعد المحاولة"); completed += entry.source.size(); job.verified = completed; job.sent = completed; job.index = i + 1;
            } finally { job.ftp = null; }
        }
        // done is reached only after every file passed its size check; pkg groups on the first FTP
        // device type get a different message.
        job.message = device.equals("PS3") && job.group.meta.optString("format").equals("pkg") ? "اكتمل النقل والتحقق من الحجم؛ ثبّت PKG من Package Manager" : "اكتمل النقل والتحقق من حجم الملفات؛ حدّث قائمة الألعاب في الجهاز"; job.status = "done";
    }

    /**
     * Reads a receiver field as a long: numbers directly, strings through Long.decode so 0x1F
     * gives 31, and a missing or unparsable value gives 0.
     */
    private static long number(JSONObject json, String key) { Object value = json.opt(key); if (value instanceof Number) return ((Number) value).longValue(); try { return Long.decode(String.valueOf(value)); } catch (Exception ignored) { return 0; } }
    // The console pulls the files over HTTP from the file server; progress is polled until done or stalled.
    private void transferPkg(Job job) throws Exception {
        // Runs once per job. It is skipped when a task id exists or the status is submitted after
        // a resume. Each entry gets a URL built from the local address that routes to the console,
        // the job's share and the entry id, and the whole list is posted in one install request.
        // taskId stays -1 if the receiver returns none.
        if (job.taskId < 0 && !job.status.equals("submitted")) { startFiles(); String routeAddress = routeAddress(consoleIp); JSONArray urls = new JSONArray(); for (Entry entry : job.group.files) urls.put("http://" + routeAddress + ":" + FILE_PORT + "/share/" + job.share + "/" + entry.id); job.status = "connecting"; job.message = "إرسال طلب التثبيت إلى المستقبِل"; JSONObject response = remote(consoleIp, port, "/api/install", new JSONObject().put("type", "direct").put("packages", urls).put("name", job.group.meta.optString("name"))); checkRemote(response); job.taskId = response.optInt("task_id", -1); job.status = "submitted"; job.message = "المستقبِل قبل الطلب؛ بانتظار سحب الملف"; }
        // The stall timer restarts only when the served bytes change, not on receiver progress
        // reports.
        long last = System.currentTimeMillis(); long lastServed = job.served;
        // Polls once a second. With a task id, a non-zero error fails the job, the totals fall
        // back to per-item length and transferred when length_total is missing, and sent is
        // clamped to the group size; the job finishes only when the receiver reports progress of
        // at least its size and the file server has served every byte. Without a task id, served
        // bytes alone decide completion. Pausing returns without an exception and marks the job paused
        // again, in case a progress report overwrote the status the pause request set.
        while (!closed && !job.cancel) { if (job.pause) { job.message = "متوقف مؤقتاً على الجهاز"; job.status = "paused"; return; } if (job.taskId >= 0) { JSONObject p = remote(consoleIp, port, "/api/get_task_progress", new JSONObject().put("task_id", job.taskId)); checkRemote(p); long error = number(p, "error"); if (error != 0) throw new IOException("الجهاز أبلغ بخطأ تثبيت (" + error + ")"); long progress = number(p, "transferred_total"), size = number(p, "length_total"); if (size <= 0) { size = number(p, "length"); progress = number(p, "transferred"); } job.sent = Math.min(job.group.size(), Math.max(0, progress)); if (job.sent > 0) job.status = "installing"; job.message = "تقدّم مستلَم من جهاز PlayStation"; if (size > 0 && progress >= size && job.served >= job.group.size()) { job.verified = job.group.size(); job.sent = job.group.size(); job.message = "اكتمل تنزيل الملف على الجهاز حسب المستقبِل؛ راجع اكتمال التثبيت في التنزيلات"; job.status = "sent"; break; } } else { job.sent = Math.min(job.group.size(), job.served); if (job.sent > 0) { job.status = "sending"; job.message = "الجهاز يسحب الملف عبر الشبكة المحلية"; } if (job.served >= job.group.size()) { job.sent = job.group.size(); job.message = "اكتمل إرسال الملف؛ هذا المستقبِل لا يقدّم تأكيد اكتمال التثبيت، راجعه على الجهاز"; job.status = "sent"; break; } } if (job.served != lastServed) { last = System.currentTimeMillis(); lastServed = job.served; } if (System.currentTimeMillis() - last > 180000) throw new IOException("لم يصل تقدّم منذ 3 دقائق؛ افحص المستقبِل والجدار الناري ثم استأنف"); Thread.sleep(1000); }
    }
    // Connecting a UDP socket sends nothing but reveals which local address routes to the console.
    static String routeAddress(String consoleIp) throws Exception { try (DatagramSocket route = new DatagramSocket()) { route.connect(InetAddress.getByName(consoleIp), 9); String address = route.getLocalAddress().getHostAddress(); if (!localIp(address) && !consoleIp.equals("127.0.0.1")) throw new IOException("تعذر تحديد عنوان الشبكة المحلية"); return address; } }
    /**
     * Makes one JSON call to the receiver with no proxy and no redirects: a POST with a
     * fixed-length body when body is set, otherwise a GET. Timeouts are 8 s to connect and 12 s to
     * read, any status other than 200 fails, the response is capped at 1 MiB, and a reply that is
     * not JSON becomes a hint to check the address, port and device type.
     */
    private static JSONObject remote(String ip, int port, String path, JSONObject body) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + path).openConnection(Proxy.NO_PROXY); c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false); try { if (body != null) { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length); try (OutputStream o = c.getOutputStream()) { o.write(data); } } if (c.getResponseCode() != 200) throw new IOException("المستقبِل رد بخطأ HTTP " + c.getResponseCode()); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 1048576) throw new IOException("رد المستقبِل كبير جداً"); out.write(b, 0, n); } } try { return new JSONObject(out.toString("UTF-8")); } catch (Exception e) { throw new IOException("المستقبِل لم يرجع JSON صالحاً؛ تحقق من IP والمنفذ والنوع"); } } finally { c.disconnect(); } }
    /**
     * Treats a status of fail or error in any letter case, or ok false, as a rejection; a reply
     * with neither field passes.
     */
    private static void checkRemote(JSONObject json) throws IOException { if (json.optString("status").equalsIgnoreCase("fail") || json.optString("status").equalsIgnoreCase("error") || (json.has("ok") && !json.optBoolean("ok"))) throw new IOException("المستقبِل رفض الطلب؛ راجع تطبيق الاستقبال على الجهاز"); }

    /**
     * Full snapshot including groups; queue and job requests return it.
     */
    public JSONObject state() throws Exception { return state(true); }
    /**
     * Synchronized so groups and jobs are read consistently with addSources and queue;
     * includeGroups false skips building every group's JSON, and connected is derived from a
     * non-empty consoleIp.
     */
    public synchronized JSONObject state(boolean includeGroups) throws Exception { JSONArray groupItems = new JSONArray(), jobItems = new JSONArray(); if (includeGroups) for (Group g : groups.values()) groupItems.put(g.json()); for (Job j : jobs) jobItems.put(j.json()); JSONObject out = new JSONObject().put("app", "ixrorio-transfer").put("version", VERSION).put("connected", !consoleIp.isEmpty())
            .put("device", device).put("ip", consoleIp).put("port", port).put("jobs", jobItems).put("selectionPending", selectionPending).put("selectionError", selectionError).put("running", running); if (includeGroups) out.put("groups", groupItems); return out; }
    /**
     * Maps failures to messages for the page. IOException messages pass through unchanged, which
     * is why validation throws IOExceptions carrying user text, and a null message becomes a
     * dropped-connection note.
     */
    public static String error(Exception e) { if (e instanceof SocketTimeoutException) return "انتهت مهلة الاتصال؛ افحص عنوان IP وشغّل خادم الاستقبال"; if (e instanceof ConnectException) return "تعذر الاتصال؛ تأكد من الجهاز والمنفذ والشبكة"; if (e instanceof IOException) return e.getMessage() == null ? "انقطع اتصال النقل" : e.getMessage(); return "تعذرت العملية؛ تحقق من الملف والاتصال"; }

    /**
     * Reads one header line up to LF, drops CR and refuses lines over 8192 bytes; it returns null
     * only at end of stream with nothing read. ISO-8859-1 maps each byte to one char.
     */
    private static String line(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); int b; while ((b = in.read()) != -1 && b != '\n') { if (b != '\r') out.write(b); if (out.size() > 8192) throw new IOException("request too long"); } if (b == -1 && out.size() == 0) return null; return out.toString("ISO-8859-1"); }
    /**
     * Parses one HTTP request per connection with a 15 s read timeout. The request line needs
     * exactly three space-separated parts, at most 80 headers are read, and their names are
     * lowercased. File-port sockets go straight to serveFile. Control requests need a loopback
     * Host on the control port, the allowed Origin if one is sent, POST and a JSON content type;
     * the body is capped at 1 MiB and read in full before call. Failures inside call answer 400;
     * anything else, such as an unparsable Content-Length, just closes the socket.
     */
    private void serve(Socket socket, boolean file) { try (Socket s = socket) { s.setSoTimeout(15000); InputStream in = new BufferedInputStream(s.getInputStream()); String first = line(in); if (first == null) return; String[] request = first.split(" "); if (request.length != 3) return; String method = request[0], path = request[1]; Map<String, String> headers = new HashMap<>(); String h; int count = 0; while ((h = line(in)) != null && !h.isEmpty()) { if (++count > 80) throw new IOException(); int colon = h.indexOf(':'); if (colon > 0) headers.put(h.substring(0, colon).toLowerCase(Locale.ROOT), h.substring(colon + 1).trim()); } if (file) { serveFile(s, method, path, headers); return; } String origin = headers.get("origin"), host = headers.get("host"); if (!("127.0.0.1:" + CONTROL_PORT).equals(host) && !("localhost:" + CONTROL_PORT).equals(host)) { reply(s, 403, new JSONObject().put("error", "Host denied"), null); return; } if (origin != null && !origin.equals("https://games-transfer.example")) { reply(s, 403, new JSONObject().put("error", "Origin denied"), null); return; } if (method.equals("OPTIONS")) { reply(s, 204, null, origin); return; } if (!method.equals("POST")) { reply(s, 405, new JSONObject().put("error", "POST required"), origin); return; } if (!headers.getOrDefault("content-type", "").startsWith("application/json")) { reply(s, 415, new JSONObject().put("error", "JSON required"), origin); return; } int length = Integer.parseInt(headers.getOrDefault("content-length", "0")); if (length < 0 || length > 1048576) throw new IOException(); byte[] bytes = new byte[length]; int offset = 0; while (offset < length) { int n = in.read(bytes, offset, length - offset); if (n < 0) throw new EOFException(); offset += n; } String auth = headers.getOrDefault("authorization", ""); try { reply(s, 200, call(path, new JSONObject(new String(bytes, StandardCharsets.UTF_8)), auth.startsWith("Bearer ") ? auth.substring(7) : ""), origin); } catch (Exception e) { reply(s, 400, new JSONObject().put("error", error(e)), origin); } } catch (Exception ignored) {} }
    /**
     * Writes a single response and closes the connection. CORS headers appear only when an Origin
     * was sent and echo it, after serve has compared it with the allowed one. A null body sends an
     * empty payload, as for the 204 preflight.
     */
    private static void reply(Socket s, int code, JSONObject body, String origin) throws Exception { byte[] data = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8); String head = "HTTP/1.1 " + code + " Result\r\nContent-Type: application/json; charset=utf-8\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: " + data.length + "\r\n"; if (origin != null) head += "Access-Control-Allow-Origin: " + origin + "\r\nVary: Origin\r\nAccess-Control-Allow-Methods: POST, OPTIONS\r\nAccess-Control-Allow-Headers: Authorization, Content-Type\r\n"; OutputStream out = s.getOutputStream(); out.write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1)); out.write(data); out.flush(); }
    // Serves /share/<job share>/<entry id> to the connected console only, with single byte-range support.
    private void serveFile(Socket s, String method, String path, Map<String, String> headers) throws Exception { if (!method.equals("GET") && !method.equals("HEAD")) return; if (!s.getInetAddress().getHostAddress().equals(consoleIp)) return; String[] p = path.split("/"); if (p.length != 4 || !p[1].equals("share")) return; Job job = null; Entry entry = null; for (Job j : jobs) if (j.share.equals(p[2]) && !j.cancel) { job = j; for (Entry e : j.group.files) if (e.id.equals(p[3])) entry = e; break; } if (job == null || entry == null) return; long total = entry.source.size(), start = 0, end = total - 1; String range = headers.get("range"); boolean partial = false; if (range != null) { Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range); if (!m.matches()) { rangeError(s, total); return; } try { start = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2))); } catch (Exception e) { rangeError(s, total); return; } if (start < 0 || start >= total || end < start) { rangeError(s, total); return; } partial = true; } long count = end - start + 1; String head = "HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Length: " + count + "\r\n" + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n" : "") + "\r\n"; OutputStream out = s.getOutputStream(); out.write(head.getBytes(StandardCharsets.US_ASCII)); if (method.equals("HEAD")) { out.flush(); return; } try (InputStream in = entry.source.open(start)) { byte[] buffer = new byte[262144]; long sent = 0; while (sent < count && !job.cancel) { int n = in.read(buffer, 0, (int) Math.min(buffer.length, count - sent)); if (n < 0) throw new EOFException(); out.write(buffer, 0, n); sent += n; job.served(entry.id, start, start + sent); } out.flush(); } }
    /**
     * Sent for ranges that are malformed, start at or past the end, or end before they start.
     * bytes=100-199 would instead serve 100 bytes and bytes=100- would run to the end, but
     * bytes=-500 does not match the pattern and gets this reply; Content-Range carries the total.
     */
    private static void rangeError(Socket s, long total) throws Exception { s.getOutputStream().write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); }

    /**
     * closed is set first so the PKG poll loop and the worker's drain loop stop. Every job is
     * cancelled and live FTP clients are closed to break uploads, then both server sockets close
     * and shutdownNow interrupts the pools.
     */
    @Override public void close() { closed = true; for (Job job : jobs) { job.cancel = true; if (job.ftp != null) job.ftp.close(); } try { if (control != null) control.close(); } catch (Exception ignored) {} try { if (files != null) files.close(); } catch (Exception ignored) {} connections.shutdownNow(); fileConnections.shutdownNow(); worker.shutdownNow(); }
}
