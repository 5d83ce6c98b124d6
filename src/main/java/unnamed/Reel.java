/*
 * Groups one to four AnimatedSprite cells into a single unit whose makeup depends on a type code 0
 * to 12 and a mode of 0 or 1. The constructor creates the cells, fills the size parameters and
 * registers every created cell in BattleScreen.scene at consecutive depth values. A diagonal
 * direction becomes a state 0 to 3. That state sets each cell's resting frame through applyGauge
 * and picks the row of the static tables that apply starts on one cell. reset stops that animation
 * and restores the resting frames, so apply and reset work as a pair; setLarge swaps cells in
 * place, and getPoints reads the type and bonusStage.
 */
package unnamed;

/**
 * A group of up to four animated sprites that are placed, shown and animated
 * together. Which sprites exist, their frames and their animation tables
 * depend on the type and the current direction state.
 */
public final class Reel {

    /**
     * Present for every type 0 to 12; its depth is the baseIndex given to the constructor, and
     * applyGauge sets its frame to the state itself.
     */
    public AnimatedSprite primaryCell = null;

    /**
     * Exists for types 5 to 12; apply animates it for types 5 to 10, and stage 0 animates it for
     * types 11 and 12. Its resting frame is state times 2 or 3, depending on type.
     */
    public AnimatedSprite secondaryCell = null;

    /**
     * Only created for types 11 and 12.
     */
    public AnimatedSprite tertiaryCell = null;

    /**
     * Only created for types 11 and 12; hidden until its stage is animated.
     */
    public AnimatedSprite quaternaryCell = null;

    /**
     * The direction vector, each component 1 or -1.
     */
    public int dirX = 0, dirY = 0;

    /**
     * Only stored by setOffset; moveAll places the cells at the given point without adding these.
     */
    public int offsetX = 0, offsetY = 0;

    /**
     * Direction state 0 to 3, used as the row of the animation tables.
     */
    public int state = 0;

    /**
     * Selects which cells, parameters and animation tables are used.
     */
    public byte type = 0;

    /**
     * Starts out equal to maxSize.
     */
    public int capacity = 0;

    /**
     * Starts out equal to rowSize.
     */
    public int count = 0;

    public boolean scoring = false;

    /**
     * Which of the cells of types 11 and 12 is animated: 0, 1 or 2.
     */
    public byte bonusStage = -1;

    public boolean combined = false;

    public boolean down = false;

    public int motion = 0;

    public int motionDirection = 0;

    /**
     * Picks the cell variant, 0 or 1.
     */
    public int mode = 0;

    public boolean fourCell = false;

    public boolean braided = false;

    /**
     * Set to 3 for type 11.
     */
    public int extra = 0;

    public int orientDelta = 0;

    public int lastFrame = 0;

    public int rowSize = 0;

    public int stepSize = 0;

    public int maxSize = 0;

    public int minEffect = 0;

    public int maxEffect = 0;

    public boolean hasActed = false;

    public boolean stunned = false;

    public boolean behindCover = false;

    public boolean hitCover = false;

    public int coverX = 0, coverY = 0;

    public int speedX = 0, speedY = 0;

    /**
     * Read only through getMaxLevel, as minLevel is through getMinLevel; no code here assigns
     * either after initialisation.
     */
    private static int maxLevel = 10;
    private static int minLevel = 5;
    /**
     * Passed as the second argument of every setAnimation call here, including the null calls in
     * reset.
     */
    public static int scale = 1;

    // one row per direction state
    private static int[][] slowSequences = {{50, 1, 800, 2, 900, 1, 1000, 0},
    {50, 4, 800, 5, 900, 4, 1000, 3},
    {50, 7, 800, 8, 900, 7, 1000, 6},
    {50, 10, 800, 11, 900, 10, 1000, 9}};

    /**
     * Each row of these tables is a list of pairs: an ascending value followed by a frame index in
     * the numbering applyGauge uses. Row s therefore ends on that cell's resting frame for state
     * s: quickSequences row 1 runs 3 then 2 (2*1), and slowSequences row 2 ends on 6 (3*2).
     */
    private static int[][] quickSequences = {{300, 1, 350, 0},
    {300, 3, 350, 2},
    {300, 5, 350, 4},
    {300, 7, 350, 6}};

    private static int[][] mediumSequences = {{400, 1, 500, 0},
    {400, 3, 500, 2},
    {400, 5, 500, 4},
    {400, 7, 500, 6}};

    /**
     * Used for the secondary cell of types 11 and 12 at stage 0; frames step by 3 per row,
     * matching applyGauge's gauge * 3 for that cell.
     */
    private static int[][] quadSecondarySequences = {{100, 1, 250, 2, 400, 1, 500, 0},
    {100, 4, 250, 5, 400, 4, 500, 3},
    {100, 7, 250, 8, 400, 7, 500, 6},
    {100, 10, 250, 11, 400, 10, 500, 9}};

    /**
     * Used for the quaternary cell at stage 2; each row starts and ends on the resting frame
     * 3*state, e.g. row 3 goes 9, 10, 11, 10, 9.
     */
    private static int[][] quadFinalSequences = {{100, 0, 200, 1, 800, 2, 900, 1, 1000, 0},
    {100, 3, 200, 4, 800, 5, 900, 4, 1000, 3},
    {100, 6, 200, 7, 800, 8, 900, 7, 1000, 6},
    {100, 9, 200, 10, 800, 11, 900, 10, 1000, 9}};

    public Reel(byte type, int mode, int baseIndex) {
        init(type, mode, baseIndex);
    }

    private void init(byte type, int mode, int baseIndex) {
        //initialize parameter values
        this.type = type;
        this.mode = mode;
        // Order matters: createCells reads the mode field assigned just above, and assignIndices
        // needs the cells created here.
        createCells(type);
        setParams(type);
        // assignIndices dereferences primaryCell, so type must be 0 to 12 and, for types 5 to 12,
        // mode must be 0 or 1; otherwise no primary cell exists.
        assignIndices(baseIndex);
    }

    private void createCells(byte type) {
        // Types 5 to 10 share a primary cell whose constructor argument depends only on mode: 4
        // for mode 0, 3 for mode 1; the secondary cell is chosen below.
        if ((type >= 5) && (type <= 10)) {
            if (mode == 0) {
                primaryCell = new AnimatedSprite(4);
            } else if (mode == 1) {
                primaryCell = new AnimatedSprite(3);
            }
        }

        if ((type == 6) || (type == 9)) {
            secondaryCell = new AnimatedSprite(5);
        } else if ((type == 5) || (type == 8)) {
            if (mode == 0) {
                secondaryCell = new AnimatedSprite(7);
            } else if (mode == 1) {
                secondaryCell = new AnimatedSprite(6);
            }
        } else if ((type == 7) || (type == 10)) {
            secondaryCell = new AnimatedSprite(8);
        } else if ((type == 11) || (type == 12)) {
            // Types 11 and 12 build all four cells here, since the first block only covers types 5
            // to 10; tertiary and quaternary use the same arguments in both modes.
            if (mode == 0) {
                primaryCell = new AnimatedSprite(10);
                secondaryCell = new AnimatedSprite(12);
                tertiaryCell = new AnimatedSprite(11);
                quaternaryCell = new AnimatedSprite(14);
            } else if (mode == 1) {
                primaryCell = new AnimatedSprite(9);
                secondaryCell = new AnimatedSprite(13);
                tertiaryCell = new AnimatedSprite(11);
                quaternaryCell = new AnimatedSprite(14);
            }

            // The quaternary cell starts hidden; applyDirection shows it at stage 2 and reset at
            // stage 2 hides it again.
            quaternaryCell.visible = false;
        } else if (type == 4) {
            // Types 0 to 4 each get only a primary cell, so later code skips the other three for
            // them.
            primaryCell = new AnimatedSprite(21);
        } else if (type == 1) {
            primaryCell = new AnimatedSprite(18);
        } else if (type == 3) {
            primaryCell = new AnimatedSprite(20);
        } else if (type == 2) {
            primaryCell = new AnimatedSprite(19);
        } else if (type == 0) {
            primaryCell = new AnimatedSprite(17);
        }
    }

    /**
     * Each type's sizes are set here. capacity and count always start at maxSize and rowSize.
     * Types 0, 11 and 12 leave minEffect and maxEffect at 0.
     */
    private void setParams(byte type) {
        // Every branch copies capacity and count from the values it has just assigned; moving
        // those two lines earlier would copy the zero defaults.
        if ((type == 5) || (type == 8)) {
            rowSize = 4;
            stepSize = 1;
            maxSize = 14;
            minEffect = 5;
            maxEffect = 8;
            capacity = maxSize;
            count = rowSize;
        } else if ((type == 7) || (type == 10)) {
            rowSize = 3;
            stepSize = 1;
            maxSize = 10;
            minEffect = 4;
            maxEffect = 6;
            capacity = maxSize;
            count = rowSize;
        } else if (type == 2) {
            rowSize = 4;
            stepSize = 1;
            maxSize = 12;
            minEffect = 6;
            maxEffect = 10;
            capacity = maxSize;
            count = rowSize;
        } else if ((type == 6) || (type == 9)) {
            rowSize = 3;
            stepSize = 6;
            maxSize = 12;
            minEffect = 3;
            maxEffect = 6;
            capacity = maxSize;
            count = rowSize;
        } else if (type == 1) {
            rowSize = 4;
            stepSize = 8;
            maxSize = 12;
            minEffect = 5;
            maxEffect = 7;
            capacity = maxSize;
            count = rowSize;
        } else if (type == 3) {
            rowSize = 4;
            stepSize = 1;
            maxSize = 12;
            minEffect = 8;
            maxEffect = 12;
            capacity = maxSize;
            count = rowSize;
        } else if (type == 4) {
            rowSize = 4;
            stepSize = 1;
            maxSize = 12;
            minEffect = 5;
            maxEffect = 8;
            capacity = maxSize;
            count = rowSize;
        } else if (type == 0) {
            rowSize = 4;
            stepSize = 1;
            maxSize = 8;
            capacity = maxSize;
            count = rowSize;
        } else if ((type == 11) || (type == 12)) {
            rowSize = 3;
            stepSize = 6;
            maxSize = 16;
            capacity = maxSize;
            count = rowSize;
            // Only type 11 sets extra; type 12 keeps 0.
            if (type == 11) {
                extra = 3;
            }
        }
    }

    private void assignIndices(int baseIndex) {
        // Depth values run from baseIndex upward in creation order. Types 11 and 12 occupy four
        // consecutive values, types 5 to 10 two, and types 0 to 4 one.
        BattleScreen.scene.add(primaryCell);
        primaryCell.depth = baseIndex;
        if ((type == 6) || (type == 5)
                || (type == 7) || (type == 9)
                || (type == 8)
                || (type == 10)) {
            BattleScreen.scene.add(secondaryCell);
            secondaryCell.depth = baseIndex + 1;
        } else if ((type == 11) || (type == 12)) {
            BattleScreen.scene.add(secondaryCell);
            secondaryCell.depth = baseIndex + 1;
            BattleScreen.scene.add(tertiaryCell);
            tertiaryCell.depth = baseIndex + 2;
            BattleScreen.scene.add(quaternaryCell);
            quaternaryCell.depth = baseIndex + 3;
        }
    }

    private int[] getTable(int which) {
        // The empty array is what single-cell types get back, as does a which other than 0 to 2
        // for types 11 and 12.
        int[] table = new int[0];
        // For types 5 to 10 the which argument is ignored and state alone picks the row.
        if ((type == 5)
                || (type == 8)) {
            table = slowSequences[state];
        } else if ((type == 6) || (type == 9)) {
            table = quickSequences[state];
        } else if ((type == 7) || (type == 10)) {
            table = mediumSequences[state];
        } else if ((type == 11)
                || (type == 12)) {
            // For types 11 and 12, which matches bonusStage: 0 for the secondary cell, 1 for the
            // tertiary, 2 for the quaternary.
            if (which == 0) {
                table = quadSecondarySequences[state];
            } else if (which == 1) {
                table = quickSequences[state];
            } else if (which == 2) {
                table = quadFinalSequences[state];
            }
        }
        return table;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Moves all the cells to a specified location.
     *
     * @param x
     * @param y
     */
    public final void moveAll(int x, int y) {
        primaryCell.place(x, y);
        // Every cell that exists for the type receives the same point, so the cells share one
        // origin and differ only in frames.
        if ((type == 6) || (type == 5)
                || (type == 7) || (type == 9)
                || (type == 8)
                || (type == 10)) {
            secondaryCell.place(x, y);
        } else if ((type == 11) || (type == 12)) {
            secondaryCell.place(x, y);
            tertiaryCell.place(x, y);
            quaternaryCell.place(x, y);
        }
    }

    /**
     * Sets each cell's resting frame from gauge, which every caller passes as state 0 to 3; cells
     * with more frames per state use a multiplier. Example: type 8 in state 2 gives primary frame
     * 2 and secondary frame 6, the frame that slowSequences row 2 ends on.
     */
    private void applyGauge(int gauge) {
        if ((type == 6) || (type == 9)) {
            primaryCell.currentFrame = gauge;
            secondaryCell.currentFrame = gauge * 2;
        } else if ((type == 5) || (type == 7)
                || (type == 8)
                || (type == 10)) {
            primaryCell.currentFrame = gauge;

            if ((type == 5)
                    || (type == 8)) {
                secondaryCell.currentFrame = gauge * 3;
            } else {
                secondaryCell.currentFrame = gauge * 2;
            }
        } else if ((type == 11) || (type == 12)) {
            // The multipliers 3, 2 and 3 match the row steps of quadSecondarySequences,
            // quickSequences and quadFinalSequences, the tables used for these cells.
            primaryCell.currentFrame = gauge;
            secondaryCell.currentFrame = gauge * 3;
            tertiaryCell.currentFrame = gauge * 2;
            quaternaryCell.currentFrame = gauge * 3;
        } else if ((type == 4) || (type == 1)
                || (type == 0) || (type == 3)
                || (type == 2)) {
            primaryCell.currentFrame = gauge;
        }
    }

    /**
     * Maps a diagonal to a state: (1,1) to 0, (-1,-1) to 1, (-1,1) to 2 and (1,-1) to 3, and
     * updates the frames only for these. dirX and dirY are stored even when the pair matches none
     * of them; state and frames then stay as they were.
     */
    public final void setDirection(int dirX, int dirY) {
        if ((dirX == 1) && (dirY == 1)) {
            state = 0;
            applyGauge(state);
        } else if ((dirX == -1) && (dirY == -1)) {
            state = 1;
            applyGauge(state);
        } else if ((dirX == -1) && (dirY == 1)) {
            state = 2;
            applyGauge(state);
        } else if ((dirX == 1) && (dirY == -1)) {
            state = 3;
            applyGauge(state);
        }

        this.dirX = dirX;
        this.dirY = dirY;
    }

    /**
     * Unlike setDirection, this stores dirX and dirY only for one of the four diagonals but always
     * reapplies the frames for state. A pair such as (0,1) leaves the direction unchanged and
     * still refreshes the frames.
     */
    public final void setDirectionState(int dirX, int dirY) {
        if ((dirX == 1) && (dirY == 1)) {
            state = 0;
            this.dirX = 1;
            this.dirY = 1;
        } else if ((dirX == -1) && (dirY == -1)) {
            state = 1;
            this.dirX = -1;
            this.dirY = -1;
        } else if ((dirX == -1) && (dirY == 1)) {
            state = 2;
            this.dirX = -1;
            this.dirY = 1;
        } else if ((dirX == 1) && (dirY == -1)) {
            state = 3;
            this.dirX = 1;
            this.dirY = -1;
        }

        applyGauge(state);
    }

    /**
     * Compares by x first, then by y; -1 if the first point is greater.
     */
    public static int compareDescending(int zx, int zy, int src_x, int src_y) {
        // Example: (3,1) against (2,5) gives -1 because x decides first; (2,4) against (2,5) gives
        // 1 from y.
        int result = 0;
        if (zx > src_x) {
            result = -1;
        } else if (zx < src_x) {
            result = 1;
        } else if (zx == src_x) {
            if (zy > src_y) {
                result = -1;
            } else if (zy < src_y) {
                result = 1;
            } else if (zy == src_y) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Compares by y first (-1 if the first is greater), then by x (1 if the
     * first is greater).
     */
    public static int compareAscending(int zx, int zy, int src_x, int src_y) {
        // Example: (0,3) against (9,2) gives -1 from y alone; (4,2) against (1,2) has equal y, so
        // x decides and gives 1. The sign for x runs opposite to the sign for y.
        int result = 0;
        if (zy > src_y) {
            result = -1;
        } else if (zy < src_y) {
            result = 1;
        } else if (zy == src_y) {
            if (zx > src_x) {
                result = 1;
            } else if (zx < src_x) {
                result = -1;
            } else if (zx == src_x) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Clears the running animation and restores the frames for the current
     * direction.
     */
    public final void reset() {
        // For types 11 and 12 only the cell of the current bonusStage is stopped; while bonusStage
        // is still -1 nothing is cleared and only the frames are restored.
        if ((type == 11) || (type == 12)) {
            if (bonusStage == 0) {
                secondaryCell.setAnimation(null, scale);
            } else if (bonusStage == 1) {
                tertiaryCell.setAnimation(null, scale);
            } else if (bonusStage == 2) {
                quaternaryCell.setAnimation(null, scale);
                // Hidden again because applyDirection made it visible for stage 2.
                quaternaryCell.visible = false;
            }
        } else if ((type != 4) && (type != 1)
                && (type != 0) && (type != 3)
                && (type != 2)) {
            // Types 5 to 10 reach this branch; their animated cell is the secondary.
            secondaryCell.setAnimation(null, scale);
        }

        // Restoring the resting frames after clearing the animation leaves each cell on the frame
        // for the current state.
        applyGauge(state);
    }

    /**
     * Starts the table for the cell that belongs to bonusStage and advances it once by
     * GameCanvas.frameDelta straight away; with bonusStage -1 nothing happens.
     */
    private void applyDirection() {
        if (bonusStage == 0) {
            secondaryCell.setAnimation(getTable(0), scale);
            secondaryCell.advanceAnimation(GameCanvas.frameDelta);
        } else if (bonusStage == 1) {
            tertiaryCell.setAnimation(getTable(1), scale);
            tertiaryCell.advanceAnimation(GameCanvas.frameDelta);
        } else if (bonusStage == 2) {
            quaternaryCell.visible = true;
            quaternaryCell.setAnimation(getTable(2), scale);
            quaternaryCell.advanceAnimation(GameCanvas.frameDelta);

            // States 0 and 2 put the quaternary cell at primary depth + 3, the value assignIndices
            // gave it, while states 1 and 3 put it one below the primary cell. Example: base 20
            // gives 23 or 19.
            if ((state == 0) || (state == 2)) {
                quaternaryCell.depth = primaryCell.depth + 3;
            } else if ((state == 1) || (state == 3)) {
                quaternaryCell.depth = primaryCell.depth - 1;
            }
        }
    }

    /**
     * Starts the animation for the current direction on the animated cell.
     */
    public final void apply() {
        if ((type == 11) || (type == 12)) {
            applyDirection();
        } else if ((type == 4) || (type == 1)
                || (type == 0)
                || (type == 3) || (type == 2)) {
            // single-cell types have nothing to animate
        } else {
            // getTable ignores its argument for types 5 to 10, so their row depends only on state.
            secondaryCell.setAnimation(getTable(0), scale);
            secondaryCell.advanceAnimation(GameCanvas.frameDelta);
        }
    }

    /**
     * Replaces the primary and secondary cells with their large or small
     * variants, keeping position, frames, indices and list slots.
     *
     * @param large
     */
    public final void setLarge(boolean large) {
        // The constructor arguments mirror createCells: large gives 4 and, for type 5, 7, as mode
        // 0 does, while small gives 3 and 6, as mode 1 does. Types 6 and 7 use 5 and 8 either way.
        // The mode field is left as it was.
        int numCells = 0;
        int secondaryCells = 0;
        if (large == true) {
            numCells = 4;
            if (type == 7) {
                secondaryCells = 8;
            } else if (type == 6) {
                secondaryCells = 5;
            } else if (type == 5) {
                secondaryCells = 7;
            }
        } else {
            numCells = 3;
            if (type == 7) {
                secondaryCells = 8;
            } else if (type == 6) {
                secondaryCells = 5;
            } else if (type == 5) {
                secondaryCells = 6;
            }
        }
        // Scene slots, depths and position are read from the old cells before the fields are
        // cleared, because indexOf needs the old objects.
        int indexA = BattleScreen.scene.indexOf(primaryCell);
        int indexB = BattleScreen.scene.indexOf(secondaryCell);
        int animIndexA = primaryCell.depth;
        int animIndexB = secondaryCell.depth;
        int posX = primaryCell.x;
        int posY = primaryCell.y;
        primaryCell = null;
        secondaryCell = null;
        primaryCell = new AnimatedSprite(numCells);
        secondaryCell = new AnimatedSprite(secondaryCells);
        // The new cells take their frames from state and the old position, then get the old depths
        // and go back through setItem at the slots the old cells held.
        applyGauge(state);
        moveAll(posX, posY);
        primaryCell.depth = animIndexA;
        secondaryCell.depth = animIndexB;
        BattleScreen.scene.setItem(primaryCell, indexA);
        BattleScreen.scene.setItem(secondaryCell, indexB);
    }

    /**
     * Either removes the cells from the widget list or sets their visibility.
     *
     * @param visible
     * @param remove
     */
    public final void setFlags(boolean visible, boolean remove) {
        // remove takes precedence: when it is true the cells leave the scene and visible is
        // ignored.
        if ((type == 5)
                || (type == 8)
                || (type == 7) || (type == 10)
                || (type == 6) || (type == 9)
                || (type == 11) || (type == 12)) {
            if ((type == 5) || (type == 8)
                    || (type == 7)
                    || (type == 10)
                    || (type == 6) || (type == 9)) {
                if (remove == true) {
                    BattleScreen.scene.remove(primaryCell);
                    BattleScreen.scene.remove(secondaryCell);
                } else {
                    primaryCell.visible = visible;
                    secondaryCell.visible = visible;
                }
            } else if ((type == 11) || (type == 12)) {
                if (remove == true) {
                    BattleScreen.scene.remove(primaryCell);
                    BattleScreen.scene.remove(secondaryCell);
                    BattleScreen.scene.remove(tertiaryCell);
                    BattleScreen.scene.remove(quaternaryCell);
                } else {
                    // The visible path changes only the first three cells; the quaternary cell's
                    // visibility is set by applyDirection and reset.
                    primaryCell.visible = visible;
                    secondaryCell.visible = visible;
                    tertiaryCell.visible = visible;
                }
            }
        } else if ((type == 4) || (type == 1)
                || (type == 3) || (type == 2)
                || (type == 0)) {
            if (remove == true) {
                BattleScreen.scene.remove(primaryCell);
            } else {
                primaryCell.visible = visible;
            }
        }
    }

    /**
     * Returns the points for the type and, for types 11 and 12, the current
     * stage.
     */
    public final int getPoints() {
        // Types 11 and 12 score by stage: 100 at stage 0, 0 at stage 1, 800 at stage 2, and 0
        // while bonusStage is -1. Types 5 and 8 give 50, types 7 and 10 give 400, and every other
        // type gives 0.
        int points = 0;
        if ((type == 5)
                || (type == 8)) {
            points = 50;
        } else if ((type == 7) || (type == 10)) {
            points = 400;
        } else if ((type == 6) || (type == 9)
                || (type == 4) || (type == 1)) {
            points = 0;
        } else if ((type == 11) || (type == 12)) {
            if (bonusStage == 0) {
                points = 100;
            } else if (bonusStage == 1) {
                points = 0;
            } else if (bonusStage == 2) {
                points = 800;
            }
        } else if ((type == 3) || (type == 2)
                || (type == 0)) {
            points = 0;
        }

        return points;
    }

    public static int getMaxLevel() {
        return maxLevel;
    }

    public static int getMinLevel() {
        return minLevel;
    }
}
