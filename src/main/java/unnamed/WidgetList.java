/*
 * Ordered list of sprites in a growable array, drawn in order under a scroll offset. contains,
 * indexOf and remove compare by identity, and sort orders by depth so paint draws lower depths
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetList {

    public WidgetList(int initialCapacity) 
    {
        capacity = initialCapacity;
        items = new Sprite[capacity];
    }

    public final boolean contains(Sprite widget) 
    {
        boolean found = false;
        for (int i=0; !found && i < size; i++) {
            found = items[i] == widget;
        }
        return found;
    }

    /**
     * Returns 0 when the sprite is absent, the same as for a match at index 0.
     */
    public final int indexOf(Sprite widget)
    {
        int i, result=0;
        for (i = 0; i < size; i++) {
            if (items[i] == widget) {
                result = i;
                break;
            }
        }
        return result;
    }

    public final void add(Sprite widget) 
    {
        insert(widget, size);
    }

    /**
     * When full, grows the array by exactly one slot, then shifts the items from index up by one.
     * index must be between 0 and size.
     */
    public final void insert(Sprite widget, int index)
    {
        if (size == capacity) {
            Sprite[] savedItems = items;
            capacity++;
            items = new Sprite[capacity];
            System.arraycopy(savedItems, 0, items, 0, savedItems.length);
        }
        for (int i = size; i > index; i--) {
            items[i] = items[i-1];
        }
        items[index] = widget;
        size++;
    }

    public final void setItem(Sprite widget, int index)
    {
        items[index] = widget;
    }

    /**
     * Shifts every item after the first identity match down one slot, then drops the size by one
     * and clears the last slot. Without a match the list is left as it is.
     */
    public final void remove(Sprite widget)
    {
        boolean compare;
        int i, j = 0;
        for (i = 0; i < size; i++) {
            if (j != 0) {
                items[i-1] = items[i];
                if (i == size-1) {
                    continue;
                }
            } else {
                compare = items[i] == widget;
                j = compare ? 1 : 0;
            }
        }
        if (j != 0) {
            size--;
            items[i-1] = null;
        }
    }

    /**
     * Bubble sort, ascending by depth; the strict comparison keeps equal depths in their prior
     * order. Each pass leaves the largest remaining depth last, so the next pass stops one slot
     * earlier, and a pass with no swap ends the sort. Example: depths 3,1,2 become 1,2,3 in one
     * pass, and a second pass finds nothing to swap.
     */
    public final void sort()
    {
        Sprite element;
        boolean locked = false;
        int j = 0;

        do {
            locked = true;
            for (int i = 1; i < size - j; i++) {
                if (items[i].depth < items[i-1].depth) {
                    element = items[i];
                    items[i] = items[i-1];
                    items[i-1] = element;
                    locked = false;
                }
            }
            j++;
        } while (locked == false);
    }

    /**
     * Nulls every slot up to capacity, not just up to size, and keeps the array.
     */
    public final void clear()
    {
        for (int i = 0; i < capacity; i++) {
            items[i] = null;
        }
        size = 0;
    }

    public final void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * The origin shifts by minus the offset, so an item at x is drawn at x - offsetX. The shift is
     * undone and the clip saved in clipRect is restored after every item has been drawn.
     */
    public final void paint(Graphics g)
    {
        TextRenderer.saveClipState(g, clipRect);
        g.translate(-offsetX,-offsetY);
        TextRenderer.setClipRect(g, TextRenderer.getClipX(g),TextRenderer.getClipY(g),TextRenderer.getClipWidth(),TextRenderer.getClipHeight());
        for (int j = 0; j < size; j++) {
            items[j].draw(g);
        }
        g.translate(offsetX,offsetY);
        TextRenderer.restoreClipState(g, clipRect);
    }

    public int offsetX;
    public int offsetY;
    public int[] clipRect = new int[6];
    public Sprite[] items;
    public int size;
    public int capacity;
}
