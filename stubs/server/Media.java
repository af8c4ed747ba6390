package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the files on the app's content server: makes the bytes of the images, tracks,
 * zips and APKs that the server's answers point at. Every maker is deterministic, so the same
 * name always gives the same bytes (and the same SHA-256).
 */
class Media {

    /** Fixed entry time of every zip entry (2024-01-01), so a zip's bytes never change. */
    private static final long ZIP_TIME = 1704067200000L;

    /**
     * A w x h RGB PNG: a two-colour diagonal band pattern whose colours come from the seed.
     */
    static byte[] png(int w, int h, int seed) {
        int r1 = 40 + (seed & 0x7f), g1 = 40 + ((seed >> 7) & 0x7f), b1 = 40 + ((seed >> 14) & 0x7f);
        int r2 = 255 - r1 / 2, g2 = 255 - g1 / 2, b2 = 255 - b1 / 2;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                boolean band = ((x + y) / 24) % 2 == 0;
                raw.write(band ? r1 : r2);
                raw.write(band ? g1 : g2);
                raw.write(band ? b1 : b2);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_COMPRESSION))) {
            raw.writeTo(z);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(8); // bit depth
        ihdr.write(2); // colour type: RGB
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * An MP3 of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, each 417 bytes and
     * 26 ms long; all-zero side info and main data decode as silence.
     */
    static byte[] mp3(int frames) {
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** One second of silence as a WAV file: 8 kHz, 8-bit, mono. */
    static byte[] wav() {
        int n = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        int32le(out, 36 + n);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        int32le(out, 16);
        out.write(1); out.write(0);       // PCM
        out.write(1); out.write(0);       // mono
        int32le(out, 8000);               // sample rate
        int32le(out, 8000);               // byte rate
        out.write(1); out.write(0);       // block align
        out.write(8); out.write(0);       // bits per sample
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        int32le(out, n);
        for (int i = 0; i < n; i++)
            out.write(128);
        return out.toByteArray();
    }

    private static void int32le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    /**
     * Stand-in bytes for a video file: an ISO media "ftyp" box followed by a "free" box. Players
     * get a well-formed header but no playable track; the size is what downloads measure.
     */
    static byte[] video(int size) {
        byte[] out = new byte[size];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, out, 0, head.length);
        int free = size - head.length;
        out[24] = (byte) (free >>> 24);
        out[25] = (byte) (free >>> 16);
        out[26] = (byte) (free >>> 8);
        out[27] = (byte) free;
        out[28] = 'f';
        out[29] = 'r';
        out[30] = 'e';
        out[31] = 'e';
        return out;
    }

    /** A zip of the given entries: names[i] holds contents[i]. */
    static byte[] zip(String[] names, byte[][] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = new ZipEntry(names[i]);
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(contents[i]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A small APK-shaped zip (a manifest naming the file and an empty dex), not installable code. */
    static byte[] apk(String name) {
        String manifest = "<manifest package=\"app.com\" file=\"" + name + "\"/>\n";
        byte[] dex = "dex\n035\0".getBytes(StandardCharsets.US_ASCII);
        return zip(new String[]{"AndroidManifest.xml", "classes.dex"},
                new byte[][]{manifest.getBytes(StandardCharsets.UTF_8), dex});
    }

    /** The SHA-256 of the bytes as upper-case hex, the form Splash compares. */
    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Size as the link rows show it, e.g. "48 KB". */
    static String sizeText(int bytes) {
        if (bytes >= 1024 * 1024)
            return String.format("%.1f MB", bytes / 1048576.0);
        return ((bytes + 1023) / 1024) + " KB";
    }

    /** Gregorian to Jalali (solar hijri) date: {year, month, day}. */
    static int[] jalali(int gy, int gm, int gd) {
        int[] monthDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        int days = 355666 + (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + monthDays[gm - 1];
        int jy = -1595 + (33 * (days / 12053));
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        if (days < 186)
            return new int[]{jy, 1 + days / 31, 1 + days % 31};
        return new int[]{jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30};
    }

    /** ASCII digits to Persian digits, for text the server composes. */
    static String persianDigits(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray())
            out.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + (c - '0')) : c);
        return out.toString();
    }
}
