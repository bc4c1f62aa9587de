import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源读取：当前资源集（profile）里的文件与图片
 */
public final class ResourceLoader {

    /**
     * The folder of the jar that readResource reads from, set by loadProfile.
     */
    private static String profilePath = "/";

    public static final void loadProfile(String name) {
        profilePath = "/" + name + "/";
    }

    /**
     * Returns the whole named file of the current profile. A missing file throws.
     */
    public static final byte[] readResource(String name) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(profilePath + name);
        if (in == null) throw new IOException("no resource " + profilePath + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Makes the Image of the PNG that data holds from index start. A non-zero offset first
     * rotates the PLTE palette: entry i takes the colour of entry (i + offset) mod n.
     */
    public static final Image loadImage(byte[] data, int start, int offset) {
        if (offset != 0) rotatePalette(data, start, offset);
        return Image.createImage(data, start, data.length - start);
    }

    // Chunks follow the 8-byte signature: a big-endian length, a 4-byte type, the data, then a
    // CRC over type and data.
    private static void rotatePalette(byte[] data, int start, int offset) {
        int pos = start + 8;
        while (pos + 8 <= data.length) {
            int len = MainCanvas.readInt(data, pos);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                int n = len / 3;
                byte[] palette = new byte[len];
                System.arraycopy(data, pos + 8, palette, 0, len);
                for (int i = 0; i < n; i++)
                    System.arraycopy(palette, (i + offset) % n * 3, data, pos + 8 + i * 3, 3);
                MainCanvas.writeInt(crc(data, pos + 4, len + 4), data, pos + 8 + len);
                return;
            }
            pos += len + 12;
        }
    }

    private static int crc(byte[] data, int from, int count) {
        int c = 0xFFFFFFFF;
        for (int i = from; i < from + count; i++) {
            c ^= data[i] & 255;
            for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
        }
        return ~c;
    }
}
