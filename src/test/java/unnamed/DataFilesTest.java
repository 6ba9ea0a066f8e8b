package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import standin.Assembler;

/**
 * The generator of the binary data files in src/main/resources, and the check that the shipped bytes are what it makes.
 * Regenerate them with: mvn test -Dtest=DataFilesTest -Dregenerate=true
 */
public class DataFilesTest {
    static final File RESOURCES = new File("src/main/resources");

    /** /sin: u16 S, then round(S * sin(i degrees)) as u16 for i = 1..89 */
    static byte[] sinTable() throws IOException {
        final int scale = 4096;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(scale);
        for (int i = 1; i < 90; i++) {
            out.writeShort((int) Math.round(scale * Math.sin(Math.toRadians(i))));
        }
        return bytes.toByteArray();
    }

    /** /widsets.png: plain placeholder art, four widget tiles */
    static byte[] splash() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int[] colors = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835 };
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(colors[i]));
            g.fillRect(2 + (i % 2) * 32, 2 + (i / 2) * 32, 28, 28);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** /Core.hx: the core script, assembled from its readable source /Core.hxs */
    static byte[] core() throws IOException {
        return Assembler.assemble(new String(Files.readAllBytes(new File(RESOURCES, "Core.hxs").toPath()), "UTF-8"));
    }

    private static void check(String name, byte[] made) throws IOException {
        File file = new File(RESOURCES, name);
        if (Boolean.getBoolean("regenerate")) {
            Files.write(file.toPath(), made);
        }
        assertArrayEquals(name, made, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void shippedDataFilesAreWhatTheGeneratorMakes() throws IOException {
        check("sin", sinTable());
        check("widsets.png", splash());
        check("Core.hx", core());
    }
}
