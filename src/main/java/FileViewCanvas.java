/*
 * Shows loaded text as a scrollable, line-numbered view. load fills the TextBuffer, then sizes the
 * number gutter from the line count and measures the widest line now on screen, while
 * updateMetrics sets how many lines fit. The key and pointer handlers move firstLine (vertical)
 * and scrollX (horizontal) within bounds. They remeasure maxLineWidth whenever firstLine changes,
 * because the horizontal limit depends only on the lines currently shown. paint draws the gutter,
 * separator and numbers, then the text clipped and shifted by scrollX.
 */
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class FileViewCanvas extends MediaView {

   private TextBuffer textBuffer = new TextBuffer();
   private int visibleLines;
   /**
    * 1 when the height leaves a remainder after whole lines, so one extra clipped line is drawn at
    * the bottom; e.g. height 100, lineHeight 13 gives 7 visible lines and 9 leftover pixels, so 1.
    */
   private int partialLine;
   /**
    * All three derive from the gutter: separatorX is one pixel past it and textX two more pixels
    * past the separator.
    */
   private int gutterWidth, separatorX, textX;
   private int firstLine;
   private int scrollX;
   /**
    * Pixel width of the widest line currently on screen, not of the whole file, so the horizontal
    * range changes as the view scrolls vertically.
    */
   private int maxLineWidth;

   private static Font font =  Font.getFont(
      Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static int lineHeight = font.getHeight();
   private int lastPointerX, lastPointerY;
   private long lastClickTime;

   // FileViewCanvas -------------------------------------------------

   public FileViewCanvas(String title) {
      super(title);
      // Sets visibleLines before any load or key handling relies on it.
      updateMetrics();
   }

   // public ---------------------------------------------------------

   public final void load(FileConnection fc) throws Exception, OutOfMemoryError {
      try {
         load(fc.openInputStream());
      } finally {
         // Closing the connection in finally covers a failure to open the stream; the stream
         // itself is closed by the other overload.
         AppUtils.closeQuietly(fc);
      }
   }

   public final void load(InputStream is) throws Exception, OutOfMemoryError {
      try {
         textBuffer.load(is);
      } finally {
         AppUtils.closeQuietly(is);
      }

      // The gutter depends on the line count, so it must be resized after loading, and before
      // updateScrollWidth because that uses nothing from it but shares the fresh buffer.
      updateGutterWidth();
      updateScrollWidth();
   }

   // MediaView --------------------------------------------

   protected final void sizeChanged(int width, int height) {
      updateMetrics();
   }

   // action 2 scrolls by a page, action 1 on an unhandled key goes back
   protected final boolean handleCommand(KeyInfo keyInfo, int action) {
      if (super.handleCommand(keyInfo, action)) return true;

      if (keyInfo.isSoftRight()) {
         int maxScrollX;
         // Negative when every visible line fits; scrollX is never negative, so nothing scrolls
         // then.
         maxScrollX = maxLineWidth - (getWidth() - textX);
         if (scrollX < maxScrollX) {
            scrollX = maxScrollX;
            repaint();
         }
         return true;
      }

      if (keyInfo.isSoftLeft()) {
         if (scrollX > 0) {
            scrollX = 0;
            repaint();
         }
         return true;
      }

      if (keyInfo.isEnd() || keyInfo.isBottom()) {
         // Puts the last line at the bottom; e.g. 50 lines with 10 visible gives firstLine 40.
         if (textBuffer.size() > visibleLines
          && firstLine < textBuffer.size() - visibleLines) {
            firstLine = textBuffer.size() - visibleLines;
            updateScrollWidth();
            repaint();
         }
         return true;
      }

      if (keyInfo.isDigit(1) || keyInfo.isDigit(3)) {
         if (textBuffer.size() > visibleLines && firstLine > 0) {
            firstLine = 0;
            updateScrollWidth();
            repaint();
         }
         return true;
      }

      if (keyInfo.isDown()) {
         // A page step is clamped so the last page stays full; e.g. 25 lines, 10 visible,
         // firstLine 10 steps to 20 and is pulled back to 15.
         if (textBuffer.size() - firstLine > visibleLines) {
            if (action == 2) {
               firstLine += visibleLines;
            } else {
               firstLine += 1;
            }
            if (textBuffer.size() - firstLine < visibleLines) {
               firstLine = textBuffer.size() - visibleLines;
            }
            updateScrollWidth();
            repaint();
         }
         return true;
      }

      if (keyInfo.isUp()) {
         if (firstLine > 0) {
            if (action == 2) {
               firstLine -= visibleLines;
            } else {
               firstLine -= 1;
            }
            if (firstLine < 0) firstLine = 0;
            updateScrollWidth();
            repaint();
         }
         return true;
      }

      if (keyInfo.isRight()) {
         int maxScrollX;
         maxScrollX = maxLineWidth - (getWidth() - textX);
         if (scrollX < maxScrollX) {
            if (action == 2) {
               // A page step moves half the text area's width.
               scrollX += (getWidth() - textX) >> 1;
            } else {
               scrollX += 10;
            }
            if (scrollX > maxScrollX) scrollX = maxScrollX;
            repaint();
         }
         return true;
      }

      if (keyInfo.isLeft()) {
         if (scrollX > 0) {
            if (action == 2) {
               scrollX -= (getWidth() - textX) >> 1;
            } else {
               scrollX -= 10;
            }
            if (scrollX < 0) scrollX = 0;
            repaint();
         }
         return true;
      }

      // Unhandled keys report false; action 1 also leaves the screen.
      if (action == 1) {
         ScreenNavigator.back();
      }
      return false;
   }

   // action 1 is a tap, action 2 a drag
   protected final boolean handlePointer(int x, int y, int action) {
      if (super.handlePointer(x, y, action)) return true;

      if (action == 1) {
         long now = System.currentTimeMillis();
         // A second tap within 600 ms or a tap on the accept button goes back; the tap position
         // also becomes the origin for a following drag.
         if (now - lastClickTime <= 600 || isAcceptTapped(x, y)) {
            ScreenNavigator.back();
         }
         lastPointerX = x;
         lastPointerY = y;
         lastClickTime = now;
         return true;
      }

      if (action == 2) {
         int deltaX = lastPointerX - x;
         int deltaY = lastPointerY - y;
         int oldScrollX = scrollX;
         int oldFirstLine = firstLine;
         int maxScrollX = maxLineWidth - (getWidth() - textX);

         // Only when the widest visible line overflows the text area; lastPointerX moves only
         // then, so the drag keeps its origin otherwise.
         if (deltaX != 0 && maxLineWidth + textX > getWidth()) {
            lastPointerX = x;
            scrollX += deltaX;
            if (scrollX < 0) scrollX = 0;
            if (scrollX > maxScrollX) scrollX = maxScrollX;
         }

         // Scrolls whole lines and advances lastPointerY only by the pixels consumed, carrying the
         // rest; e.g. lineHeight 13 and a 30-pixel drag give 2 lines and keep 4 pixels.
         deltaY /= lineHeight;
         if (deltaY != 0 && textBuffer.size() > visibleLines) {
            lastPointerY -= deltaY * lineHeight;
            firstLine += deltaY;
            if (firstLine < 0) firstLine = 0;
            if (firstLine + visibleLines > textBuffer.size()) {
               firstLine = textBuffer.size() - visibleLines;
            }
         }

         boolean firstLineChanged = oldFirstLine != firstLine;
         if (firstLineChanged || oldScrollX != scrollX) {
            if (firstLineChanged) updateScrollWidth();
            repaint();
         }
         return true;
      }

      return false;
   }

   protected final void paint(Graphics g) {
      g.setColor(0xa4eda3);
      g.fillRect(0, 0, gutterWidth, getHeight());
      g.setColor(0x4040ff);
      g.fillRect(gutterWidth, 0, 1, getHeight());
      g.setColor(0xffffff);
      g.fillRect(separatorX, 0, getWidth() - separatorX, getHeight());

      // Lines to draw are the screen capacity or the lines remaining, whichever is smaller.
      int lineCount = Math.min(visibleLines + partialLine,
         textBuffer.size() - firstLine);
      g.setFont(font);
      for (int i = 0, y = 0, line = firstLine; i < lineCount; i += 1, line += 1, y += lineHeight) {
         String num = Integer.toString(line + 1);
         g.setColor(0x5c5c5c);
         g.drawString(num, gutterWidth - 1, y, Graphics.RIGHT | Graphics.TOP);
      }
      // Keeps text shifted left by scrollX from painting over the gutter and separator.
      g.setClip(textX, 0, getWidth(), getHeight());
      for (int i = 0, y = 0, line = firstLine; i < lineCount; i += 1, line += 1, y += lineHeight) {
         g.setColor(0x000000);
         g.drawString(textBuffer.getLine(line), textX - scrollX, y, Graphics.LEFT | Graphics.TOP);
      }

      drawAcceptButton(g);
   }

   // private --------------------------------------------------------

   private final void updateScrollWidth() {
      int w = 0;
      int lineCount = Math.min(visibleLines + partialLine,
         textBuffer.size() - firstLine);
      for (int i = 0, line = firstLine; i < lineCount; i += 1, line += 1) {
         w = Math.max(w, font.stringWidth(textBuffer.getLine(line)));
      }
      maxLineWidth = w;
   }

   /**
    * Sizes the gutter for the widest number with a run of nines as long as the line count's
    * digits; e.g. 1234 lines measures "9999", plus one pixel each side.
    */
   private final void updateGutterWidth() {
      String nines = "";
      int ten = textBuffer.size();
      int chars = Integer.toString(ten).length();
      for (int i = 0; i < chars; i += 1) nines += "9";
      gutterWidth = 1 + font.stringWidth(nines) + 1;
      separatorX = gutterWidth + 1;
      textX = separatorX + 2;
   }

   private final void updateMetrics() {
      visibleLines = getHeight() / lineHeight;
      partialLine = getHeight() % lineHeight > 0 ? 1 : 0;
   }
}
