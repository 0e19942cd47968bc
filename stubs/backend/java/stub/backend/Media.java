package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Image helpers for the stand-in server: makes small PNG pictures (photos of the seeded users,
 * stickers) and reads the type and size of uploaded PNG or JPEG bytes.
 */
public final class Media {

    private Media() {
    }

    /**
     * A w x h RGB PNG: a diagonal two-colour pattern with a lighter disc in the middle, enough to
     * tell pictures apart on screen.
     */
    public static byte[] png(int w, int h, int rgb, int rgb2) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int cx = w / 2, cy = h / 2, r2 = (Math.min(w, h) / 3) * (Math.min(w, h) / 3);
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    int c = ((x + y) / Math.max(1, w / 8)) % 2 == 0 ? rgb : rgb2;
                    int dx = x - cx, dy = y - cy;
                    if (dx * dx + dy * dy < r2) {
                        c = mix(c, 0xffffff);
                    }
                    raw.write((c >> 16) & 0xff);
                    raw.write((c >> 8) & 0xff);
                    raw.write(c & 0xff);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream dos = new DeflaterOutputStream(z)) {
                dos.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(8);  // bit depth
            ihdr.write(2);  // colour type: RGB
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses "#rrggbb" (or "rrggbb"); anything else gives a grey. */
    public static int color(String s) {
        if (s != null) {
            String t = s.startsWith("#") ? s.substring(1) : s;
            if (t.matches("[0-9a-fA-F]{6}")) {
                return Integer.parseInt(t, 16);
            }
        }
        return 0x9e9e9e;
    }

    private static int mix(int a, int b) {
        int r = (((a >> 16) & 0xff) + ((b >> 16) & 0xff)) / 2;
        int g = (((a >> 8) & 0xff) + ((b >> 8) & 0xff)) / 2;
        int bl = ((a & 0xff) + (b & 0xff)) / 2;
        return (r << 16) | (g << 8) | bl;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    /** "image/png", "image/jpeg", "image/gif", "image/webp", or null when the bytes are none of these. */
    public static String contentType(byte[] b) {
        if (b == null || b.length < 4) return null;
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        return null;
    }

    /** {width, height} of PNG or JPEG bytes, or {0, 0} when unknown. */
    public static int[] size(byte[] b) {
        String type = contentType(b);
        if ("image/png".equals(type) && b.length >= 24) {
            return new int[]{readInt(b, 16), readInt(b, 20)};
        }
        if ("image/jpeg".equals(type)) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xff) != 0xff) {
                    i++;
                    continue;
                }
                int marker = b[i + 1] & 0xff;
                if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                    i += 2;
                    continue;
                }
                int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                boolean sof = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
                if (sof) {
                    int h = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
                    int w = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
                    return new int[]{w, h};
                }
                i += 2 + len;
            }
        }
        if ("image/gif".equals(type) && b.length >= 10) {
            return new int[]{(b[6] & 0xff) | ((b[7] & 0xff) << 8), (b[8] & 0xff) | ((b[9] & 0xff) << 8)};
        }
        return new int[]{0, 0};
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }
}
