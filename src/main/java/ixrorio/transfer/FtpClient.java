/*
 * Speaks the FTP control protocol over one socket and opens a separate passive data socket for
 * each listing or upload. The constructor logs in and switches to binary mode. After that, command
 * sends one line and read returns the final reply line, with every value checked by safe and every
 * remote path checked by path. Listings become JSON objects with name, directory and size, and
 * uploads stream a counted number of bytes with optional resume. All calls share the control
 * connection and its reply order, so they cannot run at the same time; close reads the volatile
 * data field so it can also shut a data socket in use by another thread.
 */
package ixrorio.transfer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/** Small FTP client using EPSV/PASV, directory listings and streaming STOR uploads. */
public final class FtpClient implements Closeable {
    /**
     * Receives the absolute byte position in the remote file after each written chunk, including
     * any resume offset; an exception thrown from update aborts the upload.
     */
    public interface Progress {
        void update(long total) throws IOException;
    }

    private final Socket control = new Socket();
    private BufferedReader reader;
    private BufferedWriter writer;
    private final String host;
    /**
     * Holds the passive socket only while a listing or upload runs, and is cleared in their
     * finally blocks.
     */
    private volatile Socket data;

    /**
     * Connecting waits at most 8 seconds and each control read 12 seconds. A 331 reply to USER
     * leads to PASS, a direct 230 means no password is sent, and any other final code fails. An
     * empty username logs in as anonymous. The reply to OPTS UTF8 ON is read but not checked, so
     * servers without it still work.
     */
    public FtpClient(String host, int port, String username,
            String password) throws Exception {
        this.host = host;
        try {
            control.connect(new java.net.InetSocketAddress(host, port), 8_000);
            control.setSoTimeout(12_000);
            reader = new BufferedReader(new InputStreamReader(control.getInputStream(),
                    StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(),
                    StandardCharsets.UTF_8));
            expect(read(), 220);
            String user = safe(username.isEmpty() ? "anonymous" : username);
            String response = command("USER " + user);
            if (code(response) == 331)
                response = command("PASS " + safe(password));
            expect(response, 230);
            expect(command("TYPE I"), 200);
            command("OPTS UTF8 ON");
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Rejects CR, LF and NUL so a value cannot end the command line early and add a second
     * command; null is rejected too.
     */
    public static String safe(String value) throws IOException {
        if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 ||
                value.indexOf('\0') >= 0)
            throw new IOException("قيمة اتصال غير صالحة");
        return value;
    }

    /**
     * Accepts only absolute paths of up to 1500 characters with no backslashes and no . or ..
     * segments, then collapses repeated slashes, so /games//x/ becomes /games/x/.
     */
    public static String path(String value) throws IOException {
        safe(value);
        if (value.length() > 1_500 || !value.startsWith("/") || value.indexOf('\\') >= 0)
            throw new IOException("المسار غير صالح");
        for (String part : value.split("/"))
            if (part.equals("..") || part.equals(".")) throw new IOException("المسار غير صالح");
        return value.replaceAll("/{2,}", "/");
    }

    /**
     * Parses the three-digit reply code, for example 226 from "226 Transfer complete"; shorter or
     * non-numeric replies raise an IOException.
     */
    private static int code(String value) throws IOException {
        if (value.length() < 3) throw new IOException("رد FTP غير مكتمل");
        try { return Integer.parseInt(value.substring(0, 3)); }
        catch (Exception exception) { throw new IOException("رد FTP غير صالح"); }
    }

    private static void expect(String value, int... accepted) throws IOException {
        int actual = code(value);
        for (int candidate : accepted) if (actual == candidate) return;
        throw new IOException("خادم FTP رفض العملية (" + actual + ")");
    }

    /**
     * A line such as "230-Welcome" opens a multi-line reply that ends at the first line starting
     * with the same code and a space, such as "230 Done". Only that last line is returned, and
     * more than 200 continuation lines fail.
     */
    private String read() throws IOException {
        String line = reader.readLine();
        if (line == null) throw new EOFException("انقطع اتصال FTP");
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            for (int index = 0; index < 200; index++) {
                String next = reader.readLine();
                if (next == null) throw new EOFException();
                if (next.startsWith(end)) return next;
            }
            throw new IOException("رد FTP طويل");
        }
        return line;
    }

    public String command(String value) throws IOException {
        writer.write(safe(value) + "\r\n");
        writer.flush();
        return read();
    }

    /**
     * Returns -1 when the server answers 550. Otherwise it requires 213 and parses the number
     * after the code, so "213 1048576" gives 1048576.
     */
    public long size(String remote) throws IOException {
        String response = command("SIZE " + path(remote));
        if (code(response) == 550) return -1;
        expect(response, 213);
        try { return Long.parseLong(response.substring(4).trim()); }
        catch (Exception exception) { throw new IOException("تعذرت قراءة حجم الملف البعيد"); }
    }

    /**
     * Tries EPSV first and takes the port from the parentheses, so (|||50123|) gives 50123. If
     * that fails or gives nothing, it falls back to PASV, whose last two numbers form the port:
     * (10,0,0,2,195,80) gives 195*256+80 = 50000. The address in the PASV reply is ignored, and
     * the control host is always used.
     */
    private Socket passive() throws IOException {
        String response = command("EPSV");
        int port = -1;
        if (code(response) == 229) {
            java.util.regex.Matcher match =
                    java.util.regex.Pattern.compile("\\(.*?([0-9]{1,5})[^0-9]\\)").matcher(response);
            if (match.find()) port = Integer.parseInt(match.group(1));
        }
        if (port <= 0) {
            response = command("PASV");
            expect(response, 227);
            java.util.regex.Matcher match = java.util.regex.Pattern.compile(
                    "\\((?:\\d+,){4}(\\d+),(\\d+)\\)").matcher(response);
            if (!match.find()) throw new IOException("تعذر فتح منفذ FTP السلبي");
            port = Integer.parseInt(match.group(1)) * 256 + Integer.parseInt(match.group(2));
        }
        if (port < 1 || port > 65535) throw new IOException("منفذ بيانات غير صالح");
        // Data reads time out after 15 seconds; the socket is stored in data so close can
        // interrupt it.
        Socket channel = new Socket();
        channel.connect(new java.net.InetSocketAddress(host, port), 8_000);
        channel.setSoTimeout(15_000);
        data = channel;
        return channel;
    }

    /**
     * Tries MLSD and falls back to LIST when it fails, then parses each line as MLSD facts, a Unix
     * ls line or a Windows DIR line, skipping lines it cannot read. Entries named . or .., and
     * names containing slashes, are dropped; a name with CR, LF or NUL throws; output stops at
     * 10000 entries.
     */
    public JSONArray list(String remote) throws Exception {
        String path = path(remote);
        String raw;
        try { raw = readData("MLSD " + path); }
        catch (IOException exception) { raw = readData("LIST " + path); }
        JSONArray output = new JSONArray();
        for (String line : raw.split("\r?\n")) {
            if (output.length() >= 10_000) break;
            String name = "";
            boolean directory = false;
            long size = 0;
            // For an MLSD line such as "type=file;size=42; name.bin", the facts come before the
            // first space and the name after it. cdir and pdir entries are skipped.
            if (line.matches("(?i)^.*type=[^;]+;.*")) {
                int split = line.indexOf(' ');
                if (split < 0) continue;
                String facts = line.substring(0, split).toLowerCase(java.util.Locale.ROOT);
                name = line.substring(split + 1);
                directory = facts.contains("type=dir;");
                if (facts.contains("type=cdir;") || facts.contains("type=pdir;")) continue;
                java.util.regex.Matcher sizeMatch =
                        java.util.regex.Pattern.compile("size=(\\d+);").matcher(facts);
                if (sizeMatch.find()) size = Long.parseLong(sizeMatch.group(1));
            } else {
                // Splitting into at most 9 fields keeps spaces inside the name: "-rw-r--r-- 1 u g
                // 42 Jan 1 10:00 my game.bin" gives name "my game.bin" and size 42.
                String[] unix = line.trim().split("\\s+", 9);
                if (unix.length == 9 && (unix[0].startsWith("d") || unix[0].startsWith("-"))) {
                    name = unix[8];
                    directory = unix[0].startsWith("d");
                    try { size = Long.parseLong(unix[4]); } catch (Exception ignored) {}
                } else {
                    // Matches DOS-style lines such as "01-02-24 10:00AM <DIR> Saves", where <DIR>
                    // marks a folder and a number is the size.
                    java.util.regex.Matcher windows = java.util.regex.Pattern.compile(
                            "^\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{1,2}:\\d{2}[AP]M\\s+(<DIR>|\\d+)\\s+(.+)$",
                            java.util.regex.Pattern.CASE_INSENSITIVE).matcher(line.trim());
                    if (!windows.find()) continue;
                    name = windows.group(2);
                    directory = windows.group(1).equalsIgnoreCase("<DIR>");
                    if (!directory) size = Long.parseLong(windows.group(1));
                }
            }
            if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) continue;
            safe(name);
            output.put(new org.json.JSONObject().put("name", name).put("directory", directory).put("size", size));
        }
        return output;
    }

    /**
     * Opens the data socket before sending the command, requires 125 or 150, then reads until the
     * server closes the connection; a body over 4194304 bytes fails. The socket is closed before
     * the final 226 or 250 reply is read, and the body is decoded as UTF-8.
     */
    private String readData(String command) throws IOException {
        Socket channel = passive();
        String response = command(command);
        try {
            expect(response, 125, 150);
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream input = channel.getInputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 4_194_304)
                    throw new IOException("المجلد كبير جداً للعرض");
                output.write(buffer, 0, read);
            }
            channel.close();
            expect(read(), 226, 250);
            return output.toString("UTF-8");
        } finally {
            try { channel.close(); } catch (Exception ignored) {}
            data = null;
        }
    }

    /**
     * Walks the path one prefix at a time, so /a/b tries CWD /a and then CWD /a/b. A CWD reply of
     * 400 or above leads to MKD and then CWD on that prefix. The control connection is left in the
     * deepest directory.
     */
    public void mkdirs(String remote) throws IOException {
        String path = path(remote);
        String current = "";
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            current += "/" + part;
            if (code(command("CWD " + current)) >= 400) {
                expect(command("MKD " + current), 257, 250);
                expect(command("CWD " + current), 250);
            }
        }
    }

    /**
     * Opens the data socket, sends REST when offset is positive, then STOR, and writes exactly
     * size bytes from input; the next bytes of input land at offset in the remote file. With
     * offset 1000 and size 500, it sends REST 1000 and reports progress up to 1500. If input ends
     * early, the upload throws.
     */
    public void upload(String remote, InputStream input, long offset, long size,
            Progress progress) throws Exception {
        String target = path(remote);
        Socket channel = passive();
        try {
            if (offset > 0) expect(command("REST " + offset), 350);
            expect(command("STOR " + target), 125, 150);
            OutputStream output = channel.getOutputStream();
            byte[] buffer = new byte[256 * 1024];
            long sent = 0;
            while (sent < size) {
                int read = input.read(buffer, 0,
                        (int) Math.min(buffer.length, size - sent));
                if (read < 0) throw new EOFException("انتهى الملف المحلي قبل الحجم المتوقع");
                output.write(buffer, 0, read);
                sent += read;
                progress.update(offset + sent);
            }
            output.flush();
            // Closing the data socket marks the end of the file for the server, which only then
            // sends the 226 or 250 completion reply.
            channel.close();
            expect(read(), 226, 250);
        } finally {
            try { channel.close(); } catch (Exception ignored) {}
            data = null;
        }
    }

    /**
     * Closes any active data socket first, which makes a transfer blocked in another thread fail,
     * then closes the control socket. Errors are ignored so both closes are always attempted.
     */
    @Override
    public void close() {
        try { if (data != null) data.close(); } catch (Exception ignored) {}
        try { control.close(); } catch (Exception ignored) {}
    }
}
