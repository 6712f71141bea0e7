import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture made of PNG pieces.
 * Data: short width, short height, byte count, then count pieces of
 * (short x, short y, short length, PNG bytes).
 */
public class SpriteSet {

    private byte[] data;

    private int width;

    private int height;

    /** Decoded pieces; null until prepare() */
    private Image[] pieces;

    private int[] pieceX;

    private int[] pieceY;

    /** Reads a short length and that many bytes. */
    public void load(DataInputStream stream) throws IOException {
        byte[] bytes = new byte[stream.readShort()];
        stream.readFully(bytes);
        load(bytes);
    }

    /** Keeps the given bytes; they are not copied. */
    public void load(byte[] bytes) throws IOException {
        data = bytes;
        pieces = null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        width = in.readShort();
        height = in.readShort();
    }

    /** A copy of the data, so the caller may change it. */
    public byte[] getData() {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Decodes the pieces and keeps them until release(). */
    public void prepare() throws IOException {
        if (pieces == null) {
            pieces = decode();
        }
    }

    /** Drops the decoded pieces. Harmless on a set never loaded. */
    public void release() {
        pieces = null;
    }

    /** Draws the set with its top-left at x, y; an unprepared set is decoded for this draw alone. */
    public void draw(Graphics g, int x, int y) throws IOException {
        Image[] images = pieces != null ? pieces : decode();
        for (int i = 0; i < images.length; i++) {
            g.drawImage(images[i], x + pieceX[i], y + pieceY[i], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawCentered(Graphics g, int cx, int cy) throws IOException {
        draw(g, cx - width / 2, cy - height / 2);
    }

    /** A new mutable image of the set. */
    public Image createImage() throws IOException {
        return renderTo(null);
    }

    /** Draws the set into image, or into a new image when it is null, and returns it. */
    public Image renderTo(Image image) throws IOException {
        if (image == null) {
            image = Image.createImage(width, height);
        }
        draw(image.getGraphics(), 0, 0);
        return image;
    }

    private Image[] decode() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // width and height
        in.readInt();
        Image[] images = new Image[in.readUnsignedByte()];
        pieceX = new int[images.length];
        pieceY = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            pieceX[i] = in.readShort();
            pieceY[i] = in.readShort();
            int length = in.readShort();
            // The PNG is decoded where it stands in the data.
            images[i] = Image.createImage(data, data.length - in.available(), length);
            in.skipBytes(length);
        }
        return images;
    }
}
