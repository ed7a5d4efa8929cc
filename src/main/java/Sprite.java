import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture made of frame tables. A table is read from a data resource as a list of frames, each
 * a count and then five shorts per rectangle (id, x, y, width, height); x and y are relative to
 * the pivot, the point the sprite is drawn at. The image with the same resource id fills the
 * rectangles. A loaded table keeps a small header in front of the frames: the resource id (two
 * shorts), the frame count and the start of each frame, so getOffset points at a frame's count.
 */
public class Sprite {

    /** Images by resource id, shared by every sprite that uses the same table. */
    private static final Hashtable images = new Hashtable();

    /** Frame time of animated sprites, in milliseconds. */
    private static final int FRAME_TIME = 150;

    /** The current frame within the current table. */
    public int sequence;

    private short[][] tables;
    private int table;
    private boolean animated;
    private int time;

    public Sprite(short[] data, boolean animated) {
        this(new short[][] { data }, animated);
    }

    public Sprite(short[][] tables, boolean animated) {
        this.tables = tables;
        this.animated = animated;
    }

    // ---- loading ----

    /** Reads the frame table with this resource id. */
    public static short[] loadData(int id) {
        short[] shorts = new short[64];
        int count = 0;
        try {
            DataInputStream in = Platform.openResource(id);
            try {
                while (true) {
                    short value = in.readShort();
                    if (count == shorts.length) {
                        short[] grown = new short[count << 1];
                        System.arraycopy(shorts, 0, grown, 0, count);
                        shorts = grown;
                    }
                    shorts[count++] = value;
                }
            } catch (EOFException end) {
                // the whole resource has been read
            } finally {
                in.close();
            }
        } catch (Exception e) {
            count = 0;
        }

        // count the frames, then build the header and copy the frames after it
        int frames = 0;
        for (int i = 0; i < count; i += 1 + 5 * shorts[i]) {
            frames++;
        }
        if (frames == 0) {
            shorts[0] = 0;
            count = 1;
            frames = 1;
        }
        int header = 3 + frames;
        short[] data = new short[header + count];
        data[0] = (short) (id >>> 16);
        data[1] = (short) id;
        data[2] = (short) frames;
        int frame = 0;
        for (int i = 0; i < count && frame < frames; i += 1 + 5 * shorts[i]) {
            data[3 + frame++] = (short) (header + i);
        }
        System.arraycopy(shorts, 0, data, header, count);
        return data;
    }

    /** Reads several frame tables, one per resource id. */
    public static short[][] loadData(int[] ids) {
        short[][] data = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            data[i] = loadData(ids[i]);
        }
        return data;
    }

    /**
     * Loads a plain image: the first of its frames (stacked top to bottom), turned by the MIDP
     * Sprite transform (0 = as it is).
     */
    public static Image loadImage(int id, int transform, int frames) {
        Image image = Platform.loadImage(id);
        if (image == null || transform == 0 && frames <= 1) {
            return image;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight() / Math.max(frames, 1), transform);
    }

    private static Image imageOf(short[] data) {
        Integer key = new Integer((data[0] << 16) | (data[1] & 0xFFFF));
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Platform.loadImage(key.intValue());
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    // ---- frames ----

    /** Chooses a table; animated sets whether advance steps through its frames. */
    public void setFrame(int table, boolean animated, boolean keepFrame) {
        this.table = table;
        this.animated = animated;
        if (!keepFrame) {
            sequence = 0;
        }
        time = 0;
    }

    /** Chooses a frame within the current table. */
    public void setFrame(int frame) {
        setSequence(frame);
    }

    public void setSequence(int frame) {
        sequence = frame;
        time = 0;
    }

    /** The current table. */
    public short[] getData() {
        int count = tables.length;
        return tables[((table % count) + count) % count];
    }

    /** Where the current frame starts in getData(): its rectangle count. */
    public int getOffset() {
        short[] data = getData();
        int frames = data[2];
        return data[3 + ((sequence % frames) + frames) % frames];
    }

    public int getFrameOffset() {
        return getOffset();
    }

    /** Steps an animated sprite through the frames of its table. */
    public void advance(int delta) {
        if (animated) {
            time += delta;
            while (time >= FRAME_TIME) {
                time -= FRAME_TIME;
                sequence = (sequence + 1) % getData()[2];
            }
        }
    }

    public void animate(int frameTime) {
        advance(frameTime);
    }

    // ---- size ----

    private int bound(int field, boolean max) {
        short[] data = getData();
        int offset = getOffset();
        int count = data[offset];
        if (count == 0) {
            return 0;
        }
        int result = max ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int at = offset + 1 + i * 5;
            int value = data[at + field] + (max ? data[at + field + 2] : 0);
            result = max ? Math.max(result, value) : Math.min(result, value);
        }
        return result;
    }

    /** Distance from the left edge of the current frame to the pivot. */
    public int getAnchorX() {
        return -bound(1, false);
    }

    /** Distance from the top edge of the current frame to the pivot. */
    public int getAnchorY() {
        return -bound(2, false);
    }

    public int getWidth() {
        return bound(1, true) - bound(1, false);
    }

    public int getHeight() {
        return bound(2, true) - bound(2, false);
    }

    // ---- drawing ----

    /** Draws the current frame with its pivot at (x, y). */
    public void draw(Graphics g, int x, int y) {
        short[] data = getData();
        int offset = getOffset();
        int count = data[offset];
        Image image = imageOf(data);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < count; i++) {
            int at = offset + 1 + i * 5;
            int rx = x + data[at + 1];
            int ry = y + data[at + 2];
            int w = data[at + 3];
            int h = data[at + 4];
            if (image == null) {
                g.setColor(0x808080);
                g.fillRect(rx, ry, w, h);
                continue;
            }
            // the image is repeated over the rectangle
            g.clipRect(rx, ry, w, h);
            for (int iy = ry; iy < ry + h; iy += image.getHeight()) {
                for (int ix = rx; ix < rx + w; ix += image.getWidth()) {
                    g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /** Drops the images of this sprite's tables. */
    public void release() {
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] != null) {
                images.remove(new Integer((tables[i][0] << 16) | (tables[i][1] & 0xFFFF)));
            }
        }
    }
}
