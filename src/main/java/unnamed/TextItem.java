/*
 * Holds text in a buffer and wraps it to a set width, caching the start offset of each line.
 * setText and append change the buffer, call the onWrap hook and rebuild the lines; setWrapWidth,
 * getContentHeight and layoutChildren re-lay out only when the width changes. layout breaks lines
 * greedily at newlines, after wrap characters, or mid-word when a line has none. paintText then
 * draws each cached line with the style's font, colour and alignment, skipping lines outside the
 * clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class  TextItem   extends  Component
{
        /** User-supplied content. */
        protected StringBuffer  text;
        /** Line offset cache. */
        private int []          lineStarts;
        /**
         * Number of valid entries in lineStarts; the array can be longer and keep stale offsets
         * past this count.
         */
        private int             lineCount;
        /**
         *      Content is laid out with this given width.
         */
        private int             width;


        /**
         * Includes '-', so a hyphen can end a line; layout breaks just after the wrap character,
         * which keeps it on the earlier line.
         */
        public static boolean  isWrapChar(char c)
        {
                return isSpace(c) || c == '-';
        }


        public static boolean  isNewline(char c)
        {
                return c == '\n';
        }


        public static boolean  isCarriageReturn(char c)
        {
                return c == '\r';
        }


        /**
         * CR and LF count as spaces, so a CR is also a break point for layout.
         */
        public static boolean  isSpace(char c)
        {
                return c == ' ' || c == '\t' || c == '\r' || c == '\n';
        }


        public TextItem(Style bar, String text)
        {
                super(bar, 0, 0);

                this.text       = new StringBuffer();
                this.lineStarts = new int[8];

                // No layout runs here; width is still 0, so lineCount stays 0 until a width is
                // set.
                this.text.append(text);
        }


        protected String  getTypeName()
        {
                return "Text";
        }


        public final String  getContent()
        {
                return this.text.toString();
        }


        /**
         *      Add a text to the widget, and recalculate the layout.
         *
         *      @param string Text to add.
         */
        public final void  append(String string)
        {
                this.text.append(string);
                // onWrap runs after the buffer changes but before layout, so an override sees the
                // new text; its result is ignored.
                this.onWrap();
                // Prepare the lines
                this.layout(0);
        }


        /**
         *      Set a new text, and recalculate the layout.
         *
         *      @param text Text to set, null will be turned into "".
         */
        public final void  setText(String text)
        {
                if (text == null)
                        text = "";

                this.text.setLength(0);
                this.text.append(text);

                this.onWrap();
                // Prepare the lines
                this.layout(0);
        }


        /**
         *      Set new desired width for a text and recalculate the lines.
         *
         *      @param  width   New layout width.
         */
        public final void  setWrapWidth(int width)
        {
                // Re-lays out only on a real change, so repeated measuring with the same width
                // reuses the cached lines.
                if (this.width != width)
                {
                        this.width = width;
                        this.layout(0);
                }
        }


        /**
         *      Get the widest line in a text.
         *
         *      @return Line width in pixels.
         */
        public final int  getMaxLineWidth()
        {
                int lineCount = this.lineCount;
                int maxWidth  = 0;
                for (int i = 0; i < lineCount; i++)
                {
                        Font     f     = super.style.fontNormal;
                        int      start = this.lineStarts[i];
                        int      end   = this.lineEnd(i);
                        char[]   chars = new char[end - start];
                        for (int ii = 0; ii < chars.length; ii++)
                                chars[ii] = this.charAt(start + ii);

                        maxWidth = Math.max(f.stringWidth(new String(chars)), maxWidth);
                }

                return maxWidth;
        }


        /**
         *      Read height of line, including interline spacing.
         */
        private int  getLineHeight()
        {
                // The style's gapLeft serves as the spacing added below each line.
                return super.style.fontNormal.getHeight() + super.style.gapLeft;
        }


        /**
         *      Sum of the character widths of the whole text.
         */
        public final int  getContentWidth()
        {
                int                     width = 0;
                StringBuffer        str   = this.text;
                Font         f     = super.style.fontNormal;

                // Sums per-character widths over the whole buffer and ignores line breaks, giving
                // the width the text would need on one line.
                for (int ii = 0, n = str.length(); ii < n; ii++)
                        width += f.charWidth(str.charAt(ii));

                return width;
        }


        public int  getTotalHeight()
        {
                int height;
                // The gap is counted between lines only. Example: font height 12, gap 2, three
                // lines gives 14 * 3 - 2 = 40; zero lines gives 0.
                if ((height = this.getLineHeight() * this.lineCount) > 0)
                        height -= super.style.gapLeft;
                return height;
        }


        /**
         *      Read end position of a line.
         */
        private int  lineEnd(int line)
        {
                // A line ends where the next starts, clamped to the text length; the last line
                // ends at the text length.
                return ++line < this.lineCount ? Math.min(this.lineStarts[line], this.text.length()) : this.text.length();
        }


        public final char  charAt(int index)
        {
                return this.text.charAt(index);
        }


        public final int  textLength()
        {
                return this.text.length();
        }


        protected final int  getContentHeight(int width)
        {
                // Because setWrapWidth skips an unchanged width, the height otherwise comes from
                // the cached lineCount.
                this.setWrapWidth(width);
                return getTotalHeight();
        }


        /**
         *      Append a new value to the line-start buffer. The buffer is extended if needed.
         *
         *      @param  line    Line index to insert the given start offset at.
         *      @param  start   Starting index of the line.
         */
        private void  addLineStart(int line, int start)
        {
                // Within capacity the slot is overwritten; past it the array grows by exactly one
                // element, so each such call copies the whole array.
                if (line < this.lineStarts.length)
                        this.lineStarts[line] = start;
                else
                {
                        int      arrayLength;
                        int[]               newLines = new int[(arrayLength = this.lineStarts.length) + 1];
                        System.arraycopy(this.lineStarts, 0, newLines, 0, arrayLength);
                        newLines[arrayLength] = start;
                        this.lineStarts = newLines;
                }
        }


        /**
         *      Hook called after the text changes, before the layout is rebuilt.
         */
        protected boolean  onWrap()
        {
                return false;
        }


        /**
         *      Returns the text that is laid out and painted.
         */
        protected String getLayoutText()
        {
                return this.text.toString();
        }


        /**
         *      Figure out the offsets of the lines in the content.
         */
        protected final void  layout(int maxLineLimit)
        {
                // Nothing to lay out without a width
                if (this.width == 0)
                {
                        // Without a width the old offsets and lineCount are kept; only invalidate
                        // is called.
                        this.invalidate();
                        return;
                }

                // Find suitable line breaks
                Font         font           = super.style.fontNormal;

                String      text    = this.getLayoutText();
                int        textLength  = text.length();
                // The first line exists even for empty text, so counting starts at 1 and empty
                // text gives lineCount 1.
                int        line        = 1;
                // lineStarts[0] is only ever written as 0 in this class, so the scan starts at the
                // beginning of the text.
                int             readPos     = this.lineStarts[0];
                int             breakOffset = -1;
                int             lineStart   = readPos;
                int             lineWidth   = 0;

                // Calculate the line offsets
                if (lineStart == 0)
                        this.addLineStart(0, 0);

                while (readPos < textLength)
                {
                        char c;
                        // A newline ends the line unconditionally; the next line starts right
                        // after it, and the newline is never measured.
                        if (TextItem.isNewline(c = text.charAt(readPos++)))
                        {
                                this.addLineStart(line++, readPos);
                                lineStart   = readPos;
                                breakOffset = -1;
                                lineWidth   = 0;
                                continue;
                        }

                        // Wrap
                        if ((lineWidth += font.charWidth(c)) > this.width)
                        {
                                if (breakOffset > -1)
                                {
                                        this.addLineStart(line++, breakOffset);
                                        readPos   = breakOffset;
                                        lineStart = breakOffset;
                                }
                                else
                                {
                                        // With no wrap character, the overflowing character moves
                                        // to the next line unless it is the first on its line.
                                        // Keeping it there ensures progress when one character is
                                        // wider than the width. Example with width 25, "abcd": c
                                        // reaches 30 at readPos 3, which steps back to 2.
                                        if (readPos - 1 > lineStart)
                                                readPos--;
                                        this.addLineStart(line++, readPos);
                                        lineStart = readPos;
                                }

                                breakOffset = -1;
                                lineWidth   = 0;
                                continue;
                        }

                        // Mark wrapable
                        if (TextItem.isWrapChar(c))
                                breakOffset = readPos;
                }

                // Only a change in line count calls invalidate, since getTotalHeight depends on
                // the count alone.
                if (this.lineCount != line)
                        this.invalidate();

                this.lineCount = line;
        }


        protected final int  layoutChildren(int x, int y, int maxWidth, int height)
        {
                this.setWrapWidth(maxWidth);
                return getTotalHeight();
        }


        protected void  paint(Graphics g, GameScreen engine, Style bar, int width, int height)
        {
                this.paintText(g, bar, width, height, bar.anchor);
        }


        public final void  paintText(Graphics g, Style bar, int width, int height, int align)
        {
                // The text colour comes from the style's insetLeft field.
                int color2 = bar.insetLeft;
                int lineHeight   = this.getLineHeight();
                int layoutRegionTop, layoutRegionBottom;
                layoutRegionTop    = g.getClipY();
                layoutRegionBottom = layoutRegionTop + g.getClipHeight();

                // The vertical start is aligned over a block height that leaves out the gap after
                // the last line, as getTotalHeight does.
                int         linePosition  = GameScreen.alignY(align, height, this.lineCount * lineHeight - bar.gapLeft);
                g.setFont(bar.fontNormal);
                g.setColor(color2);
                String      text       = this.getLayoutText();
                int         textLength = text.length();
                for (int line = 0, lines = this.lineCount; line < lines; line++, linePosition += lineHeight)
                {
                        // Don't paint if the line is outside the clip area
                        if (linePosition > layoutRegionBottom || linePosition + lineHeight <= layoutRegionTop)
                                continue;

                        int    startOffset, endOffset;
                        // Stop at the end of the text
                        if ((startOffset = this.lineStarts[line]) >= textLength)
                                return;
                        // The drawn length starts as the full line span, then drops a trailing LF
                        // and a CR just before it, so CRLF endings are not drawn.
                        int clipLength = (endOffset = this.lineEnd(line)) - startOffset;

                        // Strip trailing newline, if any
                        if (endOffset > 0 && TextItem.isNewline(text.charAt(endOffset - 1)))
                        {
                                clipLength--;
                                if (endOffset > 1 && TextItem.isCarriageReturn(text.charAt(endOffset - 2)))
                                        clipLength--;
                        }

                        // Only the horizontal bits choose the x anchor. No horizontal bit means
                        // left, and a mix of bits matches no case and draws nothing for the line.
                        switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT))
                        {
                                case 0:
                                case Graphics.LEFT:
                                        // Each line's y adds CoreUtil.screenMode to its aligned
                                        // position.
                                        g.drawSubstring(text, startOffset, clipLength, 0, CoreUtil.screenMode + linePosition, Graphics.LEFT | Graphics.TOP);
                                        break;
                                case Graphics.HCENTER:
                                        g.drawSubstring(text, startOffset, clipLength, width / 2, CoreUtil.screenMode + linePosition, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                case Graphics.RIGHT:
                                        g.drawSubstring(text, startOffset, clipLength, width, CoreUtil.screenMode + linePosition, Graphics.RIGHT | Graphics.TOP);
                                        break;
                                default:
                                        break;
                        }
                }
        }
}
