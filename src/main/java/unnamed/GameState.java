package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
	public static boolean autoWin = false;
	public static boolean paused = false;
	public static boolean interrupted = false;
	public static int progress = 0;
	private static byte packedState = 0;
	private static byte packedFlags = 0;
	private static boolean soundEnabled = true;
	public static boolean locked = false;
	public static int soundCount = 8;
	public static MenuScreen gameScreen;
	public static BattleScreen battle;
	public static SaveStore saveStore;
	public static AnimatedSprite[] sprites = new AnimatedSprite[4];
	public static boolean battleOver = false;
	public static boolean advance = false;
	public static int lastWorld = -1;
	public static byte heroInUse = -1;
	public static byte chosenHero = -1;
	public static int world = -1;
	public static int level = 0;
	public static int terrainTheme = 0;
	public static SoundPlayer sound = new SoundPlayer();
	public static byte[] textData;
	/**
	 * Width is taken from the canvas height and height from the canvas width, so every layout
	 * below works in the swapped orientation.
	 */
	public static int screenWidth = GameCanvas.getScreenHeight();
	public static int screenHeight = GameCanvas.getScreenWidth();
	public static int tileWidth = 24;
	public static int tileHeight = 12;
	public static final int halfTileWidth = GameState.tileWidth / 2;
	public static final int halfTileHeight = GameState.tileHeight / 2;

	public static int drawPanel(final Graphics g, final int mode) {
		return drawPanelStep(g, mode, 0);
	}

	public static int drawPanelStep(final Graphics g, final int mode, final int step) {
		// This always comes to 10: the panel is inset 10 pixels from each side of the screenHeight
		// span.
		final int x = (GameState.screenHeight - (GameState.screenHeight - 20)) / 2;
		final int y = GameState.screenWidth / 4 + GameState.screenWidth / 8;
		final int width = GameState.screenHeight - 20;
		final int height = GameState.screenWidth / 4 + 10;
		final int barX = GameState.screenHeight / 4;
		final int barY = GameState.screenWidth / 2;
		final int barWidth = GameState.screenHeight / 2;
		g.setColor(16750900);
		g.fillRoundRect(x, y, width, height, 10, 10);
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 10, 10);
		if (mode == 0) {
			TextRenderer.selectFont(4);
			final short shortAt = TextRenderer.getShortAt(GameState.textData, 318, 82);
			final int stringWidth = TextRenderer.getStringWidth(GameState.textData, shortAt);
			TextRenderer.drawText(g, GameState.textData, shortAt, GameState.screenHeight / 2 - stringWidth / 2 + 1, y + height / 3, Graphics.TOP | Graphics.LEFT);
		} else if (mode > 0) {
			if (mode == 1) {
				TextRenderer.selectFont(3);
				final short shortAt2 = TextRenderer.getShortAt(GameState.textData, 318, 64 + GameState.level);
				final int stringWidth2 = TextRenderer.getStringWidth(GameState.textData, shortAt2);
				TextRenderer.drawText(g, GameState.textData, shortAt2, GameState.screenHeight / 2 - stringWidth2 / 2, y + height / 3 - 5, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0);
			// Bar fill scales progress 0..200 onto the barWidth-wide track, minus 2 for the border;
			// at progress 100 with barWidth = 60 the fill is 28.
			final int fill = GameState.progress * barWidth / 200 - 2;
			g.fillRect(barX, barY + 10, barWidth, 6);
			g.setColor(16711680);
			g.fillRect(barX + 1, barY + 10 + 1, fill, 4);
			// Progress climbs by step each call until it reaches 200, then wraps to 0; a zero step
			// leaves it frozen.
			if (GameState.progress < 200) {
				GameState.progress += step;
			} else {
				GameState.progress = 0;
			}
		}
		return GameState.progress;
	}

	/**
	 * A store whose slot byte is anything but -1 is closed and deleted, then recreated only when
	 * create is true; returns whether a store is open afterwards.
	 */
	public static boolean openStore(final boolean create) {
		final String name = "FG";
		if (GameState.saveStore == null) {
			GameState.saveStore = SaveStore.open(name, false);
			if (!GameState.saveStore.isOpen()) {
				GameState.saveStore = null;
			} else if (readSlot() != -1) {
				closeStore();
				SaveStore.delete(name);
				GameState.saveStore = null;
			}
		}
		if (GameState.saveStore == null && create) {
			GameState.saveStore = SaveStore.open(name, true);
			// Records 0, 1, 3 and 4 are created before any setter writes to them.
			GameState.saveStore.addRecord(0);
			GameState.saveStore.addRecord(1);
			GameState.saveStore.addRecord(3);
			GameState.saveStore.addRecord(4);
			// Slot byte -1 marks the store as usable on the next open.
			GameState.saveStore.setByte(0, (byte)(-1));
			GameState.saveStore.setBoolean(1, GameState.soundEnabled);
			GameState.saveStore.setByte(3, GameState.packedState);
			GameState.saveStore.setByte(4, GameState.packedFlags);
		}
		return GameState.saveStore != null;
	}

	public static void closeStore() {
		if (GameState.saveStore != null && GameState.saveStore.isOpen()) {
			GameState.saveStore.close();
		}
	}

	public static void resetState() {
		GameState.packedState = 0;
		GameState.packedFlags = 0;
		GameState.chosenHero = -1;
		unpackState();
		saveState();
	}

	public static boolean isFresh() {
		return GameState.packedState == 0;
	}

	public static void saveState() {
		writeSound();
		writeState();
	}

	/**
	 * packedState keeps the level in the low 5 bits and world + 1 in the top 3; a level of 32
	 * or more would spill into the world bits.
	 */
	private static void writeState() {
		GameState.packedState = 0;
		GameState.packedState = (byte)GameState.level;
		if (GameState.world != -1) {
			GameState.packedState |= (byte)(GameState.world + 1 << 5);
		}
		// Only the flag bits 0-4 survive; the top 3 bits are rewritten with heroInUse + 1, so -1
		// stores as 0.
		GameState.packedFlags &= 31;
		// Needs saveStore open; writeState and writeSound dereference it without a check.
		GameState.packedFlags |= (byte)(GameState.heroInUse + 1 << 5);
		GameState.saveStore.setByte(3, GameState.packedState);
		GameState.saveStore.setByte(4, GameState.packedFlags);
	}

	private static void writeSound() {
		GameState.saveStore.setBoolean(1, GameState.soundEnabled);
	}

	public static void loadState() {
		GameState.soundEnabled = GameState.saveStore.getBoolean(1);
		GameState.packedState = GameState.saveStore.getByte(3);
		GameState.packedFlags = GameState.saveStore.getByte(4);
		unpackState();
	}

	private static byte readSlot() {
		return GameState.saveStore.getByte(0);
	}

	// Low 5 bits hold the level / flag bits, the top 3 bits hold a world or hero index plus one.
	private static void unpackState() {
		GameState.level = (GameState.packedState & 31);
		// Top bits of 0 decode back to -1, meaning none.
		GameState.world = ((GameState.packedState & 0xE0) >>> 5) - 1;
		GameState.heroInUse = (byte)(((GameState.packedFlags & 0xE0) >>> 5) - 1);
	}

	public static boolean hasAnyFlag() {
		return (GameState.packedFlags & 0x1F) != 0x0;
	}

	public static boolean hasFlag(final byte bit) {
		// countFlags only asks for bits 0-4, the positions that writeState keeps.
		return (GameState.packedFlags & 1 << bit) != 0x0;
	}

	public static int countFlags() {
		int count = 0;
		for (int i = 0; i < 5; ++i) {
			if (hasFlag((byte)i)) {
				++count;
			}
		}
		return count;
	}

	public static boolean isSoundOn() {
		return GameState.soundEnabled;
	}

	public static void toggleSound() {
		GameState.soundEnabled = !GameState.soundEnabled;
		writeSound();
		if (!GameState.soundEnabled) {
			// Turning sound off also stops whatever is playing; turning it on starts nothing.
			stopSound(0);
		}
	}

	/**
	 * Does nothing while locked. After level 11 the whole state resets instead of advancing.
	 */
	public static void advanceLevel(final boolean advance, final boolean keepHero) {
		if (!GameState.locked) {
			GameState.advance = advance;
			if (advance) {
				if (GameState.level == 11) {
					resetState();
					return;
				}
				++GameState.level;
				// Each even level sets the flag bit for the world just won and clears the world; a
				// world of -1 would shift by -1, which Java masks to bit 31 and the byte cast
				// then drops.
				if (GameState.level % 2 == 0) {
					GameState.packedFlags |= (byte)(1 << (GameState.lastWorld = GameState.world));
					GameState.world = -1;
				}
			}
			if (keepHero) {
				GameState.heroInUse = GameState.chosenHero;
			} else {
				GameState.heroInUse = -1;
			}
			writeState();
		}
	}

	public static final void initFonts() {
		// Both images are only probed, and a failure to load them is ignored.
		try {
			Image.createImage("/extCharset.png");
			Image.createImage("/extCharset2.png");
		}
		catch (Exception ex) {}
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 16744448, 0);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL, 8453888, 7);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL, 16711680, 8);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL, 0, 6);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16777215, 3);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16777215, 4);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 16711680, 10);
		TextRenderer.defineFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 65280, 11);
		TextRenderer.selectFont(0);
	}

	public static void playSound(final int soundId) {
		// Sound ids at or past soundCount are ignored, as is everything while sound is off.
		if (GameState.soundEnabled && soundId < GameState.soundCount) {
			GameState.sound.play(soundId);
		}
	}

	public static void stopSound(final int soundId) {
		GameState.sound.stop();
	}

	public static int columnOffset(final int col, final int row) {
		switch (row) {
			case 0: {
				// With row 0 only the column term counts; otherwise each row adds another half
				// tile, e.g. col 3, row 2 gives 24 + 12 = 36.
				return (col - 1) * GameState.halfTileWidth;
			}
			default: {
				return (col - 1) * GameState.halfTileWidth + (row - 1) * GameState.halfTileWidth;
			}
		}
	}

	public static int flipY(final int col, final int row) {
		// With the default 24 x 12 tiles, halfTileHeight is 6, so col 0, row 0 gives 72 - 42 = 30.
		return GameState.halfTileHeight * GameState.tileHeight - (col * GameState.halfTileHeight + (GameState.halfTileHeight - row) * GameState.halfTileHeight + 6);
	}
}
