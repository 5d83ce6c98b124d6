/*
 * Checks, by driving the Emulator, that GameState writes progress to its save store and reads it
 * back after a stop and relaunch. The helper sets fields, calls the private static saveState by
 * reflection, then restarts past the splash. Two tests read the restored fields and follow the
 * continue path into a battle. A third test writes store bytes directly and expects a fresh state
 * after relaunch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
    /**
     * Assigned by every test; stop dereferences it, so a test that fails before assigning it also
     * throws in teardown.
     */
    private Emulator game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Finds a no-argument static method by name, private ones included, on the class the running
     * emulator loaded; getDeclaredMethod sees only methods declared on that class itself.
     */
    private Object call(String className, String method) throws Exception {
        java.lang.reflect.Method m = game.type(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Saves level 4 of world 2 with hero 1 unlocked and in use, and sound off, then restarts. */
    private void saveProgressAndRestart() throws Exception {
        game = Emulator.toMenu();
        game.set("GameState", "level", 4);
        game.set("GameState", "world", 1);
        game.set("GameState", "packedFlags", (byte) 0x02);
        game.set("GameState", "heroInUse", (byte) 1);
        game.set("GameState", "soundEnabled", false);
        // The fields are written to the store before stopping, so the relaunched game can see them
        // only through the store.
        call("GameState", "saveState");
        game.stop();
        game.launch();
        game.skipSplash();
    }

    @Test
    public void progressIsKeptInTheStoreAcrossARestart() throws Exception {
        saveProgressAndRestart();
        assertEquals(4, game.get("GameState", "level"));
        assertEquals(1, game.get("GameState", "world"));
        assertEquals((byte) 1, game.get("GameState", "heroInUse"));
        assertFalse((Boolean) game.get("GameState", "soundEnabled"));
        assertTrue((Boolean) game.type("GameState").getMethod("hasFlag", byte.class).invoke(null, (byte) 1));
        assertEquals(5, ((int[]) Emulator.get(game.get("GameState", "gameScreen"), "menuItems")).length);
    }

    @Test
    public void continueGoesToTheHeroChoiceOfTheSavedWorld() throws Exception {
        saveProgressAndRestart();
        // Moves to the next menu item and selects it, then waits for state 7 before confirming.
        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitState(7);
        game.press(Emulator.FIRE);
        Object battle = game.battle();
        assertEquals(4, game.get("GameState", "level"));
        assertEquals(1, ((Object[]) Emulator.get(battle, "playerUnits")).length);
    }

    @Test
    public void aStoreInABadStateIsReplaced() throws Exception {
        game = Emulator.toMenu();
        Object store = game.get("GameState", "saveStore");
        // Bytes 0 and 3 are overwritten so the relaunch finds values it rejects; the game then
        // reports isFresh and byte 0 reads back as -1.
        store.getClass().getMethod("setByte", int.class, byte.class).invoke(store, 0, (byte) 7);
        store.getClass().getMethod("setByte", int.class, byte.class).invoke(store, 3, (byte) 5);
        game.stop();
        game.launch();
        game.skipSplash();
        assertTrue((Boolean) game.type("GameState").getMethod("isFresh").invoke(null));
        store = game.get("GameState", "saveStore");
        assertEquals((byte) -1, store.getClass().getMethod("getByte", int.class).invoke(store, 0));
    }
}
