/*
 * Stand-in for the phone maker's graphics helper, which no registry serves: it wraps a MIDP 2.0
 * Graphics and does the rotated and flipped drawing with Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private static final int[] ROTATIONS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private DirectUtils() {}

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int quarters = (manipulation & 0x1FFF) / 90;
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                // A vertical flip is a horizontal flip turned half way round.
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    quarters += 2;
                }
                int transform = (mirror ? MIRRORED : ROTATIONS)[quarters & 3];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
