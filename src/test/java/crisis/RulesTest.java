/*
 * Checks the lower rules through direct calls. These cover PixelBuffer decoding of hand-built psm
 * bytes, Rect edges, and the renderer's int reading, glyph lookup and edge clipping, plus a
 * SettingsStore round trip. The game is started first because the renderer is taken from the
 * running screen. The store test leaves level 4 saved.
 */
package crisis;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: collision maps, rectangles, data reading, text and clipping, the store. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    static PixelBuffer psm(int width, int bpp, int[] bytes) {
        return PixelBuffer.load(new ByteArrayInputStream(psmData(width, bpp, bytes)));
    }

    /** A one-row psm file: header, no tag, then the packed pixels. */
    static byte[] psmData(int width, int bpp, int[] bytes) {
        // Bytes 0 to 2 hold the signature and byte 4 the width, which must fit one byte. Byte 5 is
        // the height 1, byte 6 the bits a pixel and byte 7 the tile size. Bytes 3 and 8 stay zero.
        // Width 16 at 1 bit gives 9 + 2 = 11 bytes.
        byte[] data = new byte[9 + bytes.length];
        data[0] = 'p';
        data[1] = 's';
        data[2] = 'm';
        data[4] = (byte) width;
        data[5] = 1;
        data[6] = (byte) bpp;
        data[7] = 8;
        for (int i = 0; i != bytes.length; i++) {
            data[9 + i] = (byte) bytes[i];
        }
        return data;
    }

    @Test
    public void pixelsArePackedMostSignificantBitFirst() {
        // 0x81 is 10000001, so only pixels 0 and 7 are set. Points off the map read 0.
        PixelBuffer one = psm(8, 1, new int[]{0x81});
        assertEquals(8, one.tileSize);
        assertEquals(1, one.getPixel(0, 0));
        assertEquals(0, one.getPixel(1, 0));
        assertEquals(1, one.getPixel(7, 0));
        assertEquals("outside the map", 0, one.getPixel(8, 0));
        assertEquals("outside the map", 0, one.getPixel(0, -1));

        // 0x1B is 00 01 10 11, which reads as 0, 1, 2, 3.
        PixelBuffer two = psm(4, 2, new int[]{0x1B});
        assertEquals(0, two.getPixel(0, 0));
        assertEquals(1, two.getPixel(1, 0));
        assertEquals(2, two.getPixel(2, 0));
        assertEquals(3, two.getPixel(3, 0));

        // 3 bits a pixel: 101 110 01|1 ...
        PixelBuffer three = psm(3, 3, new int[]{0xB9, 0x80});
        assertEquals(5, three.getPixel(0, 0));
        assertEquals(6, three.getPixel(1, 0));
        assertEquals("spans two bytes", 3, three.getPixel(2, 0));

        // 0x9C is 1001 1100, which reads as 9 and 12.
        PixelBuffer four = psm(2, 4, new int[]{0x9C});
        assertEquals(9, four.getPixel(0, 0));
        assertEquals(12, four.getPixel(1, 0));
    }

    @Test
    public void aMapThatArrivesInPiecesIsReadWhole() {
        // The stream hands over at most one byte a read, so load must keep reading until both
        // pixel bytes are in. The last bit of 0x01 is pixel 15.
        PixelBuffer map = PixelBuffer.load(new ByteArrayInputStream(psmData(16, 1, new int[]{0, 1})) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(1, map.getPixel(15, 0));
    }

    @Test
    public void aBadHeaderLoadsNothing() {
        // A header that does not start with psm makes load return null.
        assertNull(PixelBuffer.load(new ByteArrayInputStream(new byte[]{'b', 'm', 'p', 0, 1, 1, 1, 8, 0, 0})));
    }

    @Test
    public void rectanglesExcludeTheirFarEdges() {
        // A 5-wide rect at 10,20 covers x 10 to 14 and y 20 to 24. Rects that only share an edge
        // do not intersect.
        Rect r = new Rect(10, 20, 5, 5);
        assertTrue(r.contains(10, 20));
        assertTrue(r.contains(14, 24));
        assertFalse(r.contains(15, 20));
        assertFalse(r.contains(10, 25));
        assertFalse(r.contains(9, 20));
        assertTrue(r.intersects(new Rect(14, 24, 5, 5)));
        assertFalse("touching edges", r.intersects(new Rect(15, 20, 5, 5)));
        assertFalse("touching edges", r.intersects(new Rect(10, 15, 5, 5)));
        assertTrue("inside", r.intersects(new Rect(11, 21, 1, 1)));
    }

    @Test
    public void intsAreReadLittleEndian() throws Exception {
        // 01 02 03 04 reads as 0x04030201. FE FF FF FF reads as 0xFFFFFFFE, which is -2.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertEquals(0x04030201, Game.screen.renderer.readInt(in));
        assertEquals(-2, Game.screen.renderer.readInt(in));
    }

    @Test
    public void glyphsForLettersDigitsAndUnknownCharacters() {
        GameRenderer r = Game.screen.renderer;
        // Upper and lower case of a letter share a glyph. '0' comes after '5', and a Latin letter
        // gives -1.
        assertEquals(75, r.glyphIndex('а'));
        assertEquals(75, r.glyphIndex('А'));
        assertEquals(105, r.glyphIndex('я'));
        assertEquals(116, r.glyphIndex('5'));
        assertEquals(121, r.glyphIndex('0'));
        assertEquals(-1, r.glyphIndex('z'));
    }

    @Test
    public void regionsAreClippedAtTheScreenEdges() {
        // The target image starts white. Drawing the 8-pixel red square at x -4 shows only columns
        // 0 to 3, and drawing it at x 124 still reaches column 127.
        Image red = Image.createImage(8, 8);
        Graphics rg = red.getGraphics();
        rg.setColor(0xFF0000);
        rg.fillRect(0, 0, 8, 8);
        Image target = Image.createImage(128, 128);
        Graphics g = target.getGraphics();
        GameRenderer r = Game.screen.renderer;

        r.drawRegion(g, red, -8, 10, 0, 0, 8, 8);
        r.drawRegion(g, red, 10, -8, 0, 0, 8, 8);
        assertEquals("wholly off the screen", 0xFFFFFF, pixel(target, 0, 10));
        assertEquals("wholly off the screen", 0xFFFFFF, pixel(target, 10, 0));

        r.drawRegion(g, red, -4, 40, 0, 0, 8, 8);
        assertEquals(0xFF0000, pixel(target, 3, 40));
        assertEquals(0xFFFFFF, pixel(target, 4, 40));
        r.drawRegion(g, red, 124, 60, 0, 0, 8, 8);
        assertEquals(0xFF0000, pixel(target, 127, 60));
    }

    /**
     * The mask drops the alpha byte, so only RGB is compared.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theStoreKeepsTheSavedLevelAndTheRecordTable() {
        // A fresh store gives 18 entries, starting with a name string and an Integer score. The
        // saved level and the records are written and read back separately.
        Vector table = SettingsStore.loadRecords();
        assertEquals(18, table.size());
        assertEquals("пусто", table.elementAt(0));
        assertEquals(new Integer(0), table.elementAt(1));

        SettingsStore.saveLevelIndex((byte) 4);
        table.setElementAt("Иван", 0);
        table.setElementAt(new Integer(300), 1);
        SettingsStore.saveRecords(table);

        assertEquals(4, SettingsStore.loadLevelIndex());
        Vector again = SettingsStore.loadRecords();
        assertEquals("Иван", again.elementAt(0));
        assertEquals(new Integer(300), again.elementAt(1));
    }
}
