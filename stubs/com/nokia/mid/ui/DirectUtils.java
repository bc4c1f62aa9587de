package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which is not served. The game calls
 * getDirectGraphics every frame and does not use the result, so this hands back the Graphics it
 * was given.
 */
public class DirectUtils {
    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
