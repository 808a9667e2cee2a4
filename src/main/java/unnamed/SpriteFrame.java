/*
 * A SpriteFrame is one rectangular cell of an image: either one frame of a sprite sheet laid out
 * row by row, or a whole image. draw() shows only that cell by clipping, so several frames can
 * share one sheet image.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
  public int width;
  public int height;
  private int offsetX;
  private int offsetY;
  private Image image;
  
  /**
   * Frames are numbered row by row across the sheet. For example, a 64-wide sheet with 16x16
   * frames holds 4 frames per row, so frame 5 sits at offset (16, 16).
   */
  public SpriteFrame(int frameWidth, int frameHeight, int frameIndex, Image spriteSheet) {
    int framesPerRow = spriteSheet.getWidth() / frameWidth;
    this.offsetX = frameIndex % framesPerRow * frameWidth;
    this.offsetY = frameIndex / framesPerRow * frameHeight;
    this.width = frameWidth;
    this.height = frameHeight;
    this.image = spriteSheet;
  }
  
  public SpriteFrame(Image image) {
    this.offsetY = 0;
    this.offsetX = 0;
    this.width = image.getWidth();
    this.height = image.getHeight();
    this.image = image;
  }
  
  /**
   * The whole image is drawn, shifted back by the cell offset so the cell lands at (x, y), and
   * clipped to the cell. The caller's clip is restored in finally, even if drawing throws.
   */
  public final void draw(Graphics gfx, int x, int y) {
    if (image == null) {
      return;
    }
    int clipX = gfx.getClipX();
    int clipY = gfx.getClipY();
    int clipH = gfx.getClipHeight();
    int clipW = gfx.getClipWidth();
    int drawX = x - offsetX;
    int drawY = y - offsetY;
    try {
      gfx.clipRect(x, y, width, height);
      gfx.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    } finally {
      gfx.setClip(clipX, clipY, clipW, clipH);
    }
  }

  
  public static SpriteFrame loadImage(String path) throws IOException {
      Image image = Image.createImage(path);
      // Builds a single frame covering the whole image through the sheet constructor: one frame
      // per row, frame 0, offset (0, 0).
      return new SpriteFrame(image.getWidth(), image.getHeight(), 0, image);
  }

}
