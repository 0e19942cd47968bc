// Part of the stand-in for the sign-in services' servers (Facebook's Graph API, VK's API): the
// photos of its users, small PNGs made with the JDK alone (no AWT).
package stub.social;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** An RGB PNG of one size, filled with a colour chosen by a seed, with a lighter band across it. */
final class Png {

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private Png() {
    }

    static byte[] solid(int width, int height, int seed) throws IOException {
        String key = width + "x" + height + "/" + seed;
        byte[] cached = CACHE.get(key);
        if (cached != null) return cached;
        int r = 60 + (seed & 0x7f), g = 60 + ((seed >> 8) & 0x7f), b = 60 + ((seed >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                boolean band = y >= height * 2 / 5 && y < height * 3 / 5;
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (band ? r + 60 : r);
                    row[2 + x * 3] = (byte) (band ? g + 60 : g);
                    row[3 + x * 3] = (byte) (band ? b + 60 : b);
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        byte[] bytes = png.toByteArray();
        CACHE.put(key, bytes);
        return bytes;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
