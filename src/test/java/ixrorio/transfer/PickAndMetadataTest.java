/*
 * Builds minimal sample files byte by byte for each format the bridge recognises, writes them
 * under pick/ and checks the fields of the groups the bridge makes from them. The formats are
 * PS4/PS5 packages plain and wrapped, a PS3 package, containers with a UTF-16 title, an executable
 * header and an ISO 9660 image. put, be32 and le32 place bytes and 32-bit values at fixed offsets.
 * pick keys groups by name, so two groups with one name would hide each other.
 */
package ixrorio.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Sample files are written here, walked with DesktopMain.collect and picked as the window picks them. */
public class PickAndMetadataTest extends BridgeTestBase {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};

    static void put(byte[] b, int at, byte[] what) { System.arraycopy(what, 0, b, at, what.length); }
    /**
     * be32 writes the most significant byte first: 0x4D5307E6 becomes 4D 53 07 E6, while le32
     * writes E6 07 53 4D.
     */
    static void be32(byte[] b, int at, long v) { for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (24 - 8 * i)); }
    static void le32(byte[] b, int at, long v) { for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i)); }

    static byte[] sfo(String title, String id) {
        // The layout is a 20-byte header, two 16-byte index entries from 20 to 52, key names from
        // 52, and two 64-byte value slots from 68, hence 68 + 128 bytes.
        byte[] b = new byte[68 + 128];
        put(b, 0, "\0PSF".getBytes());
        // Offsets 8, 12 and 16 hold the key table start (52), the value table start (68) and the
        // entry count (2).
        le32(b, 8, 52); le32(b, 12, 68); le32(b, 16, 2);
        put(b, 52, "TITLE\0TITLE_ID\0".getBytes());
        String[] values = {title, id};
        for (int i = 0; i < 2; i++) {
            int p = 20 + i * 16;
            // The second key starts at 6 in the key table, just past "TITLE\0". Each stored length
            // counts the UTF-8 bytes plus a terminating zero, and each value must fit its 64-byte
            // slot.
            b[p] = (byte) (i * 6); b[p + 2] = 4; b[p + 3] = 2;
            le32(b, p + 4, values[i].getBytes(StandardCharsets.UTF_8).length + 1); le32(b, p + 8, 64); le32(b, p + 12, i * 64);
            put(b, 68 + i * 64, values[i].getBytes(StandardCharsets.UTF_8));
        }
        return b;
    }

    /** A PS4/PS5 package whose entry table holds the given id/payload pairs. */
    static byte[] cnt(Object... entries) {
        byte[] b = new byte[0x2000];
        put(b, 0, "\177CNT".getBytes());
        put(b, 0x40, "UP0000-CUSA00001_00-GAME000000000000".getBytes());
        // The entry count sits at 0x10 and the table start, 0x100, at 0x18. Each 32-byte entry
        // holds its id at +0, the payload offset at +0x10 and the payload length at +0x14.
        be32(b, 0x10, entries.length / 2); be32(b, 0x18, 0x100);
        for (int i = 0; i < entries.length / 2; i++) {
            byte[] payload = (byte[]) entries[2 * i + 1];
            be32(b, 0x100 + 32 * i, (Integer) entries[2 * i]); be32(b, 0x110 + 32 * i, 0x800 + 0x400 * i); be32(b, 0x114 + 32 * i, payload.length);
            // Payload i sits at 0x800 + 0x400 * i, so the second lands at 0xC00. Payloads must
            // stay within 0x400 bytes, and at most six fit in 0x2000.
            put(b, 0x800 + 0x400 * i, payload);
        }
        return b;
    }

    static byte[] stfs(String magic, String title) {
        byte[] b = new byte[0x1800];
        put(b, 0, magic.getBytes());
        // The title goes in as UTF-16BE at 0x411. The group is expected to show the word at 0x360
        // as title id 4D5307E6, and the PNG at 0x171a, with its length at 0x1712, gives hasCover.
        put(b, 0x411, title.getBytes(StandardCharsets.UTF_16BE));
        be32(b, 0x360, 0x4D5307E6L); be32(b, 0x344, 0x7000);
        be32(b, 0x1712, PNG.length); put(b, 0x171a, PNG);
        return b;
    }

    static byte[] xex() {
        byte[] b = new byte[0x200];
        put(b, 0, "XEX2".getBytes());
        // The title id expected from this file, 41560817, is the word at 0x10c, 12 bytes past the
        // 0x100 stored at 28.
        be32(b, 20, 1); be32(b, 24, 0x40006); be32(b, 28, 0x100); be32(b, 0x10c, 0x41560817L);
        return b;
    }

    static int record(byte[] b, int p, String name, int extent, int length) {
        // A record is 33 bytes plus the name, padded to an even length. "PS3_GAME" gives 33 + 8 +
        // 1 = 42, and "PARAM.SFO;1" gives 33 + 11 + 0 = 44.
        int len = 33 + name.length() + (name.length() + 1) % 2;
        // Only the little-endian halves of the extent (+2) and data length (+10) are filled. The
        // return value is the offset of the next record.
        b[p] = (byte) len; le32(b, p + 2, extent); le32(b, p + 10, length); b[p + 32] = (byte) name.length();
        put(b, p + 33, name.getBytes());
        return p + len;
    }

    /** ISO 9660: volume descriptor at sector 16, root at 18, PS3_GAME at 19, PARAM.SFO at 20, ICON0.PNG at 21. */
    static byte[] iso(byte[] sfo) {
        byte[] b = new byte[22 * 2048];
        put(b, 16 * 2048 + 1, "CD001".getBytes());
        // The root directory record starts at 156 in the descriptor, so its extent lands at 156 +
        // 2 = 158 (sector 18) and its length at 156 + 10 = 166.
        le32(b, 16 * 2048 + 158, 18); le32(b, 16 * 2048 + 166, 2048);
        record(b, 18 * 2048, "PS3_GAME", 19, 2048);
        // The inner call writes PARAM.SFO's record at the start of sector 19 and returns 19 * 2048
        // + 44. Subtracting and re-adding 19 * 2048 leaves that offset, where ICON0.PNG's record
        // follows.
        record(b, 19 * 2048 + record(b, 19 * 2048, "PARAM.SFO;1", 20, sfo.length) - 19 * 2048, "ICON0.PNG;1", 21, PNG.length);
        put(b, 20 * 2048, sfo); put(b, 21 * 2048, PNG);
        return b;
    }

    File write(String rel, byte[] data) throws Exception {
        File f = new File(temp.getRoot(), "pick/" + rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Picks everything under pick/ and returns the groups by name. */
    Map<String, JSONObject> pick() throws Exception {
        Map<String, JSONObject> byName = new HashMap<>();
        JSONArray groups = pickAll(new File(temp.getRoot(), "pick"));
        for (int i = 0; i < groups.length(); i++) byName.put(groups.getJSONObject(i).getString("name"), groups.getJSONObject(i));
        return byName;
    }

    void expect(JSONObject g, String titleId, String format, String deviceHint, boolean hasCover) {
        assertEquals(g.toString(), titleId + " " + format + " " + deviceHint + " " + hasCover,
            g.getString("titleId") + " " + g.getString("format") + " " + g.getString("deviceHint") + " " + g.getBoolean("hasCover"));
    }

    @Test
    public void everyFormatBranchGivesItsFields() throws Exception {
        write("a.pkg", cnt(0x1000, sfo("Sfo Game", "CUSA11111"), 0x1200, PNG));
        write("b.pkg", cnt(0x2000, "{\"titleId\":\"PPSA22222\",\"localizedParameters\":{\"en-US\":{\"titleName\":\"Json Game\"}}}".getBytes()));
        byte[] fih = new byte[0x3000];
        // The wrapper holds 0x1000 at 0x58, the offset where the inner package is copied. Its
        // group is expected under the inner title.
        put(fih, 0, "\177FIH".getBytes()); le32(fih, 0x58, 0x1000); put(fih, 0x1000, cnt(0x1000, sfo("Wrapped", "PPSA33333")));
        write("c.pkg", java.util.Arrays.copyOf(fih, 0x1000 + 0x2000));
        write("d.PKG", FtpJobsTest.ps3Pkg(0x200));
        write("e", stfs("CON ", "Live Title"));
        write("f.xex", xex());
        write("g.iso", iso(sfo("Disc Game", "BLUS44444")));
        // 40000 zero bytes carry no "CD001", so this ISO is listed by file name with no title id
        // or device hint.
        write("Plain.ISO", new byte[40000]);
        write("Other.bin", "data".getBytes());
        // Cut to 0x100 bytes, the package ends exactly where its entry table would begin.
        write("t.pkg", java.util.Arrays.copyOf(cnt(0x1000, sfo("Cut", "CUSA66666")), 0x100));
        write("u", "ab".getBytes());
        Map<String, JSONObject> g = pick();
        expect(g.get("Sfo Game"), "CUSA11111", "pkg", "PS4", true);
        // b.pkg's payload is JSON, read through titleName. PPSA ids are expected as PS5 and CUSA
        // ids as PS4.
        expect(g.get("Json Game"), "PPSA22222", "pkg", "PS5", false);
        expect(g.get("Wrapped"), "PPSA33333", "pkg", "PS5", false);
        expect(g.get("d"), "BLES01234", "pkg", "PS3", false);
        expect(g.get("Live Title"), "4D5307E6", "stfs", "XBOX 360", true);
        expect(g.get("f"), "41560817", "xex", "XBOX 360", false);
        expect(g.get("Disc Game"), "BLUS44444", "iso", "PS3", true);
        expect(g.get("Plain"), "", "iso", "", false);
        expect(g.get("Other.bin"), "", "unknown", "", false);
        assertEquals("embedded", g.get("Disc Game").getString("titleSource"));
        assertEquals("filename", g.get("Other.bin").getString("titleSource"));
        // A package cut before its entry table is still listed, from its file name, with a warning.
        assertTrue(g.get("t").has("warning"));
        expect(g.get("t"), "", "unknown", "", false);
        expect(g.get("u"), "", "unknown", "", false);
    }

    @Test
    public void foldersBecomeOneGroupPerGame() throws Exception {
        write("Saga/PS3_GAME/PARAM.SFO", sfo("Folder Game", "BLES55555"));
        write("Saga/PS3_GAME/ICON0.PNG", PNG);
        write("Saga/PS3_GAME/USRDIR/EBOOT.BIN", new byte[100]);
        write("Arcade/default.xex", xex());
        write("Arcade/media/a.bin", new byte[10]);
        write("Dlc/4D5307E6/00000002/pack", stfs("LIVE", "Map Pack"));
        write("Big.iso.0", new byte[10]);
        write("Big.iso.1", new byte[10]);
        write("cover.png", PNG);
        write("Solo.pkg", FtpJobsTest.ps3Pkg(0x200));
        Map<String, JSONObject> g = pick();
        // Ten files make five groups: the Saga, Arcade, Dlc, Big.iso and Solo groups. cover.png
        // alone forms none.
        assertEquals(g.keySet().toString(), 5, g.size());
        expect(g.get("Folder Game"), "BLES55555", "ps3-folder", "PS3", true);
        assertEquals(3, g.get("Folder Game").getInt("fileCount"));
        expect(g.get("Arcade"), "41560817", "xex-folder", "XBOX 360", false);
        assertEquals(2, g.get("Arcade").getInt("fileCount"));
        expect(g.get("Map Pack"), "4D5307E6", "content-folder", "XBOX 360", true);
        expect(g.get("Big.iso"), "", "split-iso", "PS3", false);
        // The split ISO's size is the sum of its two 10-byte parts.
        assertEquals(20, g.get("Big.iso").getLong("size"));
        expect(g.get("Solo"), "BLES01234", "pkg", "PS3", false);
    }

    @Test
    public void stateReportsSelectionAndCoverComesByGroupId() throws Exception {
        // This picker does nothing, so /pick leaves a selection open until selectionFailed ends
        // it. A second /pick meanwhile is refused with a message containing "open".
        Bridge waiting = new Bridge(folder -> {}, true);
        try {
            waiting.call("/pick", new JSONObject(), waiting.token());
            assertTrue(waiting.call("/state", new JSONObject(), waiting.token()).getBoolean("selectionPending"));
            try { waiting.call("/pick", new JSONObject(), waiting.token()); throw new AssertionError("second pick"); }
            catch (java.io.IOException e) { assertTrue(e.getMessage().contains("مفتوحة")); }
            waiting.selectionFailed("تم إلغاء اختيار الملفات");
            JSONObject state = waiting.call("/state", new JSONObject(), waiting.token());
            assertFalse(state.getBoolean("selectionPending"));
            assertEquals("تم إلغاء اختيار الملفات", state.getString("selectionError"));
        } finally {
            waiting.close();
        }
        write("cover.png", PNG);
        assertTrue(pick().isEmpty());
        // A selection holding no game file gives no groups and the error "no supported game files
        // in the selection".
        assertEquals("لم نجد ملفات ألعاب مدعومة داخل التحديد", call("/state", "{}").getString("selectionError"));
        write("a.pkg", cnt(0x1000, sfo("Sfo Game", "CUSA11111"), 0x1200, PNG));
        JSONObject game = pick().get("Sfo Game");
        // With includeGroups false the state has no groups key. The cover comes only through
        // /cover by group id, base64-encoded.
        assertFalse(call("/state", "{\"includeGroups\":false}").has("groups"));
        assertEquals(Bridge.base64(PNG), call("/cover", "{\"id\":\"" + game.getString("id") + "\"}").getString("cover"));
        refused("/cover", "{\"id\":\"nope\"}", "غير موجود");
    }
}
