// Part of the stand-in WidSets server: themes (.sx) written from a readable description, the client's /client.sx and
// widgets' theme resources.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Value2;

/**
 * A theme description is a {@link Notation} list of styles, each a list of pairs, e.g.
 * {@code [[name="desktop", fill=0x336699], [name="window", size=[-80, 0], anchor=3, lines=[0x000000, 1]]]}. Colours
 * are RRGGBB; a field left out is not written (ThemeManager keeps its default):
 * <pre>
 *   name="..."              the style's name (not in a focused variant)
 *   size=[W, H]             the preferred width and height: pixels, negative = percent, 0 = what the content needs
 *   anchor=N                Graphics anchor bits (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM)
 *   margin=N  padding=N     pixels on every side
 *   lines=[COLOUR, N]       border type 1: one colour, N pixels on every side (none when N is 0)
 *   frame=[PICTURE, N]      border type 4: the picture's edges N pixels wide, its corners kept, its sides tiled
 *   fill=COLOUR             background type 1: one colour
 *   gradient=[FROM, TO]     background type 2: FROM on the left to TO on the right (vgradient, type 3: top to bottom)
 *   picture=[PICTURE, COLOUR, FLAGS]  background type 4: the picture on COLOUR; FLAGS 1 centred across, 8 right,
 *                           2 centred down, 32 bottom, 64 repeated across, 128 repeated down, 256 no COLOUR
 *   text=COLOUR             the text colour (Style.insetLeft)
 *   color2=COLOUR           the second colour (insetTop: scrollbar thumb highlight, progress done)
 *   gap=N                   gapLeft (the progress bar's height)
 *   icons=[N, F, P, D]      the picture names for normal, focused, pressed, disabled; null for none
 *                           (a picture name: "/NAME" a file of the client's jar, else a widget's image resource)
 *   focused=[...]           the focused variant: read over a copy of its style, so it holds only what differs
 * </pre>
 * The bytes are the version 1 layout ThemeManager.load reads: u8 version 1, u16 count, then per style its UTF name
 * and fields.
 */
public final class Theme {
    private Theme() {
    }

    /** The styles of a description; an IllegalArgumentException tells what is wrong. */
    public static Style[] parse(String text) {
        Value2 list = Notation.parse(text);
        Style[] styles = new Style[list.getCount()];
        for (int i = 0; i < styles.length; i++) {
            if (list.getAt(i).getByKey("name").getType() != 4)
                throw new IllegalArgumentException("style " + (i + 1) + ": no name=\"...\"");
            styles[i] = new Style(list.getAt(i).getByKey("name").toString(), list.getAt(i));
        }
        return styles;
    }

    /** The .sx bytes of the styles. */
    public static byte[] write(Style[] styles) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeShort(styles.length);
            for (Style style : styles) {
                out.writeUTF(style.name);
                style.write(out);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One style: the flags say which fields are written. */
    public static final class Style {
        public final String name;
        public int flags, flags2, prefWidth, prefHeight, anchor, margin, padding, lineColor, lineWidth, text, color2, gap;
        public int fill = -1, gradient, fillTo, pictureFlags;
        public String picture, frame;
        public final String[] icons = new String[4];
        public Style focused;

        Style(String name, Value2 pairs) {
            this.name = name;
            for (int i = 0; i < pairs.getCount(); i++) {
                if (pairs.getAt(i).getType() != 6)
                    throw new IllegalArgumentException(name + ": a field is key=value: " + Notation.format(pairs.getAt(i)));
                String key = pairs.getAt(i).getAt(0).toString();
                Value2 v = pairs.getAt(i).getAt(1);
                switch (key) {
                case "name":
                    break;
                case "size":
                    flags |= 0x01 | 0x02;
                    prefWidth = number(v.getAt(0));
                    prefHeight = number(v.getAt(1));
                    break;
                case "anchor":
                    flags |= 0x04;
                    anchor = number(v);
                    break;
                case "margin":
                    flags |= 0x08;
                    margin = number(v);
                    break;
                case "padding":
                    flags |= 0x10;
                    padding = number(v);
                    break;
                case "focused":
                    flags |= 0x20;
                    focused = new Style(name, v);
                    break;
                case "lines":
                    lineColor = number(v.getAt(0));
                    lineWidth = number(v.getAt(1));
                    break;
                case "frame":
                    frame = v.getAt(0).toString();
                    lineWidth = number(v.getAt(1));
                    break;
                case "fill":
                    fill = number(v);
                    break;
                case "gradient":
                case "vgradient":
                    gradient = key.equals("gradient") ? 2 : 3;
                    fill = number(v.getAt(0));
                    fillTo = number(v.getAt(1));
                    break;
                case "picture":
                    picture = v.getAt(0).toString();
                    fill = number(v.getAt(1));
                    pictureFlags = number(v.getAt(2));
                    break;
                case "text":
                    flags2 |= 0x10;
                    text = number(v);
                    break;
                case "color2":
                    flags2 |= 0x20;
                    color2 = number(v);
                    break;
                case "icons":
                    for (int k = 0; k < 4; k++)
                        if (!v.getAt(k).isNull()) {
                            icons[k] = v.getAt(k).toString();
                            flags2 |= 0x100 << k;
                        }
                    break;
                case "gap":
                    flags2 |= 0x1000;
                    gap = number(v);
                    break;
                default:
                    throw new IllegalArgumentException(name + ": unknown field " + key);
                }
            }
        }

        private int number(Value2 v) {
            if (v.getType() != 2)
                throw new IllegalArgumentException(name + ": a number expected, not " + Notation.format(v));
            return (int) v.asLong();
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(flags);
            if ((flags & 0x01) != 0)
                out.writeShort(prefWidth);
            if ((flags & 0x02) != 0)
                out.writeShort(prefHeight);
            if ((flags & 0x04) != 0)
                out.writeByte(anchor);
            if ((flags & 0x08) != 0)
                insets(out, margin);
            out.writeByte(frame != null ? 4 : lineWidth > 0 ? 1 : 0);
            if (frame != null)
                out.writeUTF(frame);
            else if (lineWidth > 0)
                color(out, lineColor);
            if (frame != null || lineWidth > 0)
                insets(out, lineWidth);
            int background = picture != null ? 4 : gradient != 0 ? gradient : fill != -1 ? 1 : 0;
            out.writeByte(background);
            if (background == 4)
                out.writeUTF(picture);
            if (background != 0)
                color(out, fill);
            if (background == 2 || background == 3)
                color(out, fillTo);
            if (background == 4)
                out.writeShort(pictureFlags);
            if ((flags & 0x10) != 0)
                insets(out, padding);
            out.writeShort(flags2);
            if ((flags2 & 0x10) != 0)
                color(out, text);
            if ((flags2 & 0x20) != 0)
                color(out, color2);
            for (int i = 0; i < 4; i++)
                if (icons[i] != null)
                    out.writeUTF(icons[i]);
            if ((flags2 & 0x1000) != 0)
                out.writeInt(gap);
            if (focused != null)
                focused.write(out);
        }

        /** top, right, bottom, left */
        private static void insets(DataOutputStream out, int all) throws IOException {
            out.write(new byte[] { (byte) all, (byte) all, (byte) all, (byte) all });
        }

        /** 24 bits, big-endian */
        private static void color(DataOutputStream out, int rgb) throws IOException {
            out.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
        }
    }
}
