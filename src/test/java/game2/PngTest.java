/*
 * Feeds game2's PNG encoder a 3 by 2 image of palette indices and checks what MIDP decodes from
 * the result.
 */
package game2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Host;

public class PngTest {
    // readFrame's path: indexed pixels and an RGB565 palette become a PNG that MIDP decodes.
    @Test
    public void encodePngBuildsAnImageMidpDecodes() throws Exception {
        Host.start("game3.MainMidlet", true); // MIDP images need the host's device
        // In RGB565, index 1 is full red, 2 full green and 3 full blue.
        Screen.set("palettes", new short[][] {{0, (short) 0xf800, 0x07e0, 0x001f}});
        Screen.set("framePalette", 0);
        Screen.set("frameWidth", 3);
        Screen.set("frameHeight", 2);
        Screen.set("frameRotated", false);
        Screen.set("frameStart", 0);
        byte[] buffer = (byte[]) Screen.get("imageBuffer");
        // Row 0 holds indices 1, 2, 3 and row 1 starts with 0. They sit at offset 100 of the
        // buffer, the argument given to encodePng.
        byte[] pixels = {1, 2, 3, 0, 1, 2};
        System.arraycopy(pixels, 0, buffer, 100, 6);
        Screen.call("encodePng", 100);
        Image image = Image.createImage(buffer, 0, ((Integer) Screen.get("pngSize")).intValue());
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        // Indices 1 to 3 decode to opaque red, green and blue, and index 0 decodes with alpha 0.
        assertEquals(0xffff0000, rgb[0]);
        assertEquals(0xff00ff00, rgb[1]);
        assertEquals(0xff0000ff, rgb[2]);
        assertEquals(0, rgb[3] >>> 24);
    }
}
