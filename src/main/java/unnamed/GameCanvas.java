/*
 * Game canvas that runs the frame loop on its own thread and passes key input and painting to the
 * active screen. Key callbacks turn each key into a bit mask and queue it. Each loop pass swaps in
 * nextScreen when allowed, times the frame, drains the queue into the screen's onMove and onKey,
 * asks for a repaint and waits. paint renders the active screen, stores whether it wants to keep
 * running and notifies the loop, so the loop and paint take turns under the canvas lock.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import fensaro.FamilyGuy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public GameCanvas() {
        init();
    }

    /**
     * Sets the static screen size before TextRenderer.updateScreenSize runs, and seeds
     * lastFrameTime so the first frameDelta counts from construction. An off-screen image is made
     * only when the device does not double-buffer; paint checks offGraphics for null to choose its
     * path.
     */
    private void init()
    {
        state = 1;
        allocateKeyQueue();
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();

        // Set screen size
        TextRenderer.updateScreenSize();

        // Init double buffer
        lastFrameTime = System.currentTimeMillis();
        if (!isDoubleBuffered()) {
            offImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            offGraphics = offImage.getGraphics();
        }
    }

    public final void showNotify()
    {
        if (activeScreen != null) {
            activeScreen.onShow();
        }
    }
    
    public final void hideNotify()
    {
        if (activeScreen != null) {
            activeScreen.onHide();
        }
    }

    private void allocateKeyQueue()
    {
        keyQueue = new int[maxKeyEvents];
    }

    /**
     * Bit 0x2 marks a pause, and 32 or 64 (picked by gameOver) records its kind. Example: pausing
     * with false, then with true, gives 2|32 = 34, then 98. Resuming with false clears 32 to give
     * 66; bit 64 remains, so state stays paused even though GameState.interrupted is already
     * cleared. Only when neither bit is left does state return to 1.
     */
    public final void setPausedFlags(boolean paused, boolean gameOver)
    {
        if (paused) {
            if ((state & 0x2) == 0) {
                GameState.interrupted = true;
                state = 2;
            }
            state |= gameOver ? 64 : 32;
            return;
        }
        if ((state & 0x2) != 0) {
            GameState.interrupted = false;
            state &= gameOver ? -65 : -33;
            if ((state & 0x60) == 0) {
                state = 1;
            }
        }
    }
    
    /**
     * Queues a press with the top bit set. Events beyond 30 per frame are dropped. Unknown keys
     * make getGameAction throw, which is taken as action 0. Holds the canvas lock, as the game
     * loop does, so no event is queued while processKeys empties the queue.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        int keyAction = 0;
        try {
            keyAction = getGameAction(keyCode);
        } catch(IllegalArgumentException e) {}
        int keyMask = keyToMask(keyAction, keyCode);
        if (queueLength < maxKeyEvents) {
            keyQueue[queueLength++] = 0x80000000 | keyMask;
        }
    }

    public final synchronized void keyReleased(int keyCode)
    {
        int keyAction = 0;
        try {
            keyAction = getGameAction(keyCode);
        } catch(IllegalArgumentException e) {}
        int keyMask = keyToMask(keyAction, keyCode);
        if (queueLength < maxKeyEvents) {
            keyQueue[queueLength++] = keyMask;
        }
    }

    private int mapKey(int keyMask)
    {
        int mappedKey = keyMask;
        if (activeScreen != null) {
            mappedKey = activeScreen.mapKey(keyMask);
        }
        return mappedKey;
    }

    /**
     * Runs on the loop thread once per frame under the canvas lock. A zero mask, from an unmapped
     * key, is skipped. pressedKeys tracks held keys, so releasing a direction zeroes its axis only
     * when the opposite key is not still held. Emptying the queue at the end resets the 30-event
     * limit.
     */
    private void processKeys()
    {
        for (int i = 0; i < queueLength; i++) {
            int keyMask = keyQueue[i] & 0x7fffffff;
            boolean keyPressed = (keyQueue[i] & 0x80000000) != 0;
            if (keyMask != 0) {
                int mappedKey = mapKey(keyMask);
                if (keyPressed) {
                    pressedKeys |= mappedKey;
                } else {
                    pressedKeys &= ~mappedKey;
                }
                // The low four bits are direction keys. While not locked they set dirX and dirY,
                // and onMove gets the current direction on every press or release.
                if ((mappedKey & 0xf) != 0 && !GameState.locked) {
                    if (keyPressed) {
                        switch (mappedKey & 0xf) {
                        case KeyCodes.LEFT:
                            dirX = -1;
                            break;
                        case KeyCodes.RIGHT:
                            dirX = 1;
                            break;
                        case KeyCodes.UP:
                            dirY = -1;
                            break;
                        case KeyCodes.DOWN:
                            dirY = 1;
                            break;
                        }
                    } else {
                        switch (mappedKey & 0xf) {
                        case KeyCodes.LEFT:
                            if ((pressedKeys & KeyCodes.RIGHT) == 0) {
                                dirX = 0;
                            }
                            break;
                        case KeyCodes.RIGHT:
                            if ((pressedKeys & KeyCodes.LEFT) == 0) {
                                dirX = 0;
                            }
                            break;
                        case KeyCodes.UP:
                            if ((pressedKeys & KeyCodes.DOWN) == 0) {
                                dirY = 0;
                            }
                            break;
                        case KeyCodes.DOWN:
                            if ((pressedKeys & KeyCodes.UP) == 0) {
                                dirY = 0;
                            }
                            break;
                        }
                    }
                    screen.onMove(dirX, dirY);
                } else if ((mappedKey & this.keyMask) != 0 || GameState.locked) {
                    if (GameState.locked) {
                        switch (mappedKey & 0xf) {
                        case KeyCodes.LEFT:
                            mappedKey = 256;
                            break;
                        case KeyCodes.RIGHT:
                            mappedKey = 1024;
                            break;
                        case KeyCodes.UP:
                            mappedKey = 64;
                            break;
                        case KeyCodes.DOWN:
                            mappedKey = 4096;
                            break;
                        }
                    }
                    screen.onKey(mappedKey, keyPressed);
                }
            }
        }
        queueLength = 0;
    }

    /**
     * Codes -1 to -4 become bits 0 to 3 (-3 gives 1 << 2 = 4). Digits 48 to 57 take bits 4 to 13
     * ('5', 53, gives 1 << 9 = 512), '*' takes bit 14 and '#' bit 15. Codes -7 and -6 map to the
     * soft key constants. Other keys fall back on the game action: 8 to 12 (FIRE and GAME_A to
     * GAME_D in MIDP) become bits 16 to 20, and anything else gives 0.
     */
    private static int keyToMask(int keyAction, int keyCode)
    {
        switch (keyCode) {
        case -1:
        case -2:
        case -3:
        case -4:
            return 1 << (-keyCode - 1);
        default:
            if (keyCode >= 48 && keyCode <= 57) {
                return 1 << ((keyCode - 48) + 4);
            }
            if (keyCode == 42) {
                return 0x4000;//bit 14
            }
            if (keyCode == 35) {
                return 0x8000;//bit 15
            }
            switch (keyCode) {
                case -7:
                    return KeyCodes.SOFT_RIGHT;
                case -6:
                    return KeyCodes.SOFT_LEFT;
                default:
                    if (keyAction >= 8 && keyAction <= 12) {
                        return 1 << (keyAction + 8);
                    }
                    return 0;
            }
        }
    }

    /**
     * Holds the canvas lock for its whole life and releases it only inside wait(), which paint's
     * notify ends, so key callbacks and paint run between passes. A pending nextScreen is switched
     * in only while state bit 0x10 is clear.
     */
    public final void run()
    {
        synchronized(this) {
            try {
                do {
                    if (activeScreen != nextScreen) {
                        if ((state & 0x10)==0) {
                            activeScreen = null;
                            System.gc();
                            activeScreen = nextScreen;
                            screen = activeScreen;
                        }
                    }
                    long previousFrameTime = lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    // Clamped at zero so a clock that steps back gives no negative delta.
                    frameDelta = Math.max((int) (lastFrameTime - previousFrameTime), 0);
                    frameCount++;
                    processKeys();
                    // render returning false ends the app.
                    if (!running) {
                        state = 4;
                        TextRenderer.getMidlet().notifyDestroyed();
                        FamilyGuy.gameCanvas = null;
                        break;
                    }
                    repaint();
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                } while (true);
            } finally {
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * On a single-buffered device, drawing goes into the off-screen image, which is copied to the
     * real screen in finally even if render throws. The thread is always notified.
     */
    public final synchronized void paint(Graphics g1)
    {
        Graphics g = null;
        if (offGraphics != null) {
            g = g1;
            g1 = offGraphics;
        }
        try {
            if (activeScreen == null) {
                notify();
            } else {
                // The loop reads this after its next processKeys; false makes it set state 4, call
                // notifyDestroyed and clear FamilyGuy.gameCanvas.
                running = activeScreen.render(g1);
                TextRenderer.changeCounter--;
            }
        } finally {
            if (offGraphics != null) {
                g.drawImage(offImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
            notify();
        }
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }
    
    public static int getScreenHeight()
    {
        return screenHeight;
    }

    public int keyMask = 31588351;
    private KeyMapper screen;
    private int pressedKeys;
    private int dirY;
    private int dirX;
    /**
     * Queue capacity; further events in the same frame are dropped.
     */
    private int maxKeyEvents = 30;
    private int[] keyQueue;
    private int queueLength;
    private boolean running = true;
    private Graphics offGraphics;
    private Image offImage;
    public static int instanceCount = 0;
    private static int screenWidth;
    private static int screenHeight;
    private KeyMapper activeScreen;
    public KeyMapper nextScreen;
    /**
     * Set to 1 by init; 0x2 with 32 or 64 means paused, 0x10 blocks screen switches, and 4 marks
     * exit.
     */
    private int state = 0;
    public static int frameDelta;
    public static long lastFrameTime;
    public static int frameCount;
}
