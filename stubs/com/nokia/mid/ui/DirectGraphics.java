// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), doing the pixel work on
// MicroEmulator. Pixels are ARGB 4444 shorts (format 4444). A manipulation rotates counter-clockwise
// (ROTATE_90 = 90, ROTATE_180 = 180, ROTATE_270 = 270) and then flips (FLIP_HORIZONTAL = 0x2000,
// FLIP_VERTICAL = 0x4000).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel arrays and images become ARGB ints, which draw turns and flips into a new image for the
 * held Graphics; unlike Nokia's API, where DirectGraphics is an interface obtained from
 * DirectUtils, this stub is a class built around a Graphics.
 */
public class DirectGraphics {

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        draw(argb, width, height, x, y, anchor, manipulation, true);
    }

    /**
     * The format argument is ignored here and in getPixels, so the shorts are always treated as
     * 4444, whereas Nokia's API throws IllegalArgumentException for a format it does not support.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[offset + row * scanlength + column];
                if (!transparency)
                    pixel |= 0xf000;
                argb[row * width + column] = ((pixel >> 12 & 0xf) * 17) << 24 | ((pixel >> 8 & 0xf) * 17) << 16
                        | ((pixel >> 4 & 0xf) * 17) << 8 | (pixel & 0xf) * 17;
            }
        }
        draw(argb, width, height, x, y, Graphics.TOP | Graphics.LEFT, manipulation, transparency);
    }

    // Reads back what is on the screen: MicroEmulator's screen Graphics is an org.microemu.device.DisplayGraphics,
    // whose getImage() holds the screen. MicroEmulator loads that interface apart for the MIDlet, so it is
    // called by name.
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        Image screen;
        try {
            screen = (Image) this.graphics.getClass().getMethod("getImage", new Class[0]).invoke(this.graphics, new Object[0]);
        } catch (Exception exception) {
            throw new IllegalStateException(exception.toString());
        }
        screen.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int color = argb[row * width + column];
                pixels[offset + row * scanlength + column] = (short) ((color >>> 28) << 12 | (color >> 20 & 0xf) << 8
                        | (color >> 12 & 0xf) << 4 | (color >> 4 & 0xf));
            }
        }
    }

    private void draw(int[] argb, int width, int height, int x, int y, int anchor, int manipulation, boolean transparency) {
        int rotation = (manipulation & 0xfff) % 360;
        int turnedWidth = rotation == 90 || rotation == 270 ? height : width;
        int turnedHeight = rotation == 90 || rotation == 270 ? width : height;
        int[] turned = new int[argb.length];
        for (int row = 0; row < turnedHeight; row++) {
            for (int column = 0; column < turnedWidth; column++) {
                int turnedX = (manipulation & 0x2000) != 0 ? turnedWidth - 1 - column : column;
                int turnedY = (manipulation & 0x4000) != 0 ? turnedHeight - 1 - row : row;
                int sourceX = turnedX;
                int sourceY = turnedY;
                if (rotation == 90) {
                    sourceX = width - 1 - turnedY;
                    sourceY = turnedX;
                } else if (rotation == 180) {
                    sourceX = width - 1 - turnedX;
                    sourceY = height - 1 - turnedY;
                } else if (rotation == 270) {
                    sourceX = turnedY;
                    sourceY = height - 1 - turnedX;
                }
                turned[row * turnedWidth + column] = argb[sourceY * width + sourceX];
            }
        }
        this.graphics.drawImage(Image.createRGBImage(turned, turnedWidth, turnedHeight, transparency), x, y, anchor);
    }
}
