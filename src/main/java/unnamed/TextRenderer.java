/*
 * Holds the shared static state for a MIDP game's text, resources and images. Font slots and the
 * active font and color drive how zero-terminated byte strings are measured, wrapped in place and
 * drawn. Loaded resource blobs are addressed by packed ids, where bits 16–23 pick the blob and the
 * low 16 bits give the offset. `.ama` image blocks are sliced into cached Image arrays per image
 * set. The clip helpers share the cached clipWidth/clipHeight with the text drawer. Call setMidlet
 * before property or image-block loading, and call loadImageBlock before loadImages, since it
 * allocates the image cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text/font rendering, resource management, string handling, random number generation,
 * integer math utilities, and image loading. Utility class with static fields.
 */
public final class TextRenderer {
    /**
     * Set at most once through setMidlet; getPropertyOrDefault and loadImageBlock dereference it.
     */
    private static MIDlet midlet;

    /** Reusable buffer for clip state queries */
    private static int[] clipRect;
    /**
     * Cached clip size, written by setClipRect and updateScreenSize. Only the clip origin is
     * queried from Graphics; readClipState and drawTextAligned take the size from here.
     */
    private static int clipWidth;
    private static int clipHeight;

    /** Current text color (RGB) */
    private static int textColor;

    // --- Font state ---
    /** Number of font slots to support. */
    public static int FONT_SLOTS = 13;

    /** Currently selected font index (matches where `selectFont`/`drawText` look up font slots) */
    private static int fontIndex;
    /** True if current slot is drawn as an Image-based font */
    private static boolean imageFont;

    /** Active Font for rendering */
    private static Font font;
    /** Spacing (in pixels) between characters when drawing with an image font */
    private static int letterSpacing = 0;

    /** Per-slot stored font objects (Font or Image) */
    private static Object[] fonts = new Object[FONT_SLOTS];

    /** Per-slot RGB color to use when drawing text */
    private static int[] fontColors = new int[FONT_SLOTS];

    /** Per-Image-font char heights (height per font index) */
    private static byte[] imageFontHeights;

    /** Per-slot offsets into imageFontHeights */
    private static int[] imageFontOffsets = new int[FONT_SLOTS];

    // --- Resource-backed data ---
    /** Loaded resource blobs */
    public static byte[][] resources;

    /** Data format read from resource 0: 0 for byte sizes, 1 for short sizes */
    private static int dataFormat = Integer.MIN_VALUE;

    /** Raw image block data: [blockId][offset] */
    private static byte[][] imageBlocks;

    /** 2D image cache: images[resourceId][imageIndex] */
    private static Image[][] images;

    /** Shared state fields */
    public static int currentValue;
    public static int previousValue;
    public static int changeCounter;

    /** Random number generator */
    public static Random random;

    static {
        // Shared 4-int scratch filled by readClipState; each saveClipState call overwrites it.
        clipRect = new int[4];
        textColor = 0xffffff; // default white
        // -1 means no font slot has been selected yet.
        fontIndex = -1;
        // MIN_VALUE acts as the "never set" sentinel for both tracked values.
        currentValue = Integer.MIN_VALUE;
        previousValue = Integer.MIN_VALUE;
        changeCounter = 0;
        // Seeded from the clock, so sequences differ from run to run.
        random = new Random(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------------
    // MIDlet helpers
    // ---------------------------------------------------------------------

    public static void setMidlet(MIDlet value) {
        // Only the first non-null value is kept; a null argument leaves the field open for a later
        // call.
        if (midlet == null) {
            midlet = value;
        }
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static String getPropertyOrDefault(String key, String defaultValue) {
        String property;
        // Requires setMidlet to have run first, otherwise calling getAppProperty on a null midlet
        // throws NullPointerException.
        if ((property = midlet.getAppProperty(key)) != null) {
            return property;
        }
        return defaultValue;
    }

    // ---------------------------------------------------------------------
    // Basic integer helpers
    // ---------------------------------------------------------------------

    /**
     * Returns sign (-1, 0, 1)
     */
    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Positive remainder: always result in [0, modulus).
     */
    public static int positiveMod(int value, int modulus) {
        int result;
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up; -7 mod 3
        // gives -1 + 3 = 2. A zero modulus throws ArithmeticException.
        if ((result = value % modulus) < 0) {
            result += modulus;
        }
        return result;
    }

    /**
     * Save graphics translate + clip to an int array (6 ints).
     */
    public static void saveClipState(Graphics graphics, int[] out) {
        // Layout of out: [0..1] translation, [2..3] clip origin from Graphics, [4..5] the cached
        // clip size rather than the Graphics clip size. out needs at least six entries.
        out[0] = graphics.getTranslateX();
        out[1] = graphics.getTranslateY();
        readClipState(graphics, clipRect);
        out[2] = clipRect[0];
        out[3] = clipRect[1];
        out[4] = clipRect[2];
        out[5] = clipRect[3];
    }

    /**
     * Restore translate + clip from an int[6] cached earlier.
     */
    public static void restoreClipState(Graphics graphics, int[] in) {
        // MIDP translate is relative, so the current translation is subtracted; saved 10 with
        // current 4 translates by 6 to land exactly on 10. setClipRect then reclamps the clip to
        // the screen and refreshes the cached size.
        graphics.translate(in[0] - graphics.getTranslateX(), in[1] - graphics.getTranslateY());
        setClipRect(graphics, in[2], in[3], in[4], in[5]);
    }

    /** Update cached screen size. */
    public static void updateScreenSize() {
        // Resets the cached clip size to the full screen without touching any Graphics clip.
        clipWidth = GameCanvas.getScreenWidth();
        clipHeight = GameCanvas.getScreenHeight();
    }

    private static void readClipState(Graphics graphics, int[] out) {
        // The size entries come from the cache, so they reflect the last setClipRect or
        // updateScreenSize, not the Graphics clip.
        out[0] = graphics.getClipX();
        out[1] = graphics.getClipY();
        out[2] = clipWidth;
        out[3] = clipHeight;
    }

    public static int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    public static int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return clipWidth;
    }

    public static int getClipHeight() {
        return clipHeight;
    }

    /** Set clip rect, intersecting translate-adjusted screen rect. */
    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        // In translated coordinates the screen spans from minus the translation to that plus the
        // screen size. With translate (10,0) and a 240-wide screen, originX is -10 and maxX is
        // 230. A request at x=-20 with width 100 gives left -10 and w = 80 - (-10) = 90.
        int originX = -graphics.getTranslateX();
        int originY = -graphics.getTranslateY();
        int maxX = originX + GameCanvas.getScreenWidth();
        int maxY = originY + GameCanvas.getScreenHeight();

        int left = Math.max(x, originX);
        int top = Math.max(y, originY);
        int w = Math.min(x + width, maxX) - left;
        int h = Math.min(y + height, maxY) - top;

        // An empty intersection becomes a zero-size clip at the screen origin, so nothing draws
        // and the cached size is 0; drawTextAligned then sees bottom equal to clipY.
        if (w <= 0 || h <= 0) {
            left = originX;
            top = originY;
            w = 0;
            h = 0;
        }

        clipWidth = w;
        clipHeight = h;
        graphics.setClip(left, top, w, h);
    }

    // ---------------------------------------------------------------------
    // Font API
    // ---------------------------------------------------------------------

    /**
     * Define a system font (or reuse) at a given slot.
     * @param face Font.FACE_*
     * @param style Font.STYLE_*
     * @param size Font.SIZE_*
     * @param color RGB color
     * @param slot index in [0, FONT_SLOTS-1]
     */
    public static void defineFont(int face, int style, int size, int color, int slot) {
        // Makes the new font active at once, but leaves fontIndex and textColor unchanged; slot
        // outside the array throws ArrayIndexOutOfBoundsException.
        fonts[slot] = Font.getFont(face, style, size);
        fontColors[slot] = color;
        font = (Font) fonts[slot];
    }

    public static int getFontIndex() {
        return fontIndex;
    }

    /** Select font slot for drawing. */
    public static void selectFont(int index) {
        fontIndex = index;
        if (fontIndex != -1) {
            // A null slot fails instanceof, so it is treated as a system font and font becomes
            // null.
            imageFont = (fonts[index] instanceof Image);
        }
        // With index -1 nothing is selected: imageFont and the last font are kept as they were.
        if (fontIndex != -1 && !imageFont) {
            // For an image slot the active font and text color stay as they were.
            font = (Font) fonts[index];
            setTextColor(fontColors[index]);
        }
    }

    /** Returns font height (system or image-based). */
    public static int getFontHeight(int index) {
        boolean isImage = false;
        // Image slots read their height from imageFontHeights through the slot's offset; system
        // slots ask the Font.
        if (index != -1) {
            isImage = (fonts[index] instanceof Image);
        }
        if (!isImage) {
            return ((Font) fonts[index]).getHeight();
        }
        return imageFontHeights[imageFontOffsets[index]];
    }

    private static int getCharWidth(byte c) {
        // Masking maps bytes 0x80–0xFF to chars 128–255 instead of negative values.
        return font.charWidth((char) (c & 0xff));
    }

    private static void setTextColor(int color) {
        textColor = color;
    }

    private static int getStringLength(byte[] bytes, int offset) {
        int length = 0;
        // Counts bytes up to the first 0; the string must be zero-terminated inside the array or
        // indexing runs off the end.
        for (byte c = bytes[offset]; c != 0; c = bytes[offset]) {
            length++;
            offset++;
        }
        return length;
    }

    /** Compute text width (system font path). */
    public static int getStringWidth(byte[] bytes, int offset) {
        int length = getStringLength(bytes, offset);
        int width = 0;
        try {
            // Built with the platform's default encoding, so the width can differ from the
            // per-character sums that measureText and drawTextAligned use.
            String s = new String(bytes, offset, length);
            width = font.stringWidth(s);
        } catch (NullPointerException e) {
            // ignore
        }
        return width;
    }

    // ---------------------------------------------------------------------
    // Text measurement
    // ---------------------------------------------------------------------

    /**
     * Measure text extents. If fixedWidth is non-zero, width is forced to fixedWidth.
     * out[0] = max width, out[1] = total height
     */
    private static void measureText(byte[] bytes, int offset, int[] out, int fixedWidth) {
        out[0] = 0;
        out[1] = 0;

        int lineWidth = 0;
        int spacing = imageFont ? letterSpacing : 0;

        for (byte c = bytes[offset]; c != 0; c = bytes[offset]) {
            if (c == '\n' || c == '\r') {
                if (lineWidth > 0) {
                    out[0] = Math.max(out[0], lineWidth - spacing);
                    lineWidth = 0;
                }
                out[1] += getFontHeight(fontIndex);
            } else {
                lineWidth += getCharWidth(c) + spacing;
            }
            offset++;
        }

        // The last line counts only when it has characters, so a trailing newline adds no extra
        // height.
        if (lineWidth > 0) {
            out[0] = Math.max(out[0], lineWidth - spacing);
            out[1] += getFontHeight(fontIndex);
        }

        // Only the width is overridden; the measured height is kept.
        if (fixedWidth != 0) {
            out[0] = fixedWidth;
        }
    }

    public static void measureResourceText(int id, int[] out) {
        // Example id 0x0301A0 reads blob 3 from offset 0x1A0 (416).
        measureText(getResource((id & 0xff0000) >> 16), id & 0xffff, out, 0);
    }

    public static void measureResourceTextWrapped(int id, int[] out, int fixedWidth) {
        measureText(getResource((id & 0xff0000) >> 16), id & 0xffff, out, fixedWidth);
    }

    // ---------------------------------------------------------------------
    // Draw text
    // ---------------------------------------------------------------------

    /** Draw text without per-line alignment; returns number of lines. */
    public static int drawText(Graphics graphics, byte[] bytes, int offset, int x, int y, int align) {
        return drawTextAligned(graphics, bytes, offset, x, y, align, 0);
    }

    /**
     * Core text renderer with optional per-line alignment.
     * Returns number of lines drawn.
     */
    private static int drawTextAligned(Graphics graphics, byte[] bytes, int offset, int x, int y, int align, int width) {
        // The bottom edge uses the cached clip height. The loop stops once y passes it, and
        // characters are drawn only when their line reaches clipY, while x still advances for
        // skipped lines.
        int clipY = getClipY(graphics);
        int bottom = clipY + getClipHeight();
        int startX = x;
        // Nonzero at the start of each line, which triggers the look-ahead alignment measurement
        // when a box width is given.
        int lineStart = 1;
        int offsetX = 0;
        int lines = 1;
        int lineHeight = getFontHeight(fontIndex);
        int length = getStringLength(bytes, offset);

        graphics.setFont(font);
        graphics.setColor(textColor);

        for (int i = 0; i < length && y <= bottom; i++) {
            byte c = bytes[offset + i];

            // Per-line alignment (if width provided)
            if (width != 0 && lineStart != 0) {
                // Scans ahead to the line's end (CR, LF or terminator) summing character widths,
                // without letter spacing.
                int p = offset + i;
                byte ch = bytes[p];
                int lineWidth = 0;
                while (ch != '\n' && ch != '\r' && ch != 0) {
                    lineWidth += getCharWidth(ch);
                    p++;
                    ch = bytes[p];
                }

                lineStart = 0;
                // Keeps only bits 1, 4 and 8, the Graphics HCENTER, LEFT and RIGHT values; any
                // other combination falls to the default of no offset. With width 100 and a
                // 40-wide line, HCENTER gives 30 and RIGHT gives 60; a line wider than width gets
                // a negative offset.
                switch (align & 13) {
                    case 1:
                        offsetX = (width - lineWidth) / 2;
                        break;
                    case 4:
                        offsetX = 0;
                        break;
                    case 8:
                        offsetX = width - lineWidth;
                        break;
                    default:
                        offsetX = 0;
                        break;
                }
            }

            // CR and LF both start a new line and bump the returned count, so CRLF yields an empty
            // line.
            if (c == '\n' || c == '\r') {
                y += lineHeight;
                x = startX;
                lines++;
                lineStart = 1;
            } else {
                // Skips drawing characters whose line lies entirely above the clip top.
                if (y + lineHeight >= clipY) {
                    graphics.drawChar((char) (0xff & c), x + offsetX, y, Graphics.TOP | Graphics.LEFT);
                }
                x += getCharWidth(c);
            }
        }
        return lines;
    }

    public static int drawResourceText(Graphics graphics, int id, int x, int y, int align, int width) {
        // x is the left edge of a box of the given width; a width of 0 disables per-line
        // alignment.
        return drawTextAligned(graphics, resources[(id & 0xff0000) >> 16], id & 0xffff, x, y, align, width);
    }

    // ---------------------------------------------------------------------
    // Word wrapping
    // ---------------------------------------------------------------------

    /**
     * Inserts CR markers at wrap positions in bytes.
     * Returns the number of lines.
     */
    private static int wrapText(byte[] bytes, int offset, int maxWidth) {
        // Rewrites bytes in place. Existing CRs, the soft breaks of an earlier wrap, become
        // spaces, so rewrapping at a new width works, while LF stays a hard break. When a
        // character would not fit, or is an LF, it returns to the last space or newline, turns it
        // into CR (LF stays), and continues after it. Example with every char 5 wide and maxWidth
        // 25, "aa bb cc": the space at offset 5 would reach 30, so it becomes CR and the result is
        // 2 lines.
        int lineCount = 1;
        int lineWidth = 0;
        int lastSpace = -1;

        byte c;
        while ((c = bytes[offset]) != 0) {
            if (c == ' ') {
                lastSpace = offset;
            } else if (c == '\r') {
                lastSpace = offset;
                bytes[offset] = (byte) ' ';
                c = (byte) ' ';
            } else if (c == '\n') {
                lastSpace = offset;
            }

            int charWidth = getCharWidth(c);
            if (lineWidth + charWidth <= maxWidth && c != '\n') {
                lineWidth += charWidth;
                offset++;
            } else {
                if (lastSpace == -1) {
                    // A line with no space or newline wider than maxWidth stops wrapping; the rest
                    // is left as is and the count so far is returned.
                    break; // no break point on this line
                }
                offset = lastSpace;
                if (c != '\n') {
                    bytes[offset] = (byte) '\r';
                }
                offset++;
                lineCount++;
                lineWidth = 0;
                lastSpace = -1;
            }
        }
        return lineCount;
    }

    public static int wrapResourceText(int id, int maxWidth) {
        return wrapText(resources[(id & 0xff0000) >> 16], id & 0xffff, maxWidth);
    }

    // ---------------------------------------------------------------------
    // Bit reading (unpacks bits from stream into byte/short/int arrays)
    // ---------------------------------------------------------------------

    public static void readBitsToBytes(InputStream stream, byte[] bytes, int count, int bits) {
        readBitPacked(stream, 1, bytes, count, bits);
    }

    /**
     * Core bit unpacker.
     * kind: 1=byte, 2=short, 3=int
     */
    private static void readBitPacked(InputStream stream, int kind, Object data, int count, int bits) {
        // chunkCount bytes form a circular buffer: enough bytes to hold bits plus one for a
        // misaligned start. Values are read MSB-first. For bits=5, chunkCount is 2 and totalBits
        // 16. The first value is the top 5 bits of byte 0, and the second is bits 5–9 across bytes
        // 0 and 1 (shift 6). With at most four chunks the accumulator fits an int, which holds for
        // bits up to 24.
        int chunkCount = (bits + 7) / 8 + 1;
        int totalBits = 8 * chunkCount;

        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        switch (kind) {
            case 1: bytes = (byte[]) data; break;
            case 2: shorts = (short[]) data; break;
            case 3: ints = (int[]) data; break;
            // A kind other than 1, 2 or 3 returns without reading anything.
            default: return;
        }

        try {
            int mask = (1 << bits) - 1;
            int[] buffer = new int[chunkCount];
            int base = 0;
            int bitPos = 0;
            int bufBits = 0;

            for (int n = 0; n < count; n++) {
                // Advances the buffer start by the whole bytes consumed last time and drops them
                // from the count of buffered bits.
                base = (base + bitPos / 8) % chunkCount;
                bufBits -= 8 * (bitPos / 8);
                int bitOffset = bitPos % 8;

                for (; bufBits < bitOffset + bits; bufBits += 8) {
                    buffer[(base + bufBits / 8) % chunkCount] = stream.read();
                }

                int acc = 0;
                for (int k = 0; k < chunkCount; k++) {
                    acc = (acc << 8) + buffer[(base + k) % chunkCount];
                }

                // Shifts the wanted field down to bit 0 of the accumulator; the mask also clears
                // sign bits when 32 bits are in play.
                int value = (acc >> totalBits - bitOffset - bits) & mask;
                bitPos = (bitOffset + bits) % totalBits;

                try {
                    switch (kind) {
                        case 1: bytes[n] = (byte) value; break;
                        case 2: shorts[n] = (short) value; break;
                        case 3: ints[n] = value; break;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // swallow
                }
            }
        } catch (IOException ex) {
            // swallow
        }
    }

    // ---------------------------------------------------------------------
    // Resource loading helpers
    // ---------------------------------------------------------------------

    /** Allocate resources container if needed. */
    public static void initResources(int count) {
        if (resources == null) {
            resources = new byte[count][];
        }
    }

    /** Load a resource stream fully into byte[]. */
    private static byte[] loadResource(String name, int length) {
        // The lookup goes through the String class, so the name needs to be an absolute path
        // starting with '/'.
        InputStream in = name.getClass().getResourceAsStream(name);
        DataInputStream stream = new DataInputStream(in);
        byte[] data = null;
        try {
            // A length of -1 takes the size from a leading big-endian 4-byte int; the remaining
            // bytes are then copied one at a time.
            data = new byte[length == -1 ? stream.readInt() : length];
            int value = 0;
            int pos = 0;
            while (value != -1) {
                if ((value = in.read()) != -1) {
                    data[pos] = (byte) value;
                }
                pos++;
            }
        } catch (IOException ex) {
            // swallow
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                // ignore
            }
        }
        return data;
    }

    /** Ensure resources array has capacity and store loaded bytes at index. */
    public static void loadResourceAt(int index, String name) {
        // Grows to exactly index+1 entries, keeping the existing blobs.
        if (resources == null || resources.length <= index) {
            byte[][] prev = resources;
            resources = new byte[index + 1][];
            if (prev != null) {
                System.arraycopy(prev, 0, resources, 0, prev.length);
            }
        }
        // An already loaded index is never reloaded.
        if (resources[index] == null) {
            resources[index] = loadResource(name, -1);
        }
    }

    public static boolean isResourceLoaded(int index) {
        // An index beyond the array reports not loaded instead of throwing.
        if (index < resources.length && resources[index] != null) {
            return true;
        }
        return false;
    }

    public static final byte[] getResource(int index) {
        return resources[index];
    }

    /** Read signed byte indexed by packed resId (top byte=index of blob, low 16=offset). */
    public static final byte getByte(int id) {
        return resources[(id & 0xff0000) >> 16][id & 0xffff];
    }

    public static final int getUnsignedByte(int id) {
        return resources[(id & 0xff0000) >> 16][id & 0xffff] & 0xff;
    }

    public static final int getUnsignedShort(int id) {
        int block = (id & 0xff0000) >> 16;
        int offset = id & 0xffff;
        byte[] bytes;
        // Big-endian unsigned value in 0..65535; bytes 0x12, 0x34 give 0x1234 (4660).
        return ((bytes = resources[block])[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
    }

    /** Read the i-th signed short from packed blob at byte offset. */
    public static final short getShortAt(byte[] bytes, int offset, int index) {
        // index counts 2-byte entries from offset; offset 10 with index 3 reads bytes 16 and 17.
        int pos = offset + 2 * index;
        return (short) (((0xff & bytes[pos]) << 8) + (0xff & bytes[pos + 1]));
    }

    /** Read signed short at the resource blob/offset. */
    public static final short getShort(int id) {
        int block = (id & 0xff0000) >> 16;
        int offset = id & 0xffff;
        byte[] bytes = resources[block];
        // The cast keeps the sign, so bytes 0xFF, 0xFE give -2.
        return (short) ((0xff & bytes[offset]) << 8 | 0xff & bytes[offset + 1]);
    }

    /** Read relative offset item i (+base), returning combined offset. */
    public static final int getOffsetValue(int id, int index) {
        // Reads the index-th 16-bit table entry and ORs the blob bits back in, so the result is a
        // packed id into the same blob. With id 0x020000 and entry 3 holding 0x0040, index 3 gives
        // 0x020040.
        int base;
        int block = (base = id & 0xff0000) >> 16;
        int offset = id & 0xffff;
        byte[] bytes = resources[block];
        int pos = offset + 2 * index;
        return base + (((0xff & bytes[pos]) << 8) + (0xff & bytes[pos + 1]));
    }

    private static int getInt(byte[] bytes, int offset) {
        // Big-endian 32-bit read; a set top bit gives a negative int, which createImageAt relies
        // on.
        return (0xff & bytes[offset]) << 24
                | (0xff & bytes[offset + 1]) << 16
                | (0xff & bytes[offset + 2]) << 8
                | 0xff & bytes[offset + 3];
    }

    /** Copy string range into byte[] (optionally zero-terminated). */
    public static void copyString(String s, int srcStart, int count, byte[] dest, int destOffset, boolean terminate) {
        // Each char keeps only its low 8 bits. At most count chars are copied, fewer if the string
        // ends first, and a srcStart past the end copies none. With terminate, dest needs room for
        // one more byte after the copied ones.
        int min = Math.min(count, s.length() - srcStart);
        int i;
        for (i = 0; i < min; i++) {
            dest[destOffset + i] = (byte) s.charAt(srcStart + i);
        }
        if (terminate) {
            dest[destOffset + i] = 0;
        }
    }

    public static void copyStringZeroTerminated(String s, byte[] dest, int destOffset) {
        int length = s.length();
        int i;
        for (i = 0; i < length; i++) {
            // Chars are truncated to 8 bits, and dest needs length+1 bytes from destOffset for the
            // terminator.
            dest[destOffset + i] = (byte) s.charAt(i);
        }
        dest[destOffset + i] = 0;
    }

    // ---------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------

    /** The data format, an unsigned short read once from resource 0's first entry. */
    public static int getDataFormat() {
        // Loaded lazily from resource 0, which must be loaded by then. The MIN_VALUE sentinel can
        // never equal an unsigned short, so the value is read only once.
        if (dataFormat == Integer.MIN_VALUE) {
            dataFormat = getUnsignedShort(getOffsetValue(0, 0));
        }
        return dataFormat;
    }

    // ---------------------------------------------------------------------
    // Image blocks / images
    // ---------------------------------------------------------------------

    /**
     * Load an .ama blob into imageBlocks[blockId] at offset 0.
     */
    public static void loadImageBlock(int index) {
        InputStream in;
        // Grows to exactly index+1 slots while keeping the loaded blocks.
        if (imageBlocks == null) {
            imageBlocks = new byte[index + 1][];
        } else if (imageBlocks.length <= index) {
            byte[][] grown = new byte[index + 1][];
            for (int k = 0; k < imageBlocks.length; k++) {
                grown[k] = imageBlocks[k];
            }
            imageBlocks = grown;
            System.gc();
        }
        // A missing resource leaves in null and the slot stays null without any error.
        if (imageBlocks[index] == null) {
            in = getMidlet().getClass().getResourceAsStream(new StringBuffer().append("/res").append(index).append(".ama").toString());
            DataInputStream stream = new DataInputStream(in);
            try {
                if (in != null) {
                    // The leading int is the payload length and is not stored; offset tables
                    // inside the payload therefore start at byte 4 of the stored data.
                    int length = stream.readInt();
                    imageBlocks[index] = new byte[length];
                    int value = 0;
                    int pos = 0;
                    while (value != -1) {
                        if ((value = in.read()) != -1) {
                            imageBlocks[index][pos] = (byte) value;
                        }
                        pos++;
                    }
                    in.close();
                    System.gc();
                    // The image cache gets 70 sets on the first successful block load, so
                    // loadImages needs a prior loadImageBlock and set numbers below 70.
                    if (images == null) {
                        images = new Image[70][];
                    }
                }
            } catch (IOException ex) {
                // swallow
            }
        }
    }

    public static void unloadImageBlock(int index) {
        // Images already built from this block stay cached in images.
        imageBlocks[index] = null;
        System.gc();
    }

    /** Materialize all images from a packed image block for a given image set index. */
    public static void loadImages(int index) {
        // Resource 2 holds the set table. Each entry's byte 0 is the block id, bytes 3–4 are the
        // base entry in that block's offset table, and byte 5 is the image count. A set already
        // cached is not rebuilt.
        int entry = getOffsetValue(2, index);
        int block = getUnsignedByte(entry);
        int base = getUnsignedShort(entry + 3);
        int imageCount = getUnsignedByte(entry + 5);
        if (images[index] == null) {
            images[index] = new Image[imageCount];
            int k = 0;
            // Images are built in ascending order, so a reuse entry can only refer to a lower
            // index of the same set.
            while (k < imageCount) {
                loadImage(block, index, base, k++);
            }
        }
    }

    private static void loadImage(int block, int set, int base, int index) {
        images[set][index] = createImageAt(block, set, base, index);
    }

    /**
     * Create an image from block[base..], handling "reuse existing" (negative offsets pointing to prior entries).
     */
    private static Image createImageAt(int block, int set, int base, int index) {
        int offset;
        Image image;
        // Offset entries are 4-byte ints at 4 + 4*(base+index). A negative entry stores, in its
        // low 31 bits, the absolute entry number of an earlier image to share. With base 10,
        // 0x8000000C gives 12 - 10 = 2 and reuses images[set][2].
        if ((offset = getInt(imageBlocks[block], 4 + 4 * (base + index))) < 0) {
            int target = (0x7fffffff & offset) - base;
            image = images[set][target];
        } else {
            // The byte length runs to the next non-negative offset, so the last image needs a
            // following non-negative entry as its end marker.
            int end = findNextOffset(block, base, index + 1) - offset;
            image = Image.createImage(imageBlocks[block], offset, end);
        }
        return image;
    }

    private static int findNextOffset(int block, int start, int skip) {
        int pos = start + skip;
        int offset;
        // Skips reuse entries, which have no data of their own.
        for (offset = getInt(imageBlocks[block], 4 + 4 * pos); offset < 0; offset = getInt(imageBlocks[block], 4 + 4 * pos)) {
            pos++;
        }
        return offset;
    }

    public static Image getFirstImage(int set) {
        // Requires loadImages for this set first, otherwise the cache row is null.
        return images[set][0];
    }

    public static Image[] getImages(int set) {
        return images[set];
    }

    public static void unloadImages(int index) {
        images[index] = null;
        System.gc();
    }
    // ---------------------------------------------------------------------
    // Slot allocation
    // ---------------------------------------------------------------------

    /** Release a slot id. */
    public static void releaseSlot(int offset, int index) {
        // Only zeroes the slot's counter byte; images loaded for it stay cached.
        clearSlot(offset, index);
    }

    /** Attempt to allocate; returns true if full. */
    public static boolean isSlotUnavailable(int offset, int index) {
        int slot;
        // A result of 0 marks a first allocation with no images loaded. A positive result is the
        // position of a byte in resource 0 that names the image set to load.
        if ((slot = allocateSlot(offset, index)) > 0) {
            loadImages(resources[0][slot]);
        }
        // Both 0 and positive results count as available; only -1 reports unavailable.
        if (slot == -1) {
            return true;
        }
        return false;
    }

    private static void clearSlot(int offset, int index) {
        byte[] bytes;
        // The short table at offset in resource 0 gives, per index, the position of a counter
        // byte.
        short head = getShortAt(bytes = resources[0], offset, index);
        bytes[head] = 0;
    }

    /**
     * An empty counter stores index+1 and returns 0. Otherwise the counter picks the table entry
     * to try next, which is taken if its byte is non-negative. Example with the table at 100 and
     * index 2: head is the short at 104; the first call sets bytes[head]=3 and returns 0; the next
     * call reads the short at 106 and, if that byte is non-negative, sets the counter to 4 and
     * returns that position.
     */
    private static int allocateSlot(int offset, int index) {
        byte[] bytes;
        short head = getShortAt(bytes = resources[0], offset, index);
        byte count;
        if ((count = bytes[head]) == 0) {
            bytes[head] = (byte) (index + 1);
            return 0;
        }
        short next = getShortAt(bytes, offset, count);
        if (bytes[next] >= 0) {
            bytes[head]++;
            return next;
        }
        return -1;
    }

    // ---------------------------------------------------------------------
    // Tiny change tracker helpers
    // ---------------------------------------------------------------------

    public static boolean hasPendingChange() {
        // True while changeCounter is positive; setCurrentValue and commitValue set it to 2.
        if (changeCounter > 0) {
            return true;
        }
        return false;
    }

    public static int getCurrentValue() {
        return currentValue;
    }

    public static void setCurrentValue(int value) {
        // The counter is armed only when the value differs, but previous always shifts, so setting
        // the same value twice makes hasChanged false.
        if (value != currentValue) {
            changeCounter = 2;
        }
        previousValue = currentValue;
        currentValue = value;
    }

    public static void commitValue() {
        // Makes hasChanged false while still arming the pending-change counter.
        previousValue = currentValue;
        changeCounter = 2;
    }

    public static boolean hasChanged() {
        if (currentValue != previousValue) {
            return true;
        }
        return false;
    }
}
