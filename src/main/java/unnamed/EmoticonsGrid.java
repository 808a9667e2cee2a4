/*
 * Shows the emoticon images as a grid inside a list canvas, where each list item is one row of
 * `columns` cells. The canvas's selected index is the row, and the static selectedColumn is the
 * column. The constructor sizes every cell from the largest first frame, then derives the column
 * and row counts. Taps and left/right keys move the column and row, and each move goes through
 * showSelectedEmoticon, which selects that emoticon's code in EmoticonData and puts its name in
 * the status text. All state is static, so the row and column persist from one grid to the next.
 * `instance` must be set before showSelectedEmoticon runs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class EmoticonsGrid extends BaseCanvas implements ListListener {
  private static int selectedColumn = 0;
  private static int rows;
  private static int currentPage = 0;
  private static int columns;
  private static int cellHeight;
  private static int cellWidth;
  static EmoticonsGrid instance;
  static int seed;
  
  EmoticonsGrid() {
    super(null);
    instance = this;
    setSelectionListener(this);
    // The width is read before setPadding(2) is called, so it uses the padding value in effect at
    // that moment, minus the scroll bar.
    int availableWidth = getWidth() - 2 * horizontalPadding - scrollBarWidth;
    setPadding(2);
    cellHeight = 0;
    cellWidth = 0;
    // Cell size is the maximum width and height over each emoticon's first frame. Null entries are
    // skipped.
    for (int i = 0; i < EmoticonData.getImages().size(); i++) {
      SpriteFrame[] frames = (SpriteFrame[]) EmoticonData.getImages().elementAt(i);
      if (frames != null) {
        int width = frames[0].width;
        int height = frames[0].height;
        if (width > cellWidth) {
          cellWidth = width;
        }
        if (height > cellHeight) {
          cellHeight = height;
        }
      }
    }
    // small emoticons get some spacing around them
    int padding = cellWidth < 30 ? 5 : 0;
    cellWidth += padding;
    cellHeight += padding;
    // For example, 176 pixels of width with 22-pixel cells gives 8 columns.
    columns = availableWidth / cellWidth;
    // This is ceiling division. With 30 indices and 8 columns, (30 + 7) / 8 = 4 rows, and the last
    // row holds 6 cells.
    rows = (EmoticonData.getIndices().length + columns - 1) / columns;
    // This restores the row remembered in the static currentPage, so a new grid reopens on the
    // previous row. showSelectedEmoticon then reads the row back from the canvas.
    setSelectedIndex(currentPage);
    showSelectedEmoticon();
  }
  
  /**
   * Reports the horizontal extent of the selected cell. For example, column 2 with 22-pixel cells
   * and padding 4 gives 48 to 70.
   */
  protected final void getContentBounds(int[] bounds) {
    bounds[0] = horizontalPadding + selectedColumn * cellWidth;
    bounds[1] = horizontalPadding + (selectedColumn + 1) * cellWidth;
  }
  
  protected final boolean onItemClick(int x) {
    int oldColumn = selectedColumn;
    // The result is clamped to a valid column.
    selectedColumn = x / cellWidth;
    if (selectedColumn < 0) {
      selectedColumn = 0;
    }
    if (selectedColumn >= columns) {
      selectedColumn = columns - 1;
    }
    if (oldColumn != selectedColumn) {
      showSelectedEmoticon();
      requestRepaint();
    }
    return false;
  }
  
  /**
   * Row r covers index positions columns*r onward. The loop stops at the end of the index array,
   * so the last row can be partial.
   */
  public final void paintItem(Graphics gfx, int row, int left, int top, int right, int bottom, int unused) {
    int itemIndex = columns * row;
    int emoticonCount = EmoticonData.getImages().size();
    int cellLeft = left;
    for (int col = 0; col < columns && itemIndex < EmoticonData.getIndices().length; col++) {
      int emoticonIndex = EmoticonData.getIndices()[itemIndex];
      int cellRight = cellLeft + cellWidth;
      // A cell whose index is not below the image count is left blank but still takes up its
      // width.
      if (emoticonIndex < emoticonCount) {
        int frameIndex = 0;
        if (EmoticonData.hasColors()) {
          byte[] colorData = (byte[]) EmoticonData.getColors().elementAt(emoticonIndex);
          if (colorData != null) {
            // The frame is picked from this emoticon's byte table at position seed modulo its
            // length. The byte is masked to 0..255 before it is used as a frame index.
            frameIndex = 0xFF & colorData[seed % colorData.length];
          }
        }
        SpriteFrame[] frames = (SpriteFrame[]) EmoticonData.getImages().elementAt(emoticonIndex);
        SpriteFrame frame = frames[frameIndex];
        // Centers the frame in the cell. For example, a cell from 10 to 32 and a 16-wide frame
        // give (10 + 32 - 16 + 1) / 2 = 13.
        int centeredX = (cellLeft + cellRight - frame.width + 1) / 2;
        int centeredY = (top + bottom - frame.height + 1) / 2;
        frame.draw(gfx, centeredX, centeredY);
      }
      itemIndex++;
      cellLeft = cellRight;
    }
  }
  
  protected final void onHide() {
    System.out.println("Emoticons.onHide()");
    // The timer is cancelled and the data reset only when a timer exists. release() runs in every
    // case.
    if (EmoticonData.getTimer() != null) {
      EmoticonData.getTimer().cancel();
      EmoticonData.reset();
    }
    EmoticonData.release();
  }
  
  private static void showSelectedEmoticon() {
    currentPage = instance.getSelectedIndex();
    // The grid position maps straight to the names and codes arrays. A position at or past the end
    // of names leaves the status text unchanged.
    int emoticonIndex = currentPage * columns + selectedColumn;
    if (emoticonIndex >= EmoticonData.getNames().length) {
      return;
    }
    EmoticonData.select(EmoticonData.getCodes()[emoticonIndex]);
    String emoticonName = EmoticonData.getNames()[emoticonIndex];
    // When a selected name is known, it is appended in brackets, as "name [selected]".
    setStatusText(EmoticonData.getSelectedName() != null ? emoticonName + " [" + EmoticonData.getSelectedName() + "]" : emoticonName);
  }
  
  public final int getItemHeight(int item) {
    return cellHeight;
  }
  
  protected final int getItemCount() {
    return rows;
  }
  
  protected final void fillSlots(int itemIndex, Event2 item) {}
  
  public final void onKeyEvent(BaseCanvas canvas, int keyCode, int action) {
    // Only action 1 is handled. Other actions are ignored.
    if (action == 1) {
      int oldColumn = selectedColumn;
      int pageIndex = getSelectedIndex();
      // left/right move through the grid and wrap around at both ends
      switch (getGameAction(keyCode)) {
      case Canvas.LEFT:
        if (selectedColumn != 0) {
          selectedColumn--;
        } else if (pageIndex != 0) {
          selectedColumn = columns - 1;
          pageIndex--;
        } else {
          // Wraps from the very first cell to the last one. With 30 indices and 8 columns, that is
          // column 29 % 8 = 5 on row 3.
          selectedColumn = (EmoticonData.getIndices().length - 1) % columns;
          pageIndex = rows - 1;
        }
        break;
      case Canvas.RIGHT:
        // RIGHT moves one cell within the row unless this is the row's last column or the last
        // index overall. Otherwise it moves to the next row, or back to row 0 after the last row.
        if (selectedColumn < columns - 1 && pageIndex * columns + selectedColumn < EmoticonData.getIndices().length - 1) {
          selectedColumn++;
        } else if (pageIndex < rows - 1) {
          selectedColumn = 0;
          pageIndex++;
        } else {
          selectedColumn = 0;
          pageIndex = 0;
        }
        break;
      }
      // After the row is applied, a position past the last index pulls the column back to the last
      // index's column. This keeps short last rows in range.
      setSelectedIndex(pageIndex);
      int currentIndex = selectedColumn + getSelectedIndex() * columns;
      if (currentIndex >= EmoticonData.getIndices().length - 1) {
        selectedColumn = (EmoticonData.getIndices().length - 1) % columns;
      }
      // Only a change of column causes a repaint and status update here.
      if (oldColumn != selectedColumn) {
        requestRepaint();
        showSelectedEmoticon();
      }
    }
  }
  
  public final void onSelectionChanged(BaseCanvas canvas) {
    showSelectedEmoticon();
  }
  
  /**
   * Activating the grid clears EmoticonData's selection.
   */
  public final void onSelect(BaseCanvas canvas) {
    EmoticonData.clearSelection();
  }
}
