// Part of the stand-in for Giphy's search API (see GiphyStandIn): draws the catalogue's pictures, each
// one plain solid shape on a plain ground, and writes them as real GIF (GIF89a, LZW) and WebP
// (lossless VP8L) files. JDK only; nothing is downloaded.
package stub.giphy;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Two-colour pictures (index 0 the ground, 1 the shape) and their GIF and WebP files. */
final class Images {

    enum Shape { CIRCLE, SQUARE, TRIANGLE }

    private Images() {
    }

    /** width x height indexes: 1 inside the shape, 0 outside. */
    static byte[] draw(Shape shape, int width, int height) {
        byte[] pixels = new byte[width * height];
        double cx = (width - 1) / 2.0, cy = (height - 1) / 2.0;
        double r = Math.min(width, height) * 0.4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean in;
                switch (shape) {
                    case CIRCLE:
                        in = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
                        break;
                    case SQUARE:
                        in = Math.abs(x - cx) <= r && Math.abs(y - cy) <= r;
                        break;
                    default: // apex up, base at the bottom of the square of side 2r
                        double t = (y - (cy - r)) / (2 * r);
                        in = t >= 0 && t <= 1 && Math.abs(x - cx) <= t * r;
                }
                pixels[y * width + x] = (byte) (in ? 1 : 0);
            }
        }
        return pixels;
    }

    /**
     * A one-frame GIF89a with the colours {@code ground} and {@code shape} (0xRRGGBB); with
     * {@code transparent} the ground is the transparent index, as in a sticker.
     */
    static byte[] gif(byte[] pixels, int width, int height, int ground, int shape, boolean transparent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        le16(out, width);
        le16(out, height);
        out.write(0xF1); // global colour table of 4 entries, 8 bits per primary
        out.write(0);    // background index
        out.write(0);    // no aspect ratio
        int[] colours = {ground, shape, 0, 0};
        for (int c : colours) {
            out.write(c >> 16 & 0xFF); out.write(c >> 8 & 0xFF); out.write(c & 0xFF);
        }
        // graphic control extension: no delay, index 0 transparent for stickers
        out.write(0x21); out.write(0xF9); out.write(4); out.write(transparent ? 1 : 0);
        le16(out, 0); out.write(0); out.write(0);
        // image descriptor: the whole screen, no local table, not interlaced
        out.write(0x2C); le16(out, 0); le16(out, 0); le16(out, width); le16(out, height); out.write(0);
        byte[] data = lzw(pixels, 2);
        out.write(2);
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            out.write(n);
            out.write(data, i, n);
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    /** GIF's variable-length LZW, codes packed least significant bit first. */
    private static byte[] lzw(byte[] pixels, int minCodeSize) {
        Bits bits = new Bits();
        int clear = 1 << minCodeSize, end = clear + 1;
        Map<Integer, Integer> table = new HashMap<>();
        int next = clear + 2, size = minCodeSize + 1;
        bits.write(clear, size);
        int prefix = pixels[0];
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i];
            Integer code = table.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, size);
            // the decoder adds each entry one code later; it widens its codes when its next free
            // entry reaches 1 << size, which is the state here right after writing
            if (next >= 1 << size && size < 12) size++;
            if (next < 4096) {
                table.put(prefix << 8 | k, next++);
            } else {
                bits.write(clear, size);
                table.clear();
                next = clear + 2;
                size = minCodeSize + 1;
            }
            prefix = k;
        }
        bits.write(prefix, size);
        if (next >= 1 << size && size < 12) size++;
        bits.write(end, size);
        return bits.toByteArray();
    }

    /**
     * A lossless WebP (RIFF "WEBP", chunk "VP8L") of the same picture, colours 0xAARRGGBB. Each
     * channel that differs between the two colours is coded with a two-symbol prefix code (one bit
     * a pixel), a channel they share with a one-symbol code (no bits).
     */
    static byte[] webp(byte[] pixels, int width, int height, int ground, int shape) {
        Bits bits = new Bits();
        bits.write(0x2F, 8);
        bits.write(width - 1, 14);
        bits.write(height - 1, 14);
        bits.write((ground >>> 24) != 0xFF || (shape >>> 24) != 0xFF ? 1 : 0, 1);
        bits.write(0, 3); // version
        bits.write(0, 1); // no transform
        bits.write(0, 1); // no colour cache
        bits.write(0, 1); // no meta prefix codes
        int[] shifts = {8, 16, 0, 24}; // green, red, blue, alpha
        for (int shift : shifts) {
            int a = ground >>> shift & 0xFF, b = shape >>> shift & 0xFF;
            bits.write(1, 1); // simple code
            if (a == b) {
                bits.write(0, 1); // one symbol
                bits.write(1, 1); // of 8 bits
                bits.write(a, 8);
            } else {
                bits.write(1, 1); // two symbols, each of code length 1: the smaller one is 0
                bits.write(1, 1);
                bits.write(Math.min(a, b), 8);
                bits.write(Math.max(a, b), 8);
            }
        }
        bits.write(1, 1); // distance code: simple, one symbol of 1 bit, 0
        bits.write(0, 1);
        bits.write(0, 1);
        bits.write(0, 1);
        for (byte p : pixels) {
            int colour = p == 0 ? ground : shape;
            for (int shift : shifts) {
                int a = ground >>> shift & 0xFF, b = shape >>> shift & 0xFF;
                if (a != b) bits.write((colour >>> shift & 0xFF) == Math.max(a, b) ? 1 : 0, 1);
            }
        }
        byte[] vp8l = bits.toByteArray();
        int padded = vp8l.length + (vp8l.length & 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le32(out, 4 + 8 + padded);
        out.write('W'); out.write('E'); out.write('B'); out.write('P');
        out.write('V'); out.write('P'); out.write('8'); out.write('L');
        le32(out, vp8l.length);
        out.write(vp8l, 0, vp8l.length);
        if ((vp8l.length & 1) != 0) out.write(0);
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, v >>> 16);
    }

    /** Bits packed least significant first, as both formats read them. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private long buffer;
        private int count;

        void write(int value, int n) {
            buffer |= (long) (value & ((1 << n) - 1)) << count;
            count += n;
            while (count >= 8) {
                out.write((int) (buffer & 0xFF));
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                out.write((int) (buffer & 0xFF));
                buffer = 0;
                count = 0;
            }
            return out.toByteArray();
        }
    }
}
