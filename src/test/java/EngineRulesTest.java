/*
 * Tests for SpriteSet parsing and drawing, for GameEngine's static helpers (chunk skipping,
 * palette darkening, CRC, fade, int arrays) and for the key rules, run on a headless Phone. Each
 * test gets a new Phone in @Before, and @After exits the app if it is still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineRulesTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() {
        if (phone.running()) {
            phone.run(() -> phone.app.exit());
        }
    }

    /**
     * Builds a w×h PNG of one colour, filling row by row from the flat index i.
     */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void spriteSetReadsItsPiecesAndDrawsThemInPlace() throws Exception {
        // A 6×4 set: red 2×2 at (0, 0) and blue 3×3 at (3, 1), then a byte that is not the set's.
        byte[] red = png(2, 2, 0xFF0000);
        byte[] blue = png(3, 3, 0x0000FF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length prefix counts 5 header bytes (two shorts and a count byte) plus, for each
        // piece, 6 bytes of x, y and length and then its PNG.
        out.writeShort(5 + 6 + red.length + 6 + blue.length);
        out.writeShort(6);
        out.writeShort(4);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(red.length);
        out.write(red);
        out.writeShort(3);
        out.writeShort(1);
        out.writeShort(blue.length);
        out.write(blue);
        out.writeByte(42);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SpriteSet set = new SpriteSet();
        set.load(in);
        // Reading 42 next proves load took exactly the prefixed length and no more.
        assertEquals(42, in.readByte());

        Image image = set.createImage();
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
        // Red covers (0..1, 0..1); blue, placed at (3, 1) with size 3, covers (3..5, 1..3), so (5,
        // 3) is its far corner.
        assertEquals(0xFF0000, Phone.pixel(image, 1, 1));
        assertEquals(0x0000FF, Phone.pixel(image, 3, 1));
        assertEquals(0x0000FF, Phone.pixel(image, 5, 3));

        Image canvas = Image.createImage(40, 40);
        set.prepare();
        set.draw(canvas.getGraphics(), 10, 20);
        // Every piece is offset by (10, 20): red at (10, 20) and blue at (13, 21).
        assertEquals(0xFF0000, Phone.pixel(canvas, 10, 20));
        assertEquals(0x0000FF, Phone.pixel(canvas, 13, 21));
        // After release, drawCentered decodes the pieces again just for that draw.
        set.release();
        // The centre of a 6×4 set at (30, 30) puts its top-left at (27, 28).
        set.drawCentered(canvas.getGraphics(), 30, 30);
        assertEquals(0xFF0000, Phone.pixel(canvas, 27, 28));
        assertEquals(0x0000FF, Phone.pixel(canvas, 32, 31));
        assertSame(canvas, set.renderTo(canvas));

        // The first data byte is the high byte of width 6, which is 0; changing the copy must
        // leave it at 0.
        byte[] data = set.getData();
        data[0] = 99;
        assertEquals(0, set.getData()[0]);
    }

    /** The tile strip of /1: after two sprite sets and thirteen images. */
    private static byte[] tileStrip() throws IOException {
        // The strip's own data follows as a short length and then that many bytes.
        DataInputStream in = new DataInputStream(EngineRulesTest.class.getResourceAsStream("/1"));
        GameEngine.skipChunks(in, 15);
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    /**
     * Checks that darkening changes only the PLTE data bytes and the CRC after them, and leaves a
     * PNG without a palette as it was.
     */
    @Test
    public void darkenPaletteScalesThePaletteAndKeepsItsChecksumValid() throws Exception {
        byte[] strip = tileStrip();
        byte[] dark = strip.clone();
        GameEngine.darkenPalette(dark, 8);
        // The two bytes before the tag are the low half of the chunk's big-endian length.
        int tag = new String(strip, "ISO-8859-1").indexOf("PLTE");
        int length = (strip[tag - 2] & 0xff) << 8 | strip[tag - 1] & 0xff;
        for (int i = 0; i < strip.length; i++) {
            if (i >= tag + 4 && i < tag + 4 + length) {
                // With 8, each palette byte is scaled by (256 - 136) / 256 = 120 / 256, so 200
                // becomes 24000 / 256 = 93.
                assertEquals((strip[i] & 0xff) * (256 - 17 * 8) / 256, dark[i] & 0xff);
            } else if (i < tag || i >= tag + 8 + length) {
                assertEquals(strip[i], dark[i]);
            }
        }
        // A PNG CRC covers the tag and data, that is length + 4 bytes from the tag; the stored
        // value is read as unsigned for the comparison.
        CRC32 crc = new CRC32();
        crc.update(dark, tag, length + 4);
        int stored = new DataInputStream(new ByteArrayInputStream(dark, tag + 4 + length, 4)).readInt();
        assertEquals(crc.getValue(), stored & 0xFFFFFFFFL);

        // The splash of /0 is a PNG without a palette.
        DataInputStream in = new DataInputStream(EngineRulesTest.class.getResourceAsStream("/0"));
        GameEngine.skipChunks(in, 8);
        byte[] plain = new byte[in.readShort()];
        in.readFully(plain);
        byte[] copy = plain.clone();
        GameEngine.darkenPalette(copy, 8);
        // With no PLTE chunk, nothing may change.
        assertArrayEquals(plain, copy);
    }

    @Test
    public void crc32IsThePngChecksum() throws Exception {
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926L, GameEngine.crc32("123456789".getBytes("ASCII"), 0, 9));
    }

    @Test
    public void computeFadeRampsUpHoldsAndRampsDown() {
        // With the same total and ramp, the three times fall on the rise, the hold and the fall.
        assertEquals(6, GameEngine.computeFade(66, 10, 22));
        assertEquals(15, GameEngine.computeFade(66, 30, 22));
        assertEquals(4, GameEngine.computeFade(66, 60, 22));
        // ramp 0 is half of total, a negative ramp all of it
        assertEquals(7, GameEngine.computeFade(5, 1, 0));
        assertEquals(7, GameEngine.computeFade(8, 4, -1));
    }

    @Test
    public void readIntArrayFillsFromTheLastElement() throws Exception {
        // The leading short 8 is followed by exactly two ints, 1 and 2, which come back in reverse
        // order.
        byte[] bytes = {0, 8, 0, 0, 0, 1, 0, 0, 0, 2};
        int[] values = GameEngine.readIntArray(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertArrayEquals(new int[] {2, 1}, values);
    }

    @Test
    public void heldKeysRepeatAndOppositeKeysCancel() {
        phone.startLevel();
        GameEngine game = phone.engine;
        // -4 is the right key. Held for 10 frames, it moves the cursor well past its start of 69.
        phone.hold(-4, 10);
        // a press moves 1 pixel, each repeat 3 or 6
        assertTrue(game.cameraX > 69 + 10);

        // Puts the cursor at the left edge, so a left press cannot move it.
        phone.run(() -> game.cameraX = 0);
        // Left is stopped by the edge, so only right's press moves the cursor.
        phone.frame();
        phone.run(() -> {
            // Both keys are pressed in one event and held through the next 10 frames.
            phone.view.keyPressed(-3);
            phone.view.keyPressed(-4);
        });
        phone.frames(10);
        assertEquals(1, game.cameraX);
    }

    @Test
    public void zeroTurnsSoundOffAndOnAndHashQuits() {
        // 48 is the '0' key. Each press switches music and sound together.
        phone.key(48);
        assertFalse(phone.app.musicOn);
        assertFalse(phone.app.soundOn);
        phone.key(48);
        assertTrue(phone.app.musicOn);
        assertTrue(phone.app.soundOn);
        // 35 is '#'; after it the app is no longer the current MIDlet.
        phone.key(35);
        assertFalse(phone.running());
    }
}
