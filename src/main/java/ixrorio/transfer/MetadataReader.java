/*
 * Identifies a game package or disc image from its leading bytes and builds a JSON summary with
 * name, title id, format, device hint and, when found, a base64 PNG cover. inspect starts from
 * filename-derived defaults made by base, reads a header window through the Source callback, and
 * branches on the first four bytes; each branch overwrites only the fields it can recover. Every
 * byte fetch goes through read, which bounds the request against the source size. SFO tables found
 * in packages and ISO images are parsed by sfo and merged by apply.
 */
package ixrorio.transfer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MetadataReader {

  /**
   * open must return a stream positioned at the given byte offset; read always closes it after one
   * use.
   */
  public interface Source {
    String name();
    String relative();
    long size();
    InputStream open(long offset) throws Exception;
  }

  /**
   * Returns the defaults unchanged when the source is shorter than four bytes or no branch
   * recognises it; read errors propagate everywhere except the ISO branch, which swallows them.
   */
  public static JSONObject inspect(Source src) throws Exception {
    JSONObject out = base(src);
    if (src.size() < 4) return out;
    // A 300-byte file yields a 300-byte h; larger files are capped at 0x600 bytes.
    int readSize = (int) Math.min(src.size(), 0x600);
    byte[] h = read(src, 0, readSize);
    String magic = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
    long pkgOff = 0;

    // Wrapper header: the actual package starts at the offset stored at 0x58
    if (magic.equals("\177FIH")) {
      if (h.length < 96) return out;
      // The 96-byte check guarantees bytes 88..95 exist; from here on, package offsets are
      // relative to pkgOff.
      pkgOff = ByteBuffer.wrap(h, 88, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
      out.put("deviceHint", "PS5");
      // A full 0x600-byte header must fit after the inner offset; a 0x10000-byte source allows
      // offsets up to 0xFA00.
      if (pkgOff <= 0 || pkgOff > src.size() - 0x600) return out;
      h = read(src, pkgOff, 0x600);
      magic = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
    }

    if (magic.equals("\177CNT")) {
      out.put("format", "pkg");
      // Keeps the PS5 hint that the wrapper branch already set.
      if (out.getString("deviceHint").isEmpty()) out.put("deviceHint", "PS4");
      String txt = text(h, 0x40, 48, StandardCharsets.US_ASCII);
      Matcher id = Pattern.compile("(?:CUSA|PPSA)[0-9]{5}").matcher(txt);
      if (id.find()) out.put("titleId", id.group());
      // Big-endian entry count and table offset; 32-byte entries with count capped at 65,536 keep
      // the table read at most 2 MiB, under read's 4 MiB limit.
      long count = u32(h, 0x10, false);
      long table = u32(h, 0x18, false);
      if (count == 0 || count > 65_536) return out;
      byte[] entries = read(src, pkgOff + table, (int) count * 32);
      for (int i = 0; i < count; i++) {
        int p = i * 32;
        long entryId = u32(entries, p, false);
        long flags = u32(entries, p + 8, false);
        long off = u32(entries, p + 16, false);
        long size = u32(entries, p + 20, false);
        // Entries with the high flag bit set, empty entries and entries over 2 MiB are skipped, so
        // each payload read stays bounded.
        if ((flags & 0x8000_0000L) != 0 || size == 0 || size > 2 * 1024 * 1024) continue;
        // 0x1000: param.sfo, 0x2000: param.json, 0x1200: icon0.png
        if (entryId == 0x1000) {
          apply(out, sfo(read(src, pkgOff + off, (int) size)));
        } else if (entryId == 0x2000) {
          JSONObject json = new JSONObject(new String(read(src, pkgOff + off, (int) size), StandardCharsets.UTF_8));
          JSONObject localized = json.optJSONObject("localizedParameters");
          JSONObject en = localized == null ? null : localized.optJSONObject("en-US");
          String title = en == null ? "" : en.optString("titleName");
          // Only the en-US title is used; entries are applied in table order, so a later entry
          // overwrites fields from an earlier one.
          if (!title.isEmpty()) out.put("name", title).put("titleSource", "embedded");
          String titleId = json.optString("titleId");
          if (!titleId.isEmpty()) out.put("titleId", titleId);
          out.put("deviceHint", "PS5");
        } else if (entryId == 0x1200) {
          byte[] png = read(src, pkgOff + off, (int) size);
          if (png(png)) out.put("cover", Bridge.base64(png));
        }
      }
      return out;
    }

    if (magic.equals("\177PKG")) {
      out.put("format", "pkg").put("deviceHint", "PS3");
      // The first run of four capitals and five digits in the 48 bytes at 0x30 wins.
      String txt = text(h, 0x30, 48, StandardCharsets.US_ASCII);
      Matcher id = Pattern.compile("[A-Z]{4}[0-9]{5}").matcher(txt);
      if (id.find()) out.put("titleId", id.group());
      return out;
    }

    if (magic.equals("LIVE") || magic.equals("PIRS") || magic.equals("CON ")) {
      out.put("format", "stfs").put("deviceHint", "XBOX 360");
      // Rereads from the start with a larger window, independent of h.
      byte[] h2 = read(src, 0, (int) Math.min(src.size(), 0x971a));
      if (h2.length > 0x491) {
        // 256 UTF-16BE bytes give at most 128 characters, cut at the first NUL.
        String title = text(h2, 0x411, 256, StandardCharsets.UTF_16BE);
        if (!title.isEmpty()) out.put("name", title).put("titleSource", "embedded");
        // Ids are printed as eight uppercase hex digits, e.g. 0x0000ABCD becomes "0000ABCD".
        out.put("titleId", String.format(Locale.ROOT, "%08X", u32(h2, 0x360, false)))
           .put("contentType", String.format(Locale.ROOT, "%08X", u32(h2, 0x344, false)));
      }
      if (h2.length > 0x171a) {
        long size = u32(h2, 0x1712, false);
        // The length at 0x1712 is capped at 16 KiB and the image must lie entirely inside h2.
        if (size > 0 && size <= 16 * 1024 && 0x171a + size <= h2.length) {
          byte[] png = Arrays.copyOfRange(h2, 0x171a, 0x171a + (int) size);
          if (png(png)) out.put("cover", Bridge.base64(png));
        }
      }
      return out;
    }

    if (magic.equals("XEX2")) {
      out.put("format", "xex").put("deviceHint", "XBOX 360");
      long count = u32(h, 20, false);
      // At most 64 eight-byte entries starting at offset 24 must fit in h; 64 entries need 536
      // bytes.
      if (count > 64 || 24 + count * 8 > h.length) return out;
      for (int i = 0; i < count; i++) {
        int p = 24 + i * 8;
        // Optional header holding the execution info
        if (u32(h, p, false) == 0x0004_0006) {
          // The matching entry's value is used as an absolute file offset; the id is the
          // big-endian word at 12 of that block, and only the first match counts.
          byte[] exec = read(src, u32(h, p + 4, false), 24);
          out.put("titleId", String.format(Locale.ROOT, "%08X", u32(exec, 12, false)));
          break;
        }
      }
      return out;
    }

    // Chosen by file extension alone, since no magic at offset 0 identified the file.
    if (src.name().toLowerCase(Locale.ROOT).endsWith(".iso")) {
      out.put("format", "iso");
      try {
        // Primary volume descriptor at sector 16
        byte[] vd = read(src, 16L * 2048, 2048);
        if (!new String(vd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) return out;
        // Reads the little-endian halves of the root directory's extent and length.
        long[] dir = isoFind(src, u32(vd, 158, true), u32(vd, 166, true), "PS3_GAME");
        if (dir == null) return out;
        out.put("deviceHint", "PS3");
        long[] sfo = isoFind(src, dir[0], dir[1], "PARAM.SFO");
        // isoFind returns {sector, length}, so the sector is multiplied by 2048 for a byte offset.
        if (sfo != null && sfo[1] <= 1024 * 1024) apply(out, sfo(read(src, sfo[0] * 2048, (int) sfo[1])));
        long[] icon = isoFind(src, dir[0], dir[1], "ICON0.PNG");
        if (icon != null && icon[1] <= 2 * 1024 * 1024) {
          byte[] png = read(src, icon[0] * 2048, (int) icon[1]);
          if (png(png)) out.put("cover", Bridge.base64(png));
        }
      } catch (Exception ignored) {
      }
    }
    return out;
  }

  static JSONObject base(Source src) throws Exception {
    // Strips a case-insensitive .pkg, .iso or .xex suffix, e.g. "Game.PKG" becomes "Game"; every
    // key exists so later getString calls succeed.
    return new JSONObject()
        .put("name", src.name().replaceFirst("(?i)\\.(pkg|iso|xex)$", ""))
        .put("titleId", "")
        .put("format", "unknown")
        .put("deviceHint", "")
        .put("titleSource", "filename");
  }

  static Map<String, String> sfo(byte[] b) throws Exception {
    Map<String, String> out = new HashMap<>();
    // Anything shorter than the 20-byte header or lacking the 0,'P','S','F' start yields an empty
    // map.
    if (b.length < 20 || b[0] != 0 || b[1] != 'P' || b[2] != 'S' || b[3] != 'F') return out;
    // Little-endian key table offset, data table offset and count; 16-byte entries follow the
    // header.
    long keys = u32(b, 8, true), data = u32(b, 12, true), count = u32(b, 16, true);
    if (count > 4096 || 20 + count * 16 > b.length) return out;
    for (int i = 0; i < count; i++) {
      int p = 20 + i * 16;
      // Offsets are relative to their tables; entries pointing outside the buffer are skipped, not
      // fatal.
      long keyPos = keys + u16(b, p), dataPos = data + u32(b, p + 12, true);
      long size = u32(b, p + 4, true);
      if (keyPos >= b.length || dataPos > b.length || size > b.length - dataPos) continue;
      // Keys are read from at most 128 bytes; only format 0x0204 or 0x0004 entries are stored, and
      // a repeated key keeps the last value.
      String key = text(b, (int) keyPos, Math.min(128, b.length - (int) keyPos), StandardCharsets.UTF_8);
      // Only UTF-8 string entries
      if (u16(b, p + 2) == 0x0204 || u16(b, p + 2) == 0x0004)
        out.put(key, text(b, (int) dataPos, (int) size, StandardCharsets.UTF_8));
    }
    return out;
  }

  static void apply(JSONObject out, Map<String, String> sfo) throws Exception {
    // TITLE replaces the name only when non-empty, but a present TITLE_ID is applied even if
    // empty.
    String title = sfo.get("TITLE");
    String id = sfo.get("TITLE_ID");
    if (title != null && !title.isEmpty()) out.put("name", title).put("titleSource", "embedded");
    if (id != null) out.put("titleId", id);
  }

  static long[] isoFind(Source src, long start, long size, String want) throws Exception {
    if (size < 0 || size > 1024 * 1024) return null;
    byte[] b = read(src, start * 2048, (int) size);
    for (int p = 0; p < b.length; ) {
      // The first byte of each directory record is its length.
      int len = b[p] & 255;
      // Records never cross sector boundaries; zero length means skip to next sector
      if (len == 0) { p = (p / 2048 + 1) * 2048; continue; }
      // A short or overrunning record ends the search with null.
      if (len < 34 || p + len > b.length) return null;
      int name = b[p + 32] & 255;
      // The ";1" version suffix is removed before a case-insensitive compare, so "PARAM.SFO;1"
      // matches; extent and length come from offsets 2 and 10.
      if (33 + name <= len && text(b, p + 33, name, StandardCharsets.US_ASCII).replaceFirst(";[0-9]+$", "").equalsIgnoreCase(want))
        return new long[]{u32(b, p + 2, true), u32(b, p + 10, true)};
      p += len;
    }
    return null;
  }

  static byte[] read(Source src, long off, int len) throws Exception {
    // Writing len > size - off avoids overflowing off + len; off <= size keeps that difference
    // non-negative.
    if (off < 0 || len < 0 || len > 4 * 1024 * 1024 || off > src.size() || len > src.size() - off)
      throw new IOException("بيانات ملف غير صالحة");
    byte[] b = new byte[len];
    try (InputStream in = src.open(off)) {
      // InputStream.read may return fewer bytes, so it loops; an early end of stream throws.
      for (int done = 0; done < len; ) {
        int r = in.read(b, done, len - done);
        if (r < 0) throw new EOFException();
        done += r;
      }
    }
    return b;
  }

  static boolean png(byte[] b) {
    // Checks only the first four signature bytes and a size of 8 bytes to 512 KiB.
    return b != null && b.length >= 8 && b.length <= 512 * 1024
        && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
  }

  static long u32(byte[] b, int p, boolean little) {
    // Out-of-range positions yield 0 instead of throwing, so truncated headers read as zero
    // fields.
    if (p < 0 || p + 4 > b.length) return 0;
    return little
        ? (b[p] & 255L) | ((b[p + 1] & 255L) << 8) | ((b[p + 2] & 255L) << 16) | ((b[p + 3] & 255L) << 24)
        : ((b[p] & 255L) << 24) | ((b[p + 1] & 255L) << 16) | ((b[p + 2] & 255L) << 8) | (b[p + 3] & 255L);
  }

  static int u16(byte[] b, int p) {
    // Little-endian, e.g. bytes 04 02 give 0x0204.
    return (b[p] & 255) | ((b[p + 1] & 255) << 8);
  }

  static String text(byte[] b, int p, int length, Charset cs) {
    // The length is clipped to the buffer, and the text is cut at the first NUL and trimmed.
    if (p < 0 || p > b.length) return "";
    int n = Math.min(length, b.length - p);
    String s = new String(b, p, n, cs);
    int z = s.indexOf('\0');
    return (z < 0 ? s : s.substring(0, z)).trim();
  }
}
