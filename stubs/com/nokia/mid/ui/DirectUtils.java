// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the members game2 calls,
// doing the pixel work over MIDP Image and Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // A mutable image filled with the colour argb (MIDP mutable images are opaque: the alpha is dropped).
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's createImage keeps argb's alpha in the fill. This stub always gives an opaque
        // image instead.
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
