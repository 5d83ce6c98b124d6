package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas drives: it maps and receives the keys and draws one frame at a time.
 */
public interface KeyMapper {
    void onShow();

    void onHide();

    /** Arrow state, the horizontal value first, each -1, 0 or 1. */
    void onMove(int dx, int dy);

    void onKey(int key, boolean pressed);

    /** Returns false to end the program. */
    boolean render(Graphics g);

    int mapKey(int key);
}
