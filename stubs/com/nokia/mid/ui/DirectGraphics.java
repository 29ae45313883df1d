// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members game2 calls.
// Pixels are drawn with MIDP drawRGB; they are read back from the image behind the Graphics, which the
// host (MicroEmulator) hands out through its Graphics' getImage().
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Draws 4444 ARGB pixels; with transparency, a pixel of alpha 0 is left out (MIDP's drawRGB draws it black).
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = new int[width];
        for (int row = 0; row < height; row++) {
            int start = 0;
            for (int col = 0; col <= width; col++) {
                int p = col < width ? pixels[offset + row * scanlength + col] : 0;
                if (col < width && (!transparency || (p & 0xf000) != 0)) {
                    rgb[col] = 0xff000000 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
                    continue;
                }
                if (col > start) {
                    g.drawRGB(rgb, start, width, x + start, y + row, col - start, 1, false);
                }
                start = col + 1;
            }
        }
    }

    // Reads the pixels at (x, y) of the image that g draws on, as 4444 ARGB; leaves them when there is none.
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            return;
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 15) << 8
                        | (c >> 12 & 15) << 4 | (c >> 4 & 15));
            }
        }
    }
}
