/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a plain MIDP 2.0
 * Canvas that asks for full-screen mode when it is made.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
