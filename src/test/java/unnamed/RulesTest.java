/*
 * Calls the game's own rule methods by reflection inside one battle on level 1 that the whole
 * class shares: enterBattle loads it once, tests change units, arrays or GameState fields, and the
 * battle tests put positions and arrays back at the end so later tests see the starting layout.
 * resetProgress clears the progress lock, the flag byte and the random seed before every test.
 * call finds methods by name and argument count, so private and static methods are reached without
 * naming parameter types.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called inside one running battle on level 1. */
public class RulesTest {
    /**
     * Static so every test runs on the one emulator and battle that enterBattle made.
     */
    private static Emulator game;
    private static Object battle;

    @BeforeClass
    public static void enterBattle() throws Exception {
        game = Emulator.toMenu();
        // Code 7 5 3 with digit 1 enters level index 0.
        game.press(Emulator.STAR, '7', '5', '3', '1', Emulator.STAR);
        battle = game.battle();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void resetProgress() throws Exception {
        // Tests run in no fixed order on shared GameState, so the lock, the flags and the seed
        // start the same for each.
        game.set("GameState", "locked", false);
        game.set("GameState", "packedFlags", (byte) 0);
        game.set("TextRenderer", "random", new Random(1));
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Walks from the class up through its superclasses and takes the first declared method
        // with that name and argument count; a Class target means a static call with no receiver,
        // and Method.invoke unboxes the boxed arguments to the parameter types.
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object unit(String side) throws Exception {
        // Level 1 has one unit a side, so index 0 is that side's only unit.
        return ((Object[]) Emulator.get(battle, side))[0];
    }

    private static void place(Object unit, int col, int row) throws Exception {
        call(unit, "setOffset", col, row);
    }

    private static int[][] reachable() throws Exception {
        return (int[][]) Emulator.get(battle, "reachable");
    }

    private static boolean reaches(int col, int row) throws Exception {
        // containsCell is static on the battle class and takes the cell list, then a column and a
        // row.
        return (Boolean) call(battle.getClass(), "containsCell", reachable(), col, row);
    }

    @Test
    public void gameStatePacksLevelSlotAndFlagsAndAdvancesLevels() throws Exception {
        Class<?> state = game.type("GameState");
        // Level 5, world 1 and hero 2 advance to level 6 with world -1 and lastWorld 1,
        // packedFlags 2 | 3 << 5 = 98 and packedState 6; unpacking 7 | 3 << 5 = 103 then gives
        // level 7, world 2 and heroInUse 2.
        game.set("GameState", "level", 5);
        game.set("GameState", "world", 1);
        game.set("GameState", "chosenHero", (byte) 2);
        call(state, "advanceLevel", true, true);
        assertEquals(6, game.get("GameState", "level"));
        assertEquals(-1, game.get("GameState", "world"));
        assertEquals(1, game.get("GameState", "lastWorld"));
        assertEquals((byte) (2 | 3 << 5), game.get("GameState", "packedFlags"));
        assertEquals((byte) 6, game.get("GameState", "packedState"));
        game.set("GameState", "packedState", (byte) (7 | 3 << 5));
        call(state, "unpackState");
        assertEquals(7, game.get("GameState", "level"));
        assertEquals(2, game.get("GameState", "world"));
        assertEquals((byte) 2, game.get("GameState", "heroInUse"));
        // With the second argument false heroInUse becomes -1; with locked true the level stays at
        // 8.
        call(state, "advanceLevel", true, false);
        assertEquals(8, game.get("GameState", "level"));
        assertEquals((byte) -1, game.get("GameState", "heroInUse"));
        game.set("GameState", "locked", true);
        call(state, "advanceLevel", true, false);
        assertEquals(8, game.get("GameState", "level"));
        game.set("GameState", "locked", false);
        // Level 11 is the last index (code 12), so advancing from it leaves the save fresh with no
        // flags.
        game.set("GameState", "level", 11);
        call(state, "advanceLevel", true, false);
        assertTrue((Boolean) call(state, "isFresh"));
        assertEquals(0, call(state, "countFlags"));
    }

    @Test
    public void saveStoreReportsAMissingStoreAndKeepsRecordsApart() throws Exception {
        Class<?> store = game.type("SaveStore");
        // A store that does not exist, opened without create, gives a SaveStore whose isOpen is
        // false.
        assertFalse((Boolean) call(call(store, "open", "missing", false), "isOpen"));
        Object open = call(store, "open", "rules", true);
        // addRecord(4) fills logical records 0 to 4 (RMS records 1 to 5) with blank bytes, so
        // record 2, never written, reads 0 while 3 and 4 keep their own values.
        call(open, "addRecord", 4);
        call(open, "setByte", 3, (byte) -5);
        call(open, "setBoolean", 4, true);
        assertEquals((byte) -5, call(open, "getByte", 3));
        assertEquals((byte) 0, call(open, "getByte", 2));
        assertTrue((Boolean) call(open, "getBoolean", 4));
        call(open, "close");
        // After delete, opening without create reports the store closed again.
        call(store, "delete", "rules");
        assertFalse((Boolean) call(call(store, "open", "rules", false), "isOpen"));
    }

    @Test
    public void widgetListInsertsRemovesAndSortsByDepth() throws Exception {
        Class<?> list = game.type("WidgetList");
        // Starts at capacity 1, so three adds and one insert grow it to 4.
        Object widgets = list.getConstructor(int.class).newInstance(1);
        Object[] sprites = new Object[3];
        for (int k = 0; k < 3; k++) {
            sprites[k] = game.type("AnimatedSprite").getConstructor(int.class).newInstance(0);
            // Depths 30, 20 and 10 for sprites 0, 1 and 2, so sorting by ascending depth reverses
            // them.
            Emulator.set(sprites[k], "depth", 30 - 10 * k);
            call(widgets, "add", sprites[k]);
        }
        // sprites[0] goes in a second time at index 1; remove takes out one copy and shifts the
        // rest left, leaving null in the last slot.
        call(widgets, "insert", sprites[0], 1);
        assertEquals(4, Emulator.get(widgets, "capacity"));
        call(widgets, "remove", sprites[0]);
        assertArrayEquals(new Object[] {sprites[0], sprites[1], sprites[2], null}, (Object[]) Emulator.get(widgets, "items"));
        call(widgets, "sort");
        assertArrayEquals(new Object[] {sprites[2], sprites[1], sprites[0], null}, (Object[]) Emulator.get(widgets, "items"));
        assertEquals(2, call(widgets, "indexOf", sprites[0]));
        // A sprite not in the list is neither found nor removed, and the order stays.
        Object stranger = game.type("AnimatedSprite").getConstructor(int.class).newInstance(0);
        assertFalse((Boolean) call(widgets, "contains", stranger));
        call(widgets, "remove", stranger);
        assertArrayEquals(new Object[] {sprites[2], sprites[1], sprites[0], null}, (Object[]) Emulator.get(widgets, "items"));
    }

    @Test
    public void headerTabsTakeNewTextsOnAScreenWithABackground() throws Exception {
        // Holds the canvas's monitor while building, so code that also synchronizes on the canvas
        // waits until the test is done.
        synchronized (game.get("fensaro.FamilyGuy", "gameCanvas")) {
            Object screen = call(game.type("fensaro.mengine.menu.ExtraWidget"), "createLayout", 93, 97, 6, true);
            call(screen, "setTabTexts", 99, 100);
            Object header = call(call(Emulator.get(Emulator.get(screen, "firstChild"), "firstChild"), "childAt", 2), "childAt", 1);
            Object title = call(Emulator.get(header, "firstChild"), "childAt", 1);
            // 0x13e is 318, the base of the text table popup and getShortAt also use; the title
            // must hold entry 99 from it.
            assertEquals(call(game.type("TextRenderer"), "getOffsetValue", 0x13e, 99), call(title, "getData", 1));
            call(battle, "rebuildSoftKeys");
        }
    }

    @Test
    public void textRendererWrapsUnpacksBitsAndPollsTheSlotTable() throws Exception {
        Class<?> text = game.type("TextRenderer");
        byte[] data = (byte[]) game.get("GameState", "textData");
        // Reads entry 104 of the two-byte table at 318 as the text's offset in textData.
        int id = (Short) call(text, "getShortAt", data, 318, 104);
        synchronized (game.get("fensaro.FamilyGuy", "gameCanvas")) {
            // getFontIndex reports -1 after selectFont(-1); font 4 is then used for measuring.
            call(text, "selectFont", -1);
            assertEquals(-1, call(text, "getFontIndex"));
            call(text, "selectFont", 4);
            int width = (Integer) call(text, "getStringWidth", data, id);
            // Half the one-line width needs more than one line, a second call gives the same
            // count, and one pixel more than the width fits on one line.
            int lines = (Integer) call(text, "wrapResourceText", id, width / 2);
            assertTrue(lines > 1);
            assertEquals(lines, call(text, "wrapResourceText", id, width / 2));
            assertEquals(1, call(text, "wrapResourceText", id, width + 1));
            // Wrapping must leave the first 40 bytes of the text free of '\r'.
            assertEquals(-1, new String(data, id, 40, "ISO-8859-1").indexOf('\r'));
        }

        byte[] out = new byte[3];
        InputStream bits = new ByteArrayInputStream(new byte[] {(byte) 0x83, (byte) 0x0A, (byte) 0x18});
        // Three 7-bit values are read most significant bit first: 10000011 00001010 00011000
        // splits into 1000001, 1000010 and 1000011, which are 65, 66 and 67, and the last three
        // bits are not used.
        call(text, "readBitsToBytes", bits, out, 3, 7);
        assertArrayEquals(new byte[] {65, 66, 67}, out);

        // After block 2 is loaded and slot 532/0 released, the slot stays available through
        // unloadImages(22) and only turns unavailable once getImages(22) returns its one image.
        call(text, "loadImageBlock", 2);
        call(text, "releaseSlot", 532, 0);
        assertFalse((Boolean) call(text, "isSlotUnavailable", 532, 0));
        call(text, "unloadImages", 22);
        assertFalse((Boolean) call(text, "isSlotUnavailable", 532, 0));
        assertEquals(1, ((Object[]) call(text, "getImages", 22)).length);
        assertTrue((Boolean) call(text, "isSlotUnavailable", 532, 0));
    }

    @Test
    public void reelFramesAndAnimationsFollowTypeAndDirection() throws Exception {
        Object enemy = unit("enemyUnits");
        assertEquals((byte) 6, Emulator.get(enemy, "type"));
        // The type 6 enemy facing (-1, 1) takes state 2 with frames 2 and 4 on its two cells;
        // facing (1, 0) keeps state 2.
        call(enemy, "setDirection", -1, 1);
        assertEquals(2, Emulator.get(enemy, "state"));
        assertEquals(2, Emulator.get(Emulator.get(enemy, "primaryCell"), "currentFrame"));
        assertEquals(4, Emulator.get(Emulator.get(enemy, "secondaryCell"), "currentFrame"));
        call(enemy, "setDirection", 1, 0);
        assertEquals(2, Emulator.get(enemy, "state"));
        // apply gives the secondary cell the frame times {300, 5, 350, 4}, and reset sets them
        // back to null.
        call(enemy, "apply");
        assertArrayEquals(new int[] {300, 5, 350, 4}, (int[]) Emulator.get(Emulator.get(enemy, "secondaryCell"), "frameTimes"));
        call(enemy, "reset");
        assertEquals(null, Emulator.get(Emulator.get(enemy, "secondaryCell"), "frameTimes"));
        assertEquals(0, call(enemy, "getPoints"));
        // A type 5 Reel built at depth 40 gets count 4, capacity 14, 50 points and a secondary
        // cell one depth above, at 41; facing (1, -1) shows frame 9.
        Object reel = game.type("Reel").getConstructor(byte.class, int.class, int.class).newInstance((byte) 5, 1, 40);
        assertEquals(4, Emulator.get(reel, "count"));
        assertEquals(14, Emulator.get(reel, "capacity"));
        assertEquals(41, Emulator.get(Emulator.get(reel, "secondaryCell"), "depth"));
        call(reel, "setDirectionState", 1, -1);
        assertEquals(9, Emulator.get(Emulator.get(reel, "secondaryCell"), "currentFrame"));
        assertEquals(50, call(reel, "getPoints"));
        call(reel, "setFlags", false, true);
    }

    @Test
    public void moveRangeAvoidsUnitsAndPaysDoubleOnSlowGround() throws Exception {
        Object player = unit("playerUnits");
        Emulator.set(battle, "activeUnit", player);
        place(player, 5, 4);
        // From (5, 4) with range 1 three cells are reachable, and (6, 4), where the enemy stands,
        // is not.
        call(battle, "findRange", 1, 1, 1, false);
        assertEquals(3, reachable().length);
        assertFalse(reaches(6, 4));
        place(player, 2, 4);
        // From (2, 4), range 1 reaches (3, 4) but not (2, 3), which takes range 2 because slow
        // ground costs double; range 2 still stops short of (2, 2) but reaches (4, 4).
        call(battle, "findRange", 1, 1, 1, false);
        assertTrue(reaches(3, 4) && !reaches(2, 3));
        call(battle, "findRange", 2, 1, 1, false);
        assertTrue(reaches(2, 3) && !reaches(2, 2) && reaches(4, 4));
        // findRange(6, 2, 1, false) reaches (6, 4) and (2, 1) but not (3, 5).
        call(battle, "findRange", 6, 2, 1, false);
        assertTrue(reaches(6, 4) && reaches(2, 1) && !reaches(3, 5));
        // Back to (1, 4), the player's start, so later tests share the original layout.
        place(player, 1, 4);
    }

    @Test
    public void pathsLineOfSightAndClearShots() throws Exception {
        Object player = unit("playerUnits");
        Object enemy = unit("enemyUnits");
        Emulator.set(battle, "activeUnit", enemy);
        // With the enemy active, a path from (6, 4) to (1, 4) exists, but none from (6, 2) to (1,
        // 2) or from (6, 4) to (1, 5).
        assertTrue((Boolean) call(battle, "canReach", 6, 4, 1, 4, player));
        assertFalse((Boolean) call(battle, "canReach", 6, 2, 1, 2, player));
        assertFalse((Boolean) call(battle, "canReach", 6, 4, 1, 5, player));
        // A search from (6, 4) to (2, 4) gives one path whose fourth step is (2, 4); ending at (2,
        // 3) gives none.
        call(battle, "searchPaths", 6, 4, 2, 4, 2, 4, 0, player);
        int[][][] paths = (int[][][]) Emulator.get(battle, "paths");
        assertEquals(1, paths.length);
        assertArrayEquals(new int[] {2, 4}, paths[0][3]);
        call(battle, "searchPaths", 6, 4, 2, 4, 2, 3, 0, player);
        assertEquals(0, ((int[][][]) Emulator.get(battle, "paths")).length);

        // From the start cells (1, 4) and (6, 4) the player has no line of sight to the enemy;
        // with the enemy at (3, 1) and the player at (3, 4) the enemy sees the player, and the
        // check leaves the player's coverY at 2.
        assertFalse((Boolean) call(battle, "hasLineOfSight", player, enemy));
        place(enemy, 3, 1);
        place(player, 3, 4);
        assertTrue((Boolean) call(battle, "hasLineOfSight", enemy, player));
        assertEquals(2, Emulator.get(player, "coverY"));
        // Both units go back to their start cells for the tests that follow.
        place(enemy, 6, 4);
        place(player, 1, 4);
    }

    @Test
    public void battleEndsOnlyWhenASideHasNoFightersLeft() throws Exception {
        Object enemy = unit("enemyUnits");
        Object[] enemies = (Object[]) Emulator.get(battle, "enemyUnits");
        Object[] players = (Object[]) Emulator.get(battle, "playerUnits");
        Emulator.set(battle, "targetUnit", enemy);
        // While both sides still hold units, the battle cannot finish.
        assertFalse((Boolean) call(battle, "canFinish"));
        game.set("GameState", "level", 0);
        // With level 0, an enemy of type 7 as target lets the battle finish and moves level to 1.
        Emulator.set(enemy, "type", (byte) 7);
        assertTrue((Boolean) call(battle, "canFinish"));
        assertEquals(1, game.get("GameState", "level"));
        Emulator.set(enemy, "type", (byte) 6);
        // The empty array is created with the game loader's Reel class as its component type,
        // matching the units the field holds.
        Emulator.set(battle, "enemyUnits", java.lang.reflect.Array.newInstance(game.type("Reel"), 0));
        assertTrue((Boolean) call(battle, "canFinish"));
        // No enemies left finishes the battle with advance true, no players left finishes it with
        // advance false, and each array is put back afterwards.
        assertTrue((Boolean) game.get("GameState", "advance"));
        Emulator.set(battle, "enemyUnits", enemies);
        Emulator.set(battle, "targetUnit", unit("playerUnits"));
        Emulator.set(battle, "playerUnits", java.lang.reflect.Array.newInstance(game.type("Reel"), 0));
        assertTrue((Boolean) call(battle, "canFinish"));
        assertFalse((Boolean) game.get("GameState", "advance"));
        Emulator.set(battle, "playerUnits", players);
    }
}
