// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), running on MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Here DirectGraphics is a class built around graphics; Nokia's is an interface.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
