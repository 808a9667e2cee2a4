/*
 * Loads a proportional bitmap font from a resource, then measures and tints its glyphs. The
 * constructor reads the header, one width for each charset character and a run of PNG sheets, and
 * gives every glyph a cell on those sheets. It also records where the sheets start, so setColor
 * can re-read them through loadImages. It then recolours their palette with applyTint and keeps
 * the result in a five-slot cache. withFlags makes a styled copy that shares metrics, sheets and
 * cache arrays with its source but keeps its own current images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    String path;
    /**
     * sheets are the images as decoded from the resource; images is the current set, either sheets
     * itself or a tinted set chosen by setColor.
     */
    Image[] sheets, images;
    int lineHeight, ascent, charSpacing, descent, spaceWidth, flags;

    int padding = 0;
    int extraSpacing = 0;
    /**
     * Byte offset of the sheet-count byte within the resource, which loadImages skips to before
     * re-reading the sheets.
     */
    int sheetsOffset = 0;

    private String charset;
    int[] charWidths, cellX, cellY, cellImage;
    int kerning;

    /* cache section */
    int[] cachedColors, cachedUses;
    Image[][] cachedImages;

    boolean italic, bold;
    private static BitmapFont defaultFont;
    /**
     * Shared by every font instance as a clock for the cache, so a slot's cachedUses value orders
     * it by recency against all other slots.
     */
    private static int uses;

    /**
     * Arrays are copied by reference, so the styled copy and its source share one cache: a colour
     * tinted through either one is found by both.
     */
    private BitmapFont(BitmapFont fm, int flags) {
        this.path = fm.path;
        images = (sheets = fm.sheets);
        lineHeight = fm.lineHeight;
        ascent = fm.ascent;
        charSpacing = fm.charSpacing;
        descent = fm.descent;
        spaceWidth = fm.spaceWidth;
        this.flags = flags;
        italic = (flags & Font.STYLE_ITALIC) != 0;
        bold = (flags & Font.STYLE_BOLD) != 0;
        padding = 0;
        sheetsOffset = fm.sheetsOffset;
        charset = fm.charset;
        charWidths = fm.charWidths;
        cellX = fm.cellX;
        cellY = fm.cellY;
        cellImage = fm.cellImage;
        kerning = fm.kerning;
        cachedColors = fm.cachedColors;
        cachedUses = fm.cachedUses;
        cachedImages = fm.cachedImages;
        // Bold adds one to the spacing that measureWidth counts for each character.
        extraSpacing = (bold ? 1 : 0);
    }

    public BitmapFont(String path) { this(path, 5); }

    private BitmapFont(String path, int s) {
        flags = 0;
        padding = 0;
        final InputStream is = getClass().getResourceAsStream(path);
        try {
            final DataInputStream ds;

            // A missing resource is handled like a read failure: the catch below swallows it, and
            // fields not yet read keep their defaults.
            if (is == null) { throw new IOException(); } else {
                ds = new DataInputStream(is);
            }

            // Starts from the available length minus the count byte and subtracts each sheet with
            // its two-byte size. When the sheets end the resource, this leaves the offset of the
            // count byte: 1000 bytes with sheets of 300 and 400 give 999 - 302 - 402 = 295.
            sheetsOffset = ds.available() - 1;
            this.path = path;
            // The first header byte is read and not kept.
            ds.readByte();
            lineHeight = ds.readByte();
            ascent = ds.readByte();
            charSpacing = ds.readByte();
            descent = ds.readByte();
            spaceWidth = ds.readByte();
            charset = ds.readUTF();
            final int length = charset.length();
            charWidths = new int[length];
            cellX = new int[length];
            cellY = new int[length];
            cellImage = new int[length];
            int i = 0;
            // One signed width per charset character; a negative value is resolved in the layout
            // loop below.
            while (i < length) {
                charWidths[i++] = ds.readByte();
            }
            final byte sheetCount = ds.readByte();

            sheets = new Image[sheetCount];
            for (i = 0; i < sheetCount; ++i) {
                final short size = ds.readShort();
                final byte[] b = new byte[size];
                ds.readFully(b, 0, size);
                sheets[i] = Image.createImage(b, 0, size);
                sheetsOffset -= size + 2;
            }

            images = sheets;

            // glyphs are laid out row by row over the sheets; a negative width refers to an earlier glyph
            i = 0;
            int x = 0, y = 0, sheet = 0;
            int cellWidth = images[0].getWidth();
            int cellHeight = images[0].getHeight();
            int ch;
            while (i < length) {
                // Width -k gives glyph i the width and cell of glyph k, so k must already be
                // placed, that is, lower than i.
                if (charWidths[i] < 0) {
                    ch = -charWidths[i];
                    charWidths[i] = charWidths[ch];
                    cellX[i] = cellX[ch];
                    cellY[i] = cellY[ch];
                    cellImage[i] = cellImage[ch];
                    i++;
                    continue;
                }

                // A glyph that would pass the sheet's right edge starts a new row, and a row that
                // would not fit fully in the height moves to the next sheet. With a 10-pixel-wide
                // sheet and widths 4, 5, 3, the glyphs land at x 0 and 4, then, since 9 + 3 > 10,
                // at x 0 of the next row.
                if (x + charWidths[i] > cellWidth) {
                    x = 0;
                    if ((y += lineHeight) + lineHeight > cellHeight) {
                        y = 0;
                        cellWidth = images[++sheet].getWidth();
                        cellHeight = images[sheet].getHeight();
                    }
                }

                cellX[i] = x;
                cellY[i] = y;
                cellImage[i] = sheet;
                x += charWidths[i++];
            }
            /* cache section */
            cachedUses = new int[5];
            // Empty slots keep a use count of 0, so setColor fills them before it evicts any used
            // slot.
            cachedColors = new int[5];
            cachedImages = new Image[5][];

            // The first font to load fully becomes the shared default.
            if (defaultFont == null) { defaultFont = this; }
        } catch (final IOException exception) {
        } finally {
            try { if (is != null) { is.close(); } } catch (final IOException ioe) { }
        }
    }

    /**
     * Tints the glyph sheets to the colour. The last five colours stay tinted: cachedColors holds
     * each slot's colour, cachedUses when it was last used, cachedImages its sheets.
     */
    public final void setColor(final int color) {
        // The loop both looks for a slot already tinted to this colour and tracks the slot with
        // the lowest use count; ties keep the earlier slot, so slot 0 is filled first.
        int oldest = 0;
        for (int slot = 0; slot < cachedImages.length; ++slot) {
            if (cachedImages[slot] != null && cachedColors[slot] == color) {
                cachedUses[slot] = ++uses;
                images = cachedImages[slot];
                return;
            }
            if (cachedUses[slot] < cachedUses[oldest]) { oldest = slot; }
        }
        // On a miss the sheets are re-read from the resource and tinted; if that yields null, the
        // current images stay and the cache is untouched.
        final Image[] tinted = loadImages(path, sheetsOffset, color);
        if (tinted == null) { return; }
        cachedColors[oldest] = color;
        cachedUses[oldest] = ++uses;
        cachedImages[oldest] = tinted;
        images = tinted;
    }

    public final BitmapFont withFlags(final int flags) {
        return new BitmapFont(this, flags);
    }

    /**
     * indexOf gives -1 for characters outside the charset, and measureWidth counts those as a
     * space.
     */
    final int indexOfChar(char ch) {
        try {
            return charset.indexOf(ch);
        }
        catch (final IndexOutOfBoundsException ignore) {
            return -1;
        }

    }

    /**
     * Sums the advance of the characters from index from up to but not including to, each adding
     * its width plus charSpacing and extraSpacing. For "ab" with widths 3 and 4, charSpacing 1 and
     * bold set, the result is (3+1+1)+(4+1+1) = 11.
     */
    public final int measureWidth(final String str, final int from, final int to) {
        int width = 0;
        for (int i = from; i < to; ++i) {
            final char ch = str.charAt(i);

            if (ch == ' ') {
                width += spaceWidth + charSpacing + extraSpacing;
            } else {
                final int index;
                width += ((index = indexOfChar(ch)) < 0 ? spaceWidth : charWidths[index]) + charSpacing + extraSpacing;
            }
        }
        return width;
    }

    // loads the images stored at the given offset and recolours their palettes
    final Image[] loadImages(final String path, final int bytesSkip, final int color) {
        // bytesSkip must be the sheetsOffset computed by the constructor, so the next byte read is
        // the sheet count.
        final InputStream is = getClass().getResourceAsStream(path);
        final DataInputStream ds = new DataInputStream(is);
        Image[] sheets = null;

        try {
            ds.skip(bytesSkip);

            short size;
            sheets = new Image[ds.readByte()];
            for (int i = 0; i < sheets.length; ++i) {
                final byte[] buffer = new byte[size = ds.readShort()];
                ds.readFully(buffer, 0, size);
                if (!chunkTypeMatches(buffer, 0, "")) { return null; }
                int palette;
                // The chunk search starts at 8, past the PNG signature; a sheet without a PLTE
                // chunk is left null in the returned array.
                if ((palette = findChunk(buffer, 8, "PLTE")) >= 0) {
                    applyTint(buffer, palette, color);
                    sheets[i] = Image.createImage(buffer, 0, size);
                }
            }
            return sheets;
        } catch (final Exception ignore) {
        } finally {
            try { is.close(); } catch (final IOException ioe) { }
        }
        // Reached only after an exception, when the array may be null or only partly filled.
        return sheets;
    }

    /**
     * Walks PNG chunks, each a four-byte length, four-byte type, the data and a four-byte CRC, and
     * returns the offset of the matching chunk's length field. Running past the array throws,
     * which is reported as -1.
     */
    private static int findChunk(final byte[] bytes, int offset, final String type) {
        int length;
        try {
            for (;;) {
                length = readInt(bytes, offset);
                offset += 4;
                if (chunkTypeMatches(bytes, offset, type)) {
                    break;
                }
                // Skips the type, data and CRC, which together take length + 8 bytes.
                offset += length + 8;
            }
        } catch (final Exception exception) {
            return -1;
        }
        return offset - 4;
    }

    private static boolean chunkTypeMatches(final byte bytes[], final int offset, final String type) {
        for (int index = 0; index < type.length(); ++index) {
            if ((byte) type.charAt(index) != bytes[index + offset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a big-endian 32-bit int; the top byte keeps its sign, which the shift by 24 places
     * correctly.
     */
    private static int readInt(final byte bytes[], int offset) {
        return (bytes[offset++] << 24) | ((bytes[offset++] << 16) & 0xFF0000) | ((bytes[offset++] << 8) & 0xFF00) | (bytes[offset] & 0xFF);
    }

    /**
     * Moves each palette entry by its average brightness from the colour toward white: black
     * becomes the colour and white stays white. With colour 0xFF0000, grey (128,128,128) becomes
     * (255,128,128).
     */
    private static void applyTint(final byte[] bytes, final int offset, final int colour) {
        final int length = readInt(bytes, offset);
        int pos = offset + 8;
        final int red = (colour >>> 16) & 0xFF;
        final int green = (colour >>> 8) & 0xFF;
        final int blue = colour & 0xFF;
        for (int entry = 0; entry < length / 3; ++entry) {
            final int luminosity = ((bytes[pos] & 0xFF) + (bytes[pos + 1] & 0xFF) + (bytes[pos + 2] & 0xFF)) / 3;
            bytes[pos++] = (byte) (red + luminosity * (255 - red) / 255);
            bytes[pos++] = (byte) (green + luminosity * (255 - green) / 255);
            bytes[pos++] = (byte) (blue + luminosity * (255 - blue) / 255);
        }
        // CRC-32 over the chunk type and data
        int remaining = length + 4;
        pos = offset + 4;
        // Standard reflected CRC-32, computed bit by bit; it must replace the stored sum because
        // the palette bytes changed.
        int crc = -1;
        while (remaining-- != 0) {
            int bits = (crc ^ bytes[pos++]) & 0xFF;
            for (int bit = 8; bit > 0; --bit) {
                if ((bits & 1) == 1) {
                    bits = bits >>> 1 ^ 0xEDB88320;
                } else {
                    bits >>>= 1;
                }
            }
            crc = crc >>> 8 ^ bits;
        }
        crc = ~crc;
        // Written big-endian right after the chunk data, where the PNG layout keeps the CRC.
        pos = offset + 8 + length;
        bytes[pos++] = (byte) (crc >> 24);
        bytes[pos++] = (byte) (crc >>> 16);
        bytes[pos++] = (byte) (crc >>> 8);
        bytes[pos] = (byte) crc;
    }
}
