package fensaro.mengine.menu;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedSprite;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.TextRenderer;

public class ExtraWidget extends CoreWidgets {

    /**
     * Layout hook dispatched on the widget's type code; only types 1 and 5 do work here, every
     * other type ignores the phase value.
     */
    public final void onLayoutPhase(int p) {
        switch (getTypeCode()) {
            default:
                return;
            case 4:
                return;
            case 1:
                layoutRow(p);
                return;
            case 5:
                layoutPanel(p);
                break;
        }
    }

    /**
     * Paint dispatch by type code. Types 0 to 5 each have their own painter; unknown codes draw
     * nothing, children included.
     */
    public final void paintChildren(Graphics g) {
        switch (getTypeCode()) {
            default:
                return;
            case 3:
                paintRow(g);
                return;
            case 0:
                paintFrame(g);
                return;
            case 1:
                paintStack(g);
                return;
            case 2:
                paintScrolled(g);
                return;
            case 4:
                paintBox(g);
                return;
            case 5:
                paintPanel(g);
                break;
        }
    }

    /**
     * Builds a full-screen root whose drawable root is an empty single layout under a type-0
     * widget.
     */
    public static CoreWidgets createScreen() {
        CoreWidgets uirenderscreen = CoreWidgets.createRoot(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        CoreWidgets uirenderscreen1 = CoreWidgets.obtain(0, uirenderscreen, 0, 0);
        uirenderscreen.root = CoreWidgets.createSingle(uirenderscreen1);
        return uirenderscreen;
    }

    /**
     * Builds a full-screen screen with an optional background and optional title and subtitle
     * tabs. A text id of -1 means "none"; with both at -1 no header row is built at all. The tree
     * shape built here is what setTabTexts walks by child index, so reordering children breaks it.
     */
    public static CoreWidgets createLayout(int titleTextId, int subtitleTextId, int fontId, boolean withBackground) {
        CoreWidgets uirenderscreen = CoreWidgets.createRoot(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        CoreWidgets uirootlayout = CoreWidgets.obtain(0, uirenderscreen, 0, 0);
        CoreWidgets uistacklayout = CoreWidgets.createStack(uirootlayout);
        uistacklayout.setExpand(1);
        if (withBackground) {
            // Background added first so it sits beneath the columns in the stack.
            CoreWidgets uibackground = createBox(uistacklayout, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            uibackground.fillColor = 24727;
            uibackground.filled = true;
        }
        CoreWidgets uicolumnlayout = CoreWidgets.createColumn(uistacklayout);
        CoreWidgets uicolumnlayout1 = CoreWidgets.createColumn(uistacklayout);
        uicolumnlayout1.setExpand(1);
        CoreWidgets uisinglelayout = CoreWidgets.createSingle(uicolumnlayout);
        CoreWidgets.createSingle(uicolumnlayout1);
        CoreWidgets uirowlayout = CoreWidgets.createRow(uicolumnlayout1);
        uirowlayout.setAlignFlags(33);
        if (titleTextId != -1 || subtitleTextId != -1) {
            // Header strip height is one font line plus 3 pixels, matching the tab height below.
            CoreWidgets.createSized(uicolumnlayout, GameCanvas.getScreenWidth(), TextRenderer.getFontHeight(fontId) + 3);
            CoreWidgets uistacklayout1 = CoreWidgets.createStack(uirowlayout);
            uistacklayout1.setPadding(4, 0, 0, 0);
            // The cast holds only if createBox's widget is an ExtraWidget; it is built with
            // type code 4, painted by paintBox.
            ExtraWidget uiframelayout = (ExtraWidget) createBox(uistacklayout1, 36, TextRenderer.getFontHeight(fontId) + 3);
            uiframelayout.setPadding(0, 0, 0, -1);
            // Data slot 0 is the border and slot 1 the arc that paintBox reads: a 1-pixel border
            // with rounded corners of 10.
            uiframelayout.setBorder(1);
            uiframelayout.setArc(10);
            uiframelayout.fillColor = 0xe99733;
            uiframelayout.filled = true;
            if (titleTextId != -1) {
                CoreWidgets uimultiplelayout = CoreWidgets.createTextSimple(uistacklayout1, titleTextId);
                uimultiplelayout.setFont(fontId);
                uimultiplelayout.setPadding(0, 0, 0, -1);
                uimultiplelayout.setAlignFlags(33);
            } else {
                // The tab is still built, only hidden, so child indices stay fixed whether or not
                // a title is given.
                uiframelayout.visible = false;
            }
            CoreWidgets.createSingle(uirowlayout);
            CoreWidgets uistacklayout2 = CoreWidgets.createStack(uirowlayout);
            uistacklayout2.setPadding(0, 4, 0, 0);
            ExtraWidget uiframelayout1 = (ExtraWidget) createBox(uistacklayout2, 38, TextRenderer.getFontHeight(fontId) + 3);
            uiframelayout1.setPadding(0, 0, 0, -1);
            uiframelayout1.setBorder(1);
            uiframelayout1.setArc(10);
            uiframelayout1.fillColor = 0xe99733;
            uiframelayout1.filled = true;
            if (subtitleTextId != -1) {
                CoreWidgets uimultiplelayout1 = CoreWidgets.createTextSimple(uistacklayout2, subtitleTextId);
                uimultiplelayout1.setFont(fontId);
                uimultiplelayout1.setPadding(0, 0, 0, -1);
                uimultiplelayout1.setAlignFlags(33);
            } else {
                // As with the title, the hidden tab keeps its slot so index-based lookups still
                // line up.
                uiframelayout1.visible = false;
            }
        }
        // The drawable root is the top column's single layout, not the stack.
        uirenderscreen.root = uisinglelayout;
        return uirenderscreen;
    }
    
    /**
     * Reaches the title and subtitle tabs by the child indices laid down in createLayout, where a
     * background moves the header column from index 1 to 2, and swaps their text; -1 hides a tab.
     * Any exception, such as a null on a screen built without a header, is swallowed, leaving the
     * screen unchanged.
     */
    public final void setTabTexts(int titleId, int subtitleId) {
        try {
            CoreWidgets stack = this.firstChild.firstChild;
            CoreWidgets stackChild = stack.childAt(stack.childAt(2) != null ? 2 : 1).childAt(1);
            CoreWidgets stackheaderlayout = stackChild.firstChild;
            CoreWidgets stackfooterlayout = stackChild.childAt(2);
            CoreWidgets textChild = stackheaderlayout.childAt(1);
            CoreWidgets textFooter = stackfooterlayout.childAt(1);
            if (titleId != -1) {
                stackheaderlayout.visible = true;
                // Both texts use the same combined style value.
                textChild.setText(0x13e, titleId);
            } else {
                stackheaderlayout.visible = false;
            }
            if (subtitleId != -1) {
                stackfooterlayout.visible = true;
                textFooter.setText(0x13e, subtitleId);
            } else {
                stackfooterlayout.visible = false;
            }
            // This widget and both text widgets are marked dirty so the new text is laid out
            // again.
            markDirty();
            textChild.markDirty();
            textFooter.markDirty();
        } catch (Exception exception) {
            return;
        }
    }

    private final void paintFrame(Graphics g) {
        firstChild.render(g);
    }

    public final void setEntryFont(int font) {
        setData(1, font);
    }

    /**
     * Row-selection layout, run only in phase 0. Every row is first reset to unselected, then the
     * row at data slot 0 gets its marker and trailing child shown. Each row must have at least
     * three children: marker, text, trailing item.
     */
    private final void layoutRow(int mode) {
        if (mode == 0) {
            CoreWidgets row = this.firstChild;
            row.setExpand(1);
            for (CoreWidgets child = row.firstChild; child != null; child = child.nextSibling) {
                CoreWidgets rowText = child.childAt(1);
                rowText.setFont(getData(1));
                rowText.setAlignFlags(3);
                CoreWidgets rowDot = child.firstChild;
                rowDot.visible = false;
                rowText = child.childAt(2);
                rowText.visible = false;
            }

            // An out-of-range selection gives null and leaves all rows unselected.
            CoreWidgets selectedRow = row.childAt(getData(0));
            if (selectedRow != null) {
                CoreWidgets rowText = selectedRow.childAt(1);
                rowText.setFont(getData(1));
                CoreWidgets rowDot = selectedRow.firstChild;
                rowDot.visible = true;
                rowText = selectedRow.childAt(2);
                rowText.visible = true;
            }
        }
    }

    public final void select(int index) {
        setData(0, index);
    }

    private final void paintStack(Graphics g) {
        CoreWidgets stackLayout = this.firstChild;
        stackLayout.render(g);
    }

    /**
     * In phase 0 pushes data slot 1 as wrap width to every child of the second child's bar.
     */
    private final void layoutPanel(int mode) {
        if (mode == 0) {
            CoreWidgets bar = this.firstChild.childAt(1);
            for (CoreWidgets child = bar.firstChild; child != null; child = child.nextSibling) {
                child.setFont(getData(1));
            }

        }
    }

    /**
     * Draws only the bar entry picked by data slot 0. When the decorated flag is set and the game
     * is not paused, the two decorations around the bar are drawn first so the entry lands on top;
     * while paused only the entry is drawn.
     */
    private final void paintPanel(Graphics g) {
        CoreWidgets bar = this.firstChild.childAt(1);
        CoreWidgets graphic = bar.childAt(getData(0));
        if (graphic != null) {
            if (getData(2) == 1) {
                if (!GameState.paused) {
                    firstChild.firstChild.render(g);
                    firstChild.childAt(2).render(g);
                    graphic.render(g);
                } else {
                    graphic.render(g);
                }
            } else {
                graphic.render(g);
            }
        }
    }

    public final void setDecorated(boolean decorated) {
        setData(2, decorated ? 1 : 0);
    }
    
    /**
     * Panel of type 5: a row holding a back sprite (frame 0), a stack for content, and a bottom
     * sprite (frame 1). Content goes into the returned widget's root stack.
     */
    public static CoreWidgets createPanel(CoreWidgets parent)
    {
        CoreWidgets uizlayout = CoreWidgets.obtain(5, parent, 3, 0);
        AnimatedSprite sprBack = new AnimatedSprite(0);
        sprBack.currentFrame = 0;
        AnimatedSprite sprBottom = new AnimatedSprite(0);
        sprBottom.currentFrame = 1;
        CoreWidgets uirowlayout1 = CoreWidgets.createRow(uizlayout);
        CoreWidgets.createItem(uirowlayout1, sprBack);
        CoreWidgets uistacklayout = CoreWidgets.createStack(uirowlayout1);
        CoreWidgets.createItem(uirowlayout1, sprBottom);
        uizlayout.root = uistacklayout;
        return uizlayout;
    }

    public final void setArc(int arc) {
        setData(1, arc);
    }

    /**
     * Wrapper of type 2, whose paint is the scrolled, clipped column view.
     */
    public static CoreWidgets createWrapper(CoreWidgets parent)
    {
        CoreWidgets uiwidget = CoreWidgets.obtain(2, parent, 2, 0);
        CoreWidgets uisinglelayout = CoreWidgets.createSingle(uiwidget);
        uiwidget.root = uisinglelayout;
        return uiwidget;
    }

    public final int getScrollY()
    {
        return getData(1);
    }

    /**
     * Scroll offsets are stored negated: moving by (dx, dy) subtracts, so paintScrolled's translate
     * by minus the stored value shifts content by plus dx, dy.
     */
    public final void scrollBy(int dx, int dy) {
        int scrollX = getData(0);
        int scrollY = getData(1);
        setData(0, scrollX - dx);
        setData(1, scrollY - dy);
    }

    /**
     * Bordered box of type 4; the sized child sets its outer size.
     */
    public static CoreWidgets createBox(CoreWidgets parent, int width, int height)
    {
        CoreWidgets uiwidget = CoreWidgets.obtain(4, parent, 2, 0);
        CoreWidgets uisized = CoreWidgets.createSized(uiwidget, width, height);
        uiwidget.root = uisized;
        return uiwidget;
    }

    public final void setBorder(int width) {
        setData(0, width);
    }

    /**
     * Saves the current clip, clips to this widget's inner area, draws the child shifted by the
     * scroll offsets, then undoes the translate and restores the clip in reverse order. Padding is
     * taken off twice per side, so with padLeft 2 and padRight 2 the clip is 8 pixels narrower.
     */
    private final void paintScrolled(Graphics g) {
        int clipX = TextRenderer.getClipX(g);
        int clipY = TextRenderer.getClipY(g);
        int clipW = TextRenderer.getClipWidth();
        int clipH = TextRenderer.getClipHeight();
        int scrollX = getData(0);
        int scrollY = getData(1);
        TextRenderer.setClipRect(g, posX + padLeft, posY + padTop, getOuterWidth() - (padLeft + padRight) * 2, getOuterHeight() - (padTop + padBottom) * 2);
        g.translate(-scrollX, -scrollY);
        firstChild.render(g);
        g.translate(scrollX, scrollY);
        TextRenderer.setClipRect(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Fills a full-screen-width band at this widget's height in the colour held in fillColor
     * before the row draws over it. The caller's colour is restored after.
     */
    private final void paintRow(Graphics g) {
        int color = g.getColor();
        CoreWidgets selectedRowLayout = this.firstChild;
        g.setColor(fillColor);
        g.fillRect(0, posY, GameCanvas.getScreenWidth(), getOuterHeight());
        selectedRowLayout.render(g);
        g.setColor(color);
    }

    /**
     * Box painter. Data slot 0 is border width, slot 1 corner arc, and fillColor is used as the
     * fill colour. A positive border first draws black: top and bottom bars when square, a full
     * rounded shape when arc is non-zero. Enabled boxes are then filled inset by the border;
     * disabled ones with a border of zero or more get only an outline.
     */
    private final void paintBox(Graphics g) {
        int color = g.getColor();
        int border = getData(0);
        int arc = getData(1);
        CoreWidgets content = this.firstChild;
        if (border > 0) {
            g.setColor(0);
            if (arc == 0) {
                g.fillRect(posX, posY, content.getOuterWidth(), border);
                g.fillRect(posX, posY+(content.getOuterHeight() - border), content.getOuterWidth(), border);
            } else {
                g.fillRoundRect(posX, posY + padTop - padBottom, content.getOuterWidth(), content.getOuterHeight(), arc, arc);
            }
        }
        g.setColor(fillColor);
        if (filled) {
            if (arc != 0) {
                g.fillRoundRect(posX + border, posY + border + padTop - padBottom, content.getOuterWidth() - border * 2, content.getOuterHeight() - border * 2, arc, arc);
            } else {
                g.fillRect(posX, posY + border + padTop, content.getOuterWidth(), content.getOuterHeight() - border * 2);
            }
        } else if (border >= 0) {
            if (arc != 0) {
                g.drawRoundRect(posX, posY + border, content.getOuterWidth(), content.getOuterHeight() - border * 2, arc, arc);
            } else {
                g.drawRect(posX, posY + border, content.getOuterWidth(), content.getOuterHeight() - border * 2);
            }
        }
        content.render(g);
        g.setColor(color);
    }

    static {
        // Class lookup by its own name; on failure widgetClass is left null.
        Class p = null;
        try {
            p = Class.forName("fensaro.mengine.menu.ExtraWidget");
        }
        catch (Exception t) {
            p = null;
        }
        widgetClass = p;
    }
}
