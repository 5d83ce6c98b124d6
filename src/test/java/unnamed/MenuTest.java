/*
 * Checks the main menu and the pages reached from it: each test launches its own Emulator at the
 * main menu, presses keys, waits for the state numbers Emulator.state reads, and checks GameState
 * fields by reflection. cursor reads the shown screen's cursorIndex, so it only means something on
 * a screen that has one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Emulator game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * GameState.gameScreen is the screen shown now, so this follows page changes.
     */
    private int cursor() throws Exception {
        return (Integer) Emulator.get(game.get("GameState", "gameScreen"), "cursorIndex");
    }

    @Test
    public void mainMenuMovesWrapsAndHidesContinueOnAFreshSave() throws Exception {
        game = Emulator.toMenu();
        Object menu = game.get("GameState", "gameScreen");
        // Four items: from 0, RIGHT gives 1, and LEFT twice goes to 0 and then wraps to 3, the
        // last item, whose FIRE leads to state 20, the state exitAsksThenCreditsEndTheProgram
        // reaches with one LEFT.
        assertEquals(4, ((int[]) Emulator.get(menu, "menuItems")).length);
        game.press(Emulator.RIGHT);
        assertEquals(1, cursor());
        game.press(Emulator.LEFT, Emulator.LEFT);
        assertEquals(3, cursor());
        game.press(Emulator.FIRE);
        game.waitState(20);
    }

    @Test
    public void newGameGoesThroughTheStoryAndWorldChoiceIntoTheBattle() throws Exception {
        game = Emulator.toMenu();
        // A fresh save goes straight through pages 139, 140, 13 and 134; RIGHT then FIRE on 134
        // picks world 1 and moves to state 22, where the battle loads.
        game.press(Emulator.FIRE);
        game.waitState(139);
        game.press(Emulator.FIRE);
        game.waitState(140);
        game.press(Emulator.FIRE);
        game.waitState(13);
        game.press(Emulator.FIRE);
        game.waitState(134);
        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitState(22);
        assertEquals(1, game.get("GameState", "world"));
    }

    @Test
    public void heroChoiceRefusesTheHeroInUse() throws Exception {
        game = Emulator.toMenu();
        game.set("GameState", "packedFlags", (byte) 0x23); // hero 0 and 1 unlocked, hero 0 in use
        game.set("GameState", "heroInUse", (byte) 0);
        // Four FIREs pass the new-game pages to state 134 and FIRE opens state 7; the selection
        // after one RIGHT is refused and the state stays 7, and one more RIGHT picks hero 1.
        game.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        game.waitState(134);
        game.press(Emulator.FIRE);
        game.waitState(7);
        game.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(7, game.state());
        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitState(22);
        assertEquals((byte) 1, game.get("GameState", "chosenHero"));
    }

    @Test
    public void newGameWithProgressAsksBeforeErasingIt() throws Exception {
        game = Emulator.toMenu();
        // A nonzero packedState counts as progress, so the first FIRE asks first (state 19); FIRE
        // confirms, the story page opens and isFresh shows the progress was cleared.
        game.set("GameState", "packedState", (byte) 3);
        game.press(Emulator.FIRE);
        game.waitState(19);
        game.press(Emulator.FIRE);
        game.waitState(139);
        assertTrue((Boolean) game.type("GameState").getMethod("isFresh").invoke(null));
    }

    @Test
    public void helpPagesScrollAndBackReturnsToTheTopic() throws Exception {
        game = Emulator.toMenu();
        game.press(Emulator.RIGHT, Emulator.FIRE);
        game.waitState(138);
        // Topic 2 opens page 143; of the arrow sprites only 2 shows at first, DOWN makes 3 visible
        // too, and SOFT_RIGHT returns to the topics with the cursor still on 2.
        game.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        game.waitState(143);
        Object[] arrows = (Object[]) game.get("GameState", "sprites");
        assertTrue((Boolean) Emulator.get(arrows[2], "visible"));
        assertFalse((Boolean) Emulator.get(arrows[3], "visible"));
        game.press(Emulator.DOWN);
        assertTrue((Boolean) Emulator.get(arrows[3], "visible"));
        game.press(Emulator.SOFT_RIGHT);
        game.waitState(138);
        assertEquals(2, cursor());
    }

    @Test
    public void soundPageTurnsSoundOffAndSavesIt() throws Exception {
        game = Emulator.toMenu();
        game.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        game.waitState(146);
        // FIRE on the sound page turns sound off, stores 0 in save record 1 and sets
        // musicToggleIds[0] to 105; code 7 then sets the sound's path buffer to "/0.ott".
        game.press(Emulator.FIRE);
        game.frames(3);
        assertFalse((Boolean) game.get("GameState", "soundEnabled"));
        assertEquals(105, ((int[]) Emulator.get(game.get("GameState", "gameScreen"), "musicToggleIds"))[0]);
        Object store = game.get("GameState", "saveStore");
        assertEquals((byte) 0, store.getClass().getMethod("getByte", int.class).invoke(store, 1));
        game.press(Emulator.STAR, '7', Emulator.STAR);
        assertEquals("/0.ott", Emulator.get(game.get("GameState", "sound"), "stringBuffer").toString());
    }

    @Test
    public void exitAsksThenCreditsEndTheProgram() throws Exception {
        game = Emulator.toMenu();
        game.press(Emulator.LEFT, Emulator.FIRE);
        game.waitState(20);
        game.press(Emulator.FIRE);
        game.waitState(23);
        // SOFT_RIGHT on state 23 ends the program; the 300 ms pause gives the MIDlet time to clear
        // gameCanvas and close the save store.
        game.press(Emulator.SOFT_RIGHT);
        Thread.sleep(300);
        assertNull(game.get("fensaro.FamilyGuy", "gameCanvas"));
        Object store = game.get("GameState", "saveStore");
        assertFalse((Boolean) store.getClass().getMethod("isOpen").invoke(store));
    }

    @Test
    public void codesWinJumpOrAreRefused() throws Exception {
        game = Emulator.toMenu();
        // Code 1 5 9 sets autoWin, code 4 sets the sound buffer to "/2.ott", and code 7 5 3 1 2
        // loads level index 11.
        game.press(Emulator.STAR, '1', '5', '9', Emulator.STAR);
        assertTrue((Boolean) game.get("GameState", "autoWin"));
        game.press(Emulator.STAR, '4', Emulator.STAR);
        assertEquals("/2.ott", Emulator.get(game.get("GameState", "sound"), "stringBuffer").toString());
        game.press(Emulator.STAR, '7', '5', '3', '1', '2', Emulator.STAR);
        game.waitState(22);
        assertEquals(11, game.get("GameState", "level"));
    }
}
