/*
 * Pairs a Rect region with its containing entry, a style and a text string; the constructor passes
 * x, y and width through and zero as the last Rect argument.
 */
package unnamed;

public final class  StyledBlock   extends  Rect
{
        /** The containing entry. */
        public Entry                parent;
        /** Style of the block. */
        public Style                style;
        /** The text content. */
        public String               text;


        public StyledBlock(Entry parent, int x, int y, int width, Style style, String text)
        {
                super(x, y, width, 0);

                this.parent = parent;
                this.style  = style;
                this.text   = text;
        }
}
