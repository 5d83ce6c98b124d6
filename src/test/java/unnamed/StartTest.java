/*
 * Starts the game and polls its state every 5 ms for up to 30 seconds, recording each change until
 * the state reaches 133. It then checks the recorded sequence, full-screen mode, and the menu's
 * sprites and root widget.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void fullScreenSplashPagesLeaveByThemselvesForTheMainMenu() throws Exception {
        Emulator game = Emulator.start();
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 30000;
        for (int last = -1; last != 133 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (game.state() != last) {
                last = game.state();
                seen.append(last).append(' ');
            }
        }
        // Integer.MIN_VALUE entries are dropped from the trace before comparing.
        assertEquals("0 1 2 3 4 133 ", seen.toString().replace("-2147483648 ", ""));
        assertTrue(game.display().isFullScreenMode());
        Object menu = game.get("GameState", "gameScreen");
        assertEquals(4, ((Object[]) game.get("GameState", "sprites")).length);
        assertTrue(Emulator.get(menu, "rootWidget") != null);
        game.stop();
    }
}
