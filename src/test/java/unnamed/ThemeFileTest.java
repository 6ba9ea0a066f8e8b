package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The generator of /client.sx, the client's theme, in the version 1 layout that ThemeManager.load reads,
 * and the checks that the shipped bytes are what it makes and that ThemeManager reads back what was written.
 * Regenerate it with: mvn test -Dtest=ThemeFileTest -Dregenerate=true
 */
public class ThemeFileTest {
    static final File FILE = new File("src/main/resources/client.sx");

    /** Every style name the client's code asks the theme for */
    static final String[] NAMES = {
        "default", "desktop", "dim", "bubble", "busy", "scrollbar", // GameScreen
        "options", "form.shell", "window.shell", "window", "widewindow", // MenuBar, Shell, FrameLayout
        "menu", "submenu", "menu1", "menu2", "submenu1", "submenu2", "submenu1.small", "submenu2.small", "options.menu", // Menu
        "window.icon", "window.text", "window.progress", // ProgressDialog
        "widget", "widget.frame", "banner", // Widget2, AdBanner
    };

    static final int BLACK = 0x000000;
    static final int WHITE = 0xFFFFFF;
    static final int BLUE = 0x336699;
    static final int LIGHT = 0xDDDDDD;
    static final int GREY = 0xC0C0C0;
    static final int DARK = 0x404040;
    static final int PAPER = 0xFFFFE0;
    /** Graphics anchor bits */
    static final int HCENTER = 1;
    static final int VCENTER = 2;
    static final int LEFT = 4;
    static final int TOP = 16;
    static final int BOTTOM = 32;
    /** A picture name without a leading slash: ThemeManager gives the 16x16 placeholder */
    static final String BLANK = "blank";

    /**
     * The styles. Text color = insetLeft, second color = insetTop (scrollbar thumb highlight, progress done),
     * gap = gapLeft (progress bar height); the icons are the ones the painting code dereferences.
     */
    static Style[] styles() {
        return new Style[] {
            new Style("default").text(BLACK),
            new Style("desktop").fill(BLUE),
            new Style("dim"),
            new Style("bubble").lines(BLACK, 1).fill(PAPER).padding(2).text(BLACK).icons(null, BLANK, BLANK, null),
            new Style("busy").fill(GREY).icons(BLANK, null, null, null),
            new Style("scrollbar").fill(GREY).text(DARK).color2(WHITE),
            new Style("options").fill(LIGHT).padding(1).text(BLACK),
            new Style("options.menu").fill(LIGHT).padding(1).text(BLACK),
            new Style("form.shell").fill(WHITE),
            new Style("window.shell"),
            new Style("window").size(-80, 0).anchor(HCENTER | VCENTER).lines(BLACK, 1).fill(WHITE).padding(2),
            new Style("widewindow").size(-100, 0).anchor(HCENTER | VCENTER).lines(BLACK, 1).fill(WHITE).padding(2),
            new Style("menu").size(-100, 0).anchor(LEFT | BOTTOM).lines(BLACK, 1).fill(WHITE),
            new Style("submenu").size(-60, 0).anchor(LEFT | TOP).lines(BLACK, 1).fill(WHITE),
            item("menu1"),
            item("menu2"),
            item("submenu1"),
            item("submenu2"),
            item("submenu1.small"),
            item("submenu2.small"),
            new Style("window.icon").anchor(HCENTER),
            new Style("window.text").anchor(HCENTER).text(BLACK),
            new Style("window.progress").margin(2).text(LIGHT).color2(BLUE).icons(BLANK, null, null, null).gap(4),
            new Style("widget").size(-100, 40).lines(GREY, 1).fill(WHITE).padding(1).text(BLACK).icons(BLANK, BLANK, BLANK, BLANK)
                .focused(new Style("widget").lines(BLUE, 1).fill(LIGHT)),
            new Style("widget.frame").text(BLACK).icons(BLANK, null, null, null),
            new Style("banner").anchor(HCENTER),
        };
    }

    /** A menu item: full width, black on the menu; focused: white on blue */
    private static Style item(String name) {
        return new Style(name).size(-100, 0).padding(2).text(BLACK).focused(new Style(name).fill(BLUE).text(WHITE));
    }

    /** /client.sx: u8 version 1, u16 count, then per style its UTF name and fields */
    static byte[] theme() throws IOException {
        Style[] styles = styles();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(styles.length);
        for (int i = 0; i < styles.length; i++) {
            out.writeUTF(styles[i].name);
            styles[i].write(out);
        }
        return bytes.toByteArray();
    }

    /** One style; the focused variant is read over a copy of its style, so it holds only what differs */
    static final class Style {
        final String name;
        int flags;
        int flags2;
        int prefWidth;
        int prefHeight;
        int anchor;
        int margin;
        int padding;
        int lineColor;
        int lineWidth;
        int fill = -1;
        int text;
        int color2;
        int gap;
        String[] icons = new String[4];
        Style focused;

        Style(String name) {
            this.name = name;
        }

        Style size(int width, int height) {
            flags |= 0x01 | 0x02;
            prefWidth = width;
            prefHeight = height;
            return this;
        }

        Style anchor(int anchor) {
            flags |= 0x04;
            this.anchor = anchor;
            return this;
        }

        Style margin(int all) {
            flags |= 0x08;
            margin = all;
            return this;
        }

        Style padding(int all) {
            flags |= 0x10;
            padding = all;
            return this;
        }

        Style focused(Style variant) {
            flags |= 0x20;
            focused = variant;
            return this;
        }

        /** border type 1: one color, the same line width on every side */
        Style lines(int color, int width) {
            lineColor = color;
            lineWidth = width;
            return this;
        }

        /** background type 1: one color */
        Style fill(int color) {
            fill = color;
            return this;
        }

        Style text(int color) {
            flags2 |= 0x10;
            text = color;
            return this;
        }

        Style color2(int color) {
            flags2 |= 0x20;
            color2 = color;
            return this;
        }

        /** normal, focused, pressed, disabled */
        Style icons(String normal, String focused, String pressed, String disabled) {
            icons = new String[] { normal, focused, pressed, disabled };
            for (int i = 0; i < 4; i++) {
                if (icons[i] != null) {
                    flags2 |= 0x100 << i;
                }
            }
            return this;
        }

        Style gap(int gapLeft) {
            flags2 |= 0x1000;
            gap = gapLeft;
            return this;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(flags);
            if ((flags & 0x01) != 0) {
                out.writeShort(prefWidth);
            }
            if ((flags & 0x02) != 0) {
                out.writeShort(prefHeight);
            }
            if ((flags & 0x04) != 0) {
                out.writeByte(anchor);
            }
            if ((flags & 0x08) != 0) {
                insets(out, margin);
            }
            if (lineWidth > 0) {
                out.writeByte(1);
                color(out, lineColor);
                insets(out, lineWidth);
            } else {
                out.writeByte(0);
            }
            if (fill != -1) {
                out.writeByte(1);
                color(out, fill);
            } else {
                out.writeByte(0);
            }
            if ((flags & 0x10) != 0) {
                insets(out, padding);
            }
            out.writeShort(flags2);
            if ((flags2 & 0x10) != 0) {
                color(out, text);
            }
            if ((flags2 & 0x20) != 0) {
                color(out, color2);
            }
            for (int i = 0; i < 4; i++) {
                if (icons[i] != null) {
                    out.writeUTF(icons[i]);
                }
            }
            if ((flags2 & 0x1000) != 0) {
                out.writeInt(gap);
            }
            if (focused != null) {
                focused.write(out);
            }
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

    @Test
    public void shippedThemeIsWhatTheGeneratorMakes() throws IOException {
        byte[] made = theme();
        if (Boolean.getBoolean("regenerate")) {
            Files.write(FILE.toPath(), made);
        }
        assertArrayEquals(made, Files.readAllBytes(FILE.toPath()));
    }

    @Test
    public void themeHasEveryStyleTheCodeAsksFor() {
        List<String> written = new ArrayList<String>();
        for (Style style : styles()) {
            written.add(style.name);
        }
        for (String name : NAMES) {
            assertTrue(name, written.contains(name));
        }
    }

    @Test
    public void themeManagerReadsWhatWasWritten() throws IOException {
        Phone.setUp();
        ThemeManager theme = new ThemeManager();
        // the placeholder picture needs a running Suite: give the name a picture first
        theme.putPicture(BLANK, Bitmap.wrap(null));
        theme.load(new ByteArrayInputStream(Files.readAllBytes(FILE.toPath())));
        for (Style style : styles()) {
            Widget widget = theme.getStyle(style.name);
            assertEquals(style.name, style.prefWidth, widget.zIndex);
            assertEquals(style.name, style.prefHeight, widget.width);
            assertEquals(style.name, style.anchor, widget.height);
            assertEquals(style.name, style.margin + style.lineWidth + style.padding, widget.getTotalLeft());
            assertEquals(style.name, style.fill, widget.background == Background.NONE ? -1 : widget.background.color);
            assertEquals(style.name, style.text, widget.insetLeft);
            assertEquals(style.name, style.color2, widget.insetTop);
            assertEquals(style.name, style.gap, widget.gapLeft);
            for (int i = 0; i < 4; i++) {
                assertEquals(style.name, style.icons[i] != null, widget.getIcon(i) != null);
            }
            assertEquals(style.name, style.focused != null, widget.parent != null);
            if (style.focused != null && style.focused.fill != -1) {
                assertEquals(style.name, style.focused.fill, widget.parent.background.color);
            }
        }
    }
}
