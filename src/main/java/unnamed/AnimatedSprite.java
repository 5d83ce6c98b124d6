/*
 * Loads a sprite's image set and header size by id through TextRenderer, then draws one frame per
 * call, clipped, offset by per-frame data and optionally rotated or flipped with Nokia
 * DirectGraphics. frameTimes holds pairs: a threshold and a frame index. draw reads the frame
 * index at the cursor, then calls advanceAnimation with GameCanvas.frameDelta to move the cursor,
 * so a timed animation needs setAnimation before drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
	private int spriteId;
	private int[] frameTimes;
	private int speed;
	private int elapsed;
	private int frameCursor;
	public Image[] frames;
	public int frameCount;
	public int currentFrame;

	public AnimatedSprite(final int spriteId) {
		this.loadFrames(spriteId);
	}

	/**
	 * Resizes and resets the frame and speed, but keeps frameTimes, the cursor and elapsed time.
	 */
	@Override
	public final void setSize(final int width, final int height) {
		super.setSize(width, height);
		this.currentFrame = 0;
		this.speed = 1;
	}

	private void loadFrames(final int spriteId) {
		final Image[] images = TextRenderer.getImages(spriteId);
		// Base size comes from bytes or shorts at offset 6 depending on the data format;
		// any other format leaves both as Integer.MIN_VALUE.
		final int entry = TextRenderer.getOffsetValue(2, spriteId);
		int baseWidth = Integer.MIN_VALUE;
		int baseHeight = Integer.MIN_VALUE;
		switch (TextRenderer.getDataFormat()) {
			case 0: {
				baseWidth = TextRenderer.getUnsignedByte(entry + 6);
				baseHeight = TextRenderer.getUnsignedByte(entry + 7);
				break;
			}
			case 1: {
				baseWidth = TextRenderer.getUnsignedShort(entry + 6);
				baseHeight = TextRenderer.getUnsignedShort(entry + 8);
				break;
			}
		}
		super.setSize(baseWidth, baseHeight);
		if (images != null) {
			this.spriteId = spriteId;
			this.setImages(images, true);
		} else {
			// A spriteId of -1 means no images were found; draw then skips transform decoding and
			// frames stays null, so nothing is drawn.
			this.spriteId = -1;
		}
		this.currentFrame = 0;
		this.speed = 1;
	}

	public final int centerX() {
		return this.x + this.width / 2;
	}

	public final int centerY() {
		return this.y + this.height / 2;
	}

	/**
	 * frameTimes must be non-null with an even length of at least 2, since advanceAnimation and
	 * draw index it in pairs.
	 */
	public final void setAnimation(final int[] frameTimes, final int speed) {
		this.speed = speed;
		this.frameTimes = frameTimes;
		this.resetAnimation();
	}

	private void resetAnimation() {
		this.elapsed = 0;
		this.frameCursor = 0;
	}

	/**
	 * elapsed is never cleared when the cursor moves, so each duration works as a running total.
	 * With frameTimes {100,0, 250,1}, the cursor moves to the second pair once elapsed reaches
	 * 100. At 250 the last pair is reached: with speed bit 0x2 set, the animation restarts,
	 * otherwise it stays on frame 1 and elapsed stops growing.
	 */
	public final void advanceAnimation(final int delta) {
		final int duration = this.frameTimes[this.frameCursor];
		if (this.elapsed >= duration) {
			if (this.frameTimes.length - this.frameCursor == 2) {
				if ((this.speed & 0x2) != 0x0) {
					this.resetAnimation();
				}
				return;
			}
			this.frameCursor += 2;
		}
		this.elapsed += delta;
	}

	private void setImages(final Image[] frames, final boolean onePerImage) {
		this.frames = frames;
		final int length = frames.length;
		// sheets is 1 only when onePerImage is false; each image then counts as a grid of width by
		// height cells.
		int sheets = 1;
		if (onePerImage) {
			sheets = 0;
		}
		this.frameCount = 0;
		// With onePerImage true, frameCount always ends as frames.length, whatever the loop counted.
		if (this.spriteId == -1) {
			for (int i = 0; i < length; ++i) {
				final Image image = frames[i];
				final int width = image.getWidth();
				final int height = image.getHeight();
				if (sheets != 0) {
					this.frameCount += (width / this.width) * (height / this.height);
				} else if (onePerImage) {
					++this.frameCount;
				}
			}
		}
		if (sheets != 0) {
			return;
		}
		if (onePerImage) {
			this.frameCount = frames.length;
		}
	}

	public final void draw(final Graphics graphics) {
		if (this.visible) {
			final int clipX = TextRenderer.getClipX(graphics);
			final int clipY = TextRenderer.getClipY(graphics);
			final int clipWidth = TextRenderer.getClipWidth();
			final int clipHeight = TextRenderer.getClipHeight();
			// The sprite is drawn only if its box touches the clip rectangle; edges are compared
			// inclusively on the left and top.
			if (this.x + this.width >= clipX && this.y + this.height >= clipY && this.x < clipX + clipWidth && this.y < clipY + clipHeight && this.frames != null) {
				if (this.frameTimes != null) {
					this.currentFrame = this.frameTimes[this.frameCursor + 1];
					this.advanceAnimation(GameCanvas.frameDelta);
				}
				int transformed = 0;
				int manipulation = 0;
				int copies = 1;
				// frameData points to a frame record: x offset byte, y offset byte, then a
				// transform byte.
				final int frameData = TextRenderer.getOffsetValue(50, TextRenderer.getShort(TextRenderer.getOffsetValue(2, this.spriteId) + 1) + this.currentFrame);
				if (this.spriteId != -1) {
					// Transform byte: bits 0-1 rotation in quarter turns, bit 2 horizontal flip, bit 3 vertical flip.
					final byte transform;
					if ((transform = TextRenderer.getByte(frameData + 2)) != 0) {
						transformed = 1;
					}
					if ((transform & 0x3) != 0x0) {
						// For example, transform 0x5 gives 90 degrees combined with
						// FLIP_HORIZONTAL.
						manipulation = (transform & 0x3) * 90;
					}
					if ((transform & 0x8) != 0x0) {
						manipulation |= DirectGraphics.FLIP_VERTICAL;
					}
					if ((transform & 0x4) != 0x0) {
						manipulation |= DirectGraphics.FLIP_HORIZONTAL;
					}
				}
				final int width = this.frames[this.currentFrame].getWidth();
				final int height = this.frames[this.currentFrame].getHeight();
				final byte frameX = TextRenderer.getByte(frameData);
				final byte frameY = TextRenderer.getByte(frameData + 1);
				// A nonzero byte that only sets unhandled bits yields manipulation == 0 and falls
				// back to plain drawImage.
				if (transformed != 0 && manipulation != 0) {
					while (copies > 0) {
						int drawX = frameX;
						int drawY = frameY;
						if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0x0) {
							// A flip mirrors the offset so the image keeps its margin from the
							// opposite edge. With width 32, frameX 4 and image width 20, drawX
							// becomes 8.
							drawX = this.width - frameX - width;
						}
						if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0x0) {
							drawY = this.height - frameY - height;
						}
						DirectUtils.getDirectGraphics(graphics).drawImage(this.frames[this.currentFrame], this.x + drawX, this.y + drawY, Graphics.TOP | Graphics.LEFT, manipulation);
						--copies;
					}
				} else {
					// Untransformed frames are drawn with the plain Graphics call at the raw
					// offsets.
					graphics.drawImage(this.frames[this.currentFrame], this.x + frameX, this.y + frameY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
