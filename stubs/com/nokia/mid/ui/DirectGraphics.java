/*
 * Stand-in for the phone maker's extended graphics, which no registry serves: only the image
 * drawing with rotation and flips that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** manipulation: rotation in degrees (0, 90, 180, 270) OR the flip bits. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
