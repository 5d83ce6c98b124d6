package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned box that WidgetList holds, sorts by depth and draws.
 */
public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    /**
     * WidgetList.sort puts lower depths first. Depths 30, 20, 10 come out as 10, 20, 30.
     */
    public int depth;

    public void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void draw(Graphics g);
}
