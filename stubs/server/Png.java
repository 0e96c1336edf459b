// Replacement for the app's server: image work (PNG writer, captcha and catalogue pictures, thumbnails, media sniffing).
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

final class Png {
    private Png() {
    }

    /** 5x7 digit glyphs, one int per row, bit 4 is the leftmost pixel. */
    private static final int[][] DIGITS = {
            {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
            {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
            {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
            {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
            {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}};

    /** Encodes an RGB pixel array (0xRRGGBB per pixel, row by row) as a PNG file. */
    static byte[] encode(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    int p = rgb[y * w + x];
                    z.write(p >> 16 & 0xFF);
                    z.write(p >> 8 & 0xFF);
                    z.write(p & 0xFF);
                }
            }
            z.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** Draws the digits of text (scale 4) on a light background crossed by a few random lines. */
    static byte[] captcha(String text, long seed) {
        int scale = 4, w = text.length() * 6 * scale + 2 * scale * 2, h = 7 * scale + 4 * scale;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xF0F0E0);
        Random r = new Random(seed);
        for (int i = 0; i < text.length(); i++) {
            int[] g = DIGITS[text.charAt(i) - '0'];
            int ox = 2 * scale + i * 6 * scale, oy = 2 * scale + r.nextInt(scale + 1) - scale / 2;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((g[row] >> (4 - col) & 1) != 0) {
                        fill(px, w, h, ox + col * scale, oy + row * scale, scale, scale, 0x203060);
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            int x0 = r.nextInt(w), y0 = r.nextInt(h), x1 = r.nextInt(w), y1 = r.nextInt(h);
            for (int s = 0; s <= 100; s++) {
                int x = x0 + (x1 - x0) * s / 100, y = y0 + (y1 - y0) * s / 100;
                fill(px, w, h, x, y, 1, 1, 0x806040);
            }
        }
        return encode(w, h, px);
    }

    /** A filled disc of the given colour on white: the picture of a catalogue entry. */
    static byte[] disc(int size, int color) {
        int[] px = new int[size * size];
        double c = (size - 1) / 2.0, r2 = (size * 0.42) * (size * 0.42);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - c, dy = y - c;
                px[y * size + x] = dx * dx + dy * dy <= r2 ? color : 0xFFFFFF;
            }
        }
        return encode(size, size, px);
    }

    /** A dark frame with a light play triangle: the preview of a video that has no decoder here. */
    static byte[] videoPreview(int w, int h) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0x202020);
        for (int y = h / 4; y < h * 3 / 4; y++) {
            int half = Math.min(y - h / 4, h * 3 / 4 - y);
            for (int x = w / 2 - h / 6; x < w / 2 - h / 6 + half; x++) {
                px[y * w + x] = 0xE0E0E0;
            }
        }
        return encode(w, h, px);
    }

    private static void fill(int[] px, int w, int h, int x, int y, int fw, int fh, int color) {
        for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++) {
            for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) {
                px[j * w + i] = color;
            }
        }
    }

    /** MIME type from the file's first bytes, or null when it is no image format we know. */
    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E'
                && b[10] == 'B' && b[11] == 'P') return "image/webp";
        if (b.length > 2 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return null;
    }

    /**
     * Scales an image down so its longer side is at most max pixels, as PNG. Returns null when
     * the JDK cannot decode it (the caller then serves the original).
     */
    static byte[] thumbnail(byte[] data, int max) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            double f = Math.min(1.0, (double) max / Math.max(w, h));
            int tw = Math.max(1, (int) Math.round(w * f)), th = Math.max(1, (int) Math.round(h * f));
            BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, tw, th, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Duration in whole seconds from an MP4/3GP file's movie header (mvhd), or 0 if absent. */
    static int mp4Seconds(byte[] b) {
        return mp4Seconds(b, 0, b.length);
    }

    private static int mp4Seconds(byte[] b, int from, int to) {
        int p = from;
        while (p + 8 <= to) {
            long size = u32(b, p);
            String type = new String(b, p + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && p + 16 <= to) {
                size = (u32(b, p + 8) << 32) | u32(b, p + 12);
                header = 16;
            } else if (size == 0) {
                size = to - p;
            }
            if (size < header || p + size > to) return 0;
            int body = p + header;
            if ("moov".equals(type)) return mp4Seconds(b, body, (int) (p + size));
            if ("mvhd".equals(type) && body + 32 <= to) {
                int version = b[body] & 0xFF;
                long scale, duration;
                if (version == 1) {
                    scale = u32(b, body + 20);
                    duration = (u32(b, body + 24) << 32) | u32(b, body + 28);
                } else {
                    scale = u32(b, body + 12);
                    duration = u32(b, body + 16);
                }
                return scale == 0 ? 0 : (int) Math.round((double) duration / scale);
            }
            p += (int) size;
        }
        return 0;
    }

    private static long u32(byte[] b, int p) {
        return ((b[p] & 0xFFL) << 24) | ((b[p + 1] & 0xFFL) << 16) | ((b[p + 2] & 0xFFL) << 8) | (b[p + 3] & 0xFFL);
    }
}
