/*
 * Runs one turn-based battle on a tile map. It loads the battle texts and a map from resources,
 * spawns player and enemy units from the map's tile codes, lets the player move units one cell at
 * a time and attack along straight lines, and plays the enemy side with a targeting routine.
 * render is the per-frame driver: while loading it runs one setup step per progress value, and
 * during play it advances walks and the camera, then draws the grid, the shared static scene of
 * sprites, highlights, gauges and attack popups. Keys arrive through onKey and handleKey, which
 * turn them into onMove, selectTile or endTurn calls. A turn runs through beginTurn (show the
 * choices), updateMove (walk), the attack stages driven by drawPopup, finishAttack, and endTurn,
 * which either passes to another unit in turnUnits or swaps sides and calls computeTargets for the
 * enemy. setupLevel must run before any input is handled, and render ensures this by entering play
 * only at the 200 loading step.
 */
package unnamed;

import fensaro.FamilyGuy;
import fensaro.mengine.menu.CoreWidgets;
import fensaro.mengine.menu.ExtraWidget;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * State machine for one battle. screenState selects loading (0), play (1) or a dialog over the
 * battle (2). phase selects what updateState animates: 0 is a single player step, 1 is an enemy
 * walking a path, 2 starts an attack, and 4 waits for input.
 */
public final class BattleScreen implements KeyMapper {
   /**
    * Lines of /gt.txt, loaded at the 140 loading step. Indexes 3 to 7 label the status bar, and 10
    * and 11 are the zero-damage popup texts for shots and for stage-based hits.
    */
   private String[] texts;
   /**
    * Sprite list for the whole battle. It is static so that static helpers such as drawGauge can
    * read its camera offset. setupLevel creates it, and resetGame clears it and sets it to null.
    */
   public static WidgetList scene;
   /**
    * Dialog over the battle: 3 is the pause box, 2 the quit confirmation, 0 none. A value of 1
    * makes onShow and the resume path rebuild the soft keys first.
    */
   private byte dialogState = 0;
   /**
    * 0 sends movement keys to the map. 1 sends vertical moves to the options list instead.
    */
   private byte inputMode = 0;
   private byte screenState = 0;
   /**
    * Starts at 4, so the battle waits for input once loaded.
    */
   private byte phase = 4;
   /**
    * Loading progress as returned by GameState.drawPanelStep. The value 200 marks loading as
    * finished and is also checked by the pause and resume handling.
    */
   private int loadProgress = 0;
   private boolean paused = false;
   /**
    * One less than the tile array width, so playable columns run from 1 to mapWidth-1 and columns
    * 0 and mapWidth are border. mapHeight follows the same rule for rows.
    */
   private int mapWidth = 0;
   private int mapHeight = 0;
   private boolean closed = false;
   /**
    * Free-scroll direction used while scrollMode is 0. Each value is -1, 0 or 1 and is multiplied
    * by scrollSpeed every frame.
    */
   private int scrollDx = 0;
   private int scrollDy = 0;
   /**
    * 0 means free scroll, 1 means centre on focusUnit at the next updateScroll, 2 means idle. Most
    * state changes set it to 1 so the camera jumps to the unit that matters.
    */
   private byte scrollMode = 1;
   /**
    * Unit the camera centres on when scrollMode is 1. It is usually the active unit, and waitPopup
    * switches it to the target.
    */
   private Reel focusUnit = null;
   /**
    * Set while the player browses the map or picks a cell for an action. render shows the status
    * bar while it is set.
    */
   private boolean lookMode = false;
   private Reel activeUnit = null;
   private boolean heroKilled = false;
   /**
    * 0 shows the action icons, 1 picks a move cell, 2 picks an attack direction. beginTurn and
    * clearHighlights take this value to know which highlights to create or remove.
    */
   private byte actionMode = 0;
   /**
    * Cycled 0, 1, 2 by key 16384. 0 draws every gauge, 1 draws only the active unit's and the
    * enemies', and 2 draws none.
    */
   private byte gaugeMode = 0;
   /**
    * Every path found by the last findPaths call. Each path is a list of {col,row} cells in
    * walking order, ending with the cell that satisfied the search.
    */
   private int[][][] paths = null;
   /**
    * Cells an enemy unit still has to walk. updateMove removes the head as each step begins.
    */
   private int[][] currentPath = null;
   /**
    * Units of the current side that may still act this round. A unit leaves it when spent, killed
    * or stunned, and endTurn swaps it between playerUnits and enemyUnits when the round passes.
    */
   private Reel[] turnUnits = null;
   /**
    * Sprite shown over the stunned enemy. drawPopupText adds it, and it is removed when the stun
    * ends or the target dies.
    */
   private AnimatedSprite stunMarker = null;
   private Reel[] playerUnits = null;
   private Reel[] enemyUnits = null;
   /**
    * Tile codes indexed [col][row]. Cells that spawned units keep their unit code.
    */
   private int[][] tiles = null;
   /**
    * True when updateMove must set up the next cell before moving the sprite.
    */
   private boolean stepStart = true;
   /**
    * {col,row} cells highlighted for the current action, or flooded for the enemy's planning.
    * isBlocked may also append target cells to it while a range is being built.
    */
   private int[][] reachable = null;
   /**
    * Screen position the walking unit's primary sprite is heading for during the current step.
    */
   private int targetX = 0;
   private int targetY = 0;
   /**
    * Set by aiPickTarget so that the end of an enemy walk starts its attack instead of ending its
    * turn.
    */
   private boolean attackAfterMove = false;
   /**
    * Frame time at which the current timed wait began. The blink, the popup stages and the shot
    * line all measure from it.
    */
   private long timer = 0L;
   /**
    * How long the number popup stays up: 2500 ms for type 1 attackers and 1000 ms for the rest.
    */
   private int popupDuration = 0;
   private int popupFont = 0;
   /**
    * The single damage roll applied to every chain target of a type 1 attack.
    */
   private int areaDamage = 0;
   /**
    * Stage of the attack sequence run by drawPopup: 0 waits, 1 shows the text, 2 fades a dead
    * target, 3 pauses briefly, 4 finishes.
    */
   private int attackStep = 0;
   /**
    * popupRise[0] is how many pixels the popup text has risen so far.
    */
   private int[] popupRise = null;
   private Reel targetUnit = null;
   /**
    * Chain of adjacent targets for a type 1 attack, in the order chooseTarget found them.
    */
   private Reel[] areaTargets = null;
   /**
    * Makes drawPopup roll the effect exactly once, on the first frame of an attack.
    */
   private boolean attackStart = true;
   private boolean showAttackLine = false;
   /**
    * Set from updateIdle until finishAttack. render draws the popup only while it is set, and
    * updateState does not start the attack again.
    */
   private boolean attacking = false;
   /**
    * Options list state, used only while inputMode is 1.
    */
   private int optionCount = 0;
   private int selectedOption = 0;
   private boolean optionsActive = false;
   /**
    * Soft-key bar. updateHud writes its labels, so it must exist before the first updateHud call.
    */
   private ExtraWidget softKeys = null;
   /**
    * Four icons around the active unit, with icon k showing frame k. beginTurn decides the slot
    * each icon takes.
    */
   private AnimatedSprite[] actionIcons = null;
   /**
    * Reusable markers, one per highlighted cell, indexed the same way as reachable.
    */
   private AnimatedSprite[] tileMarkers = null;
   private AnimatedSprite tileSprite;
   private ExtraWidget[] options = new ExtraWidget[5];
   private CoreWidgets[] widgets = new CoreWidgets[1];
   /**
    * Camera limits computed in setupLevel from the map's corner cells. updateScroll clamps free
    * scrolling against them, with extra margins.
    */
   private int minScrollX = 0;
   private int maxScrollX = 0;
   private int minScrollY = 0;
   private int maxScrollY = 0;
   /**
    * Pixels the camera moves per frame of free scroll.
    */
   private int scrollSpeed = 12;

   /**
    * Prepares TextRenderer resources and loads /menu.bin into slot 0 unless it is already loaded.
    * The battle itself is loaded later, step by step, by render.
    */
   public BattleScreen() {
      TextRenderer.initResources(1);
      if(!TextRenderer.isResourceLoaded(0)) {
         TextRenderer.loadResourceAt(0, "/menu.bin");
      }

   }

   /**
    * Showing the screen opens the pause box (dialogState 3) and sets paused, whatever dialog was
    * open. During play it also moves screenState to 2 and zeroes the scroll direction if look mode
    * was on.
    */
   public final void onShow() {
      if(this.dialogState == 1 || this.dialogState == 2) {
         if(this.dialogState == 1) {
            this.rebuildSoftKeys();
         }

         this.dialogState = 3;
         this.paused = true;
         this.updateHud();
      } else {
         this.dialogState = 3;
         this.paused = true;
      }

      if(this.screenState == 1) {
         if(this.lookMode) {
            this.setScroll(0, 0);
         }

         this.screenState = 2;
         this.updateHud();
      }

   }

   public final void onHide() {
   }

   /**
    * Handles a one-step direction, but only during play while waiting for input (phase 4). On the
    * map, horizontal moves cycle the active unit through turnUnits. Vertical moves open move
    * highlighting (up) or attack highlighting (down), provided the unit has moves left or has not
    * acted.
    */
   public final void onMove(int dx, int dy) {
      if(this.screenState != 0 && this.screenState == 1 && this.phase == 4) {
         if(this.inputMode == 1) {
            int step = TextRenderer.sign(dy);
            if(this.optionsActive && dy != 0 && this.optionCount > 0) {
               // The old option gets the plain fill and the new one the highlight fill. The index
               // wraps through TextRenderer.positiveMod.
               this.options[this.selectedOption].fillColor = 15308595;
               this.selectedOption = TextRenderer.positiveMod(this.selectedOption + step, this.optionCount);
               this.options[this.selectedOption].fillColor = 16763012;
            }
         } else if(this.inputMode == 0) {
            // In look mode the move becomes a free-scroll direction, and a zero move stops
            // scrolling.
            if(this.lookMode) {
               if(dx == 0 && dy == 0) {
                  this.setScroll(0, 0);
               } else {
                  this.setScroll(dx, dy);
               }
            } else if(this.actionMode == 0) {
               if(dx != 0) {
                  // Cycling needs at least two units. endTurn with side 0 and endAll false only
                  // changes the active unit, dropping the old one if it is spent.
                  if(this.turnUnits.length > 1) {
                     if(dx == -1) {
                        this.endTurn(-1, 0, false);
                     } else if(dx == 1) {
                        this.endTurn(1, 0, false);
                     }
                  }
               } else if(dy != 0) {
                  // dy -1 (key 64) opens the move choice: beginTurn with actionMode 1 floods one
                  // step in each direction. Old highlights are cleared with the old actionMode
                  // before it changes.
                  if(dy == -1 && this.activeUnit.count > 0) {
                     this.clearHighlights(this.actionMode);
                     this.actionMode = 1;
                     this.lookMode = true;
                     this.beginTurn(this.activeUnit, this.actionMode);
                  } else if(dy == 1 && !this.activeUnit.hasActed) {
                     this.clearHighlights(this.actionMode);
                     this.actionMode = 2;
                     this.lookMode = true;
                     this.beginTurn(this.activeUnit, this.actionMode);
                  }
               }
            }
         }
      }

   }

   /**
    * Keys are ignored while loading, and during animations unless paused. Releasing a key stops
    * free scrolling while look or action mode is on.
    */
   public final void onKey(int key, boolean pressed) {
      if(this.screenState != 0 && (this.phase == 4 || this.paused)) {
         if(pressed) {
            this.handleKey(key);
         } else if(!pressed && (this.lookMode || this.actionMode > 0)) {
            this.setScroll(0, 0);
         }

      }
   }

   /**
    * Dispatches key codes. 16 toggles look mode; 64, 256, 1024 and 4096 become onMove calls; 32,
    * 128, 2048 and 8192 become diagonal steps; FIRE, SOFT_LEFT and 512 confirm; SOFT_RIGHT backs
    * out or pauses; 16384 cycles the gauges.
    */
   private void handleKey(int key) {
      if(key == 16) {
         if(this.screenState == 1 && this.actionMode == 0) {
            this.lookMode = !this.lookMode;
            this.scrollMode = 1;
            this.updateHud();
         }
      } else if(key != 32 && key != 128 && key != 2048 && key != 8192) {
         if(key == 64) {
            this.onMove(0, -1);
         } else if(key == 256) {
            if(this.screenState == 1) {
               // Left and right cycle units only during play. Up and down also reach onMove from a
               // dialog, where onMove ignores them because screenState is not 1.
               this.onMove(-1, 0);
            }
         } else if(key == 1024) {
            if(this.screenState == 1) {
               this.onMove(1, 0);
            }
         } else if(key == 4096) {
            this.onMove(0, 1);
         } else if(key != KeyCodes.FIRE && key != KeyCodes.SOFT_LEFT && key != 512) {
            // Backs out one level at a time: first look mode off, then action mode off (which
            // brings back the action icons), then the pause box. In a dialog after loading it
            // resumes play.
            if(key == KeyCodes.SOFT_RIGHT) {
               if(this.screenState == 1) {
                  if(this.inputMode == 0) {
                     if(this.lookMode && this.actionMode == 0) {
                        this.lookMode = false;
                        this.scrollMode = 1;
                        this.updateHud();
                        return;
                     }

                     // The markers are cleared while actionMode still holds the old value, then
                     // beginTurn with 0 shows the icons again.
                     if(this.actionMode > 0) {
                        this.clearHighlights(this.actionMode);
                        this.actionMode = 0;
                        this.lookMode = false;
                        this.scrollMode = 1;
                        this.reachable = null;
                        this.beginTurn(this.activeUnit, this.actionMode);
                        return;
                     }

                     if(this.actionMode == 0 && this.phase == 4) {
                        this.dialogState = 3;
                        this.screenState = 2;
                        this.updateHud();
                        return;
                     }
                  }
               } else if(this.screenState == 2 && this.loadProgress == 200) {
                  if(this.dialogState == 1) {
                     this.rebuildSoftKeys();
                  }

                  this.dialogState = 0;
                  this.screenState = 1;
                  this.paused = false;
                  this.updateHud();
                  return;
               }
            } else if(key == 16384) {
               // gaugeMode wraps 0, 1, 2, 0. Icon 0 is placed again because popupY puts it higher
               // while gauges are drawn.
               ++this.gaugeMode;
               if(this.gaugeMode == 3) {
                  this.gaugeMode = 0;
               }

               if(this.actionMode == 0) {
                  int x = this.popupX(0);
                  int y = this.popupY(0);
                  this.actionIcons[0].place(x, y);
               }
            }
         } else if(this.screenState == 1) {
            // During play a confirm ends the whole player round (endAll true), unless the player
            // is only browsing in look mode with no action chosen.
            if(!this.lookMode || this.lookMode && this.actionMode >= 1) {
               this.endTurn(0, 0, true);
               this.actionMode = 0;
               this.lookMode = false;
               this.scrollMode = 1;
               return;
            }
         } else if(this.screenState == 2) {
            // From the quit confirmation, any confirm key ends the battle and hands the canvas to
            // a new MenuScreen.
            if(this.dialogState == 2) {
               // Quit confirmed. While code entry is on, the saved state is read again before the
               // menu screen is rebuilt.
               GameState.battleOver = true;
               if(GameState.locked) {
                  GameState.locked = false;
                  GameState.loadState();
               }

               GameState.gameScreen = new MenuScreen(false);
               FamilyGuy.gameCanvas.nextScreen = GameState.gameScreen;
               this.dialogState = 0;
               this.screenState = 2;
               return;
            }

            // In the pause box during loading, SOFT_LEFT resumes loading (screenState 0). After
            // loading, any confirm key moves to the quit confirmation.
            if(this.dialogState == 3) {
               if(this.loadProgress < 200 && key == KeyCodes.SOFT_LEFT) {
                  this.dialogState = 0;
                  this.screenState = 0;
                  this.paused = false;
                  return;
               }

               if(this.loadProgress == 200) {
                  this.dialogState = 2;
                  this.screenState = 2;
                  this.paused = false;
                  this.updateHud();
               }
            }
         }
      } else if(this.screenState == 1) {
         // Diagonal keys: 32 gives (-1,-1), the row-1 neighbour that drawHighlights labels "1";
         // 128 gives (1,-1), col+1, labelled "3"; 2048 gives (-1,1), col-1, labelled "7"; 8192
         // gives (1,1), row+1, labelled "9".
         int dx = 0;
         int dy = 0;
         if(key == 32) {
            dx = -1;
            dy = -1;
         } else if(key == 128) {
            dx = 1;
            dy = -1;
         } else if(key == 2048) {
            dx = -1;
            dy = 1;
         } else if(key == 8192) {
            dx = 1;
            dy = 1;
         }

         // In look mode a diagonal scrolls the camera. In action mode it picks the move cell or
         // the attack direction.
         if(this.lookMode && this.actionMode == 0) {
            this.onMove(dx, dy);
         } else if(this.actionMode >= 1) {
            this.selectTile(dx, dy);
         }
      }

   }

   /**
    * Identity mapping, so key codes reach onKey unchanged.
    */
   public final int mapKey(int key) {
      return key;
   }

   /**
    * Sizes texts by the newline count of /gt.txt, then reads each line with its own pass over the
    * file. An IOException ends loading early, and entries not yet read stay null.
    */
   private void loadTexts() {
      try {
         this.texts = new String[this.countLines("/gt.txt")];
         int count = this.texts.length;

         for(int line = 0; line < count; ++line) {
            this.texts[line] = this.readLineAt("/gt.txt", line);
         }
      } catch (IOException ignored) {
         return;
      }
   }

   /**
    * Streams the resource from the start and collects the bytes of line index, dropping carriage
    * returns. For example, "a\r\nb\n" gives "a" for index 0 and "b" for 1. A line that ends at end
    * of file rather than at a newline is not returned; "Error" comes back instead.
    */
   private String readLineAt(String path, int index) throws IOException {
      InputStream in = this.getClass().getResourceAsStream(path);
      StringBuffer buffer = new StringBuffer();
      int line = 0;

      int read;
      while((read = in.read()) != -1) {
         if((char)read == 10) {
            if(line == index) {
               in.close();
               return buffer.toString();
            }

            ++line;
         } else if(line == index && read != 13) {
            buffer.append((char)read);
         }
      }

      in.close();
      return "Error";
   }

   /**
    * Counts newline bytes, so the result is the number of lines that end in a newline.
    */
   private int countLines(String path) throws IOException {
      InputStream in = this.getClass().getResourceAsStream(path);
      int lines = 0;

      int read;
      while((read = in.read()) != -1) {
         if((char)read == 10) {
            ++lines;
         }
      }

      in.close();
      return lines;
   }

   /**
    * Per-frame entry point. While loading, it runs one setup step on the frame whose progress
    * value matches, then advances the loading panel, and returns true. After loading, it updates
    * walking and the camera during play, then draws the grid, scene, markers, gauges, status bar,
    * popup, dialog and soft keys in that order.
    */
   public final boolean render(Graphics graphics) {
      if(this.screenState == 0) {
         // loading is split into steps driven by the progress counter
         if(this.loadProgress == 120) {
            // Frees the previous map screen and its menu image block before the battle assets load.
            GameState.gameScreen = null;
            TextRenderer.unloadImageBlock(0);
            System.gc();
         } else if(this.loadProgress == 140) {
            // setupLevel at step 160 calls beginTurn, and beginTurn's updateHud needs softKeys, so
            // the soft keys are built here first, together with the texts.
            this.rebuildSoftKeys();
            this.loadTexts();
            this.inputMode = 0;
         } else if(this.loadProgress == 160) {
            // Builds the scene, map and units for GameState.level.
            this.setupLevel(GameState.level);
         } else if(this.loadProgress != 180 && this.loadProgress == 200) {
            this.screenState = 1;
         }

         // A pause requested during loading is shown as the dialog screen.
         if(this.paused) {
            this.screenState = 2;
         }

         if(this.loadProgress < 200) {
            this.loadProgress = GameState.drawPanelStep(graphics, 1, 4);
         }

         return true;
      } else {
         // Walking and the camera advance only during play, so the scene stays still behind a
         // dialog.
         if(this.screenState == 1) {
            this.updateState();
            this.updateScroll();
         }

         // A pause before loading finished shows a plain background with the dialog instead of the
         // battle, which is not built yet.
         if(this.paused && this.loadProgress < 200) {
            graphics.setColor(49407);
            graphics.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);
            if(this.dialogState >= 2) {
               this.drawMenuBox(graphics);
            }

            if(this.softKeys != null) {
               this.softKeys.render(graphics);
            }
         } else {
            this.drawGrid(graphics);
            scene.paint(graphics);
            // The cell markers are already in the scene; this adds the key-number labels beside
            // them.
            if(this.actionMode >= 1) {
               this.drawHighlights(graphics);
            }

            // Gauges are hidden during walks and attacks (phase other than 4) and when gaugeMode
            // is 2.
            if(this.phase == 4 && this.gaugeMode <= 1) {
               this.drawPaths(graphics);
            }

            if(this.actionMode >= 1 || this.lookMode && this.phase == 4 && this.actionMode == 0 && !this.attacking) {
               this.drawStatusBar(graphics);
            }

            if(this.attacking && !this.paused) {
               this.drawPopup(graphics);
            }

            if(this.dialogState >= 2) {
               this.drawMenuBox(graphics);
            }

            if(this.softKeys != null) {
               this.softKeys.render(graphics);
            }

            // battleOver is set by the quit confirmation or by finishAttack, and the battle is
            // torn down after this frame's drawing.
            if(GameState.battleOver) {
               this.resetGame();
            }
         }

         return !this.closed;
      }
   }

   /**
    * Builds a fresh scene and map, creates 24 cell markers and 4 action icons at depths above
    * every tile, gives the first turn to a random player unit, and derives the camera limits from
    * the map's corner cells. The final sort puts every added sprite in depth order.
    */
   private void setupLevel(int level) {
      if(scene != null) {
         scene = null;
         System.gc();
      }

      scene = new WidgetList(200);
      this.loadMap(level, level, level);
      // tileDepth grows as col falls and row rises, so cell (1, mapHeight-1) has the largest tile
      // depth. For example, mapWidth 10 and mapHeight 8 give 15, so markers start at 2500 and
      // icons at 3500.
      int markerDepth = this.tileDepth(1, this.mapHeight - 1) * 100 + 1000;
      this.tileMarkers = new AnimatedSprite[24];

      for(int k = 0; k < this.tileMarkers.length; ++k) {
         this.tileMarkers[k] = new AnimatedSprite(15);
         this.tileMarkers[k].depth = markerDepth;
      }

      int iconDepth = this.tileDepth(1, this.mapHeight - 1) * 100 + 2000;
      this.actionIcons = new AnimatedSprite[4];

      for(int k = 0; k < this.actionIcons.length; ++k) {
         this.actionIcons[k] = new AnimatedSprite(1);
         this.actionIcons[k].currentFrame = k;
         scene.add(this.actionIcons[k]);
         this.actionIcons[k].depth = iconDepth;
      }

      // A player unit opens the battle. random.nextInt() % length can be negative, so Math.abs is
      // needed to keep the index in 0..length-1.
      this.turnUnits = this.playerUnits;
      int pick = Math.abs(TextRenderer.random.nextInt() % this.turnUnits.length);
      this.activeUnit = this.turnUnits[pick];
      this.focusUnit = this.activeUnit;
      this.beginTurn(this.activeUnit, this.actionMode);
      // Starting point for the blink timer in updateWait.
      this.timer = GameCanvas.lastFrameTime;
      // The limits run from the left corner cell to the right corner cell horizontally, and from
      // the top corner to the bottom corner vertically with half a tile added on each side.
      this.minScrollX = GameState.columnOffset(1, 1);
      this.maxScrollX = GameState.columnOffset(this.mapWidth - 1, this.mapHeight - 1) + GameState.tileWidth;
      this.minScrollY = GameState.flipY(this.mapWidth - 1, 1) - GameState.tileHeight / 2;
      this.maxScrollY = GameState.flipY(1, this.mapHeight - 1) + GameState.tileHeight / 2;
      scene.sort();
   }

   /**
    * Reads map index from /t.bin. Three header bytes are summed into the number of offset shorts,
    * and the short at position index is kept. That many bytes after the table are skipped to reach
    * the map's width byte, height byte and width*height tile codes. For example, header bytes 1,
    * 1, 1 give a 6-byte table.
    */
   private void loadMap(int index, int second, int third) {
      try {
         InputStream in = this.getClass().getResourceAsStream("/t.bin");
         DataInputStream stream = new DataInputStream(in);
         if(in == null) {
            return;
         }

         int count = stream.readByte() + stream.readByte() + stream.readByte();
         short offset = -1;

         for(int k = 0; k < count; ++k) {
            short value = stream.readShort();
            if(k == index) {
               offset = value;
            }
         }

         stream.skipBytes(offset);
         byte[] size = new byte[2];
         stream.read(size);
         byte width = size[0];
         byte height = size[1];
         byte[] data = new byte[width * height];
         TextRenderer.readBitsToBytes(stream, data, width * height, 7);
         stream.close();
         // The stored sizes are one less than the file's, so mapWidth and mapHeight are the
         // indexes of the far border column and row.
         this.mapWidth = width - 1;
         this.mapHeight = height - 1;
         this.tileSprite = new AnimatedSprite(2);
         // buildTiles turns the codes into the tile grid and spawns the units.
         this.buildTiles(data, width, height);
         System.gc();
      } catch (IOException ignored) {
         return;
      }
   }

   /**
    * Copies the row-major codes into tiles[col][row] and spawns a unit for each unit code. Each
    * group of four codes covers the four facings: the first gives direction (1,1), the second
    * (-1,1), the third (-1,-1) and the fourth (1,-1). Side 0 groups (types 9, 8, 10, 12 and the
    * chosen hero) fill playerUnits; side 1 groups (types 6, 5, 7, 11) fill enemyUnits.
    */
   private void buildTiles(byte[] data, int width, int height) {
      this.playerUnits = new Reel[0];
      this.enemyUnits = new Reel[0];
      this.tiles = new int[width][height];

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Units get tile depth*100+1, one above their tile; setSpriteDepth uses the same base
            // when they walk.
            int depth = this.tileDepth(col, row) * 100;
            byte code;
            this.tiles[col][row] = data[row * width + col];
            switch(code = data[row * width + col]) {
            case 31:
            case 32:
            case 37:
            case 38: {
               int dirX = 0;
               int dirY = 0;
               if(code == 31) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 32) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 37) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 38) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)9, 0, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 39:
            case 40:
            case 41:
            case 42: {
               int dirX = 0;
               int dirY = 0;
               if(code == 39) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 40) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 41) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 42) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)6, 1, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 43:
            case 44:
            case 49:
            case 50: {
               int dirX = 0;
               int dirY = 0;
               if(code == 43) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 44) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 49) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 50) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)8, 0, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 45:
            case 46:
            case 47:
            case 48: {
               int dirX = 0;
               int dirY = 0;
               if(code == 45) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 46) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 47) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 48) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)5, 1, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 51:
            case 52:
            case 53:
            case 54: {
               int dirX = 0;
               int dirY = 0;
               if(code == 51) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 52) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 53) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 54) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)7, 1, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 55:
            case 56:
            case 61:
            case 62: {
               int dirX = 0;
               int dirY = 0;
               if(code == 55) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 56) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 61) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 62) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)10, 0, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 57:
            case 58:
            case 59:
            case 60: {
               int dirX = 0;
               int dirY = 0;
               if(code == 57) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 58) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 59) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 60) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)12, 0, depth + 1, dirX, dirY, col, row);
               break;
            }
            case 63:
            case 64:
            case 65:
            case 66: {
               int dirX = 0;
               int dirY = 0;
               if(code == 63) {
                  dirX = 1;
                  dirY = 1;
               } else if(code == 64) {
                  dirX = -1;
                  dirY = 1;
               } else if(code == 65) {
                  dirX = -1;
                  dirY = -1;
               } else if(code == 66) {
                  dirX = 1;
                  dirY = -1;
               }

               this.addUnit((byte)11, 1, depth + 1, dirX, dirY, col, row);
               break;
            }
            // Codes 67 to 70 place the hero stored in GameState.chosenHero. With chosenHero -1 the
            // cell stays empty of units.
            case 67:
            case 68:
            case 69:
            case 70:
               if(GameState.chosenHero != -1) {
                  int dirX = 0;
                  int dirY = 0;
                  if(code == 67) {
                     dirX = 1;
                     dirY = 1;
                  } else if(code == 68) {
                     dirX = -1;
                     dirY = 1;
                  } else if(code == 69) {
                     dirX = -1;
                     dirY = -1;
                  } else if(code == 70) {
                     dirX = 1;
                     dirY = -1;
                  }

                  this.addUnit(GameState.chosenHero, 0, depth + 1, dirX, dirY, col, row);
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Creates the unit and appends it to its side's array: side 0 to players, 1 to enemies, any
    * other value to neither. It then stores the grid cell with setOffset, moves the sprites to the
    * type-adjusted screen position of that cell, and finally sets the facing.
    */
   private void addUnit(byte type, int side, int depth, int dirX, int dirY, int col, int row) {
      Reel unit = new Reel(type, side, depth);
      if(side == 0) {
         this.playerUnits = appendReel(this.playerUnits, unit);
      } else if(side == 1) {
         this.enemyUnits = appendReel(this.enemyUnits, unit);
      }

      int x = unitScreenX(unit, col, row);
      int y = unitScreenY(unit, col, row);
      unit.setOffset(col, row);
      unit.moveAll(x, y);
      unit.setDirection(dirX, dirY);
   }

   /**
    * Labels each highlighted neighbour of the active unit with the number of the diagonal key that
    * selects it (see handleKey). Each label sits a quarter tile into the cell, moved by the camera
    * offset. Anchor 20 is TOP|LEFT in MIDP Graphics.
    */
   private void drawHighlights(Graphics graphics) {
      graphics.setColor(0);
      String[] keys = new String[]{"1", "3", "7", "9"};
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      int camX = scene.offsetX;
      int camY = scene.offsetY;
      if(containsCell(this.reachable, col, row - 1)) {
         int x = GameState.columnOffset(col, row - 1) + GameState.tileWidth / 4 - camX;
         int y = GameState.flipY(col, row - 1) + GameState.tileHeight / 4 - camY;
         graphics.drawString(keys[0], x - 2, y - 3, 20);
      }

      if(containsCell(this.reachable, col, row + 1)) {
         int x = GameState.columnOffset(col, row + 1) + GameState.tileWidth / 4 - camX;
         int y = GameState.flipY(col, row + 1) + GameState.tileHeight / 4 - camY;
         graphics.drawString(keys[3], x + 11, y, 20);
      }

      if(containsCell(this.reachable, col - 1, row)) {
         int x = GameState.columnOffset(col - 1, row) + GameState.tileWidth / 4 - camX;
         int y = GameState.flipY(col - 1, row) + GameState.tileHeight / 4 - camY;
         graphics.drawString(keys[2], x - 2, y, 20);
      }

      if(containsCell(this.reachable, col + 1, row)) {
         int x = GameState.columnOffset(col + 1, row) + GameState.tileWidth / 4 - camX;
         int y = GameState.flipY(col + 1, row) + GameState.tileHeight / 4 - camY;
         graphics.drawString(keys[1], x + 11, y - 3, 20);
      }

   }

   /**
    * Draws a 16 px banner at the top with a centred hint. It shows texts[6] while browsing and
    * texts[3] for a move choice. For an attack choice it shows texts[5] for types 10 and 2,
    * texts[7] for type 12 and texts[4] otherwise. Anchor 17 is HCENTER|TOP.
    */
   private void drawStatusBar(Graphics graphics) {
      graphics.setColor(15308595);
      graphics.fillRect(0, 0, GameState.screenHeight, 16);
      graphics.setColor(0);
      graphics.drawRect(0, 0, GameState.screenHeight - 1, 16);
      int centerX = GameState.screenHeight / 2;
      if(this.lookMode && this.phase == 4 && this.actionMode == 0 && !this.attacking) {
         graphics.drawString(this.texts[6], centerX, 1, 17);
      } else if(this.actionMode >= 1) {
         if(this.actionMode == 1) {
            graphics.drawString(this.texts[3], centerX, 1, 17);
         } else if(this.actionMode == 2) {
            if(this.activeUnit.type == 10 || this.activeUnit.type == 2) {
               graphics.drawString(this.texts[5], centerX, 1, 17);
               return;
            }

            if(this.activeUnit.type == 12) {
               graphics.drawString(this.texts[7], centerX, 1, 17);
               return;
            }

            graphics.drawString(this.texts[4], centerX, 1, 17);
         }
      }

   }

   private void drawGrid(Graphics graphics) {
      switch(GameState.terrainTheme) {
      case 0:
         graphics.setColor(49407);
         break;
      case 1:
         graphics.setColor(7051644);
         break;
      case 2:
         graphics.setColor(14792712);
         break;
      case 3:
         graphics.setColor(5934374);
         break;
      case 4:
         graphics.setColor(12873552);
         break;
      case 5:
         graphics.setColor(14126592);
         break;
      default:
         break;
      }

      graphics.fillRect(0, 0, GameState.screenHeight, GameState.screenWidth);

      for(int col = 1; col < this.mapWidth; ++col) {
         for(int row = 1; row < this.mapHeight; ++row) {
            this.tileSprite.place(GameState.columnOffset(col, row) - scene.offsetX, GameState.flipY(col, row) - scene.offsetY);
            this.tileSprite.draw(graphics);
         }
      }

      graphics.setColor(0);
      int camX = scene.offsetX;
      int camY = scene.offsetY;
      int leftX = GameState.columnOffset(1, 1) - camX;
      int leftY = GameState.flipY(1, 1) + GameState.tileHeight / 2 - camY;
      int topX = GameState.columnOffset(this.mapWidth - 1, 1) + GameState.tileWidth / 2 - camX;
      int topY = GameState.flipY(this.mapWidth - 1, 1) - camY;
      int rightX = GameState.columnOffset(this.mapWidth - 1, this.mapHeight - 1) + GameState.tileWidth - camX;
      int rightY = GameState.flipY(this.mapWidth - 1, this.mapHeight - 1) + GameState.tileHeight / 2 - camY;
      graphics.drawLine(leftX, leftY, leftX, leftY - 70);
      graphics.drawLine(leftX - 2, leftY - 2, leftX - 2, leftY - 70 - 2);
      graphics.drawLine(leftX - 2, leftY - 70 - 2, leftX, leftY - 70);
      graphics.drawLine(topX, topY, topX, topY - 70);
      graphics.drawLine(rightX, rightY, rightX, rightY - 70);
      graphics.drawLine(rightX + 2, rightY - 2, rightX + 2, rightY - 70 - 2);
      graphics.drawLine(rightX, rightY - 70, rightX + 2, rightY - 70 - 2);
      int leftTop = leftY - 70;
      int topTop = topY - 70;
      int rightTop = rightY - 70;
      graphics.drawLine(leftX, leftTop, topX, topTop);
      graphics.drawLine(leftX - 2, leftTop - 2, topX, topTop - 2);
      graphics.drawLine(topX, topTop, rightX, rightTop);
      graphics.drawLine(topX, topTop - 2, rightX + 2, rightTop - 2);
   }

   /**
    * Centres a rounded box inset horizontally by a seventh of GameState.screenHeight and
    * vertically by a quarter of GameState.screenWidth, with a corner arc of a sixteenth of its
    * width. For example, 176 gives x 25, width 126 and arc 7. It draws table entry 101 (quit
    * confirmation) or 102 (pause box) in font 4, 4 px higher while loading, and restores the
    * previous font afterwards.
    */
   private void drawMenuBox(Graphics graphics) {
      int boxX = GameState.screenHeight / 7;
      int boxY = GameState.screenWidth / 4;
      int boxWidth = GameState.screenHeight - 2 * boxX;
      int boxHeight = GameState.screenWidth - 2 * boxY;
      int arc = boxWidth / 16;
      graphics.setColor(16750900);
      graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
      graphics.setColor(0);
      graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
      int font = TextRenderer.getFontIndex();
      int textIndex = 0;
      if(this.dialogState == 2) {
         textIndex = 101;
      } else if(this.dialogState == 3) {
         textIndex = 102;
      }

      short textId = TextRenderer.getShortAt(GameState.textData, 318, textIndex);
      TextRenderer.selectFont(4);
      int textHeight = TextRenderer.getFontHeight(TextRenderer.getFontIndex());
      int textWidth = TextRenderer.getStringWidth(GameState.textData, textId);
      if(this.loadProgress < 200) {
         TextRenderer.drawText(graphics, GameState.textData, textId, GameState.screenHeight / 2 - textWidth / 2, GameState.screenWidth / 2 - textHeight / 2 - 4, 20);
      } else {
         TextRenderer.drawText(graphics, GameState.textData, textId, GameState.screenHeight / 2 - textWidth / 2, GameState.screenWidth / 2 - textHeight / 2, 20);
      }

      TextRenderer.selectFont(font);
   }

   /**
    * Chooses the two soft-key labels from the current state. The defaults are 93 and 102. During
    * play, look mode gives -1 and 98, a walk in phase 0 or 1 gives -1 on the right, and action
    * mode or options input gives 98 on the right. Dialogs use 99 and 100 for the quit confirmation
    * and 97 and 98 for the pause box.
    */
   private void updateHud() {
      int left = 93;
      int right = 102;
      if(this.screenState == 1) {
         if(this.inputMode != 1 && this.actionMode == 0) {
            if(this.lookMode && this.phase == 4) {
               left = -1;
               right = 98;
            } else if(this.phase <= 1) {
               right = -1;
            }
         } else {
            right = 98;
         }
      } else if(this.screenState == 2) {
         if(this.dialogState == 2) {
            left = 99;
            right = 100;
         } else if(this.dialogState == 1 || this.dialogState == 3) {
            left = 97;
            right = 98;
         }
      }

      this.softKeys.setTabTexts(left, right);
   }

   private void rebuildSoftKeys() {
      this.createHud();
   }

   /**
    * Recycles the previous soft-key widget through CoreWidgets.recycle, then builds a new
    * expanding layout with label ids 93 and 97.
    */
   private ExtraWidget createHud() {
      CoreWidgets.recycle(this.softKeys);
      this.softKeys = null;
      this.softKeys = (ExtraWidget)ExtraWidget.createLayout(93, 97, 6, false);
      this.softKeys.setExpand(1);
      return this.softKeys;
   }

   /**
    * Picks the per-frame work from phase. 0 and 1 animate a walk, 2 starts an attack (attacking
    * then keeps this branch from running again), and 4 blinks the active unit while the player
    * decides.
    */
   private void updateState() {
      if(this.phase <= 1) {
         this.updateMove();
      } else if(this.phase == 2) {
         if(!this.attacking) {
            this.updateIdle();
         }
      } else if(this.phase == 4 && !this.attacking && this.actionMode == 0) {
         this.updateWait();
      }

   }

   /**
    * Walks the active unit one cell at a time. At the start of a cell it picks the goal: in phase
    * 0 the neighbour in the unit's facing, in phase 1 the head of currentPath. It sets the speed,
    * halved on tile codes 3, 16, 17, 22, 23 and 33, and the sprite depth for the goal cell. Each
    * later frame moves the sprites toward the goal, and on arrival it updates the grid cell and
    * decides what follows.
    */
   private void updateMove() {
      // Sorting every frame keeps the depth order right while the sprite crosses tiles.
      scene.sort();
      if(this.stepStart) {
         if(this.phase == 0) {
            int col = stepX(this.activeUnit.offsetX, this.activeUnit.dirX, this.activeUnit.dirY);
            int row = stepY(this.activeUnit.offsetY, this.activeUnit.dirX, this.activeUnit.dirY);
            this.targetX = unitScreenX(this.activeUnit, col, row);
            this.targetY = unitScreenY(this.activeUnit, col, row);
            int tile;
            if((tile = this.tiles[col][row]) != 3 && tile != 16 && tile != 17 && tile != 22 && tile != 23 && tile != 33) {
               // speedX and speedY come from Reel.getMaxLevel and Reel.getMinLevel; shifting right
               // by one halves them, so 4 and 2 become 2 and 1.
               this.activeUnit.speedX = Reel.getMaxLevel();
               this.activeUnit.speedY = Reel.getMinLevel();
            } else {
               this.activeUnit.speedX = Reel.getMaxLevel() >> 1;
               this.activeUnit.speedY = Reel.getMinLevel() >> 1;
            }

            // Depth is set for the goal cell before the walk starts, so the sprite sorts against
            // the tiles it is moving onto.
            this.setSpriteDepth(this.activeUnit, col, row);
         } else if(this.phase == 1) {
            this.targetX = unitScreenX(this.activeUnit, this.currentPath[0][0], this.currentPath[0][1]);
            this.targetY = unitScreenY(this.activeUnit, this.currentPath[0][0], this.currentPath[0][1]);
            int fromCol = this.activeUnit.offsetX;
            int fromRow = this.activeUnit.offsetY;
            int col = this.currentPath[0][0];
            int row = this.currentPath[0][1];
            int dx = Reel.compareDescending(fromCol, fromRow, col, row);
            int dy = Reel.compareAscending(fromCol, fromRow, col, row);
            // The head cell is removed by reference before walking, so currentPath.length is 0 on
            // the last step.
            this.currentPath = this.withoutPath(this.currentPath, this.currentPath[0]);
            this.activeUnit.setDirectionState(dx, dy);
            int tile;
            if((tile = this.tiles[col][row]) != 3 && tile != 16 && tile != 17 && tile != 22 && tile != 23 && tile != 33) {
               this.activeUnit.speedX = Reel.getMaxLevel();
               this.activeUnit.speedY = Reel.getMinLevel();
            } else {
               this.activeUnit.speedX = Reel.getMaxLevel() >> 1;
               this.activeUnit.speedY = Reel.getMinLevel() >> 1;
            }

            this.setSpriteDepth(this.activeUnit, col, row);
         }

         this.stepStart = false;
         // Highlights computed before the walk no longer match the unit's cell.
         if(this.reachable != null) {
            this.reachable = null;
         }
      }

      int x = this.activeUnit.primaryCell.x;
      int y = this.activeUnit.primaryCell.y;
      // The clamps below stop each axis exactly on the goal, so this equality holds once both axes
      // have arrived.
      if(x == this.targetX && y == this.targetY) {
         this.stepStart = true;
         // The new grid cell is derived from dirX and dirY. The direction set at the start of the
         // step must therefore point to the same cell that targetX and targetY came from.
         int col = stepX(this.activeUnit.offsetX, this.activeUnit.dirX, this.activeUnit.dirY);
         int row = stepY(this.activeUnit.offsetY, this.activeUnit.dirX, this.activeUnit.dirY);
         this.activeUnit.setOffset(col, row);
         if(this.phase == 0) {
            this.phase = 4;
            int tile;
            // slow terrain costs two moves
            if((tile = this.tiles[col][row]) != 3 && tile != 16 && tile != 17 && tile != 22 && tile != 23 && tile != 33) {
               --this.activeUnit.count;
            } else {
               this.activeUnit.count -= 2;
            }

            // A unit with no moves left that has also acted hands over to the next unit.
            // Otherwise, with moves left, move highlighting reopens; for example, count 3 after
            // one plain step leaves 2. With no moves left but an action unused, the action icons
            // return instead.
            if(this.activeUnit.count <= 0 && this.activeUnit.hasActed) {
               this.endTurn(1, 0, false);
               this.actionMode = 0;
            } else {
               if(this.activeUnit.count > 0) {
                  this.actionMode = 1;
                  this.lookMode = true;
               } else if(!this.activeUnit.hasActed) {
                  this.actionMode = 0;
               }

               this.beginTurn(this.activeUnit, this.actionMode);
            }

            System.gc();
            return;
         }

         // End of an enemy walk. It attacks the chosen target if aiPickTarget set one up;
         // otherwise the enemy's turn ends.
         if(this.phase == 1 && this.currentPath.length == 0) {
            this.paths = null;
            this.currentPath = null;
            if(this.attackAfterMove) {
               this.attackAfterMove = false;
               int fromCol = this.activeUnit.offsetX;
               int fromRow = this.activeUnit.offsetY;
               int toCol = this.targetUnit.offsetX;
               int toRow = this.targetUnit.offsetY;
               int dx = Reel.compareDescending(fromCol, fromRow, toCol, toRow);
               int dy = Reel.compareAscending(fromCol, fromRow, toCol, toRow);
               this.activeUnit.setDirection(dx, dy);
               // Types 6 and 11 check for cover before a ranged attack. && binds tighter than ||,
               // so the stage test applies only to type 11.
               if(this.activeUnit.type == 6 || this.activeUnit.type == 11 && this.activeUnit.bonusStage == 1) {
                  this.targetUnit.behindCover = this.hasLineOfSight(this.activeUnit, this.targetUnit);
               }

               this.phase = 2;
               return;
            }

            this.phase = 4;
            this.endTurn(1, 1, false);
            return;
         }
      } else {
         // Each axis moves by speed times direction and is clamped at the goal. For example, x
         // 100, speed 4, direction 1 and goal 102 give 104, which is clamped to 102.
         int nextX = this.activeUnit.primaryCell.x + this.activeUnit.speedX * this.activeUnit.dirX;
         if(this.activeUnit.dirX == 1 && nextX > this.targetX) {
            nextX = this.targetX;
         } else if(this.activeUnit.dirX == -1 && nextX < this.targetX) {
            nextX = this.targetX;
         }

         int nextY = this.activeUnit.primaryCell.y + this.activeUnit.speedY * this.activeUnit.dirY;
         if(this.activeUnit.dirY == 1 && nextY > this.targetY) {
            nextY = this.targetY;
         } else if(this.activeUnit.dirY == -1 && nextY < this.targetY) {
            nextY = this.targetY;
         }

         this.activeUnit.moveAll(nextX, nextY);
         // Centres the camera on focusUnit at the updateScroll call that render makes right after
         // updateState.
         this.scrollMode = 1;
      }
   }

   /**
    * Starts an attack. For a player unit (mode 0) it marks the unit as having acted, makes it
    * visible, removes the markers and returns to icon mode. Reel.apply then runs and attacking is
    * set, which stops updateState from calling this again and makes render call drawPopup. Types 4
    * and 1 also play sound 7.
    */
   private void updateIdle() {
      if(this.activeUnit.mode == 0) {
         if(!this.activeUnit.primaryCell.visible) {
            this.activeUnit.setFlags(true, false);
         }

         this.activeUnit.hasActed = true;
         this.clearHighlights(this.actionMode);
         this.actionMode = 0;
         this.updateHud();
      }

      this.activeUnit.apply();
      if(this.activeUnit.type != 4 && this.activeUnit.type != 1) {
         this.attacking = true;
         return;
      }

      this.attacking = true;
      GameState.playSound(7);
   }

   private void updateWait() {
      // blink the active unit while waiting for input
      if(GameCanvas.lastFrameTime - this.timer >= 600L) {
         this.timer = GameCanvas.lastFrameTime;
         if(this.activeUnit.primaryCell.visible) {
            this.activeUnit.setFlags(false, false);
            return;
         }

         this.activeUnit.setFlags(true, false);
      }
   }

   /**
    * Handles a diagonal key in action mode. In move mode it starts a one-cell step (phase 0) if
    * that neighbour is highlighted. In attack mode it builds the candidate list for the unit's
    * type and passes it to chooseTarget.
    */
   private void selectTile(int dx, int dy) {
      if(this.actionMode == 1) {
         int col = this.activeUnit.offsetX;
         int row = this.activeUnit.offsetY;
         int nextCol = stepX(col, dx, dy);
         int nextRow = stepY(row, dx, dy);
         if(containsCell(this.reachable, nextCol, nextRow)) {
            // The facing set below is the direction updateMove steps along.
            this.stepStart = true;
            if(!this.activeUnit.primaryCell.visible) {
               this.activeUnit.setFlags(true, false);
            }

            this.activeUnit.setDirectionState(dx, dy);
            this.clearHighlights(this.actionMode);
            this.actionMode = 0;
            this.phase = 0;
            this.updateHud();
            if(this.lookMode) {
               this.lookMode = false;
               this.scrollMode = 1;
               this.setScroll(0, 0);
            }
         }
      } else if(this.actionMode == 2) {
         Reel[] candidates;
         // Type 12 may act on units of both sides; chooseTarget later chooses heal, melee or
         // ranged from distance and side.
         if(this.activeUnit.type == 12) {
            candidates = this.enemyUnits;

            for(int k = 0; k < this.playerUnits.length; ++k) {
               candidates = appendReel(candidates, this.playerUnits[k]);
            }
         } else if(this.activeUnit.type != 2 && this.activeUnit.type != 10) {
            candidates = this.enemyUnits;

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               if(this.enemyUnits[k].down) {
                  candidates = this.withoutReel(candidates, this.enemyUnits[k]);
                  break;
               }
            }
         } else {
            // Healer types 2 and 10 act on the player's own units plus the first downed enemy.
            candidates = this.playerUnits;

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               if(this.enemyUnits[k].down) {
                  candidates = appendReel(candidates, this.enemyUnits[k]);
                  break;
               }
            }
         }

         this.chooseTarget(candidates, dx, dy);
      }

   }

   /**
    * Walks up to stepSize cells from the active unit in direction (dx,dy) and takes the first
    * candidate standing on a highlighted cell. Type 1 builds a chain instead: the first target
    * must be on the adjacent cell, and each later one joins only if it is next to the last one
    * added. When something is found, it sets the facing, the type 12 stage and the cover flag, and
    * moves to phase 2. When nothing is found, no state changes.
    */
   private void chooseTarget(Reel[] candidates, int dx, int dy) {
      int range = this.activeUnit.stepSize;
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      int step = -1;

      while(++step < range) {
         col = stepX(col, dx, dy);
         row = stepY(row, dx, dy);
         if(col >= 1 && col <= this.mapWidth - 1 && row >= 1 && row <= this.mapHeight - 1) {
            for(int cell = 0; cell < this.reachable.length; ++cell) {
               int cellCol = this.reachable[cell][0];
               int cellRow = this.reachable[cell][1];
               if(cellCol == col && cellRow == row) {
                  for(int k = 0; k < candidates.length; ++k) {
                     int unitCol = candidates[k].offsetX;
                     int unitRow = candidates[k].offsetY;
                     if(unitCol == col && unitRow == row) {
                        if(this.activeUnit.type != 1) {
                           // Setting step to range ends the outer loop after this cell.
                           step = range;
                           this.targetUnit = candidates[k];
                           break;
                        }

                        // area attack: collect a chain of adjacent targets
                        if(this.areaTargets == null) {
                           if(step == 0) {
                              this.targetUnit = candidates[k];
                              this.areaTargets = new Reel[0];
                              this.areaTargets = appendReel(this.areaTargets, candidates[k]);
                              break;
                           }

                           // A type 1 attack cannot start on a target that is not adjacent.
                           step = range;
                           break;
                        }

                        Reel last = this.areaTargets[this.areaTargets.length - 1];
                        // Later units join only when exactly one cell from the last one added, so
                        // an empty cell in the line keeps every unit beyond it out of the chain.
                        if(distance(col, row, last.offsetX, last.offsetY) == 1) {
                           this.areaTargets = appendReel(this.areaTargets, candidates[k]);
                        }
                        break;
                     }
                  }
               }
            }
         }
      }

      boolean found = false;
      if(this.targetUnit != null) {
         found = true;
      } else if(this.areaTargets != null && this.areaTargets.length >= 1) {
         found = true;
      }

      if(found) {
         // Type 12 stages: 2 heals an adjacent player unit or adjacent downed enemy, 0 hits an
         // adjacent live enemy, and 1 shoots at anything farther away.
         if(this.activeUnit.type == 12) {
            if(distance(this.activeUnit.offsetX, this.activeUnit.offsetY, this.targetUnit.offsetX, this.targetUnit.offsetY) == 1) {
               if(this.targetUnit.mode == 0) {
                  this.activeUnit.bonusStage = 2;
               } else if(this.targetUnit.mode == 1) {
                  if(this.targetUnit.down) {
                     this.activeUnit.bonusStage = 2;
                  } else {
                     this.activeUnit.bonusStage = 0;
                  }
               }
            } else {
               this.activeUnit.bonusStage = 1;
            }
         }

         this.activeUnit.setDirection(dx, dy);
         // Types 4, 1 and 3 have their sprites placed again at their cell after turning; for type
         // 4, unitScreenX depends on facing.
         if(this.activeUnit.type == 4 || this.activeUnit.type == 1 || this.activeUnit.type == 3) {
            int x = unitScreenX(this.activeUnit, this.activeUnit.offsetX, this.activeUnit.offsetY);
            int y = unitScreenY(this.activeUnit, this.activeUnit.offsetX, this.activeUnit.offsetY);
            this.activeUnit.moveAll(x, y);
         }

         // Types 9 and 12 check cover. hasLineOfSight returns true when a covering tile lies
         // between the two units.
         if(this.activeUnit.type == 9 || this.activeUnit.type == 12) {
            this.targetUnit.behindCover = this.hasLineOfSight(this.activeUnit, this.targetUnit);
         }

         this.phase = 2;
      }

   }

   /**
    * Shows the choices for unit in the given mode. Mode 0 places the action icons around it: icon
    * 0 above (slot 0) if moves remain, icon 3 below (slot 1) if it has not acted, and icons 1 and
    * 2 left and right (slots 2 and 3) when turnUnits has more than one unit. Mode 1 floods one
    * step for a move, mode 2 floods straight lines of stepSize for an attack, and each resulting
    * cell gets a marker.
    */
   private void beginTurn(Reel unit, int mode) {
      if(!unit.primaryCell.visible) {
         unit.setFlags(true, false);
      }

      if(mode == 0) {
         // Two iterations with one unit in turnUnits, four with more, matching the left and right
         // cycling in onMove.
         for(int k = 0; k < (this.turnUnits.length > 1 ? 4 : 2); ++k) {
            if(k == 0) {
               if(this.activeUnit.count > 0) {
                  int x = this.popupX(0);
                  int y = this.popupY(0);
                  this.actionIcons[0].place(x, y);
                  this.actionIcons[0].visible = true;
               } else {
                  this.actionIcons[0].visible = false;
               }
            } else if(k == 1) {
               if(!this.activeUnit.hasActed) {
                  int x = this.popupX(1);
                  int y = this.popupY(1);
                  this.actionIcons[3].place(x, y);
                  this.actionIcons[3].visible = true;
               } else {
                  this.actionIcons[3].visible = false;
               }
            } else if(k >= 2) {
               int x = this.popupX(k);
               int y = this.popupY(k);
               this.actionIcons[k - 1].place(x, y);
               this.actionIcons[k - 1].visible = true;
            }
         }
      } else if(mode >= 1) {
         if(mode == 1) {
            this.findRange(1, 1, 1, false);
         } else if(mode == 2) {
            this.findRange(this.activeUnit.stepSize, 2, 1, false);
         }

         // One marker per reachable cell, so reachable may hold at most the 24 markers setupLevel
         // made. Type 1 marks only adjacent cells, while farther cells stay in reachable for its
         // chain.
         for(int k = 0; k < this.reachable.length; ++k) {
            if(this.activeUnit.type != 1 || distance(this.reachable[k][0], this.reachable[k][1], this.activeUnit.offsetX, this.activeUnit.offsetY) <= 1) {
               int x = GameState.columnOffset(this.reachable[k][0], this.reachable[k][1]);
               int y = GameState.flipY(this.reachable[k][0], this.reachable[k][1]);
               this.tileMarkers[k].place(x, y);
               // One below the unit depth of the same tile, so the marker draws under a unit
               // standing there.
               this.tileMarkers[k].depth = this.tileDepth(this.reachable[k][0], this.reachable[k][1]) * 100 - 1;
               int above = 0;
               int aboveTwo = 0;
               int aboveLeft = 0;

               // For cells in row 1, the lookups two rows up use index -1 and throw; the catch
               // leaves the value 0.
               try {
                  above = this.tiles[this.reachable[k][0]][this.reachable[k][1] - 1];
               } catch (Exception ignored) {
               }

               try {
                  aboveTwo = this.tiles[this.reachable[k][0]][this.reachable[k][1] - 2];
               } catch (Exception ignored) {
               }

               try {
                  aboveLeft = this.tiles[this.reachable[k][0] - 1][this.reachable[k][1] - 2];
               } catch (Exception ignored) {
               }

               int tile = this.tiles[this.reachable[k][0]][this.reachable[k][1]];
               // markers behind tall tiles are pushed back
               if(above == 13 || above == 6 || aboveTwo == 13 || aboveLeft == 13 || tile == 7) {
                  this.tileMarkers[k].depth -= 150;
               }

               scene.insert(this.tileMarkers[k], k);
            }
         }
      }

      this.updateHud();
   }

   /**
    * Undoes beginTurn for the given mode: 0 hides all icons, 1 or 2 removes any marker still in
    * the scene. It must be called with the actionMode the highlights were made with.
    */
   private void clearHighlights(int mode) {
      if(mode == 0) {
         for(int k = 0; k < this.actionIcons.length; ++k) {
            this.actionIcons[k].visible = false;
         }
      } else if(mode >= 1) {
         for(int k = 0; k < this.tileMarkers.length; ++k) {
            if(scene.contains(this.tileMarkers[k])) {
               scene.remove(this.tileMarkers[k]);
            }
         }
      }

   }

   /**
    * Enemy planning for the active unit, with reach equal to rowSize plus stepSize. Types 5 and 7
    * look for candidates on cells a reach-step flood covers. Type 6 tries straight shots from
    * where it stands, then shots from cells within rowSize moves. Type 11 tries melee, melee after
    * a walk, a shot, a shot after a walk and then healing allies, in that order. The first
    * non-empty target list goes to aiPickTarget; with none, aiMoveToward heads for a unit instead.
    */
   private void computeTargets() {
      Reel[] candidates = null;
      Reel[] targets = new Reel[0];
      int reach = this.activeUnit.rowSize + this.activeUnit.stepSize;
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      // extra also counts turns spent downed. endTurn revives the unit at 2.
      if(this.activeUnit.down) {
         ++this.activeUnit.extra;
      }

      switch(this.activeUnit.type) {
      case 5:
      case 7: {
         // Movement flood for the enemy side (kind 1, controller 2). Units outside isBlocked's
         // blocker list leave their cells reachable, which lets candidates be found on reachable
         // cells.
         this.findRange(reach, 1, 2, false);
         // A downed unit acts for the other side: a downed type 7 helps player units, and a downed
         // type 5 attacks its former allies.
         if(this.activeUnit.down) {
            if(this.activeUnit.type == 7) {
               candidates = this.playerUnits;
            } else if(this.activeUnit.type == 5) {
               candidates = this.withoutReel(this.enemyUnits, this.activeUnit);
            }
         } else if(this.activeUnit.type == 7) {
            candidates = this.withoutReel(this.enemyUnits, this.activeUnit);

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               if(this.enemyUnits[k].down) {
                  candidates = this.withoutReel(candidates, this.enemyUnits[k]);
                  break;
               }
            }
         } else if(this.activeUnit.type == 5) {
            candidates = this.playerUnits;

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               if(this.enemyUnits[k].down) {
                  candidates = appendReel(candidates, this.enemyUnits[k]);
                  break;
               }
            }
         }

         Reel[] pool = candidates;

         for(int cell = 0; cell < this.reachable.length; ++cell) {
            for(int k = 0; k < candidates.length; ++k) {
               int unitCol = candidates[k].offsetX;
               int unitRow = candidates[k].offsetY;
               if(unitCol == this.reachable[cell][0] && unitRow == this.reachable[cell][1]) {
                  if(this.activeUnit.type == 7) {
                     // Type 7 only takes units below maximum capacity.
                     if(candidates[k].capacity < candidates[k].maxSize) {
                        targets = appendReel(targets, candidates[k]);
                     }
                  } else {
                     targets = appendReel(targets, candidates[k]);
                  }
               }
            }
         }

         if(targets.length >= 1) {
            this.aiPickTarget(targets, pool, reach, 0);
            return;
         }

         if(targets.length == 0) {
            this.aiMoveToward(pool);
            return;
         }
         break;
      }
      case 6: {
         Reel[] others;
         if(!this.activeUnit.down) {
            others = this.playerUnits;

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               if(this.enemyUnits[k].down) {
                  others = appendReel(others, this.enemyUnits[k]);
                  break;
               }
            }
         } else {
            others = this.withoutReel(this.enemyUnits, this.activeUnit);
         }

         Reel[] pool = others;

         for(int k = 0; k < others.length; ++k) {
            // canReach needs a clear straight line no longer than stepSize.
            if(this.canReach(col, row, others[k].offsetX, others[k].offsetY, others[k])) {
               targets = appendReel(targets, others[k]);
            }
         }

         if(targets.length >= 1) {
            // bonusStage 1 tells startPopupText and the cover check that this is a shot.
            this.activeUnit.bonusStage = 1;
            this.aiPickTarget(targets, pool, reach, 0);
            return;
         }

         // Next option: any cell within rowSize moves from which a straight shot exists.
         this.findRange(this.activeUnit.rowSize, 1, 2, false);

         for(int k = 0; k < others.length; ++k) {
            int unitCol = others[k].offsetX;
            int unitRow = others[k].offsetY;

            for(int cell = 0; cell < this.reachable.length; ++cell) {
               if(this.canReach(this.reachable[cell][0], this.reachable[cell][1], unitCol, unitRow, others[k])) {
                  targets = appendReel(targets, others[k]);
                  break;
               }
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 1;
            this.aiPickTarget(targets, pool, reach, 1);
            return;
         }

         this.aiMoveToward(pool);
         return;
      }
      case 11: {
         // A type 11 with extra turns left skips its turn and counts down.
         if(this.activeUnit.extra > 0) {
            --this.activeUnit.extra;
            this.endTurn(1, 1, false);
            return;
         }

         Reel[] others = this.playerUnits;

         for(int k = 0; k < this.enemyUnits.length; ++k) {
            if(this.enemyUnits[k].down) {
               others = appendReel(others, this.enemyUnits[k]);
               break;
            }
         }

         Reel[] pool = others;

         for(int k = 0; k < others.length; ++k) {
            // Melee first: only units exactly one cell away.
            if(distance(col, row, others[k].offsetX, others[k].offsetY) == 1) {
               targets = appendReel(targets, others[k]);
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 0;
            this.aiPickTarget(targets, pool, reach, 0);
            return;
         }

         this.findRange(this.activeUnit.rowSize, 1, 2, false);

         for(int cell = 0; cell < this.reachable.length; ++cell) {
            for(int k = 0; k < others.length; ++k) {
               int unitCol = others[k].offsetX;
               int unitRow = others[k].offsetY;
               if(unitCol == this.reachable[cell][0] && unitRow == this.reachable[cell][1]) {
                  targets = appendReel(targets, others[k]);
               }
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 0;
            this.aiPickTarget(targets, pool, reach, 1);
            return;
         }

         // Shot from the current cell, tried only after both melee options fail.
         for(int k = 0; k < others.length; ++k) {
            if(this.canReach(col, row, others[k].offsetX, others[k].offsetY, others[k])) {
               targets = appendReel(targets, others[k]);
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 1;
            this.aiPickTarget(targets, pool, reach, 0);
            return;
         }

         for(int k = 0; k < others.length; ++k) {
            int unitCol = others[k].offsetX;
            int unitRow = others[k].offsetY;

            for(int cell = 0; cell < this.reachable.length; ++cell) {
               if(this.canReach(this.reachable[cell][0], this.reachable[cell][1], unitCol, unitRow, others[k])) {
                  targets = appendReel(targets, others[k]);
                  break;
               }
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 1;
            this.aiPickTarget(targets, pool, reach, 1);
            return;
         }

         // Healing option: allies below maximum capacity on flooded cells, excluding the unit
         // itself and the first downed enemy.
         Reel[] allies = this.withoutReel(this.enemyUnits, this.activeUnit);

         for(int k = 0; k < this.enemyUnits.length; ++k) {
            if(this.enemyUnits[k].down) {
               allies = this.withoutReel(allies, this.enemyUnits[k]);
               break;
            }
         }

         for(int cell = 0; cell < this.reachable.length; ++cell) {
            for(int k = 0; k < allies.length; ++k) {
               int unitCol = allies[k].offsetX;
               int unitRow = allies[k].offsetY;
               if(unitCol == this.reachable[cell][0] && unitRow == this.reachable[cell][1] && allies[k].capacity < allies[k].maxSize) {
                  targets = appendReel(targets, allies[k]);
               }
            }
         }

         if(targets.length >= 1) {
            this.activeUnit.bonusStage = 2;
            this.aiPickTarget(targets, pool, reach, 0);
            return;
         }

         if(targets.length == 0) {
            this.aiMoveToward(pool);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Keeps the targets with the lowest capacity, ignoring the unit itself, and picks one at
    * random. Types 5 and 7 act at once when adjacent, otherwise they walk a random path that stops
    * beside the target. Types 6 and 11 act from where they stand with approach 0. With approach 1
    * they walk one of the shortest paths: to beside the target for melee, or to a cell with a
    * clear shot for ranged. If no path exists the next target is tried, and when none are left
    * aiMoveToward takes over.
    */
   private void aiPickTarget(Reel[] targets, Reel[] pool, int reach, int approach) {
      // Starts above any expected capacity. For example, capacities 7, 3, 3 give lowest 3 and two
      // candidates for the random pick.
      int lowest = 99;

      for(int k = 0; k < targets.length; ++k) {
         if(targets[k].capacity < lowest && targets[k] != this.activeUnit) {
            lowest = targets[k].capacity;
         }
      }

      Reel[] weakest = new Reel[0];

      for(int k = 0; k < targets.length; ++k) {
         if(targets[k].capacity == lowest && targets[k] != this.activeUnit) {
            weakest = appendReel(weakest, targets[k]);
         }
      }

      this.targetUnit = weakest[Math.abs(TextRenderer.random.nextInt() % weakest.length)];
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      int targetCol = this.targetUnit.offsetX;
      int targetRow = this.targetUnit.offsetY;
      switch(this.activeUnit.type) {
      case 5:
      case 7: {
         if(distance(col, row, targetCol, targetRow) == 1) {
            int dx = Reel.compareDescending(col, row, targetCol, targetRow);
            int dy = Reel.compareAscending(col, row, targetCol, targetRow);
            this.activeUnit.setDirection(dx, dy);
            this.phase = 2;
            return;
         }

         // A budget of count+1 lets the search reach the target's own cell, which is then dropped
         // so the unit stops beside it.
         this.findPaths(col, row, targetCol, targetRow, 2, this.activeUnit.count + 1, 0, null);
         if(this.paths.length != 0 && this.paths != null) {
            int pick = Math.abs(TextRenderer.random.nextInt() % this.paths.length);
            this.currentPath = this.paths[pick];
            this.currentPath = this.withoutPath(this.currentPath, this.currentPath[this.currentPath.length - 1]);
            break;
         }

         Reel[] rest;
         if((rest = this.withoutReel(targets, this.targetUnit)).length >= 1) {
            this.aiPickTarget(rest, pool, reach, 0);
            return;
         }

         if(rest.length == 0) {
            this.aiMoveToward(pool);
            return;
         }

         return;
      }
      case 6:
      case 11:
         if(approach == 0) {
            int dx = Reel.compareDescending(col, row, targetCol, targetRow);
            int dy = Reel.compareAscending(col, row, targetCol, targetRow);
            this.activeUnit.setDirection(dx, dy);
            if(this.activeUnit.bonusStage == 1) {
               this.targetUnit.behindCover = this.hasLineOfSight(this.activeUnit, this.targetUnit);
            }

            this.phase = 2;
            return;
         }

         if(approach == 1) {
            // For melee, mode 0 paths end on the target cell, which is removed below. For ranged,
            // mode 1 ends a path at the first cell with a clear shot, and that cell is kept.
            if(this.activeUnit.bonusStage == 0) {
               this.findPaths(col, row, targetCol, targetRow, 2, this.activeUnit.rowSize + 1, this.activeUnit.bonusStage, null);
            } else if(this.activeUnit.bonusStage == 1) {
               this.findPaths(col, row, targetCol, targetRow, 2, this.activeUnit.count, this.activeUnit.bonusStage, this.targetUnit);
            }

            if(this.paths.length != 0 && this.paths != null) {
               // Only paths of the shortest length are kept, then one is picked at random.
               int shortest = 99;

               for(int k = 0; k < this.paths.length; ++k) {
                  if(this.paths[k].length < shortest) {
                     shortest = this.paths[k].length;
                  }
               }

               int[][][] best = new int[0][0][0];

               for(int k = 0; k < this.paths.length; ++k) {
                  if(this.paths[k].length <= shortest) {
                     best = appendPaths(best, this.paths[k]);
                  }
               }

               this.currentPath = best[Math.abs(TextRenderer.random.nextInt() % best.length)];
               if(this.activeUnit.bonusStage == 0) {
                  this.currentPath = this.withoutPath(this.currentPath, this.currentPath[this.currentPath.length - 1]);
               }
               break;
            }

            Reel[] rest;
            if((rest = this.withoutReel(targets, this.targetUnit)).length >= 1) {
               this.aiPickTarget(rest, pool, reach, 1);
               return;
            }

            if(rest.length == 0) {
               this.aiMoveToward(pool);
               return;
            }
         }

         return;
      default:
         return;
      }

      // Reached only after a path was chosen (the break statements): walk it in phase 1 and attack
      // on arrival.
      this.stepStart = true;
      this.attackAfterMove = true;
      this.phase = 1;
   }

   /**
    * Moves toward a random candidate when no action is possible. It floods rowSize moves, takes
    * the reachable cells nearest the candidate, and walks a path to one of them. A type 7 already
    * exactly stepSize away, or a candidate with no usable cell or path, is dropped and the rest
    * are retried; when all are gone the enemy's turn ends.
    */
   private void aiMoveToward(Reel[] candidates) {
      // Clearing targetUnit stops isBlocked's path search from letting the walker pass through a
      // previous target, and leaves attackAfterMove unset.
      this.targetUnit = null;
      if(candidates.length == 0) {
         this.endTurn(1, 1, false);
         return;
      }

      int pick = Math.abs(TextRenderer.random.nextInt() % candidates.length);
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      int dist = distance(col, row, candidates[pick].offsetX, candidates[pick].offsetY);
      if(this.activeUnit.type == 7 && dist == this.activeUnit.stepSize) {
         Reel[] rest;
         if((rest = this.withoutReel(candidates, candidates[pick])).length >= 1) {
            this.aiMoveToward(rest);
            return;
         }

         if(rest.length == 0) {
            this.endTurn(1, 1, false);
         }
      } else {
         this.findRange(this.activeUnit.rowSize, 1, 2, false);
         int[][] cells;
         if((cells = this.nearestCells(candidates[pick])).length >= 1) {
            int[] cell = cells[Math.abs(TextRenderer.random.nextInt() % cells.length)];
            // Mode 2 also allows steps that lead away from the goal, so paths can go around
            // obstacles.
            this.findPaths(col, row, cell[0], cell[1], 2, this.activeUnit.count, 2, null);
            if(this.paths.length != 0 && this.paths != null) {
               this.currentPath = this.paths[0];
               this.stepStart = true;
               this.phase = 1;
               return;
            }

            Reel[] rest;
            if((rest = this.withoutReel(candidates, candidates[pick])).length >= 1) {
               this.aiMoveToward(rest);
               return;
            }

            if(rest.length == 0) {
               this.endTurn(1, 1, false);
               return;
            }
         } else {
            Reel[] rest;
            if((rest = this.withoutReel(candidates, candidates[pick])).length >= 1) {
               this.aiMoveToward(rest);
               return;
            }

            if(rest.length == 0) {
               this.endTurn(1, 1, false);
               return;
            }
         }
      }

   }

   /**
    * Passes the turn. For side 0 with endAll false and several units left, it moves to the next or
    * previous unit with wrapping, dropping the current one if it has no moves left and has acted.
    * Otherwise the player round ends: player units are refreshed, enemies become turnUnits, a
    * stunned enemy is advanced or released, and a random enemy runs computeTargets, or a new
    * player round starts if no enemy can act. For side 1 the current enemy leaves turnUnits and
    * another random one acts, or the player round begins after the last one.
    */
   private void endTurn(int direction, int side, boolean endAll) {
      if(side == 0) {
         this.clearHighlights(this.actionMode);
         if(!this.activeUnit.primaryCell.visible) {
            this.activeUnit.setFlags(true, false);
         }

         if(this.turnUnits.length != 1 && !endAll) {
            int current = 0;

            for(int k = 0; k < this.turnUnits.length; ++k) {
               if(this.turnUnits[k] == this.activeUnit) {
                  current = k;
                  break;
               }
            }

            int next;
            // Three units, current 2, direction 1 gives 3, wrapped to 0. Current 0, direction -1
            // gives -1, wrapped to 2.
            if((next = current + direction) == -1) {
               next = this.turnUnits.length - 1;
            } else if(next == this.turnUnits.length) {
               next = 0;
            }

            // The next unit is read from the old array before the spent one is removed, so its
            // index is still correct.
            if(this.activeUnit.count <= 0 && this.activeUnit.hasActed) {
               this.activeUnit = null;
               this.activeUnit = this.turnUnits[next];
               this.focusUnit = this.activeUnit;
               this.scrollMode = 1;
               this.turnUnits = this.withoutReel(this.turnUnits, this.turnUnits[current]);
            } else {
               this.activeUnit = null;
               this.activeUnit = this.turnUnits[next];
               this.focusUnit = this.activeUnit;
               this.scrollMode = 1;
            }

            // A type 4 cannot act while an enemy is still freshly stunned (extra below 2).
            if(this.activeUnit.type == 4) {
               for(int k = 0; k < this.enemyUnits.length; ++k) {
                  if(this.enemyUnits[k].stunned && this.enemyUnits[k].extra < 2) {
                     this.activeUnit.hasActed = true;
                     break;
                  }
               }
            }

            this.beginTurn(this.activeUnit, this.actionMode);
            this.scrollMode = 1;
            this.updateScroll();
         } else {
            // Player refresh: moves go back to rowSize and hasActed is cleared. A type 0 stays
            // spent while an enemy is downed, and a type 4 while an enemy is freshly stunned.
            for(int k = 0; k < this.playerUnits.length; ++k) {
               this.playerUnits[k].count = this.playerUnits[k].rowSize;
               this.playerUnits[k].hasActed = false;
               if(this.playerUnits[k].type == 0) {
                  for(int e = 0; e < this.enemyUnits.length; ++e) {
                     if(this.enemyUnits[e].down) {
                        this.playerUnits[k].hasActed = true;
                        break;
                     }
                  }
               }

               if(this.playerUnits[k].type == 4) {
                  for(int e = 0; e < this.enemyUnits.length; ++e) {
                     if(this.enemyUnits[e].stunned && this.enemyUnits[e].extra < 2) {
                        this.playerUnits[k].hasActed = true;
                        break;
                     }
                  }
               }
            }

            this.turnUnits = null;
            this.turnUnits = this.enemyUnits;
            int k = 0;

            // a stunned enemy skips turns until the stun runs out
            while(k < this.enemyUnits.length) {
               if(!this.enemyUnits[k].stunned) {
                  ++k;
                  continue;
               }

               // While extra is below 2, each round end adds one and removes the enemy from
               // turnUnits; at 2 the stun and marker are removed. For example, a stun with extra 0
               // skips two enemy rounds, and the enemy acts again on the third. Only the first
               // stunned enemy found is handled per call.
               if(this.enemyUnits[k].extra == 2) {
                  this.enemyUnits[k].stunned = false;
                  this.enemyUnits[k].extra = 0;
                  scene.remove(this.stunMarker);
                  this.stunMarker = null;
               } else {
                  ++this.enemyUnits[k].extra;
                  this.turnUnits = this.withoutReel(this.turnUnits, this.enemyUnits[k]);
               }
               break;
            }

            // If no enemy can act, the player side starts again with a random unit.
            if(this.turnUnits.length == 0) {
               this.turnUnits = null;
               this.turnUnits = this.playerUnits;
               int pick = Math.abs(TextRenderer.random.nextInt() % this.turnUnits.length);
               this.activeUnit = null;
               this.activeUnit = this.turnUnits[pick];
               this.focusUnit = this.activeUnit;
               this.scrollMode = 1;
               this.beginTurn(this.activeUnit, this.actionMode);
               this.scrollMode = 1;
               this.updateScroll();
            } else {
               int pick = Math.abs(TextRenderer.random.nextInt() % this.turnUnits.length);
               this.activeUnit = null;
               this.activeUnit = this.turnUnits[pick];
               this.focusUnit = this.activeUnit;
               this.scrollMode = 1;
               this.computeTargets();
            }
         }
      } else if(side == 1) {
         // A downed enemy returns to normal at the end of its own turn once extra reaches 2, and
         // the type 0 player unit may act again. computeTargets adds one at the start of each of
         // its turns, so this happens at the end of its second turn.
         if(this.activeUnit.down && this.activeUnit.extra == 2) {
            this.activeUnit.extra = 0;
            this.activeUnit.down = false;
            this.activeUnit.setLarge(false);

            for(int k = 0; k < this.playerUnits.length; ++k) {
               if(this.playerUnits[k].type == 0) {
                  this.playerUnits[k].hasActed = false;
                  break;
               }
            }
         }

         // After the last enemy of the round, every enemy's moves are refilled and a player round
         // starts with a random unit.
         if(this.turnUnits.length == 1) {
            for(int k = 0; k < this.enemyUnits.length; ++k) {
               this.enemyUnits[k].count = this.enemyUnits[k].rowSize;
            }

            this.turnUnits = null;
            this.turnUnits = this.playerUnits;
            int pick = Math.abs(TextRenderer.random.nextInt() % this.turnUnits.length);
            this.activeUnit = null;
            this.activeUnit = this.turnUnits[pick];
            this.focusUnit = this.activeUnit;
            this.scrollMode = 1;
            this.beginTurn(this.activeUnit, this.actionMode);
            this.scrollMode = 1;
            this.updateScroll();
            System.gc();
         } else {
            this.turnUnits = this.withoutReel(this.turnUnits, this.activeUnit);
            int pick = Math.abs(TextRenderer.random.nextInt() % this.turnUnits.length);
            this.activeUnit = null;
            this.activeUnit = this.turnUnits[pick];
            this.focusUnit = this.activeUnit;
            this.scrollMode = 1;
            this.computeTargets();
         }
      }

      this.updateHud();
   }

   /**
    * Grid steps between two cells (Manhattan distance). stepX and stepY only move to the four
    * neighbours, so this is the number of single steps; for example, (2,3) to (5,1) is 5.
    */
   private static int distance(int fromCol, int fromRow, int toCol, int toRow) {
      return Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow);
   }

   /**
    * Entry point for collectRange.
    */
   private void findRange(int steps, int kind, int controller, boolean straight) {
      this.collectRange(steps, kind, controller, straight);
   }

   /**
    * Rebuilds reachable from scratch by spreading from the active unit in all four directions.
    */
   private void collectRange(int steps, int kind, int controller, boolean straight) {
      this.reachable = new int[0][0];
      int col = this.activeUnit.offsetX;
      int row = this.activeUnit.offsetY;
      this.spreadRange(steps, col, row, 1, -1, kind, controller, straight);
      this.spreadRange(steps, col, row, 1, 1, kind, controller, straight);
      this.spreadRange(steps, col, row, -1, -1, kind, controller, straight);
      this.spreadRange(steps, col, row, -1, 1, kind, controller, straight);
   }

   /**
    * Recursive flood from one cell, where steps is the budget left. The distance given to
    * isBlocked is stepSize - steps + 1, which for an attack flood is the cell's position along the
    * line: with stepSize 3 the first cell gets 1 and the next 2. Kind 1 (move) spreads in four
    * directions and charges 2 for tile codes 3, 16, 17, 22, 23 and 33, skipping such a cell when
    * only 1 step is left. Kind 2, or straight, continues only in the same direction at 1 per cell.
    */
   private void spreadRange(int steps, int fromCol, int fromRow, int dx, int dy, int kind, int controller, boolean straight) {
      int originCol = this.activeUnit.offsetX;
      int originRow = this.activeUnit.offsetY;
      int col = stepX(fromCol, dx, dy);
      int row = stepY(fromRow, dx, dy);
      if(this.isValidStep(col, row, originCol, originRow, this.activeUnit.stepSize - steps + 1, kind, controller)) {
         int tile = this.tiles[col][row];
         // A cell reached again by another route is not added twice, but the spread still
         // continues from it with the new budget.
         if(!containsCell(this.reachable, col, row)) {
            if((tile == 3 || tile == 16 || tile == 17 || tile == 22 || tile == 23 || tile == 33) && steps <= 1 && kind == 1) {
               return;
            }

            this.reachable = appendCell(this.reachable, col, row);
         }

         if(tile != 3 && tile != 16 && tile != 17 && tile != 22 && tile != 23 && tile != 33 || kind != 1) {
            --steps;
         } else {
            steps -= 2;
         }

         if(steps >= 1) {
            if(kind == 1 && !straight) {
               this.spreadRange(steps, col, row, 1, -1, kind, controller, straight);
               this.spreadRange(steps, col, row, 1, 1, kind, controller, straight);
               this.spreadRange(steps, col, row, -1, -1, kind, controller, straight);
               this.spreadRange(steps, col, row, -1, 1, kind, controller, straight);
               return;
            }

            if(kind == 2 || straight) {
               this.spreadRange(steps, col, row, dx, dy, kind, controller, straight);
            }
         }
      }

   }

   private void findPaths(int fromCol, int fromRow, int toCol, int toRow, int controller, int budget, int mode, Reel target) {
      this.searchPaths(fromCol, fromRow, toCol, toRow, controller, budget, mode, target);
   }

   private void searchPaths(int fromCol, int fromRow, int toCol, int toRow, int controller, int budget, int mode, Reel target) {
      this.paths = new int[0][0][0];
      this.currentPath = new int[0][0];
      int[][] path = new int[0][0];
      this.extendPath(fromCol, fromRow, toCol, toRow, 1, -1, path, controller, budget, mode, target);
      this.extendPath(fromCol, fromRow, toCol, toRow, 1, 1, path, controller, budget, mode, target);
      this.extendPath(fromCol, fromRow, toCol, toRow, -1, -1, path, controller, budget, mode, target);
      this.extendPath(fromCol, fromRow, toCol, toRow, -1, 1, path, controller, budget, mode, target);
   }

   /**
    * Depth-first search for every path to (toCol,toRow). A step must pass a kind 2 check (no unit
    * in the way except the walker and targetUnit), must not already be on this path, and must be
    * affordable. Modes 0 and 1 only take steps that bring the goal closer, and mode 1 also ends a
    * path at any cell with a clear shot at target. Each finished path, last cell included, is
    * appended to paths.
    */
   private void extendPath(int fromCol, int fromRow, int toCol, int toRow, int dx, int dy, int[][] path, int controller, int budget, int mode, Reel target) {
      int col = stepX(fromCol, dx, dy);
      int row = stepY(fromRow, dx, dy);
      if(this.isValidStep(col, row, this.activeUnit.offsetX, this.activeUnit.offsetY, 0, 2, controller) && !containsCell(path, col, row) && budget >= 1) {
         int before = distance(fromCol, fromRow, toCol, toRow);
         int after = distance(col, row, toCol, toRow);
         // Each step changes the Manhattan distance by exactly one, so this keeps only the steps
         // that shorten it.
         if(mode <= 1 && after > before) {
            return;
         }

         int tile;
         // A slow tile is skipped when the budget left after it would be smaller than the distance
         // still to go.
         if(((tile = this.tiles[col][row]) == 3 || tile == 16 || tile == 17 || tile == 22 || tile == 23 || tile == 33) && budget - 2 < after) {
            return;
         }

         if(col == toCol && row == toRow || mode == 1 && this.canReach(col, row, toCol, toRow, target)) {
            int[][] found = appendCell(path, col, row);
            this.paths = appendPaths(this.paths, found);
            return;
         }

         if(tile != 3 && tile != 16 && tile != 17 && tile != 22 && tile != 23 && tile != 33) {
            --budget;
         } else {
            budget -= 2;
         }

         // Each branch gets its own copy of the path, so sibling branches do not see each other's
         // cells.
         int[][] next = appendCell(path, col, row);
         this.extendPath(col, row, toCol, toRow, 1, -1, next, controller, budget, mode, target);
         this.extendPath(col, row, toCol, toRow, 1, 1, next, controller, budget, mode, target);
         this.extendPath(col, row, toCol, toRow, -1, -1, next, controller, budget, mode, target);
         this.extendPath(col, row, toCol, toRow, -1, 1, next, controller, budget, mode, target);
      }

   }

   /**
    * Returns the reachable cells closest to unit. Only cells whose column and row both differ from
    * the unit's are considered.
    */
   private int[][] nearestCells(Reel unit) {
      int col = unit.offsetX;
      int row = unit.offsetY;
      int best = 99;

      for(int k = 0; k < this.reachable.length; ++k) {
         int dist;
         if(this.reachable[k][0] != unit.offsetX && this.reachable[k][1] != unit.offsetY && (dist = distance(this.reachable[k][0], this.reachable[k][1], col, row)) < best) {
            best = dist;
         }
      }

      int[][] cells = new int[0][0];

      for(int k = 0; k < this.reachable.length; ++k) {
         if(this.reachable[k][0] != unit.offsetX && this.reachable[k][1] != unit.offsetY && distance(this.reachable[k][0], this.reachable[k][1], col, row) <= best) {
            cells = appendCell(cells, this.reachable[k][0], this.reachable[k][1]);
         }
      }

      return cells;
   }

   /**
    * Gives unit's sprites the depth for cell (col,row): tile depth*100+1, raised by 50 when the
    * tile two columns left and one row up is code 7, or else lowered by 75 when the tile one
    * column left and two rows up is code 13. An out-of-range lookup throws and skips both checks;
    * col 1, for example, makes col-2 negative. Types 5 to 10 have a second sprite one deeper, and
    * types 11 and 12 have three more at +1, +2 and +3.
    */
   private void setSpriteDepth(Reel unit, int col, int row) {
      int depth = this.tileDepth(col, row) * 100 + 1;

      try {
         if(this.tiles[col - 2][row - 1] == 7) {
            depth += 50;
         } else if(this.tiles[col - 1][row - 2] == 13) {
            depth -= 75;
         }
      } catch (Exception ignored) {
      }

      unit.primaryCell.depth = depth;
      if(unit.type != 7 && unit.type != 6 && unit.type != 5 && unit.type != 10 && unit.type != 9 && unit.type != 8) {
         if(unit.type == 11 || unit.type == 12) {
            unit.secondaryCell.depth = depth + 1;
            unit.tertiaryCell.depth = depth + 2;
            unit.quaternaryCell.depth = depth + 3;
         }

         return;
      }

      unit.secondaryCell.depth = depth + 1;
   }

   /**
    * Draws capacity gauges: gaugeMode 0 for all units, 1 for the active unit and the enemies. The
    * active unit is drawn first, so the others paint over it.
    */
   private void drawPaths(Graphics graphics) {
      if(this.gaugeMode == 0) {
         drawGauge(graphics, this.activeUnit);

         for(int k = 0; k < this.playerUnits.length; ++k) {
            if(this.playerUnits[k] != this.activeUnit) {
               drawGauge(graphics, this.playerUnits[k]);
            }
         }

         for(int k = 0; k < this.enemyUnits.length; ++k) {
            drawGauge(graphics, this.enemyUnits[k]);
         }
      } else if(this.gaugeMode == 1) {
         drawGauge(graphics, this.activeUnit);

         for(int k = 0; k < this.enemyUnits.length; ++k) {
            drawGauge(graphics, this.enemyUnits[k]);
         }
      }

   }

   /**
    * Draws a 3 px bar above unit, placed per type relative to its tile and sprite.
    */
   private static void drawGauge(Graphics graphics, Reel unit) {
      int x = 0;
      int y = 0;
      int camX = scene.offsetX;
      int camY = scene.offsetY;
      if(unit.type != 0 && unit.type != 2) {
         if(unit.type != 4 && unit.type != 1 && unit.type != 3) {
            if(unit.type != 11 && unit.type != 12) {
               if(unit.type != 6 && unit.type != 9 && unit.type != 7 && unit.type != 10) {
                  if(unit.type == 5 || unit.type == 8) {
                     x = GameState.columnOffset(unit.offsetX, unit.offsetY) - camX;
                     y = unit.primaryCell.y - 3 - camY;
                  }
               } else {
                  x = GameState.columnOffset(unit.offsetX, unit.offsetY) + 1 - camX;
                  y = unit.primaryCell.y + 1 - camY;
               }
            } else {
               x = GameState.columnOffset(unit.offsetX, unit.offsetY) - camX;
               y = unit.primaryCell.y - 7 - camY;
            }
         } else {
            x = GameState.columnOffset(unit.offsetX, unit.offsetY) - camX;
            y = unit.primaryCell.y - 6 - camY;
         }
      } else {
         if(unit.type == 0) {
            x = GameState.columnOffset(unit.offsetX, unit.offsetY) + 2 - camX;
         } else if(unit.type == 2) {
            x = GameState.columnOffset(unit.offsetX, unit.offsetY) - camX;
         }

         y = unit.primaryCell.y - 6 - camY;
      }

      // The width is maxSize*20/16 and the filled part is the capacity percentage of it, coloured
      // by bands of 75 and above, 25 and above, and below. For example, capacity 6 of 16 gives
      // width 20, percent 37 and 7 px filled in the middle band.
      int width = unit.maxSize * 20 / 16;
      graphics.setColor(16777215);
      graphics.fillRect(x, y, width, 3);
      int percent;
      if((percent = unit.capacity * 100 / unit.maxSize) >= 75) {
         graphics.setColor(65280);
      } else if(percent >= 25) {
         graphics.setColor(16750848);
      } else if(percent >= 0) {
         graphics.setColor(16711680);
      }

      graphics.fillRect(x, y, percent * width / 100, 3);
      graphics.setColor(0);
      graphics.drawRect(x, y, width, 3);
   }

   /**
    * Runs the attack sequence one stage step per frame, rolling the effect on the first frame; the
    * stages are described at attackStep.
    */
   private void drawPopup(Graphics graphics) {
      if(this.attackStart) {
         this.attackStart = false;
         this.startPopupText();
      }

      if(this.attackStep == 0) {
         this.waitPopup();
      } else if(this.attackStep == 1) {
         this.drawPopupText(graphics);
      } else if(this.attackStep == 2) {
         this.fadePopup();
      } else if(this.attackStep == 3) {
         if(GameCanvas.lastFrameTime - this.timer >= 500L) {
            this.timer = GameCanvas.lastFrameTime;
            ++this.attackStep;
         }
      } else if(this.attackStep == 4) {
         this.finishAttack();
      }

   }

   /**
    * Rolls the effect once at attack start. Damage and heal are minEffect..maxEffect inclusive,
    * e.g. 2..5 gives spread 4. Type 3 targets dodge half the time.
    */
   private void startPopupText() {
      // timer marks the start of the attack for waitPopup's delay.
      this.timer = GameCanvas.lastFrameTime;
      if(this.activeUnit.type == 1) {
         this.popupDuration = 2500;
      } else {
         this.popupDuration = 1000;
      }

      String text = null;
      // Branches by attacker type: 7, 10 and 2 heal; 5, 8, 3 and 1 do plain damage; 6 and 9 shoot
      // with cover; 11 and 12 follow their bonusStage; 4 hits with no dodge roll. Type 0 leaves
      // text null and changes no capacity here.
      if(this.activeUnit.type != 7 && this.activeUnit.type != 10 && this.activeUnit.type != 2) {
         if(this.activeUnit.type != 5 && this.activeUnit.type != 8 && this.activeUnit.type != 3 && this.activeUnit.type != 1) {
            if(this.activeUnit.type != 6 && this.activeUnit.type != 9) {
               if(this.activeUnit.type != 11 && this.activeUnit.type != 12) {
                  if(this.activeUnit.type == 4) {
                     int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
                     int damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
                     this.targetUnit.capacity -= damage;
                     text = "-" + damage;
                     if(this.targetUnit.capacity < 0) {
                        this.targetUnit.capacity = 0;
                     }

                     this.popupFont = 10;
                  }
               } else {
                  int damage = 0;
                  if(this.activeUnit.bonusStage != 0 && this.activeUnit.bonusStage != 1) {
                     if(this.activeUnit.bonusStage == 2) {
                        // The stage 2 heal of types 11 and 12 is a fixed 4 to 6, not the unit's
                        // effect range.
                        int heal = Math.abs(TextRenderer.random.nextInt() % 3) + 4;
                        this.targetUnit.capacity += heal;
                        if(this.targetUnit.capacity > this.targetUnit.maxSize) {
                           this.targetUnit.capacity = this.targetUnit.maxSize;
                        }

                        text = "+" + heal;
                        this.popupFont = 11;
                     }
                  } else {
                     if(this.activeUnit.bonusStage == 0) {
                        // Melee stage: 6 to 8 damage, and a type 3 target dodges half the time.
                        damage = Math.abs(TextRenderer.random.nextInt() % 3) + 6;
                        if(this.targetUnit.type == 3 && Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
                           damage = 0;
                        }
                     } else if(this.activeUnit.bonusStage == 1) {
                        // Shot at a covered target, and the cover flag is used up here. A type 3
                        // target is hit only when the roll gives 3 (one in four). Other targets
                        // are missed half the time, and hitCover then aims the shot line at the
                        // cover cell.
                        if(this.targetUnit.behindCover) {
                           this.targetUnit.behindCover = false;
                           if(this.targetUnit.type == 3) {
                              if(Math.abs(TextRenderer.random.nextInt() % 4) != 3) {
                                 damage = 0;
                              } else {
                                 int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
                                 damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
                              }
                           } else if(Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
                              damage = 0;
                              this.targetUnit.hitCover = true;
                           } else {
                              damage = Math.abs(TextRenderer.random.nextInt() % 3) + 4;
                           }
                        } else {
                           // Uncovered shot: 4 to 6 damage, and a type 3 target dodges half the
                           // time.
                           damage = Math.abs(TextRenderer.random.nextInt() % 3) + 4;
                           if(this.targetUnit.type == 3 && Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
                              damage = 0;
                           }
                        }
                     }

                     this.targetUnit.capacity -= damage;
                     if(this.targetUnit.capacity < 0) {
                        this.targetUnit.capacity = 0;
                     }

                     if(damage == 0) {
                        if(this.targetUnit.type == 3) {
                           text = this.texts[11];
                        } else {
                           text = this.texts[10];
                        }
                     } else {
                        text = "-" + damage;
                     }

                     this.popupFont = 10;
                  }
               }
            } else {
               int damage;
               if(this.targetUnit.behindCover) {
                  this.targetUnit.behindCover = false;
                  if(this.targetUnit.type == 3) {
                     if(Math.abs(TextRenderer.random.nextInt() % 4) != 3) {
                        damage = 0;
                     } else {
                        int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
                        damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
                     }
                  } else if(Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
                     damage = 0;
                     this.targetUnit.hitCover = true;
                  } else {
                     int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
                     damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
                  }
               } else {
                  int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
                  damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
                  if(this.targetUnit.type == 3 && Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
                     damage = 0;
                  }
               }

               this.targetUnit.capacity -= damage;
               if(damage == 0) {
                  if(this.targetUnit.type == 3) {
                     text = this.texts[11];
                  } else {
                     text = this.texts[10];
                  }
               } else {
                  text = "-" + damage;
               }

               if(this.targetUnit.capacity < 0) {
                  this.targetUnit.capacity = 0;
               }

               this.popupFont = 10;
            }
         } else {
            int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
            int damage = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
            if(this.targetUnit.type == 3 && Math.abs(TextRenderer.random.nextInt() % 2) == 0) {
               damage = 0;
            }

            if(damage == 0) {
               if(this.targetUnit.type == 3) {
                  text = "Dodge";
               } else {
                  text = "Miss";
               }
            } else {
               text = "-" + damage;
            }

            if(this.activeUnit.type == 1) {
               this.areaDamage = damage;

               // The same roll hits every chain target, and each capacity is floored at 0.
               for(int k = 0; k < this.areaTargets.length; ++k) {
                  this.areaTargets[k].capacity -= this.areaDamage;
                  if(this.areaTargets[k].capacity < 0) {
                     this.areaTargets[k].capacity = 0;
                  }
               }
            } else {
               this.targetUnit.capacity -= damage;
               if(this.targetUnit.capacity < 0) {
                  this.targetUnit.capacity = 0;
               }
            }

            this.popupFont = 10;
         }
      } else {
         int spread = this.activeUnit.maxEffect - this.activeUnit.minEffect + 1;
         int heal = Math.abs(TextRenderer.random.nextInt() % spread) + this.activeUnit.minEffect;
         this.targetUnit.capacity += heal;
         if(this.targetUnit.capacity > this.targetUnit.maxSize) {
            this.targetUnit.capacity = this.targetUnit.maxSize;
         }

         text = "+" + heal;
         this.popupFont = 11;
      }

      // Writes the popup string into the shared text slot (entry 103 of the table), blanking it
      // with four spaces first; drawPopupText draws that slot. Type 0 has no popup text.
      if(this.activeUnit.type != 0) {
         short textId = TextRenderer.getShortAt(GameState.textData, 318, 103);
         TextRenderer.copyStringZeroTerminated("    ", GameState.textData, textId);
         TextRenderer.copyString(text, 0, 5, GameState.textData, textId, true);
      }

      // Shots (types 6 and 9, and stage 1 of types 11 and 12) show a line for the first 300 ms of
      // the text stage.
      if(this.activeUnit.type == 6 || this.activeUnit.type == 9 || (this.activeUnit.type == 11 || this.activeUnit.type == 12) && this.activeUnit.bonusStage == 1) {
         this.showAttackLine = true;
         GameState.playSound(7);
      }

   }

   /**
    * Stage 0 waits the attacker's getPoints() milliseconds. It then prepares the rising text
    * (eight slots for type 1, one otherwise), plays the hit sound for melee types, and points the
    * camera at the target. A type 0 attack downs the target instead and jumps to the pause stage;
    * a type 4 attack stuns it.
    */
   private void waitPopup() {
      if(GameCanvas.lastFrameTime - this.timer >= this.activeUnit.getPoints()) {
         boolean hitSound = false;
         if(this.activeUnit.type != 5 && this.activeUnit.type != 8 && this.activeUnit.type != 1 && this.activeUnit.type != 4 && this.activeUnit.type != 3) {
            if(this.activeUnit.type != 11 && this.activeUnit.type != 12) {
               if(this.activeUnit.type != 7 && this.activeUnit.type != 10) {
                  if(this.activeUnit.type != 6 && this.activeUnit.type != 9) {
                     if(this.activeUnit.type == 2) {
                        this.popupRise = new int[1];
                        GameState.playSound(3);
                     }
                  } else {
                     this.popupRise = new int[1];
                  }
               } else {
                  this.popupRise = new int[1];
               }
            } else {
               if(this.activeUnit.bonusStage == 0) {
                  hitSound = true;
               }

               this.popupRise = new int[1];
            }
         } else {
            hitSound = true;
            if(this.activeUnit.type == 1) {
               this.popupRise = new int[8];
            } else {
               this.popupRise = new int[1];
            }
         }

         if(hitSound) {
            GameState.playSound(6);
         }

         this.focusUnit = this.targetUnit;
         this.scrollMode = 1;
         this.timer = GameCanvas.lastFrameTime;
         if(this.activeUnit.type == 0) {
            this.targetUnit.down = true;
            this.targetUnit.setLarge(true);
            this.attackStep = 3;
            GameState.playSound(4);
            return;
         }

         if(this.activeUnit.type == 4) {
            // withoutReel leaves turnUnits as it is when the target is not in it.
            this.targetUnit.stunned = true;
            this.turnUnits = this.withoutReel(this.turnUnits, this.targetUnit);
         }

         ++this.attackStep;
      }

   }

   /**
    * Stage 1 draws the popup above the target, or above each chain target for type 1, lifting it
    * one pixel per frame. It keeps the shot line for 300 ms. After popupDuration it moves to stage
    * 2 if a target died, or to stage 3 otherwise, and a type 4 hit on a survivor adds the stun
    * marker.
    */
   private void drawPopupText(Graphics graphics) {
      short textId = TextRenderer.getShortAt(GameState.textData, 318, 103);
      TextRenderer.getStringWidth(GameState.textData, textId);
      TextRenderer.selectFont(this.popupFont);
      if(this.activeUnit.type == 1) {
         for(int k = 0; k < this.areaTargets.length; ++k) {
            int x = this.areaTargets[k].primaryCell.x - scene.offsetX;
            int y = 0;
            byte type;
            if((type = this.areaTargets[k].type) == 5) {
               y = this.areaTargets[k].primaryCell.y - 5 - scene.offsetY;
            } else if(type != 6 && type != 7) {
               if(type == 11) {
                  y = this.areaTargets[k].primaryCell.y - 12 - scene.offsetY;
               }
            } else {
               y = this.areaTargets[k].primaryCell.y - 5 - scene.offsetY;
            }

            int drawY = y - this.popupRise[0];
            // popupRise[0] grows while it is 3 or less, so it stops at 4. With several chain
            // targets it grows once per target each frame.
            if(this.popupRise[0] <= 3) {
               ++this.popupRise[0];
            }

            String text;
            if(this.areaDamage == 0) {
               text = "Miss";
            } else {
               text = "-" + this.areaDamage;
            }

            TextRenderer.copyStringZeroTerminated("    ", GameState.textData, textId);
            TextRenderer.copyString(text, 0, 5, GameState.textData, textId, true);
            TextRenderer.drawText(graphics, GameState.textData, textId, x, drawY, 17);
         }
      } else {
         int x;
         int y = 0;
         if(this.targetUnit.type >= 0 && this.targetUnit.type <= 4) {
            x = this.targetUnit.primaryCell.x + this.targetUnit.primaryCell.width / 4 - 6 - scene.offsetX;
            y = this.targetUnit.primaryCell.y - 10 - scene.offsetY;
         } else {
            x = this.targetUnit.primaryCell.x - scene.offsetX;
            byte type;
            if((type = this.targetUnit.type) != 5 && type != 8) {
               if(type != 6 && type != 9 && type != 7 && type != 10) {
                  if(type == 11 || type == 12) {
                     y = this.targetUnit.primaryCell.y - 12 - scene.offsetY;
                  }
               } else {
                  y = this.targetUnit.primaryCell.y - 5 - scene.offsetY;
               }
            } else {
               y = this.targetUnit.primaryCell.y - 5 - scene.offsetY;
            }
         }

         int drawY = y - this.popupRise[0];
         if(this.popupRise[0] <= 3) {
            ++this.popupRise[0];
         }

         TextRenderer.drawText(graphics, GameState.textData, textId, x, drawY, 17);
      }

      if(this.showAttackLine) {
         this.drawAttackLine(graphics);
         if(GameCanvas.lastFrameTime - this.timer > 300L) {
            this.showAttackLine = false;
            this.targetUnit.hitCover = false;
         }
      }

      // A heal by type 11 or 12 resets the attacker 200 ms into the text stage.
      if((this.activeUnit.type == 11 || this.activeUnit.type == 12) && this.activeUnit.bonusStage == 2 && GameCanvas.lastFrameTime - this.timer >= 200L) {
         this.activeUnit.reset();
      }

      // Once popupDuration has passed, the next stage depends on whether any target reached 0
      // capacity.
      if(GameCanvas.lastFrameTime - this.timer >= this.popupDuration) {
         this.timer = GameCanvas.lastFrameTime;
         if(this.activeUnit.type == 1) {
            this.attackStep = 3;

            for(int k = 0; k < this.areaTargets.length; ++k) {
               if(this.areaTargets[k].capacity <= 0) {
                  this.attackStep = 2;
                  return;
               }
            }

            return;
         }

         if(this.targetUnit.capacity <= 0) {
            ++this.attackStep;
            // A dead target's stun marker goes with it.
            if(this.targetUnit.stunned && this.stunMarker != null) {
               scene.remove(this.stunMarker);
               this.stunMarker = null;
               return;
            }
         } else {
            this.attackStep = 3;
            if(this.activeUnit.type == 4) {
               int y = 0;
               this.stunMarker = new AnimatedSprite(16);
               this.stunMarker.depth = 9999;
               scene.add(this.stunMarker);
               // The marker sits three pixels right of the target's tile; its height depends on
               // the target's type and is then raised three more pixels.
               int x = GameState.columnOffset(this.targetUnit.offsetX, this.targetUnit.offsetY) + 3;
               byte type;
               if((type = this.targetUnit.type) != 5 && type != 8 && type != 11 && type != 12) {
                  if(type == 6 || type == 9 || type == 7 || type == 10) {
                     y = GameState.flipY(this.targetUnit.offsetX, this.targetUnit.offsetY) - 15;
                  }
               } else {
                  y = GameState.flipY(this.targetUnit.offsetX, this.targetUnit.offsetY) - 20;
               }

               this.stunMarker.place(x, y - 3);
            }
         }
      }

   }

   /**
    * Stage 2 blinks each dead target by toggling its visibility every frame. After 1000 ms it
    * hides the target for good, removes it from its side and from turnUnits, frees the type 0
    * player if the dead unit was downed, records a killed hero (types 0 to 4) and plays a
    * side-specific sound.
    */
   private void fadePopup() {
      if(this.activeUnit.type == 1) {
         for(int k = 0; k < this.areaTargets.length; ++k) {
            if(this.areaTargets[k].capacity <= 0) {
               if(this.areaTargets[k].primaryCell.visible) {
                  this.areaTargets[k].setFlags(false, false);
               } else {
                  this.areaTargets[k].setFlags(true, false);
               }
            }
         }
      } else if(this.targetUnit.primaryCell.visible) {
         this.targetUnit.setFlags(false, false);
      } else {
         this.targetUnit.setFlags(true, false);
      }

      if(GameCanvas.lastFrameTime - this.timer >= 1000L) {
         if(this.activeUnit.type == 1) {
            for(int k = 0; k < this.areaTargets.length; ++k) {
               if(this.areaTargets[k].capacity <= 0) {
                  this.areaTargets[k].setFlags(false, true);
                  if(this.areaTargets[k].mode == 0) {
                     this.playerUnits = this.withoutReel(this.playerUnits, this.areaTargets[k]);
                  } else if(this.areaTargets[k].mode == 1) {
                     this.enemyUnits = this.withoutReel(this.enemyUnits, this.areaTargets[k]);
                  }

                  this.turnUnits = this.withoutReel(this.turnUnits, this.areaTargets[k]);
               }
            }
         } else {
            this.targetUnit.setFlags(false, true);
            if(this.targetUnit.mode == 0) {
               this.playerUnits = this.withoutReel(this.playerUnits, this.targetUnit);
            } else if(this.targetUnit.mode == 1) {
               this.enemyUnits = this.withoutReel(this.enemyUnits, this.targetUnit);
            }

            this.turnUnits = this.withoutReel(this.turnUnits, this.targetUnit);
            // No downed enemy remains, so the type 0 player unit may act again.
            if(this.targetUnit.down) {
               for(int k = 0; k < this.playerUnits.length; ++k) {
                  if(this.playerUnits[k].type == 0) {
                     this.playerUnits[k].hasActed = false;
                     break;
                  }
               }
            }
         }

         if(this.targetUnit.type >= 0 && this.targetUnit.type <= 4) {
            this.heroKilled = true;
         }

         this.timer = GameCanvas.lastFrameTime;
         ++this.attackStep;
         int sound;
         if(this.targetUnit.mode == 0) {
            sound = 5;
         } else {
            sound = 1;
         }

         GameState.playSound(sound);
      }

   }

   /**
    * Stage 4 clears the attack state, then either ends the battle through canFinish or carries on.
    * A player unit with moves left gets its icons back; otherwise the turn passes on through
    * endTurn for the unit's side.
    */
   private void finishAttack() {
      this.timer = 0L;
      this.popupDuration = 0;
      this.popupFont = 0;
      this.attackStep = 0;
      this.popupRise = null;
      this.areaDamage = 0;
      this.attackStart = true;
      this.showAttackLine = false;
      this.attacking = false;
      this.lookMode = false;
      this.activeUnit.reset();
      if(this.canFinish()) {
         // Without locking, the battle is torn down right away. With locking, the saved state is
         // reloaded and battleOver is set; drawPopup runs before render's battleOver check, so
         // resetGame follows later in the same frame.
         if(!GameState.locked) {
            this.resetGame();
         } else {
            GameState.locked = false;
            GameState.battleOver = true;
            GameState.loadState();
         }

         GameState.gameScreen = new MenuScreen(false);
         FamilyGuy.gameCanvas.nextScreen = GameState.gameScreen;
      } else {
         this.targetUnit = null;
         this.areaTargets = null;
         this.phase = 4;
         if(this.activeUnit.mode == 0) {
            if(this.activeUnit.count > 0) {
               this.beginTurn(this.activeUnit, this.actionMode);
               this.focusUnit = this.activeUnit;
               this.scrollMode = 1;
            } else if(this.activeUnit.count <= 0) {
               this.endTurn(1, this.activeUnit.mode, false);
            }
         } else if(this.activeUnit.mode == 1) {
            this.endTurn(1, this.activeUnit.mode, false);
         }
      }

      System.gc();
   }

   /**
    * Draws the shot line from the attacker's sprite toward the target cell, or toward the cover
    * cell when the shot hit cover. The start offsets depend on the attacker's facing state 0 to 3.
    * Types 11 and 12 draw one line, types 6 and 9 draw two parallel lines, and other types draw
    * none.
    */
   private void drawAttackLine(Graphics graphics) {
      int x1 = 0;
      int y1 = 0;
      int x2 = 0;
      int y2 = 0;
      int camX = scene.offsetX;
      int camY = scene.offsetY;
      int fromX = this.activeUnit.primaryCell.x;
      int fromY = this.activeUnit.primaryCell.y;
      int toX;
      int toY;
      if(this.targetUnit.hitCover) {
         toX = GameState.columnOffset(this.targetUnit.coverX, this.targetUnit.coverY);
         toY = GameState.flipY(this.targetUnit.coverX, this.targetUnit.coverY);
      } else {
         toX = GameState.columnOffset(this.targetUnit.offsetX, this.targetUnit.offsetY);
         toY = GameState.flipY(this.targetUnit.offsetX, this.targetUnit.offsetY);
      }

      int facing = this.activeUnit.state;
      graphics.setColor(16711680);
      byte type;
      if((type = this.activeUnit.type) != 6 && type != 9) {
         if(type == 11 || type == 12) {
            if(facing == 0) {
               x1 = fromX + 16 - camX;
               y1 = fromY - camY;
               x2 = toX + GameState.tileWidth / 2 - camX;
               y2 = toY + 2 - GameState.tileHeight / 2 - camY;
            } else if(facing == 1) {
               x1 = fromX - 16 - camX;
               y1 = fromY - 4 - camY;
               x2 = toX + GameState.tileWidth / 2 - camX;
               y2 = toY - 6 + GameState.tileHeight / 2 - camY;
            } else if(facing == 2) {
               x1 = fromX - 18 - camX;
               y1 = fromY - camY;
               x2 = toX + GameState.tileWidth / 2 - camX;
               y2 = toY - GameState.tileHeight / 2 - camY;
            } else if(facing == 3) {
               x1 = fromX + 18 - camX;
               y1 = fromY - 5 - camY;
               x2 = toX + GameState.tileWidth / 2 - camX;
               y2 = toY - 7 + GameState.tileHeight / 2 - camY;
            }

            graphics.drawLine(x1, y1, x2, y2);
         }

         return;
      }

      int x3 = 0;
      int y3 = 0;
      int x4 = 0;
      int y4 = 0;
      if(facing == 0) {
         x1 = fromX + 3 - camX;
         y1 = fromY + 8 - camY;
         x3 = fromX + 16 - camX;
         y3 = fromY + 3 - camY;
         x2 = toX + GameState.tileWidth / 2 - camX;
         y2 = toY + 2 - camY;
         x4 = toX + GameState.tileWidth / 2 - camX;
         y4 = toY - GameState.tileHeight / 2 - camY;
      } else if(facing == 1) {
         x1 = fromX - camX;
         y1 = fromY - camY;
         x3 = fromX - 16 - camX;
         y3 = fromY - 2 - camY;
         x2 = toX + GameState.tileWidth / 2 - camX;
         y2 = toY + 3 - GameState.tileHeight / 2 - camY;
         x4 = toX + GameState.tileWidth / 2 - camX;
         y4 = toY - camY;
      } else if(facing == 2) {
         x1 = fromX - 3 - camX;
         y1 = fromY + 8 - camY;
         x3 = fromX - 16 - camX;
         y3 = fromY + 3 - camY;
         x2 = toX + GameState.tileWidth / 2 - camX;
         y2 = toY + 2 - camY;
         x4 = toX + GameState.tileWidth / 2 - camX;
         y4 = toY - GameState.tileHeight / 2 - camY;
      } else if(facing == 3) {
         x1 = fromX + 3 - camX;
         y1 = fromY - 6 - camY;
         x3 = fromX + 16 - camX;
         y3 = fromY - 3 - camY;
         x2 = toX + GameState.tileWidth / 2 - camX;
         y2 = toY - GameState.tileHeight / 2 - camY;
         x4 = toX + GameState.tileWidth / 2 - camX;
         y4 = toY - camY;
      }

      graphics.drawLine(x1, y1, x2, y2);
      graphics.drawLine(x3, y3, x4, y4);
   }

   /**
    * Mode 0 scrolls by direction times scrollSpeed and clamps x between minScrollX-10 and
    * maxScrollX-(screenHeight-10), and y between minScrollY-screenWidth*2/3 and
    * maxScrollY-(screenWidth-15). Hitting a limit on one axis also stops the other axis. A zero
    * direction drops to mode 2. Mode 1 centres on focusUnit once, then switches to mode 2.
    */
   private void updateScroll() {
      if(this.scrollMode == 0) {
         if(this.scrollDx == 0 && this.scrollDy == 0) {
            this.scrollMode = 2;
            return;
         }

         int x = scene.offsetX;
         int y = scene.offsetY;
         if(this.scrollDx != 0) {
            int nextX;
            if((nextX = x + this.scrollDx * this.scrollSpeed) < this.minScrollX - 10) {
               x = this.minScrollX - 10;
               if(this.scrollDy != 0) {
                  this.scrollDy = 0;
               }
            } else if(nextX > this.maxScrollX - (GameState.screenHeight - 10)) {
               x = this.maxScrollX - (GameState.screenHeight - 10);
               if(this.scrollDy != 0) {
                  this.scrollDy = 0;
               }
            } else {
               x = nextX;
            }
         }

         if(this.scrollDy != 0) {
            int nextY;
            if((nextY = y + this.scrollDy * this.scrollSpeed) < this.minScrollY - GameState.screenWidth * 2 / 3) {
               y = this.minScrollY - GameState.screenWidth * 2 / 3;
               if(this.scrollDx != 0) {
                  this.scrollDx = 0;
               }
            } else if(nextY > this.maxScrollY - (GameState.screenWidth - 15)) {
               y = this.maxScrollY - (GameState.screenWidth - 15);
               if(this.scrollDx != 0) {
                  this.scrollDx = 0;
               }
            } else {
               y = nextY;
            }
         }

         scene.setOffset(x, y);
         return;
      }

      if(this.scrollMode == 1) {
         // center the camera on the focused unit
         this.scrollMode = 2;
         int x = this.focusUnit.primaryCell.x;
         int y = this.focusUnit.primaryCell.y;
         // Uses screenHeight for the horizontal half and screenWidth for the vertical half, as the
         // drawing code in this class does.
         int offsetX = x - GameState.screenHeight / 2;
         int offsetY = y - GameState.screenWidth / 2;
         scene.setOffset(offsetX, offsetY);
      }

   }

   /**
    * Sets the free-scroll direction. Mode 0 makes the next updateScroll use it, and (0,0) drops
    * back to idle there.
    */
   private void setScroll(int dx, int dy) {
      this.scrollDx = dx;
      this.scrollDy = dy;
      this.scrollMode = 0;
   }

   /**
    * Screen x for unit standing on (col,row): the tile's column offset plus a per-type shift, for
    * example 6 for type 0. Only type 4 varies with facing: states 0, 1 and 3 add 1, and state 2
    * adds 2.
    */
   private static int unitScreenX(Reel unit, int col, int row) {
      int x = GameState.columnOffset(col, row);
      int facing = unit.state;
      byte type;
      if((type = unit.type) == 4) {
         if(facing != 0 && facing != 3) {
            if(facing == 1) {
               ++x;
            } else if(facing == 2) {
               x += 2;
            }
         } else {
            ++x;
         }
      } else if(type == 1) {
         ++x;
      } else if(type == 0) {
         x += 6;
      } else if(type == 3) {
         x += 3;
      } else if(type == 2) {
         x += 5;
      }

      return x;
   }

   /**
    * Column of the neighbour in diagonal direction (dx,dy): (1,-1) gives col+1, (-1,1) gives
    * col-1, and (1,1) and (-1,-1) keep the column. Any other pair gives 0.
    */
   private static int stepX(int col, int dx, int dy) {
      int next = 0;
      if(dx == 1) {
         if(dy == 1) {
            next = col;
         } else if(dy == -1) {
            next = col + 1;
         }
      } else if(dx == -1) {
         if(dy == 1) {
            next = col - 1;
         } else if(dy == -1) {
            next = col;
         }
      }

      return next;
   }

   /**
    * Screen y that stands unit's sprite on the cell: the tile's y minus half the sprite height and
    * half a tile, adjusted per type. For example, type 5 with height 30 and tileHeight 16 gives
    * flipY - 20.
    */
   private static int unitScreenY(Reel unit, int col, int row) {
      int y = GameState.flipY(col, row);
      int half = unit.primaryCell.height / 2 + GameState.tileHeight / 2;
      byte type;
      if((type = unit.type) >= 5 && type <= 10) {
         y -= half - 3;
      } else if(type != 11 && type != 12) {
         if(type == 4) {
            y -= half + 2;
         } else if(type == 1) {
            y -= half + 1;
         } else if(type == 0) {
            y -= half - 4;
         } else if(type == 3) {
            y -= half + 2;
         } else if(type == 2) {
            y -= half + 3;
         }
      } else {
         y -= half - 7;
      }

      return y;
   }

   /**
    * Row counterpart of stepX: (1,1) gives row+1, (-1,-1) gives row-1, and the other two keep the
    * row. Any other pair gives 0.
    */
   private static int stepY(int row, int dx, int dy) {
      int next = 0;
      if(dy == 1) {
         if(dx == 1) {
            next = row + 1;
         } else if(dx == -1) {
            next = row;
         }
      } else if(dy == -1) {
         if(dx == 1) {
            next = row;
         } else if(dx == -1) {
            next = row - 1;
         }
      }

      return next;
   }

   /**
    * Draw order for a cell, growing by one per row down and per column left: mapWidth - col + row
    * - 1. With mapWidth 10 this gives 9 for (1,1) and 1 for (9,1). Callers scale it by 100 and add
    * small offsets for units and markers on the same tile.
    */
   private int tileDepth(int col, int row) {
      return this.mapWidth - 1 - col + (row - 1) + 1;
   }

   /**
    * Returns a new array one longer with unit at the end; the input array is not changed.
    */
   private static Reel[] appendReel(Reel[] units, Reel unit) {
      Reel[] result = new Reel[units.length + 1];

      for(int k = 0; k < units.length; ++k) {
         result[k] = units[k];
      }

      result[result.length - 1] = unit;
      return result;
   }

   /**
    * Same for cells: copies the row references and adds a new {col,row} pair.
    */
   private static int[][] appendCell(int[][] cells, int col, int row) {
      int[][] result = new int[cells.length + 1][0];
      int[] cell = new int[]{col, row};

      for(int k = 0; k < cells.length; ++k) {
         result[k] = cells[k];
      }

      result[result.length - 1] = cell;
      return result;
   }

   /**
    * Appends the given cell array itself, not a copy.
    */
   private static int[][] appendPath(int[][] cells, int[] cell) {
      int[][] result = new int[cells.length + 1][0];

      for(int k = 0; k < cells.length; ++k) {
         result[k] = cells[k];
      }

      result[result.length - 1] = cell;
      return result;
   }

   /**
    * Appends a whole path to a path list, returning a new outer array.
    */
   private static int[][][] appendPaths(int[][][] pathList, int[][] path) {
      int[][][] result = new int[pathList.length + 1][0][0];

      for(int k = 0; k < pathList.length; ++k) {
         result[k] = pathList[k];
      }

      result[result.length - 1] = path;
      return result;
   }

   /**
    * Returns a new array without any element identical to unit, keeping order; [a,b,a,c] without a
    * gives [b,c].
    */
   private Reel[] withoutReel(Reel[] units, Reel unit) {
      Reel[] result = new Reel[0];

      for(int k = 0; k < units.length; ++k) {
         if(units[k] != unit) {
            result = appendReel(result, units[k]);
         }
      }

      return result;
   }

   /**
    * Removes cells by reference, not by value, so passing one of the path's own elements removes
    * just that element.
    */
   private int[][] withoutPath(int[][] cells, int[] cell) {
      int[][] result = new int[0][0];

      for(int k = 0; k < cells.length; ++k) {
         if(cells[k] != cell) {
            result = appendPath(result, cells[k]);
         }
      }

      return result;
   }

   /**
    * Decides after each attack whether the battle is over and reports the result through
    * GameState.advanceLevel. autoWin ends it at once. Otherwise the side of targetUnit is
    * examined, with 12 as the key type for the player side and 11 for the enemy side.
    */
   private boolean canFinish() {
      if(GameState.autoWin) {
         GameState.advanceLevel(true, true);
         return true;
      } else {
         Reel[] side = null;
         int lastType = 0;
         if(this.targetUnit.mode == 0) {
            side = this.playerUnits;
            lastType = 12;
         } else if(this.targetUnit.mode == 1) {
            side = this.enemyUnits;
            lastType = 11;
         }

         // The battle goes on unless the side is empty, its key-type unit just died, every unit
         // left on it is of a type hasMovableUnits accepts, or its only unit is downed.
         if(side.length != 0 && (this.targetUnit.type != lastType || this.targetUnit.capacity > 0) && !this.hasMovableUnits() && (side.length != 1 || !side[0].down)) {
            return false;
         }

         // The first argument is true when the ending was triggered on the enemy side; the second
         // is whether a hero died.
         if(this.heroKilled) {
            GameState.advanceLevel(this.targetUnit.mode != 0, true);
         } else {
            GameState.advanceLevel(this.targetUnit.mode != 0, false);
         }

         return true;
      }
   }

   /**
    * For the player side, returns true when every unit there is of type 10, 2 or 0; for the enemy
    * side, when every unit is of type 7. An empty side also gives true.
    */
   private boolean hasMovableUnits() {
      if(this.targetUnit.mode == 0) {
         for(int k = 0; k < this.playerUnits.length; ++k) {
            byte type = this.playerUnits[k].type;
            if(type != 10 && type != 2 && type != 0) {
               return false;
            }
         }

         return true;
      }

      if(this.targetUnit.mode == 1) {
         for(int k = 0; k < this.enemyUnits.length; ++k) {
            if(this.enemyUnits[k].type != 7) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   /**
    * Only types 6 and 11 can shoot. The target must share a column or row and be within stepSize,
    * and every cell after the start up to the target must be free of tile codes 73 and 74 and of
    * units other than target. The walk follows the direction Reel.compareDescending and
    * Reel.compareAscending give for the two cells.
    */
   private boolean canReach(int fromCol, int fromRow, int toCol, int toRow, Reel target) {
      if(this.activeUnit.type != 6 && this.activeUnit.type != 11 || fromCol != toCol && fromRow != toRow || distance(fromCol, fromRow, toCol, toRow) > this.activeUnit.stepSize) {
         return false;
      }

      int dx = Reel.compareDescending(fromCol, fromRow, toCol, toRow);
      int dy = Reel.compareAscending(fromCol, fromRow, toCol, toRow);
      int col = fromCol;
      int row = fromRow;

      do {
         col = stepX(col, dx, dy);
         row = stepY(row, dx, dy);
         int tile;
         if((tile = this.tiles[col][row]) == 73 || tile == 74) {
            return false;
         }

         for(int k = 0; k < this.playerUnits.length; ++k) {
            int unitCol = this.playerUnits[k].offsetX;
            int unitRow = this.playerUnits[k].offsetY;
            if(unitCol == col && unitRow == row && this.playerUnits[k] != target) {
               return false;
            }
         }

         for(int k = 0; k < this.enemyUnits.length; ++k) {
            int unitCol = this.enemyUnits[k].offsetX;
            int unitRow = this.enemyUnits[k].offsetY;
            if(unitCol == col && unitRow == row && this.enemyUnits[k] != target) {
               return false;
            }
         }
      } while(col != toCol || row != toRow);

      return true;
   }

   /**
    * Walks from shooter toward target. If a covering tile code (7, 8, 9, 13, 19, 25, 3 or 33)
    * comes first, its cell is stored in target.coverX and coverY and true is returned; reaching
    * the target first returns false. A covering code on the target's own cell counts, because it
    * is tested before arrival.
    */
   private boolean hasLineOfSight(Reel shooter, Reel target) {
      int fromCol = shooter.offsetX;
      int fromRow = shooter.offsetY;
      int toCol = target.offsetX;
      int toRow = target.offsetY;
      distance(fromCol, fromRow, toCol, toRow);
      int dx = Reel.compareDescending(fromCol, fromRow, toCol, toRow);
      int dy = Reel.compareAscending(fromCol, fromRow, toCol, toRow);
      int col = fromCol;
      int row = fromRow;

      // walk toward the target and stop at the first covering tile
      while(true) {
         col = stepX(col, dx, dy);
         row = stepY(row, dx, dy);
         int tile;
         if((tile = this.tiles[col][row]) == 7 || tile == 8 || tile == 9 || tile == 13 || tile == 19 || tile == 25 || tile == 3 || tile == 33) {
            break;
         }

         if(col == toCol && row == toRow) {
            return false;
         }
      }

      target.coverX = col;
      target.coverY = row;
      return true;
   }

   /**
    * A cell is a valid step when it is not the origin, lies in the playable area 1..mapWidth-1 by
    * 1..mapHeight-1, and isBlocked does not reject it.
    */
   private boolean isValidStep(int col, int row, int originCol, int originRow, int distance, int kind, int controller) {
      if(col == originCol && row == originRow) {
         return false;
      }

      if(col > 0 && col < this.mapWidth && row > 0 && row < this.mapHeight) {
         if(this.isBlocked(col, row, distance, kind, controller)) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * x of an action icon slot around the active unit's sprite. Slots 0 and 1 (above and below)
    * share one shift, slot 2 goes left and slot 3 right, by amounts set per type.
    */
   private int popupX(int slot) {
      int x = 0;
      int baseX = this.activeUnit.primaryCell.x;
      byte type;
      if((type = this.activeUnit.type) != 0 && type != 2) {
         if(type == 4) {
            if(slot != 0 && slot != 1) {
               if(slot == 2) {
                  x = baseX - 28;
               } else if(slot == 3) {
                  x = baseX + 16;
               }
            } else {
               x = baseX - 6;
            }
         } else if(type == 1) {
            if(slot != 0 && slot != 1) {
               if(slot == 2) {
                  x = baseX - 28;
               } else if(slot == 3) {
                  x = baseX + 10;
               }
            } else {
               x = baseX - 8;
            }
         } else if(type == 3) {
            if(slot != 0 && slot != 1) {
               if(slot == 2) {
                  x = baseX - 25;
               } else if(slot == 3) {
                  x = baseX + 15;
               }
            } else {
               x = baseX - 5;
            }
         } else if(type != 11 && type != 12) {
            if(type == 7 || type == 10 || type == 6 || type == 9 || type == 5 || type == 8) {
               if(slot != 0 && slot != 1) {
                  if(slot == 2) {
                     x = baseX - 28;
                  } else if(slot == 3) {
                     x = baseX + 16;
                  }
               } else {
                  x = baseX - 6;
               }
            }
         } else if(slot != 0 && slot != 1) {
            if(slot == 2) {
               x = baseX - 30;
            } else if(slot == 3) {
               x = baseX + 17;
            }
         } else {
            x = baseX - 6;
         }
      } else if(slot != 0 && slot != 1) {
         if(slot == 2) {
            x = baseX - 25;
         } else if(slot == 3) {
            x = baseX + 13;
         }
      } else {
         x = baseX - 6;
      }

      return x;
   }

   /**
    * y of an action icon slot. Slot 0 sits above the sprite, a few pixels higher while gauges are
    * drawn (gaugeMode 0 or 1). Slot 1 sits below the sprite, and slots 2 and 3 near its middle.
    */
   private int popupY(int slot) {
      int y = 0;
      int baseY = this.activeUnit.primaryCell.y;
      int height = this.activeUnit.primaryCell.height;
      byte type;
      if((type = this.activeUnit.type) == 0) {
         if(slot == 0) {
            if(this.gaugeMode <= 1) {
               y = baseY - height / 2 - 20;
            } else if(this.gaugeMode == 2) {
               y = baseY - height / 2 - 18;
            }
         } else if(slot == 1) {
            y = baseY + height / 2 + 5;
         } else if(slot == 2 || slot == 3) {
            y = baseY - 8;
         }
      } else if(type == 4) {
         if(slot == 0) {
            if(this.gaugeMode <= 1) {
               y = baseY - height / 2 - 20;
            } else if(this.gaugeMode == 2) {
               y = baseY - height / 2 - 15;
            }
         } else if(slot == 1) {
            y = baseY + height / 2 + 4;
         } else if(slot == 2 || slot == 3) {
            y = baseY - 8;
         }
      } else if(type != 1 && type != 2) {
         if(type == 3) {
            if(slot == 0) {
               if(this.gaugeMode <= 1) {
                  y = baseY - height / 2 - 20;
               } else if(this.gaugeMode == 2) {
                  y = baseY - height / 2 - 16;
               }
            } else if(slot == 1) {
               y = baseY + height / 2 + 5;
            } else if(slot == 2 || slot == 3) {
               y = baseY - 8;
            }
         } else if(type != 11 && type != 12) {
            if(type != 6 && type != 9 && type != 7 && type != 10) {
               if(type == 5 || type == 8) {
                  if(slot == 0) {
                     if(this.gaugeMode <= 1) {
                        y = baseY - height / 2 - 17;
                     } else if(this.gaugeMode == 2) {
                        y = baseY - height / 2 - 13;
                     }
                  } else if(slot == 1) {
                     y = baseY + height / 2 + 5;
                  } else if(slot == 2 || slot == 3) {
                     y = baseY - 8;
                  }
               }
            } else if(slot == 0) {
               if(this.gaugeMode <= 1) {
                  y = baseY - height / 2 - 13;
               } else if(this.gaugeMode == 2) {
                  y = baseY - height / 2 - 10;
               }
            } else if(slot == 1) {
               y = baseY + height / 2 + 5;
            } else if(slot == 2 || slot == 3) {
               y = baseY - 4;
            }
         } else if(slot == 0) {
            if(this.gaugeMode <= 1) {
               y = baseY - height / 2 - 21;
            } else if(this.gaugeMode == 2) {
               y = baseY - height / 2 - 18;
            }
         } else if(slot == 1) {
            y = baseY + height / 2 + 5;
         } else if(slot == 2 || slot == 3) {
            y = baseY - 6;
         }
      } else if(slot == 0) {
         if(this.gaugeMode <= 1) {
            y = baseY - height / 2 - 20;
         } else if(this.gaugeMode == 2) {
            y = baseY - height / 2 - 16;
         }
      } else if(slot == 1) {
         y = baseY + height / 2 + 6;
      } else if(slot == 2 || slot == 3) {
         y = baseY - 8;
      }

      return y;
   }

   /**
    * Linear search for {col,row} in a cell list.
    */
   private static boolean containsCell(int[][] cells, int col, int row) {
      for(int k = 0; k < cells.length; ++k) {
         if(cells[k][0] == col && cells[k][1] == row) {
            return true;
         }
      }

      return false;
   }

   /**
    * Decides whether (col,row) is blocked, for the player (controller 1) or the enemy side
    * (controller 2), for movement (kind 1) or for attack lines and path search (kind 2). Some
    * branches append the cell to reachable before returning true, which makes it a highlighted
    * target while stopping the spread there.
    */
   private boolean isBlocked(int col, int row, int distance, int kind, int controller) {
      if(controller == 1) {
         if(kind == 1) {
            for(int k = 0; k < this.playerUnits.length; ++k) {
               int unitCol = this.playerUnits[k].offsetX;
               int unitRow = this.playerUnits[k].offsetY;
               if(unitCol == col && unitRow == row) {
                  return true;
               }
            }

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               int unitCol = this.enemyUnits[k].offsetX;
               int unitRow = this.enemyUnits[k].offsetY;
               if(unitCol == col && unitRow == row) {
                  return true;
               }
            }
         } else if(kind == 2) {
            byte type;
            // Types 8, 3 and 0 are stopped by the player's own units and by a downed enemy, and
            // type 0 also by any type 11. Other live enemies do not stop them, so spreadRange adds
            // their cells and continues past them.
            if((type = this.activeUnit.type) != 8 && type != 3 && type != 0) {
               if(type != 9 && type != 4 && type != 1) {
                  // Healers 10 and 2 are stopped by live enemies and by any unit at full capacity;
                  // player units and a downed enemy below full stay open to be healed.
                  if(type == 10 || type == 2) {
                     for(int k = 0; k < this.enemyUnits.length; ++k) {
                        int unitCol = this.enemyUnits[k].offsetX;
                        int unitRow = this.enemyUnits[k].offsetY;
                        if(unitCol == col && unitRow == row) {
                           if(!this.enemyUnits[k].down) {
                              return true;
                           }

                           if(this.enemyUnits[k].down && this.enemyUnits[k].capacity == this.enemyUnits[k].maxSize) {
                              return true;
                           }
                           break;
                        }
                     }

                     for(int k = 0; k < this.playerUnits.length; ++k) {
                        int unitCol = this.playerUnits[k].offsetX;
                        int unitRow = this.playerUnits[k].offsetY;
                        int capacity = this.playerUnits[k].capacity;
                        int maxSize = this.playerUnits[k].maxSize;
                        if(unitCol == col && unitRow == row && capacity == maxSize) {
                           return true;
                        }
                     }

                     return false;
                  }

                  // For type 12 on the adjacent cell, a live enemy becomes a target and a unit at
                  // full capacity blocks, while a player or downed enemy below full stays open for
                  // healing. Farther out, a live enemy becomes a target and any other unit blocks.
                  if(type == 12) {
                     if(distance == 1) {
                        for(int k = 0; k < this.enemyUnits.length; ++k) {
                           int unitCol = this.enemyUnits[k].offsetX;
                           int unitRow = this.enemyUnits[k].offsetY;
                           if(unitCol == col && unitRow == row) {
                              if(!this.enemyUnits[k].down) {
                                 this.reachable = appendCell(this.reachable, col, row);
                                 return true;
                              }

                              if(this.enemyUnits[k].capacity == this.enemyUnits[k].maxSize) {
                                 return true;
                              }
                              break;
                           }
                        }

                        for(int k = 0; k < this.playerUnits.length; ++k) {
                           int unitCol = this.playerUnits[k].offsetX;
                           int unitRow = this.playerUnits[k].offsetY;
                           int capacity = this.playerUnits[k].capacity;
                           int maxSize = this.playerUnits[k].maxSize;
                           if(unitCol == col && unitRow == row && capacity == maxSize) {
                              return true;
                           }
                        }

                        return false;
                     }

                     if(distance >= 2) {
                        for(int k = 0; k < this.enemyUnits.length; ++k) {
                           int unitCol = this.enemyUnits[k].offsetX;
                           int unitRow = this.enemyUnits[k].offsetY;
                           if(unitCol == col && unitRow == row) {
                              if(this.enemyUnits[k].down) {
                                 return true;
                              }

                              this.reachable = appendCell(this.reachable, col, row);
                              return true;
                           }
                        }

                        for(int k = 0; k < this.playerUnits.length; ++k) {
                           int unitCol = this.playerUnits[k].offsetX;
                           int unitRow = this.playerUnits[k].offsetY;
                           if(unitCol == col && unitRow == row) {
                              return true;
                           }
                        }
                     }
                  }
               } else {
                  // Types 9, 4 and 1 are stopped by the player's own units and by downed enemies.
                  // A live enemy becomes a target and ends the line for types 9 and 4, but for
                  // type 1 it stays open, so the line runs on through it.
                  for(int k = 0; k < this.playerUnits.length; ++k) {
                     int unitCol = this.playerUnits[k].offsetX;
                     int unitRow = this.playerUnits[k].offsetY;
                     if(unitCol == col && unitRow == row) {
                        return true;
                     }
                  }

                  for(int k = 0; k < this.enemyUnits.length; ++k) {
                     int unitCol = this.enemyUnits[k].offsetX;
                     int unitRow = this.enemyUnits[k].offsetY;
                     if(unitCol == col && unitRow == row) {
                        if(this.enemyUnits[k].down) {
                           return true;
                        }

                        if(!this.enemyUnits[k].down && type != 1) {
                           this.reachable = appendCell(this.reachable, col, row);
                           return true;
                        }
                     }
                  }
               }
            } else {
               for(int k = 0; k < this.playerUnits.length; ++k) {
                  int unitCol = this.playerUnits[k].offsetX;
                  int unitRow = this.playerUnits[k].offsetY;
                  if(unitCol == col && unitRow == row) {
                     return true;
                  }
               }

               if(type != 8 && type != 3) {
                  if(type == 0) {
                     for(int k = 0; k < this.enemyUnits.length; ++k) {
                        int unitCol = this.enemyUnits[k].offsetX;
                        int unitRow = this.enemyUnits[k].offsetY;
                        if(unitCol == col && unitRow == row && (this.enemyUnits[k].type == 11 || this.enemyUnits[k].down)) {
                           return true;
                        }
                     }
                  }
               } else {
                  for(int k = 0; k < this.enemyUnits.length; ++k) {
                     int unitCol = this.enemyUnits[k].offsetX;
                     int unitRow = this.enemyUnits[k].offsetY;
                     if(unitCol == col && unitRow == row && this.enemyUnits[k].down) {
                        return true;
                     }
                  }
               }
            }
         }
      } else if(controller == 2) {
         // Enemy movement: only the units in blockers stop the walker, and the cells of the other
         // units stay reachable for computeTargets to find.
         if(kind == 1) {
            Reel[] blockers;
            if(!this.activeUnit.down) {
               if(this.activeUnit.type == 7) {
                  blockers = this.playerUnits;

                  for(int k = 0; k < this.enemyUnits.length; ++k) {
                     if(this.enemyUnits[k].down) {
                        blockers = appendReel(blockers, this.enemyUnits[k]);
                        break;
                     }
                  }
               } else {
                  blockers = this.enemyUnits;

                  for(int k = 0; k < this.enemyUnits.length; ++k) {
                     if(this.enemyUnits[k].down) {
                        blockers = this.withoutReel(blockers, this.enemyUnits[k]);
                        break;
                     }
                  }
               }
            } else if(this.activeUnit.type == 7) {
               blockers = this.enemyUnits;
            } else {
               blockers = this.playerUnits;
            }

            for(int k = 0; k < blockers.length; ++k) {
               if(blockers[k].offsetX == col && blockers[k].offsetY == row) {
                  return true;
               }
            }
         } else if(kind == 2) {
            // Enemy path search: any unit other than the walker and targetUnit blocks, so a path
            // may end on the target's cell.
            for(int k = 0; k < this.playerUnits.length; ++k) {
               int unitCol = this.playerUnits[k].offsetX;
               int unitRow = this.playerUnits[k].offsetY;
               if(unitCol == col && unitRow == row && this.playerUnits[k] != this.activeUnit && this.playerUnits[k] != this.targetUnit) {
                  return true;
               }
            }

            for(int k = 0; k < this.enemyUnits.length; ++k) {
               int unitCol = this.enemyUnits[k].offsetX;
               int unitRow = this.enemyUnits[k].offsetY;
               if(unitCol == col && unitRow == row && this.enemyUnits[k] != this.activeUnit && this.enemyUnits[k] != this.targetUnit) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Tears the battle down. It clears and drops the shared scene, returns the fields to their
    * start values, empties and releases the unit, sprite and widget arrays, and unloads the chosen
    * hero's images.
    */
   private void resetGame() {
      scene.clear();
      scene = null;
      this.dialogState = 0;
      this.inputMode = 0;
      this.phase = 4;
      this.loadProgress = 0;
      this.paused = false;
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.scrollDx = 0;
      this.scrollDy = 0;
      this.focusUnit = null;
      this.scrollMode = 0;
      this.lookMode = false;
      this.activeUnit = null;
      this.heroKilled = false;
      this.actionMode = 0;
      this.gaugeMode = 0;
      this.paths = null;
      this.currentPath = null;
      this.turnUnits = null;
      this.stunMarker = null;
      if(this.playerUnits != null) {
         for(int k = 0; k < this.playerUnits.length; ++k) {
            this.playerUnits[k] = null;
         }
      }

      this.playerUnits = null;
      if(this.enemyUnits != null) {
         for(int k = 0; k < this.enemyUnits.length; ++k) {
            this.enemyUnits[k] = null;
         }
      }

      this.enemyUnits = null;
      this.tiles = null;
      this.stepStart = true;
      this.reachable = null;
      this.targetX = 0;
      this.targetY = 0;
      this.attackAfterMove = false;
      this.timer = 0L;
      this.popupDuration = 0;
      this.popupFont = 0;
      this.areaDamage = 0;
      this.attackStep = 0;
      this.popupRise = null;
      this.targetUnit = null;
      if(this.areaTargets != null) {
         for(int k = 0; k < this.areaTargets.length; ++k) {
            this.areaTargets[k] = null;
         }
      }

      this.areaTargets = null;
      this.attackStart = true;
      this.showAttackLine = false;
      this.attacking = false;
      this.optionCount = 0;
      this.selectedOption = 0;
      this.optionsActive = false;
      this.softKeys = null;
      if(this.actionIcons != null) {
         for(int k = 0; k < this.actionIcons.length; ++k) {
            this.actionIcons[k] = null;
         }
      }

      this.actionIcons = null;
      if(this.tileMarkers != null) {
         for(int k = 0; k < this.tileMarkers.length; ++k) {
            this.tileMarkers[k] = null;
         }
      }

      this.tileMarkers = null;
      this.tileSprite = null;
      if(this.options != null) {
         for(int k = 0; k < this.options.length; ++k) {
            this.options[k] = null;
         }
      }

      this.options = null;
      if(this.widgets != null) {
         for(int k = 0; k < this.widgets.length; ++k) {
            this.widgets[k] = null;
         }
      }

      this.widgets = null;
      // The hero's image block is 17 plus chosenHero, for example 20 for hero 3.
      if(GameState.chosenHero != -1) {
         TextRenderer.unloadImages(17 + GameState.chosenHero);
      }

      System.gc();
   }
}
