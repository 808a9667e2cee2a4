/*
 * Draws and measures text with either a BitmapFont, whose glyphs are cut from sheet images, or a
 * platform Font. The constructor picks the path once. drawString returns the x just past the text.
 * The bitmap path applies the anchor itself, sets the font's color, then draws each glyph through
 * a clip. Bold and italic are imitated by drawing the glyph again at one-pixel offsets, and
 * underline adds a final line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
  private boolean isImageFont;
  private Object target;
  
  public TextRenderer(Object obj) {
    this.target = obj;
    // Any target that is not a BitmapFont goes through the Font path. A target that is neither
    // makes drawString return 0, while stringWidth and getHeight throw on the cast.
    this.isImageFont = obj instanceof BitmapFont;
  }
  
  public final int drawString(Graphics gfx, String text, int x, int y, int anchor) {
    int charCount = text.length();
    if (isImageFont) {
      BitmapFont font = (BitmapFont) target;
      int textWidth = font.measureWidth(text, 0, charCount);
      int destX = x;
      // Anchors are applied by hand. For example, 40-pixel text at x 100 with HCENTER starts at
      // 80. Vertically, BOTTOM moves up by lineHeight, VCENTER by half of it and BASELINE by the
      // ascent. TOP makes no change.
      if ((anchor & Graphics.RIGHT) != 0) {
        destX -= textWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        destX -= textWidth / 2;
      }
      int destY = y;
      if ((anchor & Graphics.BOTTOM) != 0) {
        destY -= font.lineHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        destY -= font.lineHeight / 2;
      } else if ((anchor & Graphics.BASELINE) != 0) {
        destY -= font.ascent;
      }
      // Only the RGB bits of the current color are passed to the font.
      int color = gfx.getColor() & 0xFFFFFF;
      font.setColor(color);
      for (int i = 0; i < charCount; i++) {
        char ch = text.charAt(i);
        // A space draws nothing and advances by spaceWidth plus both spacing values.
        if (ch == ' ') {
          destX += font.spaceWidth + font.charSpacing + font.extraSpacing;
        } else {
          int charIndex = font.indexOfChar(ch);
          if (charIndex < 0) {
            // unknown glyph: draw an empty box
            int advance = font.spaceWidth + font.charSpacing + font.extraSpacing;
            gfx.drawRect(destX, destY, advance - 1, font.lineHeight - 1);
            destX += advance;
          } else {
            int glyphX = font.cellX[charIndex];
            int glyphY = font.cellY[charIndex];
            int glyphW = font.charWidths[charIndex];
            int sheetIndex = font.cellImage[charIndex];
            // Glyphs are drawn half the descent below destY.
            int baseY = destY + font.descent / 2;
            Image sheet = font.images[sheetIndex];
            // clipRect only narrows the clip, so the caller's clip is saved here and restored
            // between passes and after the glyph.
            int clipX = gfx.getClipX();
            int clipY = gfx.getClipY();
            int clipW = gfx.getClipWidth();
            int clipH = gfx.getClipHeight();
            // The whole sheet is drawn shifted so the glyph cell lands at destX, and the clip cuts
            // away the rest.
            int drawX = destX - glyphX;
            int drawY = baseY - glyphY;
            if (!font.italic && !font.bold) {
              gfx.clipRect(destX, baseY, glyphW, font.lineHeight);
              gfx.drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else if (font.italic & font.bold) {
              // doubled glyph with the upper half shifted right
              int half = font.lineHeight / 2;
              gfx.clipRect(destX + 1, baseY, glyphW, font.lineHeight);
              gfx.drawImage(sheet, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
              gfx.setClip(clipX, clipY, clipW, clipH);
              gfx.clipRect(destX + 2, baseY, glyphW, half);
              gfx.drawImage(sheet, drawX + 2, drawY, Graphics.TOP | Graphics.LEFT);
              gfx.setClip(clipX, clipY, clipW, clipH);
              gfx.clipRect(destX, baseY + half, glyphW, font.lineHeight - half);
              gfx.drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else if (font.italic) {
              // upper half shifted right by one pixel
              int half = font.lineHeight / 2;
              gfx.clipRect(destX + 1, baseY, glyphW, half);
              gfx.drawImage(sheet, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
              gfx.setClip(clipX, clipY, clipW, clipH);
              gfx.clipRect(destX, baseY + half, glyphW, font.lineHeight - half);
              gfx.drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
              // glyph drawn twice, one pixel apart
              gfx.clipRect(destX, baseY, glyphW, font.lineHeight);
              gfx.drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
              gfx.setClip(clipX, clipY, clipW, clipH);
              gfx.clipRect(destX + 1, baseY, glyphW, font.lineHeight);
              gfx.drawImage(sheet, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
            }
            gfx.setClip(clipX, clipY, clipW, clipH);
            // The advance uses the glyph width, not the cell. Spacing is added after every glyph,
            // including the last.
            destX += glyphW + font.charSpacing + font.extraSpacing;
          }
        }
      }
      // underline
      if ((font.flags & Font.STYLE_UNDERLINED) != 0) {
        // The underline is placed from the original y and the ascent, and runs from x to one pixel
        // before the final pen position. For example, x 10 and an end of 50 draws 10 to 49.
        int lineY = y + font.ascent + 2;
        gfx.drawLine(x, lineY, destX - 1, lineY);
      }
      return destX;
    } else if (target instanceof Font) {
      gfx.setFont((Font) target);
      gfx.drawSubstring(text, 0, charCount, x, y, anchor);
      int textWidth = ((Font) target).substringWidth(text, 0, charCount);
      // Returns the right edge of the drawn text. For example, a RIGHT anchor returns x itself,
      // and HCENTER returns x plus half the width.
      return x + textWidth - ((anchor & Graphics.RIGHT) != 0 ? textWidth : (anchor & Graphics.HCENTER) != 0 ? textWidth / 2 : 0);
    } else {
      return 0;
    }
  }
  
  public final int stringWidth(String text) {
    int charCount = text.length();
    if (isImageFont) {
      return ((BitmapFont) target).measureWidth(text, 0, charCount);
    } else {
      return ((Font) target).substringWidth(text, 0, charCount);
    }
  }
  
  public final int getHeight() {
    if (isImageFont) {
      BitmapFont font = (BitmapFont) target;
      // Bitmap line height counts the descent in addition to lineHeight.
      return font.lineHeight + font.descent;
    } else {
      return ((Font) target).getHeight();
    }
  }
}
