/*
 * Drives whole battles on the running MIDlet through Emulator: each test enters a level by typing
 * the level code at the main menu, takes the loaded battle screen from Emulator.battle, then
 * presses keys and checks the battle's fields and the game's state numbers by reflection. The
 * helpers share the game and battle fields, so enter must run before act, units, active or
 * waitFor. A seeded Random set after loading keeps damage, dodges and enemy choices the same on
 * every run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    private Emulator game;
    /**
     * The battle screen from the game's own class loader, replaced each time a level is entered;
     * its fields are read by name, so it is held as Object.
     */
    private Object battle;

    @After
    public void stop() throws Exception {
        // Ends the game loop and waits for the MIDlet to be destroyed before the next test
        // launches another.
        game.stop();
    }

    /** Enters level n (1-12) with the level code; random rolls follow a fixed seed. */
    private void enter(int... level) throws Exception {
        enterWithHero(-1, level);
    }

    /** From the menu, or by quitting the battle to it: the hero slot (-1 none), then the level. */
    private void enterWithHero(int hero, int... level) throws Exception {
        // The first call launches a new emulator at the main menu; later calls quit the running
        // battle through the pause box (SOFT_RIGHT, then FIRE twice, the keys
        // pauseResumesOrQuitsToTheMainMenu checks) and wait for state 133, where
        // Emulator.skipSplash stops.
        if (game == null) {
            game = Emulator.toMenu();
        } else {
            game.press(Emulator.SOFT_RIGHT, Emulator.FIRE, Emulator.FIRE);
            game.waitState(133);
        }
        // The hero slot is written before the code is typed, so it is already in place when the
        // battle starts.
        game.set("GameState", "chosenHero", (byte) hero);
        // The code is star, 7, 5, 3, the level digits, then star; digits n put GameState.level at
        // n - 1, so '1' gives level 0 and '1','2' give level 11, as codesWinJumpOrAreRefused
        // shows.
        game.press(Emulator.STAR, '7', '5', '3');
        game.press(level);
        game.press(Emulator.STAR);
        battle = game.battle();
        // Seeded only after the battle has loaded, so each test's rolls from then on follow the
        // same sequence.
        game.set("TextRenderer", "random", new Random(1));
    }

    private Object[] units(String side) throws Exception {
        return (Object[]) Emulator.get(battle, side);
    }

    private Object active() throws Exception {
        return Emulator.get(battle, "activeUnit");
    }

    private int at(Object unit, String axis) throws Exception {
        return (Integer) Emulator.get(unit, axis);
    }

    /**
     * Compares with equals, so value must be boxed as the field's type, for example (byte) 4 for a
     * byte field; after 20 s it fails with the value last seen.
     */
    private void waitFor(String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!value.equals(Emulator.get(battle, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + Emulator.get(battle, field));
            }
            Thread.sleep(5);
        }
    }

    private void waitPlayerTurn() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The turn counts as back when the active unit's mode is 0, phase is 4 and no attack is
        // running; two more frames pass before the test goes on.
        while ((Integer) Emulator.get(active(), "mode") != 0
                || (Byte) Emulator.get(battle, "phase") != 4 || (Boolean) Emulator.get(battle, "attacking")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the player's turn did not come back");
            }
            Thread.sleep(5);
        }
        game.frames(2);
    }

    private String popup() throws Exception {
        byte[] text = (byte[]) game.get("GameState", "textData");
        // The popup text's offset is a big-endian 16-bit value at bytes 524 and 525 of textData
        // (entry 103 of the two-byte table at 318); the text runs to the next zero byte and is
        // trimmed.
        int at = ((text[318 + 2 * 103] & 0xff) << 8) | (text[319 + 2 * 103] & 0xff), end = at;
        while (text[end] != 0) {
            end++;
        }
        return new String(text, at, end - at).trim();
    }

    /** Selects the player's unit of that type and attacks (or heals) one cell along (dx, dy). */
    private void act(int type, int dx, int dy) throws Exception {
        // Cycles the active unit with RIGHT until its type matches; if no player unit has that
        // type, the loop does not end.
        while ((Byte) Emulator.get(active(), "type") != type) {
            game.press(Emulator.RIGHT);
        }
        // DOWN enters attack mode (actionMode 2, as
        // attackDamagesShowsThePopupAndRemovesAUnitAtZero checks), then the diagonal key picks the
        // target cell.
        game.press(Emulator.DOWN, key(dx, dy));
    }

    /** Puts a unit on another grid cell, as the battle's rules see it; its picture stays. */
    private void moveTo(Object unit, int col, int row) throws Exception {
        unit.getClass().getMethod("setOffset", int.class, int.class).invoke(unit, col, row);
    }

    private int key(int dx, int dy) {
        // Keypad diagonals: (1,1) is '9', (1,-1) is '3', (-1,1) is '7' and (-1,-1) is '1'; any dx
        // or dy other than 1 counts as -1.
        return dx == 1 ? (dy == 1 ? '9' : '3') : (dy == 1 ? '7' : '1');
    }

    @Test
    public void loadingBarFillsThenTheMapAndUnitsAppear() throws Exception {
        enter('1');
        // Emulator.battle returns once loadProgress reaches 200; this checks it stops exactly
        // there.
        assertEquals(200, Emulator.get(battle, "loadProgress"));
        assertEquals(1, units("playerUnits").length);
        assertEquals(1, units("enemyUnits").length);
        Object scene = game.get("BattleScreen", "scene");
        // contains is looked up with the Sprite class from the MIDlet's loader, since the game's
        // classes come from that loader.
        assertTrue((Boolean) scene.getClass().getMethod("contains", game.type("Sprite"))
                .invoke(scene, Emulator.get(units("enemyUnits")[0], "primaryCell")));
    }

    @Test
    public void playerTurnSwitchesUnitsMovesLooksAndEnds() throws Exception {
        enterWithHero(0, '1');
        // Hero slot 0 adds a second player unit, so RIGHT has another unit to switch to.
        assertEquals(2, units("playerUnits").length);
        Object first = active();
        game.press(Emulator.RIGHT);
        assertNotSame(first, active());
        game.press(Emulator.UP);
        assertEquals((byte) 1, Emulator.get(battle, "actionMode"));
        Object unit = active();
        int col = at(unit, "offsetX"), row = at(unit, "offsetY");
        int[] cell = ((int[][]) Emulator.get(battle, "reachable"))[0];
        // For a cell one step off in a single axis the sum is that step: a cell one column right
        // gives dx 1 and dy -1, key '3'; a cell one row down gives dx 1 and dy 1, key '9'.
        int dx = cell[0] - col + cell[1] - row;
        game.press(key(dx, cell[0] != col ? -dx : dx));
        waitFor("phase", (byte) 4);
        assertEquals(cell[0], at(unit, "offsetX"));
        assertEquals(cell[1], at(unit, "offsetY"));
        // SOFT_RIGHT then '0' turns look mode on, '0' then STAR turns it off and leaves gaugeMode
        // at 1, and SOFT_LEFT ends the turn, after which turnUnits is the enemyUnits array itself.
        game.press(Emulator.SOFT_RIGHT, '0');
        assertTrue((Boolean) Emulator.get(battle, "lookMode"));
        game.press('0', Emulator.STAR);
        assertFalse((Boolean) Emulator.get(battle, "lookMode"));
        assertEquals((byte) 1, Emulator.get(battle, "gaugeMode"));
        game.press(Emulator.SOFT_LEFT);
        assertSame(Emulator.get(battle, "enemyUnits"), Emulator.get(battle, "turnUnits"));
    }

    @Test
    public void enemyShootsAlongAClearLineThenThePlayerGetsTheTurn() throws Exception {
        enter('1');
        Object player = units("playerUnits")[0];
        game.press(Emulator.SOFT_LEFT);
        waitPlayerTurn();
        // 12 is the full value the healer restores in attacksStunHealAndAreDodged, so a value
        // below it shows the enemy's shot landed.
        assertTrue(at(player, "capacity") < 12);
        assertEquals(3, at(player, "count"));
    }

    @Test
    public void attackDamagesShowsThePopupAndRemovesAUnitAtZero() throws Exception {
        enter('1');
        Object enemy = units("enemyUnits")[0];
        // Capacity 3 lets one hit bring the enemy to 0; '3' aims one column right, and level
        // moving from 0 to 1 shows the win counted.
        Emulator.set(enemy, "capacity", 3);
        game.press(Emulator.DOWN);
        assertEquals((byte) 2, Emulator.get(battle, "actionMode"));
        game.press('3');
        game.waitState(8);
        assertEquals(0, at(enemy, "capacity"));
        assertEquals('-', popup().charAt(0));
        assertEquals(1, game.get("GameState", "level"));
    }

    @Test
    public void attacksStunHealAndAreDodged() throws Exception {
        // Level 3: the healer (type 10) at (1,5) heals the wounded shooter at (1,4), up to its maxSize.
        enter('3');
        Object shooter = units("playerUnits")[0];
        // 11 is one below the full 12, so one heal fills it and the popup starts with '+'.
        Emulator.set(shooter, "capacity", 11);
        act(10, -1, -1);
        waitPlayerTurn();
        assertEquals(12, at(shooter, "capacity"));
        assertEquals('+', popup().charAt(0));

        // Level 1 with hero 5 (type 4) at (2,6): the enemy beside it is stunned and skips two rounds.
        enterWithHero(4, '1');
        Object enemy = units("enemyUnits")[0];
        // The cell one column right of the hero, which key '3' aims at.
        moveTo(enemy, 3, 6);
        act(4, 1, -1);
        waitPlayerTurn();
        assertTrue((Boolean) Emulator.get(enemy, "stunned"));
        assertNotNull(Emulator.get(battle, "stunMarker"));
        // In each of the two rounds the enemy stays stunned, extra counts the round, and every
        // player unit keeps capacity 12, so the stunned enemy deals no damage.
        for (int round = 1; round <= 2; round++) {
            game.press(Emulator.SOFT_LEFT);
            waitPlayerTurn();
            assertTrue((Boolean) Emulator.get(enemy, "stunned"));
            assertEquals(round, at(enemy, "extra"));
            for (Object unit : units("playerUnits")) {
                assertEquals(12, at(unit, "capacity"));
            }
        }
        // The third end of turn lifts the stun and removes the marker.
        game.press(Emulator.SOFT_LEFT);
        waitPlayerTurn();
        assertFalse((Boolean) Emulator.get(enemy, "stunned"));
        assertNull(Emulator.get(battle, "stunMarker"));

        // Level 2 with hero 4 (type 3) at (2,6): the type 5 enemy beside it attacks the weakest
        // unit, the hero, which dodges.
        enterWithHero(3, '2');
        enemy = units("enemyUnits")[1];
        assertEquals((byte) 5, Emulator.get(enemy, "type"));
        moveTo(enemy, 3, 6);
        Object hero = units("playerUnits")[2];
        assertEquals((byte) 3, Emulator.get(hero, "type"));
        // Capacity staying at 11 after the enemy's turn shows the dodge took no damage.
        Emulator.set(hero, "capacity", 11);
        game.press(Emulator.SOFT_LEFT);
        waitPlayerTurn();
        assertEquals("Dodge", popup());
        assertEquals(11, at(hero, "capacity"));
    }

    @Test
    public void winCodeAdvancesMarksTheWorldAndShowsTheUnlockedHero() throws Exception {
        game = Emulator.toMenu();
        // Code 1 5 9 sets GameState.autoWin, as codesWinJumpOrAreRefused checks; code 7 5 3 2 then
        // enters level index 1.
        game.press(Emulator.STAR, '1', '5', '9', Emulator.STAR);
        game.press(Emulator.STAR, '7', '5', '3', '2', Emulator.STAR);
        battle = game.battle();
        act(9, 1, -1); // the shooter fires along row 4 at the enemy facing it
        // Winning moves level from 1 to 2 and sets flag 0; two FIRE presses then pass states 8 and
        // 134.
        game.waitState(9);
        assertEquals(2, game.get("GameState", "level"));
        assertTrue((Boolean) game.type("GameState").getMethod("hasFlag", byte.class).invoke(null, (byte) 0));
        game.press(Emulator.FIRE);
        game.waitState(8);
        game.press(Emulator.FIRE);
        game.waitState(134);
    }

    @Test
    public void winningTheLastLevelShowsTheFinishedPage() throws Exception {
        game = Emulator.toMenu();
        game.press(Emulator.STAR, '1', '5', '9', Emulator.STAR);
        // Code 12 enters the last level, index 11; winning it leaves the save fresh, and FIRE
        // returns to the main menu state 133.
        game.press(Emulator.STAR, '7', '5', '3', '1', '2', Emulator.STAR);
        battle = game.battle();
        act(9, 1, -1); // the shooter fires along row 4 at the enemy facing it
        game.waitState(21);
        assertTrue((Boolean) game.type("GameState").getMethod("isFresh").invoke(null));
        game.press(Emulator.FIRE);
        game.waitState(133);
    }

    @Test
    public void lossOffersRetry() throws Exception {
        enter('1');
        // Capacity 1 lets the enemy's first hit finish the only player unit; the loss keeps level
        // at 0 with advance false, and FIRE goes to state 22, where Emulator.battle waits for a
        // battle to load.
        Emulator.set(units("playerUnits")[0], "capacity", 1);
        game.press(Emulator.SOFT_LEFT);
        game.waitState(8);
        assertFalse((Boolean) game.get("GameState", "advance"));
        assertEquals(0, game.get("GameState", "level"));
        game.press(Emulator.FIRE);
        game.waitState(22);
    }

    @Test
    public void pauseResumesOrQuitsToTheMainMenu() throws Exception {
        enter('1');
        // SOFT_RIGHT opens the pause box (dialogState 3, screenState 2) and closes it again
        // (screenState 1); SOFT_RIGHT then FIRE moves to dialogState 2, and FIRE there quits to
        // the main menu, state 133.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals((byte) 3, Emulator.get(battle, "dialogState"));
        assertEquals((byte) 2, Emulator.get(battle, "screenState"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get(battle, "screenState"));
        game.press(Emulator.SOFT_RIGHT, Emulator.FIRE);
        assertEquals((byte) 2, Emulator.get(battle, "dialogState"));
        game.press(Emulator.FIRE);
        game.waitState(133);
    }

    @Test
    public void interruptionShowsThePauseBoxOnReturn() throws Exception {
        enter('1');
        // Pauses and restarts the MIDlet, then hides and shows the canvas; after two frames the
        // same pause box is open as after SOFT_RIGHT.
        Object access = org.microemu.MIDletBridge.getMIDletAccess();
        ((org.microemu.MIDletAccess) access).pauseApp();
        ((org.microemu.MIDletAccess) access).startApp();
        Object canvas = game.get("fensaro.FamilyGuy", "gameCanvas");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        game.frames(2);
        assertEquals((byte) 3, Emulator.get(battle, "dialogState"));
        assertEquals((byte) 2, Emulator.get(battle, "screenState"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get(battle, "screenState"));
    }
}
