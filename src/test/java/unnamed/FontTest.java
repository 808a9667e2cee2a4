/*
 * Checks the bitmap font the client loads with Large-Font: true; the option only applies if this
 * class is the one that starts the shared emulator. It covers the font's metrics, widths built
 * from glyphs, the tinted glyph sheets it keeps per colour, and bold, italic, underline and
 * unknown-glyph drawing. draw() renders onto a white 60 by 20 image and count() tallies the pixels
 * of one colour, so each effect is checked by pixel counts.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the large-font setting the text is drawn in the bitmap font, tinted to its colour.
 */
public class FontTest {
    static BitmapFont font;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("Large-Font: true");
        font = BaseCanvas.fontSet;
    }

    @Test
    public void theFontFileLoads() {
        assertTrue(BaseCanvas.largeFont);
        // 10 = ascent 8 + descent 2. The 94 glyphs run from ! to ~, so ~ is index 93. The
        // TextRenderer height adds the descent again (12), and the soft keys add 3 more (15).
        assertEquals(10, font.lineHeight);
        assertEquals(8, font.ascent);
        assertEquals(2, font.descent);
        assertEquals(94, font.charWidths.length);
        assertEquals('~' - '!', font.indexOfChar('~'));
        assertEquals(font.lineHeight + font.descent, new TextRenderer(font).getHeight());
        assertEquals("the menus use it too", font.lineHeight + font.descent + 3, UiManager.main.getSoftKeyHeight());
    }

    @Test
    public void textIsMeasuredByItsGlyphs() {
        int a = font.charWidths[font.indexOfChar('A')], i = font.charWidths[font.indexOfChar('i')];
        assertTrue(a > i);
        TextRenderer plain = new TextRenderer(font);
        // Widths add up glyph by glyph: A plus i. A space and é, which has no glyph, each take
        // spaceWidth. Bold adds 1 px per glyph, 2 for "Ai", and measureWidth("Ai", 1, 2) measures
        // only i.
        assertEquals(a + i, plain.stringWidth("Ai"));
        assertEquals("a space and an unknown glyph take the space's width", a + 2 * font.spaceWidth, plain.stringWidth("A \u00e9"));
        assertEquals("bold adds a pixel a glyph", a + i + 2, new TextRenderer(font.withFlags(Font.STYLE_BOLD)).stringWidth("Ai"));
        assertEquals("from the start index", i, font.measureWidth("Ai", 1, 2));
        // For a system font, drawString returns the x it started at plus the string width.
        Font system = Font.getDefaultFont();
        assertEquals("a system font returns the pen x too", 10 + system.stringWidth("Ai"),
                new TextRenderer(system).drawString(Image.createImage(60, 20).getGraphics(), "Ai", 10, 2, Graphics.TOP | Graphics.LEFT));
    }

    static Image draw(BitmapFont style, int color, String text) {
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 60, 20);
        g.setColor(color);
        new TextRenderer(style).drawString(g, text, 2, 2, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    static int count(Image image, int color) {
        int n = 0;
        // p walks all 1200 = 60 * 20 pixels row by row: x is p % 60 and y is p / 60.
        for (int p = 0; p < 1200; p++) {
            n += Harness.pixel(image, p % 60, p / 60) == color ? 1 : 0;
        }
        return n;
    }

    @Test
    public void glyphsAreTintedAndStyled() throws Exception {
        Image red = draw(font, 0xFF0000, "HI");
        int plain = count(red, 0xFF0000);
        assertTrue("drawn in the colour", plain > 10);
        // on the event thread, so that no paint of the screen tints the font in between
        final Image[][] sheets = new Image[3][];
        // font.images is the sheet of the last colour drawn. It is read after red, after blue
        // followed by red again, and after colours 1 to 5 followed by red.
        Harness.onEventThread(new Runnable() {
            public void run() {
                draw(font, 0xFF0000, "HI");
                sheets[0] = font.images;
                draw(font, 0x0000FF, "HI");
                draw(font, 0xFF0000, "HI");
                sheets[1] = font.images;
                for (int c = 1; c <= 5; c++) {
                    draw(font, c, "HI");
                }
                draw(font, 0xFF0000, "HI");
                sheets[2] = font.images;
            }
        });
        // Identity, not content, shows whether red's sheet was reused or rebuilt.
        assertSame("the tinted sheets are kept", sheets[0], sheets[1]);
        assertNotSame("five other colours pushed it out", sheets[0], sheets[2]);
        // Bold draws more red pixels than plain text, italic at most 2 fewer, and flag 4
        // underlines with more than 5 extra.
        assertTrue("bold doubles the stems", count(draw(font.withFlags(Font.STYLE_BOLD), 0xFF0000, "HI"), 0xFF0000) > plain);
        assertTrue(count(draw(font.withFlags(Font.STYLE_ITALIC), 0xFF0000, "HI"), 0xFF0000) >= plain - 2);
        assertTrue("underlined", count(draw(font.withFlags(4), 0xFF0000, "HI"), 0xFF0000) > plain + 5);
        // The box for é is an outline with two edges of spaceWidth and two of lineHeight - 2. With
        // a space width of 3 that is 2 * 3 + 2 * 8 = 22 pixels.
        assertEquals("an unknown glyph is a box", 2 * font.spaceWidth + 2 * (font.lineHeight - 2), count(draw(font, 0xFF0000, "\u00e9"), 0xFF0000));
    }
}
