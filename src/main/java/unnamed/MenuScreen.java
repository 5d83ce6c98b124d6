/*
 * Runs the game's front-end menus as a state machine: render is called each frame, reads the
 * current state number from TextRenderer, draws that screen and moves on through saveState. Each
 * screen builds its widget tree inside a TextRenderer.hasPendingChange() block, then renders it
 * and reacts to the selectPressed and backPressed flags that onKey sets and configure clears.
 * States with bit 0x80 are pushed with their cursor on a small stack so back can return to them,
 * and pushEntry rewrites that stack to make the main menu the back target. onMove and repeatMove
 * move the cursor or scroll text, while a locked mode collects digits for handleCheatCode.
 * Entering a battle hands control to a new BattleScreen, and the credits end the menu by making
 * render return false.
 */
package unnamed;

import fensaro.FamilyGuy;
import fensaro.mengine.menu.CoreWidgets;
import fensaro.mengine.menu.ExtraWidget;

import javax.microedition.lcdui.Graphics;

/**
 * One instance makes one pass through the menus: the constructor starts it at state 0, and once
 * finished is set render returns false.
 */
public final class MenuScreen implements KeyMapper {

    public MenuScreen(boolean splash) {
        initState(splash);
    }

    /**
     * Starts at state 0 with an empty back stack; the splash flag decides whether state 0 loads
     * menu data and plays the intro pictures or goes straight to the screen chosen after a battle.
     */
    private void initState(boolean splashScreen) {
        this.stackDepth = 0;
        this.splashScreen = splashScreen;

        configure(false, false, 0, false);
        saveState(0);
    }

    public final void onShow() {
    }

    public final void onHide() {
        // Sound 0 is the one paintSecondPicture starts, so hiding the menu stops it.
        GameState.stopSound(0);
    }

    // Moves cursor based on arrow key input.
    // Scrolls the text list when scrolling is set, otherwise cycles cursorIndex within [0, itemCount).
    public final void onMove(int dx, int dy) {
        int stepY = TextRenderer.sign(dy);
        int stepX = TextRenderer.sign(dx);

        // Scrollable screens react only to the vertical value and leftRight screens only to the
        // horizontal one. Both need itemCount above 0.
        if ((scrollable && dy != 0 || leftRight && dx != 0) && itemCount > 0) {
            if (!scrolling) {
                // Both steps are added, so with itemCount 5 a step of 1 from cursor 4 wraps to 0
                // and a step of -1 from cursor 0 wraps to 4.
                cursorIndex = TextRenderer.positiveMod(cursorIndex + stepY + stepX, itemCount);
            } else if (dy != 0 && (listWidget.getScrollY() > 0 || stepY >= 0) && (listWidget.getScrollY() < maxScroll || stepY <= 0)) {
                listWidget.scrollBy(0, -itemHeight * stepY);
            }

            // The first nonzero move starts key repeat by stamping the time and keeping the
            // combined step, which repeatMove replays until a zero move arrives.
            if (!repeating) {
                repeating = true;
                lastRepeatTime = GameCanvas.lastFrameTime;
                repeatDelta = stepY + stepX;
            }
        }

        // A zero move ends repeat, so holding stops as soon as the keys are reported released.
        if (dy == 0 && dx == 0) {
            repeating = false;
            repeatDelta = 0;
        }

        // Any move call clears locked, so moving abandons a code being typed after the 16384 key.
        GameState.locked = false;
    }

    public final void onKey(int key, boolean pressed) {
        if (pressed) {
            // Key 16384 toggles code entry: the first press opens it and the next press checks the
            // digits gathered by handleCode.
            if (key == 16384) {
                handleCheatCode();
            } else if (GameState.locked) {
                handleCode(key);
            } else if (key == KeyCodes.FIRE || key == KeyCodes.SOFT_LEFT || key == 512) {
                selectPressed = true;
            } else if (key == KeyCodes.SOFT_RIGHT) {
                backPressed = true;
                // On the main menu back opens the exit confirmation; elsewhere popState returns to
                // the last pushed state and does nothing when the stack is empty.
                if (TextRenderer.getCurrentValue() != MENU_STATE_MAIN_MENU) {
                    popState();
                } else {
                    saveState(MENU_STATE_EXIT_CONFIRM);
                }
            }
        }
    }

    // Handles held arrow key repetition for menu scrolling.
    private void repeatMove() {
        // The 500 ms check is the stricter one, so repeat fires only once lastFrameTime is more
        // than 500 ms past lastRepeatTime.
        if ((leftRight || scrollable) && GameCanvas.lastFrameTime >= lastRepeatTime + REPEAT_INITIAL_DELAY_MS && GameCanvas.lastFrameTime > lastRepeatTime + REPEAT_SCROLL_DELAY_MS) {
            if (scrollable) {
                onMove(0, repeatDelta);
            } else {
                onMove(repeatDelta, 0);
            }

            // Moving the stamp 400 ms back makes the next repeat due 100 ms later: at frame time
            // 2000 the stamp becomes 1600 and the test passes after 2100, so the first repeat
            // waits 500 ms and later ones follow about every 100 ms.
            lastRepeatTime = GameCanvas.lastFrameTime - REPEAT_INITIAL_DELAY_MS;
        }
    }

    // Main render loop — dispatches to the appropriate screen.
    public final boolean render(Graphics g) {
        // States from 128 up (bit 0x80) are the ones saveState pushes, so back can only return to
        // those.
        switch (TextRenderer.getCurrentValue()) {
            case 0:
                paintSplash(g);
                break;
            case MENU_STATE_FIRST_PICTURE:
                paintFirstPicture(g);
                break;
            case MENU_STATE_FIRST_CAPTION:
                paintFirstCaption(g);
                break;
            case MENU_STATE_SECOND_CAPTION:
                paintSecondCaption(g);
                break;
            case MENU_STATE_SECOND_PICTURE:
                paintSecondPicture(g);
                break;
            case MENU_STATE_HERO_CHOICE:
                paintHeroChoice(g);
                break;
            case MENU_STATE_BATTLE_RESULT:
                paintBattleResult(g);
                break;
            case MENU_STATE_HERO_UNLOCKED:
                paintHeroUnlocked(g);
                break;
            case MENU_STATE_LAST_STORY_PAGE:
                paintItemFrame(g, 19, 87);
                if (selectPressed) {
                    // startingGame is true when this sequence starts from the main menu or the erase
                    // page, and false when it starts from the options list. The main menu is
                    // placed underneath either way, so back returns to it.
                    if (startingGame) {
                        pushEntry(MENU_STATE_MAIN_MENU, 1);
                        saveState(MENU_STATE_WORLD_CHOICE);
                    } else {
                        pushEntry(MENU_STATE_MAIN_MENU, 2);
                        saveState(MENU_STATE_HELP_TOPICS);
                    }
                }
                break;
            case MENU_STATE_ERASE_CONFIRM:
                paintEraseConfirm(g);
                break;
            case MENU_STATE_EXIT_CONFIRM:
                paintExitConfirm(g);
                break;
            case MENU_STATE_GAME_FINISHED:
                paintFinished(g);
                break;
            case MENU_STATE_ENTER_BATTLE:
                // Each call of enterGame builds a new BattleScreen and hands it to the canvas.
                enterGame();
                break;
            case MENU_STATE_CREDITS:
                paintCredits(g);
                break;
            case MENU_STATE_MAIN_MENU:
                paintMainMenu(g);
                break;
            case MENU_STATE_WORLD_CHOICE:
                paintWorldChoice(g);
                break;
            case MENU_STATE_HELP_TOPICS:
                paintHelpTopics(g);
                break;
            // 139, 140 and 13 are three text pages in a row; select draws panel 0 and moves on,
            // and since 139 and 140 carry bit 0x80, saveState pushes them so back walks back
            // through the pages.
            case 139:
                paintItemFrame(g, 17, 87);
                if (selectPressed) {
                    GameState.drawPanel(g, 0);
                    saveState(140);
                }
                break;
            case 140:
                paintItemFrame(g, 18, 87);
                if (selectPressed) {
                    GameState.drawPanel(g, 0);
                    saveState(MENU_STATE_LAST_STORY_PAGE);
                }
                break;
            case MENU_STATE_TOPIC_PAGE_1:
                paintItemFrame(g, 23, -1);
                break;
            case MENU_STATE_TOPIC_PAGE_2:
                paintItemFrame(g, 20, -1);
                break;
            case MENU_STATE_TOPIC_PAGE_3:
                paintItemFrame(g, 21, -1);
                break;
            case MENU_STATE_TOPIC_PAGE_4:
                paintItemFrame(g, 22, -1);
                break;
            case MENU_STATE_SOUND:
                paintSound(g);
                break;
        }

        // Repeat runs after painting, so a move it causes shows on the following frame.
        if (repeating) {
            repeatMove();
        }

        // Only paintCredits sets finished, so this is the single way the menu reports it is done.
        if (!finished) {
            return true;
        } else {
            return false;
        }
    }

    // First state of the menu. On the initial splash it loads the menu data and
    // waits for image slot 0 before moving on; otherwise it goes straight to the
    // next menu screen.
    private void paintSplash(Graphics g) {
        // idle lets the setup run once per visit to state 0: it stays false while the splash waits
        // for slot 0 and becomes true again only when the method reaches its end.
        if (idle) {
            idle = false;
            GameState.battle = null;
            System.gc();

            if (splashScreen) {
                loadMenuData();
                resetGameData();
                String version;
                // The MIDlet-Version value is padded with spaces to at least 7 characters and
                // copied into textData at two offsets; a 5-character value gets 2 spaces and 7
                // characters are copied, while a longer value is copied at its full length.
                if ((version = TextRenderer.getPropertyOrDefault("MIDlet-Version", null)) != null) {
                    int length;
                    if ((length = version.length()) < 7) {
                        int pad = 7 - length;
                        while (--pad >= 0) {
                            version = new StringBuffer().append(version).append(" ").toString();
                            ++length;
                        }
                    }
                    int y1 = TextRenderer.getOffsetValue(318, 0);
                    TextRenderer.copyString(version, 0, length, GameState.textData, y1 + 9, false);
                    int y2 = TextRenderer.getOffsetValue(318, 22);
                    TextRenderer.copyString(version, 0, length, GameState.textData, y2 + 107, false);
                }

                // Slots 0, 3 and 6 of 532 are the ones paintSplash, paintSecondCaption and
                // paintSecondPicture later test with isSlotUnavailable before they advance.
                TextRenderer.releaseSlot(532, 0);
                TextRenderer.releaseSlot(532, 3);
                TextRenderer.releaseSlot(532, 6);
            }

            // With isFresh true entry 7 is dropped, and paintMainMenu adds one to cursor positions
            // above 0 so they still reach the right case.
            if (GameState.isFresh()) {
                menuItems = removeValue(menuItems, 7);
            }
        }

        if (splashScreen) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }

        g.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
        if (splashScreen) {
            // Keeps the white screen until slot 0 reports unavailable; returning here leaves idle
            // false so the setup is not repeated.
            if (!TextRenderer.isSlotUnavailable(532, 0)) {
                return;
            }

            // Clearing splashScreen makes later visits to state 0 take the after-battle branch
            // below.
            splashScreen = false;
            ensureStage(1);
            configure(false, false, 0, false);
            saveState(MENU_STATE_FIRST_PICTURE);
        } else {
            ensureStage(MENU_STATE_MAIN_MENU);
            // When battleOver is false, advance at level 0 shows the finished page, a set
            // lastWorld shows the unlock page and anything else shows the result page; when it is
            // true the main menu opens.
            if (!GameState.battleOver) {
                if (GameState.advance && GameState.level == 0) {
                    saveState(MENU_STATE_GAME_FINISHED);
                } else if (GameState.lastWorld != -1) {
                    saveState(MENU_STATE_HERO_UNLOCKED);
                } else {
                    saveState(MENU_STATE_BATTLE_RESULT);
                }
            } else {
                saveState(MENU_STATE_MAIN_MENU);
            }
        }

        idle = true;
    }

    // Initializes menu state and builds the root widget tree.
    private void startState(int imageSlot, boolean withVersion, int textId, int font) {
        configure(false, false, 0, false);
        rootWidget = ExtraWidget.createScreen();
        layoutWidgets(imageSlot, withVersion, textId, font);
        // stateStartTime is the base for the 3000 ms auto-advance of the intro screens.
        stateStartTime = GameCanvas.lastFrameTime;
    }

    // Shows an image panel that auto-advances after 3 seconds
    // or on button press.
    private void paintFirstPicture(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            GameState.initFonts();
            startState(22, false, 1, 6);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
        rootWidget.render(g);
        // Select or more than 3000 ms since startState moves on, after image 22 is unloaded.
        if (selectPressed || stateStartTime + 3000L < GameCanvas.lastFrameTime) {
            TextRenderer.unloadImages(22);
            ensureStage(2);
            saveState(MENU_STATE_FIRST_CAPTION);
        }
    }

    // Displays text panel on white background
    private void paintFirstCaption(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            startState(-1, false, 2, 6);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
        rootWidget.render(g);
        if (selectPressed || stateStartTime + 3000L < GameCanvas.lastFrameTime) {
            ensureStage(3);
            saveState(MENU_STATE_SECOND_CAPTION);
        }
    }

    // Displays a text panel; once image slot 3 is ready it advances
    // on button press or after 3 seconds.
    private void paintSecondCaption(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            startState(-1, false, 3, 6);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
        rootWidget.render(g);
        // selectPressed is cleared only by configure, so a press made before slot 3 is ready stays
        // set and advances the screen as soon as the slot check passes.
        if (TextRenderer.isSlotUnavailable(532, 3)
                && (selectPressed || stateStartTime + 3000L < GameCanvas.lastFrameTime)) {
            TextRenderer.unloadImageBlock(2);
            ensureStage(4);
            saveState(MENU_STATE_SECOND_PICTURE);
        }
    }

    // Draws the last splash panel once, then waits for image slot 6
    // before opening the main menu.
    private void paintSecondPicture(Graphics g) {
        // The setup draws the picture once and then frees it and the widget tree; rootWidget is
        // null afterwards, so the waiting frames below must not render it.
        if (TextRenderer.hasPendingChange()) {
            if (!GameState.interrupted) {
                GameState.playSound(0);
            }

            startState(23, false, 4, 6);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
            rootWidget.render(g);
            TextRenderer.unloadImages(23);
            CoreWidgets.recycle(rootWidget);
            rootWidget = null;
            System.gc();
            TextRenderer.loadImageBlock(0);
        }

        // As in paintSecondCaption, an early select press stays set until slot 6 is ready.
        if (TextRenderer.isSlotUnavailable(532, 6) && (selectPressed || stateStartTime + 3000L < GameCanvas.lastFrameTime)) {
            TextRenderer.unloadImageBlock(0);
            ensureStage(MENU_STATE_MAIN_MENU);
            saveState(MENU_STATE_MAIN_MENU);
        }
    }

    // The main menu.
    private void paintMainMenu(Graphics g) {
        // paused is set by updateSoundToggle while the sound screen is open and cleared here when
        // the main menu shows again.
        if (GameState.paused) {
            GameState.paused = false;
        }

        if (TextRenderer.hasPendingChange()) {
            // resetStack is true, so arriving here forgets older back entries; leftRight lets
            // horizontal keys move over menuItems.
            configure(false, true, menuItems.length, true);
            CoreWidgets widgets;
            layoutRow(widgets = createMenuWidgets(84, 90), 5, 3);
            fillList(widgets, menuItems, 0, 3);
            cursorIndex = 0;
        }

        listWidget.select(cursorIndex);
        rootWidget.render(g);
        if (selectPressed) {
            // With isFresh true menuItems is {6, 8, 9, 10}, so cursor 1 becomes selected 2 (help
            // topics) and cursor 3 becomes 4 (exit confirm).
            int selected = cursorIndex;
            if (GameState.isFresh() && cursorIndex > 0) {
                ++selected;
            }

            // State 133 has bit 0x80, so each saveState below pushes the main menu with its cursor
            // and back returns here.
            switch (selected) {
                case 0:
                    // A saved game goes through the erase confirmation first; a fresh one starts
                    // the 139, 140, 13 pages with the main menu at cursor 0 as the back target.
                    if (!GameState.isFresh()) {
                        saveState(MENU_STATE_ERASE_CONFIRM);
                        return;
                    } else {
                        startingGame = true;
                        pushEntry(MENU_STATE_MAIN_MENU, 0);
                        saveState(139);
                        return;
                    }

                case 1:
                    // With world -1 the world list comes first; otherwise hero choice is shown
                    // only when hasAnyFlag is true, else the battle starts at once.
                    if (GameState.world == -1) {
                        saveState(MENU_STATE_WORLD_CHOICE);
                        return;
                    } else {
                        if (GameState.hasAnyFlag()) {
                            saveState(MENU_STATE_HERO_CHOICE);
                            return;
                        } else {
                            saveState(MENU_STATE_ENTER_BATTLE);
                            return;
                        }
                    }
                case 2:
                    saveState(MENU_STATE_HELP_TOPICS);
                    return;
                case 3:
                    saveState(MENU_STATE_SOUND);
                    return;
                case 4:
                    saveState(MENU_STATE_EXIT_CONFIRM);
                    break;
                default:
                    break;
            }
        }
    }

    // Enters the game by creating a BattleScreen instance.
    private void enterGame() {
        // The setup drops the widgets, the state stack and panel references before the battle is
        // built, then loads the chosen hero's images through image block 1.
        if (TextRenderer.hasPendingChange()) {
            GameState.stopSound(0);
            CoreWidgets.recycle(rootWidget);
            rootWidget = null;
            listWidget = null;
            optionsWidget = null;
            stateStack = null;
            System.gc();
            if (GameState.chosenHero != -1) {
                TextRenderer.loadImageBlock(1);
                // Loads image 17 + chosenHero; for example, chosenHero 2 loads image 19.
                TextRenderer.loadImages(17 + GameState.chosenHero);
                TextRenderer.unloadImageBlock(1);
            }
        }

        // These lines run on every call, not only in the setup block.
        GameState.battleOver = false;
        GameState.battle = new BattleScreen();
        FamilyGuy.gameCanvas.nextScreen = GameState.battle;
    }

    private void paintWorldChoice(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // itemCount counts worlds whose flag is clear; with all five flags set it is 0 and
            // layoutWorldChoice adds the single entry 33.
            configure(false, true, 5 - GameState.countFlags(), false);

            CoreWidgets widgets = createMenuWidgets(84, 85);
            layoutWorldChoice(widgets, 3);
            fillList(widgets, unlockedIds(), 0, 3);
        }

        refreshSelection();
        rootWidget.render(g);
        if (selectPressed) {
            // nextUnlocked turns the cursor position into the index of that clear flag, which
            // becomes the world.
            GameState.world = nextUnlocked();
            if (GameState.hasAnyFlag()) {
                saveState(MENU_STATE_HERO_CHOICE);
                return;
            } else {
                saveState(MENU_STATE_ENTER_BATTLE);
                return;
            }
        }
    }

    // Hero choice
    private void paintHeroChoice(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // The extra item is the leading entry (texts 40 and 47) placed before one entry per
            // set flag.
            configure(false, true, GameState.countFlags() + 1, false);
            layoutHeroChoice(createMenuWidgets(84, 85));
        }

        refreshFocus();
        rootWidget.render(g);

        if (selectPressed) {
            // Cursor 0 is the leading entry and gives chosenHero -1. Cursor k gives the index of
            // the k-th set flag.
            GameState.chosenHero = (byte) (indexOfNthUnlocked() - 1);
            // Choosing the hero already in use is refused with sound 2, and clearing selectPressed
            // keeps the screen waiting; the leading entry (-1) is accepted in every case.
            if (GameState.heroInUse == -1 || GameState.chosenHero != GameState.heroInUse) {
                saveState(MENU_STATE_ENTER_BATTLE);
                return;
            } else {
                selectPressed = false;
                GameState.playSound(2);
            }

        }
    }

    // Two-entry choice screen; the first entry starts the game flow,
    // the second returns to the main menu.
    private void paintBattleResult(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // itemCount is 2 because nextIds and retryIds both hold two ids; resetStack empties
            // the stack before pushEntry makes the main menu the back target.
            configure(false, true, nextIds.length, true);
            layoutResultRow(g, createMenuWidgets(84, -1));
        }

        listWidget.select(cursorIndex);
        rootWidget.render(g);
        if (selectPressed) {
            // State 8 lacks bit 0x80, so saveState does not push it; pushEntry supplies the back
            // target instead.
            switch (cursorIndex) {
                case 0:
                    if (GameState.world == -1) {
                        pushEntry(MENU_STATE_MAIN_MENU, 1);
                        saveState(MENU_STATE_WORLD_CHOICE);
                        return;
                    } else {
                        if (GameState.hasAnyFlag()) {
                            pushEntry(MENU_STATE_MAIN_MENU, 1);
                            saveState(MENU_STATE_HERO_CHOICE);
                            return;
                        } else {
                            saveState(MENU_STATE_ENTER_BATTLE);
                            return;
                        }
                    }
                case 1:
                    saveState(MENU_STATE_MAIN_MENU);
                    break;
                default:
                    break;
            }
        }
    }

    // Displays a scrollable text page.
    private void paintItemFrame(Graphics g, int bodyStringId, int titleStringId) {
        if (TextRenderer.hasPendingChange()) {
            // Text pages scroll vertically; layoutList runs after configure, so the scrolling =
            // true it sets is not cleared again by configure.
            configure(true, false, 1, false);
            layoutList(createMenuWidgets(titleStringId, 85), bodyStringId, 4);
        }

        updateArrows();
        rootWidget.render(g);
    }

    private void paintHeroUnlocked(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            configure(false, false, 0, false);
            // The page reads lastWorld, which must not be -1; it is reset to -1 on select so
            // paintSplash does not open this page again.
            layoutHeroUnlocked(createMenuWidgets(87, -1), 4);
        }

        rootWidget.render(g);
        if (selectPressed) {
            GameState.lastWorld = -1;
            saveState(MENU_STATE_BATTLE_RESULT);
        }
    }

    // Lists five entries, each opening a text page.
    private void paintHelpTopics(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            configure(false, true, helpTopicIds.length, false);
            CoreWidgets widgets;
            layoutRow(widgets = createMenuWidgets(84, 85), 8, 3);
            fillList(widgets, helpTopicIds, 0, 3);
        }

        listWidget.select(cursorIndex);
        rootWidget.render(g);
        if (selectPressed) {
            switch (cursorIndex) {
                case 0:
                    // Makes the 139, 140, 13 text sequence end back at this topic list.
                    startingGame = false;
                    GameState.drawPanel(g, 0);
                    saveState(139);
                    return;
                case 1:
                    GameState.drawPanel(g, 0);
                    saveState(MENU_STATE_TOPIC_PAGE_1);
                    return;
                case 2:
                    GameState.drawPanel(g, 0);
                    saveState(MENU_STATE_TOPIC_PAGE_2);
                    return;
                case 3:
                    GameState.drawPanel(g, 0);
                    saveState(MENU_STATE_TOPIC_PAGE_3);
                    return;
                case 4:
                    GameState.drawPanel(g, 0);
                    saveState(MENU_STATE_TOPIC_PAGE_4);
                default:
                    break;
            }
        }
    }

    private void paintSound(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // updateSoundToggle runs before fillList so the list is built with the current label,
            // 106 or 105.
            configure(false, true, musicToggleIds.length, false);
            CoreWidgets widgets;
            layoutRow(widgets = createMenuWidgets(84, 85), 9, 3);
            updateSoundToggle();
            fillList(widgets, musicToggleIds, 0, 3);
        }

        listWidget.select(cursorIndex);
        rootWidget.render(g);
        if (selectPressed) {
            switch (cursorIndex) {
                case 0:
                    GameState.toggleSound();
                    break;
                default:
                    break;
            }

            TextRenderer.commitValue();
        }
    }

    private void paintEraseConfirm(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // scrollable and leftRight are false, so onMove does nothing here even though
            // layoutList sets scrolling.
            configure(false, false, 0, false);
            layoutList(createMenuWidgets(88, 89), 104, 4);
        }

        updateArrows();
        rootWidget.render(g);
        if (selectPressed) {
            // Erasing resets the game state, removes entry 7 as for a fresh game and runs the same
            // intro pages as the main menu's new-game path.
            GameState.resetState();
            menuItems = removeValue(menuItems, 7);
            startingGame = true;
            pushEntry(MENU_STATE_MAIN_MENU, 0);
            saveState(139);
        }
    }

    private void paintFinished(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            configure(true, false, 1, false);
            layoutList(createMenuWidgets(87, -1), 26, 4);
            stateStartTime = GameCanvas.lastFrameTime;
        }

        updateArrows();
        rootWidget.render(g);
        if (selectPressed) {
            saveState(MENU_STATE_MAIN_MENU);
        }
    }

    private void paintExitConfirm(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            configure(false, false, 0, false);
            layoutList(createMenuWidgets(88, 89), 25, 4);
        }

        // This page never scrolls, so both arrow sprites are kept hidden.
        GameState.sprites[3].visible = false;
        GameState.sprites[2].visible = false;
        rootWidget.render(g);
        if (selectPressed) {
            // Back is handled in onKey: it pops to the main menu, which was pushed when this page
            // was opened from it.
            saveState(MENU_STATE_CREDITS);
        }
    }

    private void paintCredits(Graphics g) {
        if (TextRenderer.hasPendingChange()) {
            // resetStack empties the stack, so back here only sets backPressed and ends the
            // credits early.
            configure(true, false, 1, true);
            layoutList(createMenuWidgets(-1, 90), 24, 4);
            stateStartTime = GameCanvas.lastFrameTime;
            GameState.stopSound(0);
        }

        updateArrows();
        rootWidget.render(g);
        // Ends after back or 15000 ms, saving and closing the store before finished makes render
        // return false.
        if (backPressed || stateStartTime + 15000L < GameCanvas.lastFrameTime) {
            GameState.saveState();
            GameState.closeStore();
            finished = true;
        }

    }

    private static void loadMenuData() {
        // Resource 0 is loaded from /menu.bin only when not yet loaded; otherwise the existing
        // textData is kept.
        TextRenderer.initResources(2);
        TextRenderer.loadImageBlock(2);
        if (!TextRenderer.isResourceLoaded(0)) {
            TextRenderer.loadResourceAt(0, "/menu.bin");
            GameState.textData = TextRenderer.getResource(0);
        }
    }

    private static void resetGameData() {
        GameState.openStore(true);
        GameState.loadState();
    }

    public final int mapKey(int key) {
        // While locked the raw codes pass through, so handleCode still reads 64, 256, 1024 and
        // 4096 as digits 2, 4, 6 and 8; otherwise they become directions.
        if (!GameState.locked) {
            switch (key) {
                case 64:
                    key = KeyCodes.UP;
                    break;
                case 256:
                    key = KeyCodes.LEFT;
                    break;
                case 1024:
                    key = KeyCodes.RIGHT;
                    break;
                case 4096:
                    key = KeyCodes.DOWN;
                    break;
            }
        }

        return key;
    }

    private void layoutWidgets(int itemId, boolean withVersion, int textId, int font) {
        // A non-negative itemId lays out that image in an expanding stack, with text 0 in the same
        // stack when withVersion is true; a negative one lays out a single text block screenHeight
        // wide.
        if (itemId >= 0) {
            CoreWidgets stack;
            (stack = CoreWidgets.createStack(rootWidget)).setExpand(1);
            CoreWidgets column = CoreWidgets.createColumn(stack);
            CoreWidgets item = CoreWidgets.createImage(column, itemId);
            if (withVersion) {
                CoreWidgets version;
                (version = CoreWidgets.createTextSimple(stack, 0)).setAlignFlags(20);
                version.setFont(6);
            }

            item.setAlignFlags(3);
        } else {
            CoreWidgets text;
            (text = CoreWidgets.createText(rootWidget, textId, true, GameState.screenHeight)).setFont(font);
            text.setAlignFlags(3);
        }
    }

    /**
     * The title sits in a cell one third of screenWidth tall, over a filled box of the font's
     * height, with a spacer below. With screenWidth 180 and a 14-pixel font, cellH is 60, the
     * padding is 30 - 7 = 23 and the spacer is 77 - 60 = 17.
     */
    private static void layoutRow(CoreWidgets parent, int title, int font) {
        CoreWidgets stack = CoreWidgets.createStack(parent);
        int fontH = TextRenderer.getFontHeight(font);
        int cellH = GameState.screenWidth / 3;
        CoreWidgets row;
        (row = CoreWidgets.createStack(CoreWidgets.createSized(stack, GameState.screenHeight, cellH))).setPadding(0, 0, cellH / 2 - fontH / 2, 0);
        row.setAlignFlags(17);
        CoreWidgets box;
        (box = ExtraWidget.createBox(row, GameState.screenHeight, fontH)).fillColor = 15308595;
        box.filled = true;
        CoreWidgets text;
        (text = CoreWidgets.createText(row, title, true, GameState.screenHeight)).setFont(font);
        text.setAlignFlags(3);
        CoreWidgets.createSized(parent, GameState.screenHeight, GameState.screenWidth * 3 / 7 - cellH);
    }

    /**
     * Like layoutRow but with a box 5 pixels shorter than the font height and an options panel in
     * place of the title; the title argument is used as a font id. The panel gets text 28 + flag
     * for each clear flag, the same order as unlockedIds, so both lists follow the cursor
     * together.
     */
    private void layoutWorldChoice(CoreWidgets parent, int title) {
        CoreWidgets stack = CoreWidgets.createStack(parent);
        int cellH = GameState.screenWidth / 3;
        int w = TextRenderer.getFontHeight(title) - 5;
        CoreWidgets row;
        (row = CoreWidgets.createStack(CoreWidgets.createSized(stack, GameState.screenHeight, cellH))).setPadding(0, 0, cellH / 2 - w / 2, 0);
        row.setAlignFlags(17);
        CoreWidgets box;
        (box = ExtraWidget.createBox(row, GameState.screenHeight, w)).fillColor = 15308595;
        box.filled = true;
        CoreWidgets.createSized(parent, GameState.screenHeight, GameState.screenWidth * 3 / 7 - cellH);
        this.optionsWidget = (ExtraWidget) ExtraWidget.createPanel(row);
        this.optionsWidget.setEntryFont(title);
        this.optionsWidget.setDecorated(false);
        int flag = -1;
        while (++flag < 5) {
            if (!GameState.hasFlag((byte) flag)) {
                CoreWidgets.createTextFlagged(this.optionsWidget, 28 + flag, true);
            }
        }

        // With no clear flags itemCount is 0, and text 33 fills the otherwise empty panel.
        if (this.itemCount == 0) {
            CoreWidgets.createTextFlagged(this.optionsWidget, 33, true);
        }

    }

    /**
     * Sizes a window of whole text rows: with screenWidth 200 and a 16-pixel font, areaH is 160,
     * rowsPerCol 10 and rowH 160, and text measuring 14 rows gives maxScroll (14 - 10) * 16 = 64.
     */
    private void layoutList(CoreWidgets parent, int textId, int font) {
        int cellH = GameState.screenWidth / 15;
        int areaH = GameState.screenWidth * 4 / 5;
        int width = GameState.screenHeight;
        this.itemHeight = TextRenderer.getFontHeight(font);
        int rowsPerCol = areaH / this.itemHeight;
        int rowH = this.itemHeight * rowsPerCol;
        CoreWidgets.createSized(parent, GameState.screenHeight, cellH);
        CoreWidgets panel = ExtraWidget.createBox(parent, width, rowH + 4);
        panel.setAlignFlags(17);
        panel.filled = true;
        this.listWidget = (ExtraWidget) ExtraWidget.createWrapper(panel);
        this.listWidget.setPadding(1, 0, 2, 2);
        this.listWidget.setAlignFlags(17);
        CoreWidgets row = CoreWidgets.createRow(parent);
        // Sprites 2 and 3, built in ensureStage, are the arrows that updateArrows shows or hides.
        CoreWidgets.createItem(row, GameState.sprites[2]);
        CoreWidgets.createItem(row, GameState.sprites[3]);
        row.setPadding(0, 2, 0, 0);
        CoreWidgets sel;
        (sel = CoreWidgets.createText(this.listWidget, textId, true, width)).setFont(font);
        sel.setAlignFlags(17);
        int rows = sel.measureText();
        // scrolling switches onMove from cursor moves to scrolling; text shorter than the window
        // gives a negative maxScroll, so no positive step passes onMove's check while getScrollY()
        // is 0 or more.
        this.scrolling = true;
        this.maxScroll = (rows - rowsPerCol) * this.itemHeight;
    }

    private void updateArrows() {
        // Sprite 3 shows while getScrollY() is above 0 and sprite 2 while it is below maxScroll.
        GameState.sprites[3].visible = this.listWidget.getScrollY() > 0;
        GameState.sprites[2].visible = this.listWidget.getScrollY() < this.maxScroll;
    }

    /**
     * listWidget gets text 40, then 41 + flag for each set flag; optionsWidget gets 47, then 48 +
     * flag, or 53 for the hero in use. Entry k of both panels matches cursor k and what
     * indexOfNthUnlocked returns for it.
     */
    private void layoutHeroChoice(CoreWidgets parent) {
        CoreWidgets.createSingle(parent);
        this.listWidget = (ExtraWidget) ExtraWidget.createPanel(parent);
        this.listWidget.setEntryFont(3);
        this.listWidget.setDecorated(true);
        CoreWidgets.createSingle(parent);
        this.optionsWidget = (ExtraWidget) ExtraWidget.createPanel(parent);
        this.optionsWidget.setEntryFont(4);
        this.optionsWidget.setDecorated(false);
        CoreWidgets.createTextSimple(this.listWidget, 40);
        CoreWidgets.createText(this.optionsWidget, 47, true, GameState.screenHeight);
        int flag = -1;
        while (++flag < 5) {
            if (GameState.hasFlag((byte) flag)) {
                CoreWidgets.createTextSimple(this.listWidget, 41 + flag);
                if (flag != GameState.heroInUse) {
                    CoreWidgets.createText(this.optionsWidget, 48 + flag, true, GameState.screenHeight);
                } else {
                    CoreWidgets.createText(this.optionsWidget, 53, true, GameState.screenHeight);
                }
            }
        }

        CoreWidgets.createSingle(parent);
    }

    /**
     * advance picks text 54 with nextIds, otherwise 55 with retryIds; both lists end in 58, the
     * entry paintBattleResult sends to the main menu.
     */
    private void layoutResultRow(Graphics g, CoreWidgets parent) {
        int textId;
        int[] ids;
        if (GameState.advance) {
            textId = 54;
            ids = nextIds;
        } else {
            textId = 55;
            ids = retryIds;
        }

        int cellW = GameState.screenWidth * 3 / 7;
        CoreWidgets stack = CoreWidgets.createStack(CoreWidgets.createSized(parent, GameState.screenHeight, cellW));
        ExtraWidget row = (ExtraWidget) ExtraWidget.createBox(stack, GameState.screenHeight, TextRenderer.getFontHeight(3) * 3 / 2);
        row.fillColor = 15308595;
        row.setBorder(2);
        row.filled = true;
        row.setAlignFlags(33);
        CoreWidgets text;
        (text = CoreWidgets.createTextSimple(stack, textId)).setAlignFlags(17);
        text.setPadding(0, 0, 3, 0);
        text.setFont(3);
        fillList(parent, ids, 0, 3);
    }

    /**
     * Uses lastWorld as an offset into texts 59 and 48; paintSplash opens this state only when
     * lastWorld is not -1.
     */
    private static void layoutHeroUnlocked(CoreWidgets parent, int font) {
        CoreWidgets.createSingle(parent);
        CoreWidgets.createTextSimple(parent, 59 + GameState.lastWorld).setFont(font);
        CoreWidgets.createSingle(parent);
        CoreWidgets.createText(parent, 48 + GameState.lastWorld, true, GameState.screenHeight).setFont(font);
        CoreWidgets.createSingle(parent);
    }

    /**
     * Replaces rootWidget with a new layout for the given ids (-1 where a caller has none) and
     * returns an expanding column for the caller to fill.
     */
    private CoreWidgets createMenuWidgets(int itemId, int textId) {
        this.rootWidget = ExtraWidget.createLayout(itemId, textId, 4, true);
        CoreWidgets column;
        (column = CoreWidgets.createColumn(this.rootWidget)).setAlignFlags(20);
        column.setExpand(1);
        return column;
    }

    /**
     * Builds listWidget from text ids, skipping -1 entries and the last header ids; every caller
     * passes 0, so all ids are used.
     */
    private void fillList(CoreWidgets parent, int[] items, int header, int font) {
        this.listWidget = (ExtraWidget) ExtraWidget.createPanel(parent);
        this.listWidget.setDecorated(true);
        this.listWidget.setAlignFlags(17);
        int i = -1;
        while (++i < items.length - header) {
            if (items[i] != -1) {
                CoreWidgets.createText(this.listWidget, items[i], true, GameCanvas.getScreenWidth() - 26);
            }
        }

        this.listWidget.setEntryFont(font);
    }

    /**
     * With flags 0 and 2 set and itemCount 3 the result is worldIds[1], worldIds[3] and
     * worldIds[4], that is {35, 37, 38}; the length relies on itemCount being the clear-flag count
     * that paintWorldChoice sets.
     */
    private int[] unlockedIds() {
        int[] ids = new int[this.itemCount];
        int n = 0;
        int i = -1;
        while (++i < 5) {
            if (!GameState.hasFlag((byte) i)) {
                ids[n++] = worldIds[i];
            }
        }

        return ids;
    }

    /**
     * Keeps the list and the options panel on the same entry.
     */
    private void refreshSelection() {
        this.listWidget.select(this.cursorIndex);
        this.optionsWidget.select(this.cursorIndex);
    }

    private void refreshFocus() {
        this.listWidget.select(this.cursorIndex);
        this.optionsWidget.select(this.cursorIndex);
    }

    /**
     * Returns one past the flag index of the cursor-th set flag, or 0 for cursor 0; with flags 1
     * and 3 set, cursor 2 stops after index 3 and returns 4, so chosenHero becomes 3.
     */
    private int indexOfNthUnlocked() {
        int count = 0;
        int i = 0;
        while (count != this.cursorIndex) {
            if (GameState.hasFlag((byte) i++)) {
                ++count;
            }
        }

        return i;
    }

    /**
     * Returns the index of the (cursor + 1)-th clear flag: with flags 0 and 2 set, cursor 1 counts
     * indexes 1 and 3 and returns 3. If the scan reaches 5 first, as with all flags set, it
     * returns 5.
     */
    private int nextUnlocked() {
        int count = 0;
        int i = 0;
        while (count != this.cursorIndex + 1) {
            if (i == 5) {
                i = 6;
                break;
            }
            if (!GameState.hasFlag((byte) i++)) {
                ++count;
            }
        }

        return i - 1;
    }

    private void updateSoundToggle() {
        // Picks label 106 or 105 from isSoundOn; paused stays set while this screen is open and
        // paintMainMenu clears it.
        if (GameState.isSoundOn()) {
            musicToggleIds[0] = 106;
        } else {
            musicToggleIds[0] = 105;
        }
        if (!GameState.paused) {
            GameState.paused = true;
        }
    }

    /**
     * Returns a new array without any occurrence of value, in the same order: {6, 7, 8, 9, 10}
     * with 7 gives {6, 8, 9, 10}, and a second call gives an equal copy.
     */
    private int[] removeValue(int[] ids, int value) {
        int[] result = new int[0];
        int i = -1;
        while (++i < ids.length) {
            if (ids[i] != value) {
                result = appendValue(result, ids[i]);
            }
        }

        return result;
    }

    /**
     * Copies ids into an array one longer and puts value in the last slot.
     */
    private static int[] appendValue(int[] ids, int value) {
        int[] result = new int[ids.length + 1];
        int i = -1;
        while (++i < ids.length) {
            result[i] = ids[i];
        }

        result[result.length - 1] = value;
        return result;
    }

    // Raises the loading stage up to the given one; reaching stage 133
    // creates the four shared sprites.
    private void ensureStage(int stage) {
        // stage only rises: any argument from 4 to 132 stops at 4, and the sprites are built only
        // on the first call reaching 133, so later main menu visits keep the same ones.
        if (stage >= 1 && this.stage < 1) {
            this.stage = 1;
        }

        if (stage >= 2 && this.stage < 2) {
            this.stage = 2;
        }

        if (stage >= 3 && this.stage < 3) {
            this.stage = 3;
        }

        if (stage >= 4 && this.stage < 4) {
            this.stage = 4;
        }

        if (stage >= MENU_STATE_MAIN_MENU && this.stage < MENU_STATE_MAIN_MENU) {
            int index = -1;
            while (++index < 4) {
                GameState.sprites[index] = new AnimatedSprite(0);
                GameState.sprites[index].currentFrame = index;
            }

            this.stage = MENU_STATE_MAIN_MENU;
        }
    }

    // Configures scrolling and navigation flags for the current menu state.
    private void configure(boolean scrollable, boolean leftRight, int itemCount, boolean resetStack) {
        this.scrollable = scrollable;
        this.leftRight = leftRight;
        this.itemCount = itemCount;
        scrolling = false;
        // A state change normally resets the cursor to 0; after popState skipFrames is 2, so the
        // next two configure calls keep the restored cursor and count down instead.
        if (this.skipFrames == 0) {
            if (TextRenderer.hasChanged()) {
                cursorIndex = 0;
            }
        } else {
            --this.skipFrames;
        }

        // Clearing both flags stops a press made on the previous screen from acting on the new
        // one.
        selectPressed = false;
        backPressed = false;
        if (resetStack) {
            stackDepth = 0;
        }

    }

    private void saveState(int value) {
        // Only states with bit 0x80 are pushed, with their cursor, so back from the next screen
        // returns to them at the same entry; the stack holds 15 rows.
        if ((TextRenderer.getCurrentValue() & 0x80) != 0) {
            stateStack[stackDepth][0] = TextRenderer.getCurrentValue();
            stateStack[stackDepth++][1] = cursorIndex;
        }

        GameState.progress = 0;
        TextRenderer.setCurrentValue(value);
    }

    private void popState() {
        // With an empty stack nothing happens and the current state stays.
        if (stackDepth > 0) {
            TextRenderer.setCurrentValue(stateStack[--stackDepth][0]);
            cursorIndex = stateStack[stackDepth][1];
            skipFrames = 2;
        }
    }

    private void pushEntry(int v1, int saved1) {
        setStack(v1, saved1, -1, -1);
    }

    /**
     * Replaces the stack rather than adding to it: back leads to v1 at cursor saved1, passing v2
     * first when v2 is not -1. Its only caller, pushEntry, passes -1.
     */
    private void setStack(int v1, int saved1, int v2, int saved2) {
        stateStack[0][0] = v1;
        stateStack[0][1] = saved1;
        if (v2 == -1) {
            stackDepth = 1;
        } else {
            stateStack[1][0] = v2;
            stateStack[1][1] = saved2;
            stackDepth = 2;
        }

    }

    // Records the digit of a pressed key into the cheat code buffer.
    private void handleCode(int code) {
        // Digits are taken only until the fifth slot fills; later keys are dropped, and an
        // unlisted key stores 0.
        if (cheatBuffer[4] == -1) {
            int value = 0;
            switch (code) {
                case 16:
                    value = 0;
                    break;
                case 32:
                    value = 1;
                    break;
                case 64:
                    value = 2;
                    break;
                case 128:
                    value = 3;
                    break;
                case 256:
                    value = 4;
                    break;
                case 512:
                    value = 5;
                    break;
                case 1024:
                    value = 6;
                    break;
                case 2048:
                    value = 7;
                    break;
                case 4096:
                    value = 8;
                    break;
                case 8192:
                    value = 9;
                    break;
            }

            int slot;
            // Slot 4 is still -1 here, so the search for the first empty slot stops inside the
            // buffer.
            for (slot = 0; this.cheatBuffer[slot] != -1; ++slot) {
            }

            this.cheatBuffer[slot] = (byte) value;
        }
    }

    /**
     * The first press opens entry with five empty (-1) slots; on the second press every path
     * clears locked.
     */
    private void handleCheatCode() {
        if (!GameState.locked) {
            GameState.locked = true;
            cheatBuffer = new byte[5];

            for (int i = 0; i < this.cheatBuffer.length; ++i) {
                this.cheatBuffer[i] = -1;
            }
        } else {
            byte first = this.cheatBuffer[0];
            byte second = this.cheatBuffer[1];
            byte third = this.cheatBuffer[2];
            byte fourth = this.cheatBuffer[3];
            byte fifth = this.cheatBuffer[4];
            // 1, 5, 9 toggles autoWin; 7, 5, 3 followed by one or two digits sets a level and
            // starts a battle, and does nothing with no fourth digit; any other sequence plays
            // sound 2.
            if (first == 1 && second == 5 && third == 9) {
                GameState.autoWin = !GameState.autoWin;
                GameState.playSound(3);
            } else if (first == 7 && second == 5 && third == 3) {
                if (fourth != -1) {
                    int level;
                    if (fifth != -1) {
                        // For example, 7, 5, 3, 1, 2 gives 12 - 1 = 11, the highest level
                        // accepted, and world 11 / 3 = 3.
                        level = 10 * this.cheatBuffer[3] + this.cheatBuffer[4] - 1;
                    } else {
                        // One digit d gives level d - 1, so 7, 5, 3, 4 sets level 3 and world 1.
                        level = this.cheatBuffer[3] - 1;
                    }

                    // Levels outside 0 to 11, such as a single digit 0 giving -1, are dropped with
                    // no sound.
                    if (level > 11 || level < 0) {
                        GameState.locked = false;
                        return;
                    }

                    GameState.level = (byte) level;
                    GameState.world = (byte) (level / 3);
                    if (GameState.world == -1) {
                        GameState.world = 0;
                    }

                    GameState.playSound(3);
                    // The main menu at cursor 1 becomes the only back entry before the battle
                    // starts.
                    pushEntry(MENU_STATE_MAIN_MENU, 1);
                    saveState(MENU_STATE_ENTER_BATTLE);
                }
            } else {
                GameState.playSound(2);
            }

            GameState.locked = false;
        }
    }

    /**
     * Main menu text ids in display order; removeValue takes 7 out for a fresh or erased game.
     */
    private int[] menuItems = { 6, 7, 8, 9, 10 };

    private boolean splashScreen;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean scrollable;
    private boolean leftRight;
    private boolean startingGame;
    private boolean finished;
    private int cursorIndex;

    private int stackDepth;
    private int stage;
    /**
     * Rows of [state, cursorIndex] for back navigation; stackDepth counts the rows in use.
     */
    private int[][] stateStack = new int[15][2];
    private boolean scrolling = false;

    private long lastRepeatTime = 0;
    /**
     * Combined step of the first move, replayed by repeatMove while repeating is true.
     */
    private int repeatDelta = 0;
    private boolean repeating = false;
    private int itemCount;
    private int skipFrames = 0;
    /**
     * Both come from layoutList and bound scrolling in onMove and updateArrows.
     */
    private int maxScroll = 0;
    private int itemHeight = 0;

    private boolean idle = true;
    private long stateStartTime = 0;
    /**
     * Five digit slots, -1 when empty, made anew by handleCheatCode each time entry opens.
     */
    private byte[] cheatBuffer;
    private CoreWidgets rootWidget;
    private ExtraWidget listWidget;
    private ExtraWidget optionsWidget;

    private final int[] helpTopicIds = { 11, 12, 13, 14, 15 };
    /**
     * Not final because updateSoundToggle writes the current label into entry 0.
     */
    private int[] musicToggleIds = { 106 };
    private final int[] nextIds = { 56, 58 };
    private final int[] retryIds = { 57, 58 };
    private final int[] worldIds = { 34, 35, 36, 37, 38 };
    /**
     * The 500 ms delay sets the first repeat; the 400 ms value is reused to space later repeats
     * 100 ms apart.
     */
    private static final int REPEAT_SCROLL_DELAY_MS = 500;
    private static final int REPEAT_INITIAL_DELAY_MS = 400;

    /**
     * State numbers kept by TextRenderer; values from 128 up carry bit 0x80 and are the ones
     * saveState pushes.
     */
    public static final int MENU_STATE_FIRST_PICTURE = 1;
    public static final int MENU_STATE_FIRST_CAPTION = 2;
    public static final int MENU_STATE_SECOND_CAPTION = 3;
    public static final int MENU_STATE_SECOND_PICTURE = 4;
    public static final int MENU_STATE_HERO_CHOICE = 7;
    public static final int MENU_STATE_BATTLE_RESULT = 8;
    public static final int MENU_STATE_HERO_UNLOCKED = 9;
    public static final int MENU_STATE_LAST_STORY_PAGE = 13;
    public static final int MENU_STATE_ERASE_CONFIRM = 19;
    public static final int MENU_STATE_EXIT_CONFIRM = 20;
    public static final int MENU_STATE_GAME_FINISHED = 21;
    public static final int MENU_STATE_ENTER_BATTLE = 22;
    public static final int MENU_STATE_CREDITS = 23;
    public static final int MENU_STATE_MAIN_MENU = 133;
    public static final int MENU_STATE_WORLD_CHOICE = 134;
    public static final int MENU_STATE_HELP_TOPICS = 138;
    public static final int MENU_STATE_TOPIC_PAGE_1 = 142;
    public static final int MENU_STATE_TOPIC_PAGE_2 = 143;
    public static final int MENU_STATE_TOPIC_PAGE_3 = 144;
    public static final int MENU_STATE_TOPIC_PAGE_4 = 145;
    public static final int MENU_STATE_SOUND = 146;
}
