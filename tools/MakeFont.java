/*
 * Makes src/main/resources/dejavu-sans-8.fnt from DejaVu Sans at 8 px (Debian's fonts-dejavu-core):
 *   java tools/MakeFont.java /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf src/main/resources/dejavu-sans-8.fnt
 * The glyphs of printable ASCII are drawn black, unsmoothed, row after row on one indexed-colour PNG
 * whose other colour is transparent, in the layout that BitmapFont reads.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import javax.imageio.ImageIO;

public class MakeFont {
    public static void main(String[] args) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(args[0])).deriveFont(8f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.getGraphics().getFontMetrics(font);
        StringBuilder charset = new StringBuilder();
        // Codes 33 to 126: printable ASCII without the space, whose width is written on its own in
        // the header.
        for (char c = 33; c < 127; c++) charset.append(c);
        int ascent = metrics.getAscent(), descent = metrics.getDescent(), lineHeight = ascent + descent, width = 128;
        int[] widths = new int[charset.length()];
        int x = 0, y = 0;
        // The first pass only measures: glyphs go left to right and wrap to a new row when the
        // next would pass 128 px, so y ends at the top of the last row and the sheet is y +
        // lineHeight tall.
        for (int i = 0; i < widths.length; i++) {
            widths[i] = metrics.charWidth(charset.charAt(i));
            if (x + widths[i] > width) { x = 0; y += lineHeight; }
            x += widths[i];
        }
        // Two palette entries, 0 black and 1 white, with index 1 transparent, so the white fill
        // becomes the see-through background.
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] { 0, -1 }, new byte[] { 0, -1 }, new byte[] { 0, -1 }, 1);
        BufferedImage sheet = new BufferedImage(width, y + lineHeight, BufferedImage.TYPE_BYTE_INDEXED, palette);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, y + lineHeight);
        g.setColor(Color.BLACK);
        g.setFont(font);
        // With antialiasing off, every pixel stays on one of the two palette colours.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        x = 0; y = 0;
        // This pass must repeat the first pass's wrapping exactly, or the last row could fall
        // below the sheet's height.
        for (int i = 0; i < widths.length; i++) {
            if (x + widths[i] > width) { x = 0; y += lineHeight; }
            // drawString takes the baseline, so each glyph is drawn ascent pixels below the top of
            // its row.
            g.drawString(String.valueOf(charset.charAt(i)), x, y + ascent);
            x += widths[i];
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        // Header, in order: a byte 1, the line height, the ascent, a zero byte, the descent and
        // the space width, then the charset in modified UTF-8, one width byte per glyph, another
        // byte 1, and the PNG's byte count as a short before the PNG itself.
        out.writeByte(1);
        out.writeByte(lineHeight);
        out.writeByte(ascent);
        out.writeByte(0);
        out.writeByte(descent);
        out.writeByte(metrics.charWidth(' '));
        out.writeUTF(charset.toString());
        for (int w : widths) out.writeByte(w);
        out.writeByte(1);
        out.writeShort(png.size());
        png.writeTo(out);
        out.close();
    }
}
