package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules underneath the screens, run in the MIDlet's own class loader. */
public class RulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Not started to the menu: the loader's question stays open on screen 16.
        Phone.start();
        // the frame loop stops, so it does not draw with the font while these tests do
        Phone.call(Phone.game, "hideNotify");
        // Gives a frame that is already running time to finish.
        Thread.sleep(200);
    }

    private static Object newStore() throws Exception {
        // A fresh store, so the ranking tests leave the game's table alone.
        return Phone.type("SaveStore").newInstance();
    }

    @Test
    public void saveStoreRanksScoresAndKeepsThemThroughSaveAndLoad() throws Exception {
        Object store = newStore();
        int[] scores = (int[]) Phone.field(store, "scores");
        System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, scores, 0, 5);
        // 35 goes between 40 and 30, and the lowest score, 10, drops out.
        Phone.call(store, "insert", Integer.valueOf(35), new byte[] {1});
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
        // an equal score goes just below the last higher one, above the one already there
        Phone.call(store, "insert", Integer.valueOf(40), new byte[] {2});
        assertArrayEquals(new int[] {50, 40, 40, 35, 30}, scores);
        assertArrayEquals(new byte[] {2}, ((byte[][]) Phone.field(store, "slots"))[1]);
        // 30 equals the last score, so it takes place 4 and the earlier 30 drops out.
        Phone.call(store, "insert", Integer.valueOf(30), new byte[] {3});
        assertArrayEquals(new int[] {50, 40, 40, 35, 30}, scores);
        assertArrayEquals(new byte[] {3}, ((byte[][]) Phone.field(store, "slots"))[4]);
        Phone.call(store, "insert", Integer.valueOf(60), new byte[] {4});
        assertArrayEquals(new int[] {60, 50, 40, 40, 35}, scores);
        assertArrayEquals(new byte[] {4}, ((byte[][]) Phone.field(store, "slots"))[0]);
        // a score below all five still takes the last place
        Phone.call(store, "insert", Integer.valueOf(5), new byte[] {5});
        assertArrayEquals(new int[] {60, 50, 40, 40, 5}, scores);

        System.arraycopy(new int[] {16383, 300, 128, 127, 0}, 0, scores, 0, 5);
        byte[] settings = (byte[]) Phone.field(store, "settings");
        System.arraycopy(new byte[] {1, 1, 24, 3}, 0, settings, 0, 4);
        Phone.call(store, "save");
        // Each score is stored as two 7-bit bytes, high byte first: 16383 gives 127,127; 300 gives
        // 2,44 (2*128+44); 128 gives 1,0; 127 gives 0,127; 0 gives 0,0.
        assertArrayEquals(new byte[] {127, 127, 2, 44, 1, 0, 0, 127, 0, 0},
                RecordStore.openRecordStore("hackhack", false).getRecord(7));
        Object next = newStore();
        Phone.call(next, "load");
        assertArrayEquals(scores, (int[]) Phone.field(next, "scores"));
        assertArrayEquals(settings, (byte[]) Phone.field(next, "settings"));
        // The names come back with the scores.
        assertArrayEquals(new byte[] {4}, ((byte[][]) Phone.field(next, "slots"))[0]);
    }

    private static Object font(int mode, String path) throws Exception {
        Object font = Phone.type("BitmapFont").getConstructor(int.class).newInstance(Integer.valueOf(mode));
        Phone.call(font, "loadResource", path);
        return font;
    }

    private static Object font() throws Exception {
        Object font = font(1, "/fn.ini");
        // The wrap widths below depend on a space of 1 px and a spacing of 1 px.
        Phone.call(font, "setSpaceWidth", Integer.valueOf(1));
        Class<?> type = font.getClass();
        type.getField("charSpacing").setInt(font, 1);
        return font;
    }

    private static byte[][] encode(Object font, String text, int width) throws Exception {
        return (byte[][]) Phone.call(font, "encodeLines", text, Integer.valueOf(width));
    }

    @Test(timeout = 20000)
    public void fontWrapsAtWidthAndNewlinesAndEncodesColours() throws Exception {
        Object font = font();
        // each of these letters is 4 px wide plus 1 px spacing; a space is 1 + 1
        byte[][] lines = encode(font, "АААА ББББ ВВВВ", 30);
        assertEquals(3, lines.length);
        for (byte[] line : lines) {
            assertTrue(((Integer) Phone.call(font, "encodedWidth", line)).intValue() <= 30);
        }
        // A width of exactly 42 still fits both words on one line.
        assertEquals(1, encode(font, "АААА ББББ", 42).length);
        assertEquals(2, encode(font, "А\nБ", 200).length);
        // A literal backslash-n breaks a line just as a real newline does.
        assertEquals(2, encode(font, "А\\nБ", 200).length);
        // a letter wider than the width makes a line by itself
        assertEquals(2, encode(font, "АБ", 2).length);

        // "#0x" with six hex digits pushes a colour and "#e" pops it. The space after each code is
        // part of the code.
        lines = encode(font, "#0xff8000 А #e Б", 200);
        assertEquals(1, lines.length);
        // push, А, the space glyph (75), pop, Б
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0x80, 0, 0, 75, (byte) 0xFD, 1},
                java.util.Arrays.copyOf(lines[0], lines[0].length - 6));
        // colour codes take no width
        assertEquals(1, encode(font, "#0xff0000 АААА", 20).length);
        // a '#' that ends the text is a pop
        lines = encode(font, "А#", 200);
        assertArrayEquals(new byte[] {0, (byte) 0xFD}, java.util.Arrays.copyOf(lines[0], lines[0].length - 6));

        // a pop before any push keeps the colour
        Graphics g = Image.createImage(20, 10).getGraphics();
        g.setColor(0x123456);
        Phone.call(font.getClass(), "setGraphics", g);
        Phone.call(font, "drawLines", encode(font, "#e А", 200), 0, 0, 10, 0, 0, Boolean.FALSE);
        // The colour is unchanged.
        assertEquals(0x123456, g.getColor());
    }

    @Test
    public void fontInModeZeroDrawsItsFirstGlyphAndNotMissingCharacters() throws Exception {
        // "АБ" on glyphs 0 and 1, each 4 px wide
        Object font = font(0, "/probe.fnt");
        // The image starts white, so any pixel that is not white was drawn.
        Image image = Image.createImage(10, 6);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 10, 6);
        g.setColor(0);
        Phone.call(font.getClass(), "setGraphics", g);
        Phone.call(font, "drawString", "А?", 0, 0, 0);
        int[] pixels = new int[2];
        // glyph 0 has a line at x 0; '?' is not in the charset and stays blank at x 4
        image.getRGB(pixels, 0, 1, 0, 2, 1, 1);
        image.getRGB(pixels, 1, 1, 4, 2, 1, 1);
        assertEquals(0, pixels[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[1] & 0xFFFFFF);
    }

    @Test
    public void resourcePackReadsItsIndexAndItems() throws Exception {
        Object pack = Phone.type("ResourcePack").newInstance();
        Phone.call(pack, "loadIndex", "/res.pak");
        // res.pak holds 24 items, and readNextItem moves itemIndex on by one.
        assertEquals(24, ((Integer) Phone.call(pack, "getItemCount")).intValue());
        byte[] first = (byte[]) Phone.call(pack, "readNextItem");
        // The items are PNG files, and byte 1 of the PNG signature is 'P'.
        assertEquals('P', first[1]);
        assertEquals(1, ((Integer) Phone.field(pack, "itemIndex")).intValue());
        // item 13 is the 70x10 digit strip
        byte[] digits = (byte[]) Phone.call(pack, "readItem", Integer.valueOf(13), "/res.pack", Byte.valueOf((byte) 'S'));
        // In a PNG, the IHDR width and height end at bytes 19 and 23, so these are the low bytes
        // of 70 and 10.
        assertEquals(70, digits[19]);
        assertEquals(10, digits[23]);

        Phone.call(pack, "loadIndex", "/midi");
        assertEquals(4, ((Integer) Phone.call(pack, "getItemCount")).intValue());
        for (int i = 0; i < 4; i++) {
            // Every item in /midi starts with the MIDI header "MThd".
            assertEquals("MThd", new String((byte[]) Phone.call(pack, "readNextItem"), 0, 4, "ASCII"));
        }
    }

    @Test
    public void textReaderSkipsCommentsAndBlankLines() throws Exception {
        // probe.txt holds comment and blank lines between these three.
        String[] lines = (String[]) Phone.call(Phone.type("TextResourceReader"), "readLines", "/probe.txt");
        assertArrayEquals(new String[] {"first", "second", "after the blank"}, lines);
    }

    @Test
    public void soundPlayerSetsVolumePastASlotThatDidNotLoad() throws Exception {
        Object player = Phone.type("SoundPlayer").getConstructor(int.class, int.class).newInstance(2, 50);
        Object pack = Phone.type("ResourcePack").newInstance();
        Phone.call(pack, "loadIndex", "/midi");
        // Only slot 0 gets a tune, so setVolume has to get past the empty slot 1.
        Phone.call(player, "loadMidi", Phone.call(pack, "readNextItem"), 0);
        Phone.call(player, "setVolume", 0);
        // volume is static, so this reads what setVolume stored.
        assertEquals(0, Phone.integer("SoundPlayer", "volume"));
    }
}
