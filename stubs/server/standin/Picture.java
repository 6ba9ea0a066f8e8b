// Part of the stand-in WidSets server: pictures drawn from a readable description, fitted and encoded.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A picture description (".pic") is text, one command a line ({@code #} first on a line: a comment); colours are
 * hex RRGGBB (opaque) or AARRGGBB; the picture starts transparent:
 * <pre>
 *   size W H                  the picture's size (first; default 16 16)
 *   fill COLOUR               the whole picture
 *   rect X Y W H COLOUR       a filled rectangle
 *   oval X Y W H COLOUR       a filled ellipse
 *   line X1 Y1 X2 Y2 COLOUR
 *   text X Y COLOUR "string"  10-point sans serif, X Y the left end of the baseline
 *   frame MS                  an animation's next frame, shown MS milliseconds: its commands follow, drawn on a
 *                             clear picture after the lines before the first frame (size and the common ground)
 * </pre>
 */
final class Picture {
    private Picture() {
    }

    /** Draws a description; an IllegalArgumentException names the bad line. */
    static BufferedImage draw(String text) {
        String[] lines = text.split("\r?\n");
        BufferedImage image = null;
        Graphics2D g = null;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].replaceAll("^\\s*#.*", "").trim();
            String[] w = line.split("\\s+", line.startsWith("text") ? 5 : 0);
            try {
                if (w[0].equals("size")) {
                    image = new BufferedImage(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        BufferedImage.TYPE_INT_ARGB);
                    g = null;
                }
                if (line.length() == 0 || w[0].equals("size"))
                    continue;
                if (g == null) {
                    image = image != null ? image : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                    g = image.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
                }
                int[] a = new int[4];
                for (int k = 1; k < w.length && k <= 4 && w[k].matches("-?[0-9]+"); k++)
                    a[k - 1] = Integer.parseInt(w[k]);
                String cmd = w[0];
                int at = cmd.equals("fill") ? 1 : cmd.equals("text") ? 3 : 5;
                g.setColor(new Color((int) Long.parseLong(w[at], 16), w[at].length() > 6));
                if (cmd.equals("fill"))
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                else if (cmd.equals("rect"))
                    g.fillRect(a[0], a[1], a[2], a[3]);
                else if (cmd.equals("oval"))
                    g.fillOval(a[0], a[1], a[2], a[3]);
                else if (cmd.equals("line"))
                    g.drawLine(a[0], a[1], a[2], a[3]);
                else if (cmd.equals("text"))
                    g.drawString(Notation.parse(w[4]).toString(), a[0], a[1]);
                else
                    throw new IllegalArgumentException("unknown command " + cmd);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        if (image == null)
            throw new IllegalArgumentException("empty picture");
        return image;
    }

    /**
     * A description as the client's image resource: PNG, or with frames the "AI" animation Bitmap.load reads: "AI",
     * int count, int width, height, per frame six ints (width, height, x, y, disposal 2: not under the next frame,
     * duration ms), then per frame int length and its PNG.
     */
    static byte[] file(String text) throws IOException {
        String[] lines = text.split("\r?\n", -1);
        List<Integer> starts = new ArrayList<Integer>();
        for (int n = 0; n < lines.length; n++)
            if (lines[n].trim().startsWith("frame"))
                starts.add(n);
        if (starts.isEmpty())
            return encode(draw(text), "png", 0, 0);
        starts.add(lines.length);
        int count = starts.size() - 1;
        BufferedImage[] images = new BufferedImage[count];
        int[] durations = new int[count];
        for (int k = 0; k < count; k++) {
            // the lines before the first frame and this frame's; the others left blank, so that an error names its line
            StringBuilder one = new StringBuilder();
            for (int n = 0; n < lines.length; n++)
                one.append(n < starts.get(0) || n > starts.get(k) && n < starts.get(k + 1) ? lines[n] : "").append('\n');
            images[k] = draw(one.toString());
            String[] w = lines[starts.get(k)].trim().split("\\s+");
            if (w.length != 2 || !w[1].matches("[0-9]+"))
                throw new IllegalArgumentException("line " + (starts.get(k) + 1) + ": frame MS expected");
            durations[k] = Integer.parseInt(w[1]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("AI");
        out.writeInt(count);
        out.writeInt(images[0].getWidth());
        out.writeInt(images[0].getHeight());
        for (int k = 0; k < count; k++)
            for (int v : new int[] { images[k].getWidth(), images[k].getHeight(), 0, 0, 2, durations[k] })
                out.writeInt(v);
        for (int k = 0; k < count; k++) {
            byte[] png = encode(images[k], "png", 0, 0);
            out.writeInt(png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    /** Decodes an image file (ImageIO), or draws the bytes as a description. */
    static BufferedImage read(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        return image != null ? image : draw(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Encodes the picture as "png" or "jpeg" ("jpg"; anything else is png), first scaled down, keeping its shape,
     * to fit boundX x boundY (a bound of 0 or less does not count; a picture is never scaled up).
     */
    static byte[] encode(BufferedImage image, String format, int boundX, int boundY) throws IOException {
        double scale = 1;
        if (boundX > 0)
            scale = Math.min(scale, (double) boundX / image.getWidth());
        if (boundY > 0)
            scale = Math.min(scale, (double) boundY / image.getHeight());
        boolean jpeg = format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg");
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, jpeg ? Color.WHITE : null, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, jpeg ? "jpeg" : "png", bytes);
        return bytes.toByteArray();
    }
}
