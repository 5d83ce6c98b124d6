/*
 * Builds and lays out a tree of menu widgets linked through firstChild and nextSibling: frames,
 * stacks, fill nodes, columns, rows, images, text blocks, sprite items and caller-defined types.
 * Nodes come from a fixed pool or from reflective creation, and each takes a slice of a shared
 * static int store that holds per-type values such as text offsets and stretch sums. createRoot
 * must run first for a tree, since it wipes that store and rewinds its cursors. Layout is lazy:
 * when the top node is dirty, render runs three recursive passes that measure, hand out stretch
 * space and place nodes, then paints the tree depth first.
 */
package fensaro.mengine.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.GameCanvas;
import unnamed.TextRenderer;

public class CoreWidgets
{
    /**
     * Class used to create nodes when the pool is empty; if the lookup fails it is null, and
     * allocate then returns null.
     */
    public static Class widgetClass;

    /**
     * The pool keeps at most 82 released nodes; nodes released beyond that are not kept.
     */
    private static final int MAX_POOLED_NODES = 0x52;

    private static CoreWidgets[] pool;
    private static int poolCount;

    public int fillColor;

    /**
     * Built-in codes 0 to 7 select the layout and paint routines; codes from USER_TYPE_BASE up
     * fall to the default single-child handling.
     */
    private int type;

    private static final int TYPE_FRAME = 0;
    private static final int TYPE_STACK = 0x01;
    private static final int TYPE_SINGLE = 0x02;
    private static final int TYPE_COLUMN = 0x03;
    private static final int TYPE_ROW = 0x04;
    private static final int TYPE_IMAGE = 0x05;
    private static final int TYPE_TEXT = 0x06;
    private static final int TYPE_ITEM = 0x07;
    private static final int USER_TYPE_BASE = 0x08;

    private CoreWidgets parent;
    /**
     * init sets this to the node itself, so attaching a child to parent.root attaches it to the
     * given parent.
     */
    public CoreWidgets root;
    public CoreWidgets firstChild;
    public CoreWidgets nextSibling;

    /**
     * Only the top node's flag is acted on: markDirty sets it there, and render checks it only
     * when parent is null.
     */
    private boolean dirty;

    public short posX;
    public short posY;

    private boolean hidden;

    /**
     * Inner size without padding, rebuilt from zero in every pass 1; getOuterWidth and
     * getOuterHeight add the padding back.
     */
    private short contentWidth;
    private short contentHeight;
    /**
     * Set only to 0 or 1 through setExpand; stacks, columns and rows copy it into their own
     * stretch fields in pass 1.
     */
    private short expandFlag;
    /**
     * Nonzero means the node takes space its parent hands out in pass 2; inside a column or row
     * the value also acts as a weight for sharing leftover space.
     */
    private short stretchX;
    private short stretchY;
    /**
     * Size a parent hands down in pass 2 to a stretching child, which then adopts it as its
     * content size.
     */
    private short assignedWidth;
    private short assignedHeight;

    public short padLeft;
    public short padRight;
    public short padTop;
    public short padBottom;

    /**
     * Mix of the ALIGN bits that decides where a node sits inside its parent's content box; column
     * and row parents force one axis.
     */
    private int alignFlags;

    // Alignment bits use the same values as the Graphics anchor constants
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_CENTER_H = 1;
    private static final int ALIGN_RIGHT = 8;
    private static final int ALIGN_TOP = 16;
    private static final int ALIGN_CENTER_V = 2;
    private static final int ALIGN_BOTTOM = 32;

    public boolean visible;
    public boolean filled;

    /**
     * Bump cursors into data and objectStore; they only grow until createRoot rewinds them.
     */
    private static short dataCursor;
    private static short objectCursor;

    private static short dataCapacity;
    private static short objectCapacity;

    /**
     * Shared int store; each node reads and writes it through the window that begins at dataBase,
     * with slot meanings chosen per node type.
     */
    private static int[] data;
    private static Object[] objectStore;

    /**
     * Start of this node's window in data, or -32768 when init found no room.
     */
    private short dataBase;

    /**
     * Screen position of a root frame, copied to posX and posY in pass 3; other nodes get their
     * position from their parent.
     */
    private short startX;
    private short startY;

    /**
     * Size a frame is given; the frame's content size is this minus its padding.
     */
    private short availWidth;
    private short availHeight;

    private Image image;
    /**
     * Two-slot scratch buffer that receives width and height from the text measuring calls; all
     * text nodes share it, so its values are read straight after each call.
     */
    private static int[] pointBuf;

    private AnimatedSprite content;

    /**
     * Sets up the pool and the shared stores once per class load: 4096 data ints and 128 object
     * slots.
     */
    static
    {
        try
        {
            widgetClass = Class.forName("fensaro.mengine.menu.CoreWidgets");
        }
        catch(Exception e)
        {
            widgetClass = null;
        }

        pool = new CoreWidgets[MAX_POOLED_NODES];
        dataCapacity = (short)0x1000;
        objectCapacity = (short)0x80;
        data = new int[dataCapacity];
        objectStore = new Object[objectCapacity];
        pointBuf = new int[2];
    }

    public CoreWidgets()
    {
        filled = false;
    }

    /**
     * Creates a node of a caller-defined type; the code is shifted by USER_TYPE_BASE so it never
     * clashes with built-in types. Such nodes lay out and paint through layoutDefaultPhase and
     * paintChildren.
     */
    public static CoreWidgets obtain(int typeCode, CoreWidgets parent, int dataSize, int objectSlots)
    {
        return allocate(USER_TYPE_BASE + typeCode, parent, dataSize, objectSlots);
    }

    /**
     * Reuses the most recently released node when the pool has one, clearing its layout state with
     * reset, and otherwise creates a fresh one. Either way init then links it under parent and
     * reserves its data slice. Returns null if creation fails.
     */
    private static CoreWidgets allocate(int type, CoreWidgets parent, int dataSize, int objectSlots)
    {
        CoreWidgets node;

        if(poolCount > 0)
        {
            poolCount--;
            node = pool[poolCount];
            pool[poolCount] = null;
            node.reset(type);
        }
        else
        {
            try
            {
                node = (CoreWidgets)widgetClass.newInstance();
            }
            catch(Exception e)
            {
                return null;
            }
        }

        node.init(type, parent, (short)dataSize, (short)objectSlots);
        return node;
    }

    /**
     * Frees a node together with its whole subtree and every sibling after it, because the
     * recursion follows both firstChild and nextSibling. Nothing here removes the node from its
     * parent's child chain.
     */
    public static void release(CoreWidgets node)
    {
        boolean pushed;

        // The node is stored only while the pool has room; when the pool is full the node is
        // dropped, but its links are still cleared below.
        if((pushed = poolCount < MAX_POOLED_NODES) != false)
        {
            pool[poolCount] = node;
            poolCount++;
            node.parent = null;
        }

        // Children are released before the sibling chain, and each link is cleared only after its
        // recursive call has walked it.
        if(node.firstChild != null)
        {
            release(node.firstChild);
            node.firstChild = null;
        }

        if(node.nextSibling != null)
        {
            release(node.nextSibling);
            node.nextSibling = null;
        }

        // Dropping the image and sprite references lets them be collected while the node waits in
        // the pool.
        node.image = null;
        node.content = null;
    }

    /**
     * Clears type, links, position, measured sizes, padding and alignment for reuse; hidden,
     * visible, expandFlag, fillColor and filled are not touched here, and init resets visible and
     * dataBase.
     */
    public final void reset(int type)
    {
        this.type = type;
        parent = null;
        firstChild = null;
        nextSibling = null;
        dirty = false;
        posX = 0;
        posY = 0;
        contentWidth = 0;
        contentHeight = 0;
        stretchX = 0;
        stretchY = 0;
        assignedWidth = 0;
        assignedHeight = 0;
        padLeft = 0;
        padRight = 0;
        padTop = 0;
        padBottom = 0;
        alignFlags = 0;
    }

    /**
     * Walks the sibling chain index steps from firstChild. Returns null when the index runs past
     * the last child, and returns the first child for any index of zero or below.
     */
    public final CoreWidgets childAt(int index)
    {
        CoreWidgets child;

        for(child = firstChild; child != null && index > 0; index--)
        {
            child = child.nextSibling;
        }

        return child;
    }

    public static void recycle(CoreWidgets node)
    {
        if(node != null)
        {
            release(node);
        }
    }

    /**
     * Gives back the code passed to obtain; built-in nodes return -8 to -1.
     */
    public final int getTypeCode()
    {
        return type - USER_TYPE_BASE;
    }

    /**
     * Content width plus horizontal padding, cast to short like every stored size, so totals
     * beyond 32767 wrap around.
     */
    public final int getOuterWidth()
    {
        return (short)(contentWidth + padLeft + padRight);
    }

    public final int getOuterHeight()
    {
        return (short)(contentHeight + padTop + padBottom);
    }

    /**
     * Values other than 0 and 1 are ignored, and the previous setting stays.
     */
    public final void setExpand(int flag)
    {
        if(flag == 0 || flag == 1)
        {
            expandFlag = (short)flag;
        }
    }

    /**
     * Sets posX inside the parent's content box starting at baseX. It checks left, then centre,
     * then right; if none of these bits is set, posX keeps its last value.
     */
    private final void layoutHorizontal(short baseX)
    {
        if((alignFlags & ALIGN_LEFT) != 0)
        {
            posX = (short)(baseX + parent.padLeft);
        }
        else if((alignFlags & ALIGN_CENTER_H) != 0)
        {
            // Example: baseX 10, parent content width 100 and padLeft 5, with a child outer width
            // of 40, gives 10 + 30 + 5 = 45; odd leftovers round toward zero.
            posX = (short)(baseX + (parent.contentWidth - getOuterWidth()) / 2 + parent.padLeft);
        }
        else if((alignFlags & ALIGN_RIGHT) != 0)
        {
            posX = (short)(baseX + (parent.contentWidth - getOuterWidth()) + parent.padLeft);
        }
    }

    /**
     * Vertical counterpart of layoutHorizontal: it checks top, then centre, then bottom, and
     * leaves posY unchanged when none is set.
     */
    private final void layoutVertical(short baseY)
    {
        if((alignFlags & ALIGN_TOP) != 0)
        {
            posY = (short)(baseY + parent.padTop);
        }
        else if((alignFlags & ALIGN_CENTER_V) != 0)
        {
            posY = (short)(baseY + (parent.contentHeight - getOuterHeight()) / 2 + parent.padTop);
        }
        else if((alignFlags & ALIGN_BOTTOM) != 0)
        {
            posY = (short)(baseY + (parent.contentHeight - getOuterHeight()) + parent.padTop);
        }
    }

    public final void setPadding(int left, int right, int top, int bottom)
    {
        padLeft = (short)left;
        padRight = (short)right;
        padTop = (short)top;
        padBottom = (short)bottom;
    }

    /**
     * Inside a column the top bit is forced and only horizontal bits are kept; inside a row the
     * left bit is forced and only vertical bits are kept, because those containers advance the
     * other coordinate themselves. Flags set before the node has a parent are stored unmasked.
     */
    public final void setAlignFlags(int flags)
    {
        if(parent != null)
        {
            switch(parent.type)
            {
                case TYPE_COLUMN:
                    // Example: centre flags 1 | 2 become 16 | 1, so the child is centred across
                    // the column and placed at the running y.
                    flags = ALIGN_TOP | (flags & 0xD);
                    break;
                case TYPE_ROW:
                    // Example: centre flags 1 | 2 become 4 | 2, so the child starts at the running
                    // x and is centred vertically in the row.
                    flags = ALIGN_LEFT | (flags & 0x32);
                    break;
            }
        }

        alignFlags = flags;
    }

    /**
     * Climbs parent links to the top node and flags it, so the next render there lays out the
     * whole tree again.
     */
    public final void markDirty()
    {
        CoreWidgets node;

        for(node = this; node.parent != null; node = node.parent);

        node.dirty = true;
    }

    // Pass 1 measures, pass 2 hands out stretch space, pass 3 places the nodes
    public final void layoutPass(int pass)
    {
        // Sizes and stretch requests start from zero each time, so the per-type code below can
        // build them up with max and sums.
        if(pass == 1)
        {
            contentWidth = 0;
            contentHeight = 0;
            stretchX = 0;
            stretchY = 0;
            assignedWidth = 0;
            assignedHeight = 0;
        }

        switch(type)
        {
            case TYPE_FRAME:
                layoutFrame(pass);
                return;
            case TYPE_STACK:
                layoutStack(pass);
                return;
            case TYPE_SINGLE:
                layoutSingle(pass);
                return;
            case TYPE_COLUMN:
                layoutColumn(pass);
                return;
            case TYPE_ROW:
                layoutRow(pass);
                return;
            case TYPE_IMAGE:
                layoutImage(pass);
                return;
            case TYPE_TEXT:
                layoutText(pass);
                return;
            case TYPE_ITEM:
                // A hidden item skips its own layout and keeps the zeroed size from above;
                // containers skip it when summing and aligning.
                if(!hidden)
                {
                    layoutItem(pass);
                }
                break;
            default:
                // Types from obtain, and any other unknown code, use the hook-based single-child
                // layout.
                layoutDefaultPhase(pass);
                break;
        }
    }

    /**
     * At the top node, lays out the tree first if it is dirty, then paints this node by type.
     * Child nodes are painted when their parent's paint routine calls render on them.
     */
    public final void render(Graphics g)
    {
        // dirty is cleared before the passes, so a text node that finds a new size in pass 3 can
        // set it again and get a second full layout in the same call; the limit of two stops
        // further repeats.
        for(int i = 0;  parent == null && dirty && i < 2; i++)
        {
            dirty = false;
            layoutPass(1);
            layoutPass(2);
            layoutPass(3);
        }

        // visible only affects painting: the node is still laid out and still takes space, but
        // neither it nor its children are painted.
        if(visible)
        {
            switch(type)
            {
                case TYPE_FRAME:
                    paintFrame(g);
                    return;
                case TYPE_STACK:
                    paintStack(g);
                    return;
                case TYPE_SINGLE:
                    paintSingle(g);
                    return;
                case TYPE_COLUMN:
                    paintColumn(g);
                    return;
                case TYPE_ROW:
                    paintRow(g);
                    return;
                case TYPE_IMAGE:
                    paintImage(g);
                    return;
                case TYPE_TEXT:
                    paintText(g);
                    return;
                case TYPE_ITEM:
                    paintItem(g);
                    return;
                default:
                    paintChildren(g);
                    break;
            }
        }
    }

    /**
     * Sets type and root, appends the node as the last child of parent, applies centred alignment
     * by default, and reserves dataSize ints and objectSlots object slots from the shared stores.
     */
    private void init(int type, CoreWidgets parent, short dataSize, short objectSlots)
    {
        CoreWidgets node;

        this.type = type;
        root = this;

        if(parent != null)
        {
            this.parent = parent.root;

            if(this.parent.firstChild == null)
            {
                this.parent.firstChild = this;
            }
            else
            {
                // Walks to the end of the sibling chain, so children keep creation order, which is
                // also the order columns and rows place them in.
                for(node = this.parent.firstChild; node.nextSibling != null; node = node.nextSibling);
                node.nextSibling = this;
            }
        }

        // Runs after parent is linked, so a column or row parent already masks these defaults.
        setAlignFlags(ALIGN_CENTER_H | ALIGN_CENTER_V);
        visible = true;
        // Sentinel kept when the stores are too full for the request.
        dataBase = -32768;

        // Reserve a slice of the shared data store when it still fits
        if(dataCursor + dataSize < dataCapacity && objectCursor + objectSlots < objectCapacity)
        {
            // The slice is contiguous from the current cursor; both checks are strict, so a slice
            // has to end before the capacity.
            dataBase = dataCursor;
            dataCursor = (short)(dataCursor + dataSize);
            objectCursor = (short)(objectCursor + objectSlots);
        }
    }

    /**
     * Offsets are relative to dataBase and are not checked against the size reserved in init.
     */
    public final int getData(int offset)
    {
        return data[dataBase + offset];
    }

    public final void setData(int offset, int value)
    {
        data[dataBase + offset] = value;
    }

    public final void addData(int offset, int value)
    {
        data[dataBase + offset] += value;
    }

    /**
     * Starts a new tree: rewinds and zeroes both shared stores, so slices held by nodes of any
     * earlier tree can be handed out again. It then makes a frame at the given screen rectangle.
     */
    public static CoreWidgets createRoot(int x, int y, int width, int height)
    {
        int i;

        dataCursor = 0;
        objectCursor = 0;

        for(i = 0; i < dataCapacity; i++)
        {
            data[i] = 0;
        }

        for(i = 0; i < objectCapacity; i++)
        {
            objectStore[i] = null;
        }

        CoreWidgets root;

        (root = allocate(TYPE_FRAME, null, 0, 0)).setBounds(x, y, width, height);
        return root;
    }

    /**
     * Frame with a fixed available size nested under parent; unlike a root, it takes its position
     * from the parent in pass 3.
     */
    public static CoreWidgets createSized(CoreWidgets parent, int availableWidth, int availableHeight)
    {
        CoreWidgets sized;

        (sized = allocate(TYPE_FRAME, parent, 0, 0)).setSize(availableWidth, availableHeight);
        return sized;
    }

    private void setBounds(int x, int y, int width, int height)
    {
        startX = (short)x;
        startY = (short)y;

        availWidth = (short)width;
        availHeight = (short)height;
        dirty = true;
    }

    private void setSize(int availableWidth, int availableHeight)
    {
        availWidth = (short)availableWidth;
        availHeight = (short)availableHeight;
    }

    /**
     * A frame never requests stretch. Its content box is its available size minus padding, and it
     * lays out only its first child, handing that child the full box when the child asks to
     * stretch.
     */
    private void layoutFrame(int pass)
    {
        switch(pass)
        {
            case 1:
                contentWidth = (short)(availWidth - padLeft - padRight);
                contentHeight = (short)(availHeight - padTop - padBottom);

                if(firstChild != null)
                {
                    firstChild.layoutPass(1);
                    return;
                }
                break;

            case 2:
                if(firstChild != null)
                {
                    if(!firstChild.hidden)
                    {
                        if(firstChild.stretchY > 0)
                        {
                            firstChild.assignedHeight = contentHeight;
                        }

                        if(firstChild.stretchX > 0)
                        {
                            firstChild.assignedWidth = contentWidth;
                        }
                    }

                    firstChild.layoutPass(2);
                    return;
                }
                break;

            case 3:
                // Only a root frame pins itself to startX and startY; a nested frame keeps the
                // position its parent gave it.
                if(parent == null)
                {
                    posX = startX;
                    posY = startY;
                }

                if(firstChild != null)
                {
                    if(!firstChild.hidden)
                    {
                        firstChild.layoutHorizontal(posX);
                        firstChild.layoutVertical(posY);
                    }

                    firstChild.layoutPass(3);
                }
                break;
        }
    }

    private void paintFrame(Graphics g)
    {
        if(firstChild != null && firstChild != null)
        {
            firstChild.render(g);
        }
    }

    /**
     * Creates a stack, whose children overlap and are each aligned within the same box; it does
     * not expand until setExpand(1).
     */
    public static CoreWidgets createStack(CoreWidgets parent)
    {
        CoreWidgets stack;

        (stack = allocate(TYPE_STACK, parent, 0, 0)).resetStackExpand();
        return stack;
    }

    private void resetStackExpand()
    {
        expandFlag = 0;
    }

    /**
     * Without expand, pass 1 sizes the stack to its widest and tallest visible child. With expand,
     * it requests stretch on both axes, ignores child sizes and takes the assigned size in pass 2.
     * Either way, stretching children get the full content box and each visible child is aligned
     * from the stack's position.
     */
    private void layoutStack(int pass)
    {
        CoreWidgets child;

        switch(pass)
        {
            case 1:
                stretchX = expandFlag;
                stretchY = expandFlag;

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    child.layoutPass(1);

                    if(!child.hidden && expandFlag == 0)
                    {
                        contentWidth = (short)Math.max(contentWidth, child.getOuterWidth());
                        contentHeight = (short)Math.max(contentHeight, child.getOuterHeight());
                    }
                }
                break;

            case 2:
                if(expandFlag > 0)
                {
                    contentWidth = assignedWidth;
                    contentHeight = assignedHeight;
                }

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        if(child.stretchX > 0)
                        {
                            child.assignedWidth = contentWidth;
                        }

                        if(child.stretchY > 0)
                        {
                            child.assignedHeight = contentHeight;
                        }
                    }

                    child.layoutPass(2);
                }
                break;

            case 3:
                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        child.layoutHorizontal(posX);
                        child.layoutVertical(posY);
                    }

                    child.layoutPass(3);
                }
                break;
        }
    }

    private void paintStack(Graphics g)
    {
        CoreWidgets child;

        for(child = firstChild; child != null; child = child.nextSibling)
        {
            child.render(g);
        }
    }

    /**
     * Creates a node that fills whatever size its parent assigns and passes that size to its first
     * child, the only child it lays out or paints.
     */
    public static CoreWidgets createSingle(CoreWidgets parent)
    {
        CoreWidgets single;

        single = allocate(TYPE_SINGLE, parent, 0, 0);
        return single;
    }

    private void layoutSingle(int pass)
    {
        switch(pass)
        {
            case 1:
                // Always requests stretch on both axes, so its size comes wholly from the parent
                // in pass 2 and stays zero if the parent assigns nothing.
                stretchX = 1;
                stretchY = 1;

                if(firstChild != null)
                {
                    firstChild.layoutPass(1);
                    return;
                }
                break;

            case 2:
                contentWidth = assignedWidth;
                contentHeight = assignedHeight;

                if(firstChild != null)
                {
                    if(!firstChild.hidden)
                    {
                        if(firstChild.stretchX > 0)
                        {
                            firstChild.assignedWidth = contentWidth;
                        }

                        if(firstChild.stretchY > 0)
                        {
                            firstChild.assignedHeight = contentHeight;
                        }
                    }

                    firstChild.layoutPass(2);
                    return;
                }
                break;

            case 3:
                if(firstChild != null)
                {
                    if(!firstChild.hidden)
                    {
                        firstChild.layoutHorizontal(posX);
                        firstChild.layoutVertical(posY);
                    }

                    firstChild.layoutPass(3);
                }
                break;
        }
    }

    private void paintSingle(Graphics g)
    {
        CoreWidgets child;

        if((child = firstChild) != null)
        {
            child.render(g);
        }
    }

    /**
     * Creates a vertical list that reserves one data int for the sum of its children's stretch
     * weights; it fills the width only after setExpand(1).
     */
    public static CoreWidgets createColumn(CoreWidgets parent)
    {
        CoreWidgets column;

        (column = allocate(TYPE_COLUMN, parent, (short)1, (short)0)).resetColumnExpand();
        return column;
    }

    private void resetColumnExpand()
    {
        expandFlag = 0;
    }

    /**
     * Stacks visible children top to bottom: pass 1 sums their heights and weights, pass 2 shares
     * leftover height by weight, and pass 3 advances a running y.
     */
    private void layoutColumn(int pass)
    {
        CoreWidgets child;

        switch(pass)
        {
            case 1:
                // Data slot 0 holds the summed stretch weights of the children
                CoreWidgets.this.setData(0, 0);
                // Horizontal stretch comes from the column's own expand flag; vertical stretch
                // comes from any visible child that stretches vertically.
                stretchX = expandFlag;

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    child.layoutPass(1);

                    if(!child.hidden)
                    {
                        if(child.stretchY > 0)
                        {
                            stretchY = 1;
                            addData(0, child.stretchY);
                        }

                        // Width is the widest visible child only when the column does not expand;
                        // otherwise pass 2 sets it from assignedWidth.
                        if(stretchX == 0)
                        {
                            contentWidth = (short)Math.max(contentWidth, child.getOuterWidth());
                        }

                        contentHeight = (short)(contentHeight + child.getOuterHeight());
                    }
                }
                break;

            case 2:
                if(stretchX > 0)
                {
                    contentWidth = assignedWidth;
                }

                int extra = 0;

                // Example without padding: children of height 20 and 30 with weights 1 and 2 give
                // contentHeight 50 and a weight sum of 3. An assigned height of 110 gives extra 60
                // / 3 = 20, so they get 40 and 70. Remainders are dropped, and an assigned height
                // below 50 gives extra 0.
                if(CoreWidgets.this.getData(0) > 0)
                {
                    extra = Math.max(0, assignedHeight - contentHeight) / CoreWidgets.this.getData(0);
                    contentHeight = (short)Math.max(contentHeight, assignedHeight);
                }

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        if(child.stretchX > 0)
                        {
                            child.assignedWidth = contentWidth;
                        }

                        if(child.stretchY > 0)
                        {
                            // Adds the weighted share to the child's inner height, not to its
                            // padded height.
                            child.assignedHeight = (short)(child.contentHeight + child.stretchY * extra);
                        }
                    }

                    child.layoutPass(2);
                }
                break;

            case 3:
                child = firstChild;
                // Hidden children neither move nor advance y, but they still run pass 3.
                short currentY = posY;

                for(; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        child.layoutHorizontal(posX);
                        child.layoutVertical(currentY);
                        currentY = (short)(currentY + child.getOuterHeight());
                    }

                    child.layoutPass(3);
                }
                break;
        }

    }

    private void paintColumn(Graphics g)
    {
        CoreWidgets child;

        for(child = firstChild; child != null; child = child.nextSibling)
        {
            child.render(g);
        }
    }

    /**
     * Horizontal counterpart of createColumn: one data int holds the weight sum, and the row fills
     * the height only after setExpand(1).
     */
    public static CoreWidgets createRow(CoreWidgets parent)
    {
        CoreWidgets row;

        (row = allocate(TYPE_ROW, parent, (short)1, (short)0)).resetRowExpand();
        return row;
    }

    private void resetRowExpand()
    {
        expandFlag = 0;
    }

    /**
     * Mirror of layoutColumn along x: widths are summed and shared by weight, height is the
     * tallest visible child unless the row expands, and pass 3 advances a running x.
     */
    private void layoutRow(int pass)
    {
        CoreWidgets child;

        switch(pass)
        {
            case 1:
                // Data slot 0 holds the summed stretch weights of the children
                CoreWidgets.this.setData(0, 0);
                stretchY = expandFlag;

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    child.layoutPass(1);

                    if(!child.hidden)
                    {
                        if(child.stretchX > 0)
                        {
                            stretchX = 1;
                            addData(0, child.stretchX);
                        }

                        contentWidth = (short)(contentWidth + child.getOuterWidth());

                        if(stretchY == 0)
                        {
                            contentHeight = (short)Math.max(contentHeight, child.getOuterHeight());
                        }
                    }
                }
                break;

            case 2:
                if(stretchY > 0)
                {
                    contentHeight = assignedHeight;
                }

                int extra = 0;

                if(CoreWidgets.this.getData(0) > 0)
                {
                    // Example: an assigned width of 100 over a summed width of 70, with two
                    // children of weight 1, gives extra 15 to each.
                    extra = Math.max(0, assignedWidth - contentWidth) / CoreWidgets.this.getData(0);
                    contentWidth = (short)Math.max(contentWidth, assignedWidth);
                }

                for(child = firstChild; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        if(child.stretchX > 0)
                        {
                            child.assignedWidth = (short)(child.contentWidth + child.stretchX * extra);
                        }

                        if(child.stretchY > 0)
                        {
                            child.assignedHeight = contentHeight;
                        }
                    }

                    child.layoutPass(2);
                }
                break;

            case 3:
                child = firstChild;
                short currentX = posX;

                for(; child != null; child = child.nextSibling)
                {
                    if(!child.hidden)
                    {
                        child.layoutHorizontal(currentX);
                        child.layoutVertical(posY);
                        currentX = (short)(currentX + child.getOuterWidth());
                    }

                    child.layoutPass(3);
                }
                break;
        }
    }

    private void paintRow(Graphics g)
    {
        CoreWidgets child;

        for(child = firstChild; child != null; child = child.nextSibling)
        {
            child.render(g);
        }
    }

    /**
     * Image node sized to the image from TextRenderer.getFirstImage; it never requests stretch.
     */
    public static CoreWidgets createImage(CoreWidgets parent, int imageId)
    {
        CoreWidgets imageWidget;

        (imageWidget = allocate(TYPE_IMAGE, parent, 0, 0)).loadImage(imageId);
        return imageWidget;
    }

    private void loadImage(int imageId)
    {
        image = TextRenderer.getFirstImage(imageId);
    }

    private void layoutImage(int pass)
    {
        switch(pass)
        {
            case 1:
                // Requires a loaded image; only pass 1 does work here, taking the image's pixel
                // size.
                contentWidth = (short)image.getWidth();
                contentHeight = (short)image.getHeight();
                break;
        }
    }

    private void paintImage(Graphics g)
    {
        // MIDP treats anchor 0 as top-left, so the image starts just inside the padding.
        g.drawImage(image, posX + padLeft, posY + padTop, 0);
    }

    public static CoreWidgets createTextSimple(CoreWidgets parent, int textId)
    {
        return createTextFlagged(parent, textId, false);
    }

    public static CoreWidgets createTextFlagged(CoreWidgets parent, int textId, boolean autoResize)
    {
        return createText(parent, textId, autoResize, 0);
    }

    /**
     * Text node with a five-int slice: slot 1 holds the text offset, slot 2 the font, slot 3 the
     * auto-resize flag and slot 4 the wrap width, where 0 means no fixed width. The text is looked
     * up in table 0x13E, and the font starts at 1.
     */
    public static CoreWidgets createText(CoreWidgets parent, int textId, boolean autoResize, int wrapWidth)
    {
        CoreWidgets textWidget;

        (textWidget = allocate(TYPE_TEXT, parent, 5, 0)).setText(0x13E, textId);
        textWidget.setData(3, autoResize ? 1 : 0);
        textWidget.setData(4, wrapWidth);
        textWidget.setFont(1);
        return textWidget;
    }

    /**
     * Re-wraps the text with the node's font, using the fixed wrap width or else the screen width
     * to the right of posX, and returns what wrapResourceText returns. The node's font stays
     * selected afterwards.
     */
    public final int measureText()
    {
        int width = getData(4);
        int total = 0;
        TextRenderer.selectFont(getData(2));

        if(width != 0)
        {
            total = TextRenderer.wrapResourceText(getData(1), width);
        }
        else
        {
            total = TextRenderer.wrapResourceText(getData(1), GameCanvas.getScreenWidth() - posX);
        }

        return total;
    }

    public final void setTextOffset(int offset)
    {
        setData(1, offset);
    }

    /**
     * Resolves textId through TextRenderer.getOffsetValue and stores the offset in slot 1; this
     * does not mark the tree dirty.
     */
    public final void setText(int table, int textId)
    {
        setTextOffset(TextRenderer.getOffsetValue(table, textId));
    }

    public final void setFont(int font)
    {
        setData(2, font);
    }

    /**
     * Pass 1 measures the text into pointBuf, wrapped when slot 4 is set. Pass 2 does nothing
     * because text never stretches, and pass 3 acts only for auto-resize text. Whenever it
     * switches fonts, it restores the previous font at the end.
     */
    private void layoutText(int pass)
    {
        int saved;
        int fontId;
        int textId;
        int wrapWidth;

        switch(pass)
        {
            case 1:
                saved = TextRenderer.getFontIndex();
                TextRenderer.selectFont(fontId = getData(2));
                textId = getData(1);

                if((wrapWidth = getData(4)) != 0)
                {
                    TextRenderer.measureResourceTextWrapped(textId, pointBuf, wrapWidth);
                }
                else
                {
                    TextRenderer.measureResourceText(textId, pointBuf);
                }

                contentWidth = (short)pointBuf[0];
                contentHeight = (short)pointBuf[1];
                break;

            case 2:
                return;

            case 3:
                // Auto-resize text is re-wrapped once its final x is known, because with no fixed
                // width the room left is the screen width minus posX.
                if(getData(3) == 1)
                {
                    saved = TextRenderer.getFontIndex();
                    TextRenderer.selectFont(fontId = getData(2));
                    textId = getData(1);

                    if((wrapWidth = getData(4)) != 0)
                    {
                        TextRenderer.wrapResourceText(textId, wrapWidth);
                        TextRenderer.measureResourceTextWrapped(textId, pointBuf, wrapWidth);
                    }
                    else
                    {
                        TextRenderer.wrapResourceText(textId, GameCanvas.getScreenWidth() - posX);
                        TextRenderer.measureResourceText(textId, pointBuf);
                    }

                    // A size different from pass 1 flags the top node, which makes render run the
                    // whole layout a second time.
                    if(pointBuf[0] != contentWidth || pointBuf[1] != contentHeight)
                    {
                        markDirty();
                    }
                    break;
                }
                return;

            default:
                return;
        }

        // Reached only from pass 1 and from auto-resize pass 3, the two paths that selected the
        // node's font.
        TextRenderer.selectFont(saved);
    }

    /**
     * Draws with the node's font, uses its own align flags as the anchor and its wrap width, then
     * restores the previous font.
     */
    private void paintText(Graphics g)
    {
        int saved = TextRenderer.getFontIndex();
        int fontId = getData(2);
        int wrapWidth = getData(4);

        TextRenderer.selectFont(fontId);
        TextRenderer.drawResourceText(g, getData(1), posX + padLeft, posY + padTop, alignFlags, wrapWidth);
        TextRenderer.selectFont(saved);
    }

    /**
     * Item node wrapping a sprite; its two data ints are slot 0, a frame number, and slot 1, which
     * when set to 1 makes paint force that frame.
     */
    public static CoreWidgets createItem(CoreWidgets parent, AnimatedSprite sprite)
    {
        CoreWidgets item;

        (item = allocate(TYPE_ITEM, parent, 2, 0)).content = sprite;
        return item;
    }

    /**
     * Sized to the sprite. Pass 3 moves the sprite to the node's padded position, so paint only
     * has to draw it.
     */
    private void layoutItem(int pass)
    {
        switch(pass)
        {
            case 1:
                contentWidth = (short)content.width;
                contentHeight = (short)content.height;
                return;

            case 2:
                return;

            case 3:
                content.place(posX + padLeft, posY + padTop);
                break;
        }
    }

    private void paintItem(Graphics g)
    {
        // Hidden items get no pass 3, so the sprite is moved here, without padding.
        if(hidden)
        {
            content.place(posX, posY);
        }

        // With slot 1 set to 1, the sprite's frame is pinned to slot 0 on every paint.
        if(getData(1) == 1)
        {
            content.currentFrame = getData(0);
        }

        content.draw(g);
    }

    /**
     * Hook for subclasses. The default layout calls it with 0 at the start of pass 1, 1 at the end
     * of pass 2 and 2 at the end of pass 3; it is empty here.
     */
    public void onLayoutPhase(int phase) {}

    /**
     * Wraps only the first child. Pass 1 copies its outer size and stretch requests, pass 2 grows
     * to the assigned size on stretching axes and passes that size down, and pass 3 aligns the
     * child from this node's position. It does not check the child's hidden flag.
     */
    private final void layoutDefaultPhase(int pass)
    {
        switch(pass)
        {
            case 1:
                onLayoutPhase(0);

                if(firstChild != null)
                {
                    firstChild.layoutPass(1);

                    if(firstChild.stretchX > 0)
                    {
                        stretchX = 1;
                    }

                    if(firstChild.stretchY > 0)
                    {
                        stretchY = 1;
                    }

                    // The child's outer size, padding included, becomes this node's content size.
                    contentWidth = (short)firstChild.getOuterWidth();
                    contentHeight = (short)firstChild.getOuterHeight();
                    return;
                }
                break;

            case 2:
                // Grows to the assigned size but never shrinks below the first child's size.
                if(stretchX != 0)
                {
                    contentWidth = (short)Math.max(contentWidth, assignedWidth);
                }

                if(stretchY != 0)
                {
                    contentHeight = (short)Math.max(contentHeight, assignedHeight);
                }

                if(firstChild != null)
                {
                    if(firstChild.stretchX > 0)
                    {
                        firstChild.assignedWidth = contentWidth;
                    }

                    if(firstChild.stretchY > 0)
                    {
                        firstChild.assignedHeight = contentHeight;
                    }

                    firstChild.layoutPass(2);
                }

                onLayoutPhase(1);
                return;

            case 3:
                if(firstChild != null)
                {
                    firstChild.layoutHorizontal(posX);
                    firstChild.layoutVertical(posY);
                    firstChild.layoutPass(3);
                }

                onLayoutPhase(2);
                break;
        }
    }

    /**
     * Paints only the first child; this node does not paint that child's later siblings.
     */
    public void paintChildren(Graphics g)
    {
        CoreWidgets child;

        if((child = firstChild) != null)
        {
            child.render(g);
        }
    }
}
