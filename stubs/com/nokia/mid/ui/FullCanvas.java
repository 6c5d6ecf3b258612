// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas): a Canvas that takes the whole
// screen, so the soft keys reach keyPressed as raw key codes (-6, -7).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this defines no KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
