package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames come from TextRenderer data, and frameTimes is read as pairs of (duration, frame index).
 */
public final class AnimatedSprite extends Sprite {
	private int spriteId;
	private int[] frameTimes;
	private int speed;
	private int elapsed;
	private int frameCursor;
	public Image[] frames;
	public int frameCount;
	public int currentFrame;

	public AnimatedSprite(final int n) {
		this.loadFrames(n);
	}

	@Override
	public final void setSize(final int n, final int n2) {
		super.setSize(n, n2);
		this.currentFrame = 0;
		this.speed = 1;
	}

	private void loadFrames(final int n) {
		final Image[] images = TextRenderer.getImages(n);
		// Base size comes from bytes or shorts at offset 6 depending on the cached data format;
		// any other format leaves both as Integer.MIN_VALUE.
		final int offsetValue = TextRenderer.getOffsetValue(2, n);
		int unsignedByte = Integer.MIN_VALUE;
		int unsignedByte2 = Integer.MIN_VALUE;
		switch (TextRenderer.getCachedValue()) {
			case 0: {
				unsignedByte = TextRenderer.getUnsignedByte(offsetValue + 6);
				unsignedByte2 = TextRenderer.getUnsignedByte(offsetValue + 7);
				break;
			}
			case 1: {
				unsignedByte = TextRenderer.getUnsignedShort(offsetValue + 6);
				unsignedByte2 = TextRenderer.getUnsignedShort(offsetValue + 8);
				break;
			}
		}
		// Size is placed before setImages, because the per-frame count there divides by width and
		// height.
		super.setSize(unsignedByte, unsignedByte2);
		if (images != null) {
			this.spriteId = n;
			this.setImages(images, true);
		} else {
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

	public final void setAnimation(final int[] frameTimes, final int speed) {
		this.speed = speed;
		this.frameTimes = frameTimes;
		this.resetAnimation();
	}

	private void resetAnimation() {
		this.elapsed = 0;
		this.frameCursor = 0;
	}

	public final void advanceAnimation(final int n) {
		// Triggers at least one step past the current pair's duration and never drops leftover
		// time, so long gaps still move only one pair per call.
		final int n2 = this.frameTimes[this.frameCursor];
		if (this.elapsed >= n2) {
			// At the last pair the animation stops unless speed bit 2 is set, in which case it
			// loops from the start.
			if (this.frameTimes.length - this.frameCursor == 2) {
				if ((this.speed & 0x2) != 0x0) {
					this.resetAnimation();
				}
				return;
			}
			this.frameCursor += 2;
		}
		this.elapsed += n;
	}

	private void setImages(final Image[] frames, final boolean b) {
		this.frames = frames;
		final int length = frames.length;
		int n = 1;
		if (b) {
			n = 0;
		}
		this.frameCount = 0;
		// With b true, frameCount always ends as frames.length, whatever the loop counted.
		if (this.spriteId == -1) {
			for (int i = 0; i < length; ++i) {
				final Image image = frames[i];
				final int width = image.getWidth();
				final int height = image.getHeight();
				if (n != 0) {
					this.frameCount += (width / this.width) * (height / this.height);
				} else if (b) {
					++this.frameCount;
				}
			}
		}
		if (n != 0) {
			return;
		}
		if (b) {
			this.frameCount = frames.length;
		}
	}

	public final void draw(final Graphics graphics) {
		if (this.visible) {
			final int clipX = TextRenderer.getClipX(graphics);
			final int clipY = TextRenderer.getClipY(graphics);
			final int clipWidth = TextRenderer.getClipWidth();
			final int clipHeight = TextRenderer.getClipHeight();
			// Drawing is skipped when the sprite lies wholly outside the clip rectangle or has no
			// frames.
			if (this.x + this.width >= clipX && this.y + this.height >= clipY && this.x < clipX + clipWidth && this.y < clipY + clipHeight && this.frames != null) {
				if (this.frameTimes != null) {
					this.currentFrame = this.frameTimes[this.frameCursor + 1];
					this.advanceAnimation(GameCanvas.frameDelta);
				}
				int n6 = 0;
				int n7 = 0;
				int n8 = 1;
				final int offsetValue;
				// Per-frame data holds an x offset, a y offset and a transform byte, in that
				// order.
				final int offsetValue2 = TextRenderer.getOffsetValue(50, TextRenderer.getShort((offsetValue = TextRenderer.getOffsetValue(2, this.spriteId)) + 1) + this.currentFrame);
				if (this.spriteId != -1) {
					// Transform byte: bits 0-1 rotation in quarter turns, bit 2 horizontal flip, bit 3 vertical flip.
					final byte byte1;
					if ((byte1 = TextRenderer.getByte(offsetValue2 + 2)) != 0) {
						n6 = 1;
					}
					if ((byte1 & 0x3) != 0x0) {
						// DirectGraphics takes rotation in degrees, so quarter turns 1-3 become
						// 90, 180 and 270.
						n7 = (byte1 & 0x3) * 90;
					}
					if ((byte1 & 0x8) != 0x0) {
						n7 |= 0x4000;
					}
					if ((byte1 & 0x4) != 0x0) {
						n7 |= 0x2000;
					}
				}
				final int width = this.frames[this.currentFrame].getWidth();
				final int height = this.frames[this.currentFrame].getHeight();
				final byte byte2 = TextRenderer.getByte(offsetValue2);
				final byte byte3 = TextRenderer.getByte(offsetValue2 + 1);
				// A nonzero byte that only sets unhandled bits yields n7 == 0 and falls back to
				// plain drawImage.
				if (n6 != 0 && n7 != 0) {
					while (n8 > 0) {
						int n9 = byte2;
						int n10 = byte3;
						if ((n7 & 0x2000) != 0x0) {
							// When flipped, the offset is mirrored inside the sprite box so the
							// frame stays in the same area.
							n9 = this.width - byte2 - width;
						}
						if ((n7 & 0x4000) != 0x0) {
							n10 = this.height - byte3 - height;
						}
						DirectUtils.getDirectGraphics(graphics).drawImage(this.frames[this.currentFrame], this.x + n9 - 0, this.y + n10 - 0, 20, n7);
						--n8;
					}
				} else {
					graphics.drawImage(this.frames[this.currentFrame], this.x - 0 + byte2, this.y - 0 + byte3, 20);
				}
			}
		}
	}
}
