/*
 * Parses binary animation resources and draws their frames with javax.microedition.lcdui Graphics.
 * The constructor reads each resource named through spriteKeys fully into resourceData. readLevel
 * then walks that buffer with readPos and little-endian helpers, filling jagged arrays whose first
 * index is the resource's position in spriteKeys. A resource describes sprites (source rectangles
 * in one image), parts (lists of clips that place sprites at offsets) and animations (named lists
 * of part indices with a tick count). Images load once per distinct name after parsing, and
 * releaseResources nulls arrays that drawFrames and the getters read, so it must come after all
 * drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads ".anj" sprite animation data and the images it references, and draws
 * animation frames from them.
 */
public final class TileMapLoader {
    /**
     * One image per distinct image name, and nameIndexes maps a resource to its entry.
     */
    private Image[] images;
    ImageLoader imageLoader;
    private InputStream resourceStream;
    private int resourceLength;
    /**
     * Holds the whole content of the resource being parsed, with readPos as the cursor; both are
     * used only while the constructor runs.
     */
    private byte[] resourceData;
    private int readPos;
    private String currentResourceName;
    private int resourceCount;
    /**
     * Resource keys in load order: position i here is the first index of every per-resource array,
     * and indexOfKey maps a key back to it.
     */
    private short[] spriteKeys;
    private int nameCount;
    private String currentName;
    /**
     * Distinct image names, filled up to nameCount; the array is sized by resource count because
     * each resource adds at most one name.
     */
    private String[] names;
    private int[] nameIndexes;
    private int[] levelSpriteCounts;
    /**
     * Per resource and per sprite, the source rectangle in the image, with width stored as right
     * minus left and height as bottom minus top.
     */
    private int[][] spriteSrcX;
    private int[][] spriteSrcY;
    private int[][] spriteSrcW;
    private int[][] spriteSrcH;
    private int[] partCounts;
    private int[][] partX;
    private int[][] partY;
    private int[][] partW;
    private int[][] partH;
    private int[][] spriteXs;
    private int[][] spriteYs;
    private int[][] spriteWs;
    private int[][] spriteHs;
    /**
     * Per resource and per part, the offset added to the caller's position before each clip's own
     * offset.
     */
    private short[][] frameOffsetX;
    private short[][] frameOffsetY;
    private int[][] frameClipCounts;
    /**
     * Per resource, per part and per clip, the sprite to draw and its position relative to the
     * part offset.
     */
    private short[][][] clipSprites;
    private short[][][] clipX;
    private short[][][] clipY;
    private int[] animationCounts;
    private String[][] animationNames;
    private int[][] frameCounts;
    /**
     * Per resource and per animation, the part index shown at each frame.
     */
    private short[][][] frameParts;
    private byte[][] frameTicks;
    /**
     * Scratch values for the drawFrames loop.
     */
    private int currentPart;
    private int currentSprite;

    /**
     * resourceCount must not exceed spriteKeys.length, because key i is read for each i below
     * resourceCount.
     */
    public TileMapLoader(int resourceCount, short[] spriteKeys) {
        this.resourceCount = resourceCount;
        this.spriteKeys = spriteKeys;
        nameCount = 0;
        allocateArrays(resourceCount);
        for (int fileIndex = 0; fileIndex < resourceCount; fileIndex++) {
            currentResourceName = getSpriteName(spriteKeys[fileIndex]);
            try {
                // First pass counts the bytes, second pass reads them
                this.resourceStream = getClass().getResourceAsStream(
                        currentResourceName + ".anj");
                // The empty loop body leaves resourceLength equal to the number of bytes before
                // end of stream, which sizes resourceData exactly for the second read.
                for (resourceLength = 0; this.resourceStream.read() != -1; resourceLength++) {
                }
                this.resourceStream.close();
                this.resourceStream = getClass().getResourceAsStream(
                        currentResourceName + ".anj");
                resourceData = new byte[resourceLength];
                new DataInputStream(this.resourceStream).readFully(resourceData);
                this.resourceStream.close();
            } catch (IOException ioexception) {
                System.out.println("Resource() error:" + ioexception);
            }
            // Each resource is parsed from its own start.
            readPos = 0;
            readLevel(fileIndex);
            // The raw buffer is released after parsing, and only the parsed arrays are kept.
            resourceData = null;
        }
        // Images load only after every resource is parsed, so a name shared by several resources
        // is loaded once. names and imageLoader are dropped afterwards, so readLevel cannot add
        // names later.
        imageLoader = new ImageLoader();
        images = new Image[nameCount];
        for (int i = 0; i < nameCount; i++) {
            images[i] = imageLoader.loadImage(names[i]);
        }
        names = null;
        imageLoader = null;
    }

    public void releaseResources() {
        images = null;
        spriteSrcX = null;
        spriteSrcY = null;
        spriteSrcW = null;
        spriteSrcH = null;
        partX = null;
        partY = null;
        partW = null;
        frameOffsetX = null;
        spriteWs = null;
        spriteYs = null;
        partH = null;
        spriteHs = null;
        frameOffsetY = null;
        spriteXs = null;
        frameClipCounts = null;
        clipSprites = null;
        clipX = null;
        clipY = null;
        animationNames = null;
        frameCounts = null;
        frameParts = null;
        frameTicks = null;
    }

    private byte readByte() {
        return resourceData[readPos++];
    }

    // Little-endian 16-bit value
    private short readShort() {
        // (b + 256) & 0xff turns a signed byte into 0 to 255. Bytes 0x34, 0x12 give 0x1234 (4660),
        // while bytes 0xFF, 0xFF give 65535, which the cast turns into -1.
        return (short) ((((resourceData[readPos++] + 256) & 0xff)) + ((((resourceData[readPos++] + 256) & 0xff) << 8)));
    }

    // Little-endian 32-bit value
    private int readInt() {
        // The fourth byte shifted by 24 sets the sign bit, so four 0xFF bytes give -1, and 0x10,
        // 0x00, 0x00, 0x00 give 16.
        return ((resourceData[readPos++] + 256) & 0xff)
                + (((resourceData[readPos++] + 256) & 0xff) << 8)
                + (((resourceData[readPos++] + 256) & 0xff) << 16)
                + (((resourceData[readPos++] + 256) & 0xff) << 24);
    }

    // Zero-terminated string stored in a fixed 32-byte field
    private String readString() {
        // Always consumes 32 bytes. A zero at index length means length + 1 bytes were read and 31
        // - length are skipped, so "Gem" plus its zero reads 4 bytes and skips 28. Without a zero,
        // all 32 bytes form the string, decoded with the platform default encoding.
        byte[] chars = new byte[32];
        int length;
        for (length = 0; length < 32; length++) {
            chars[length] = readByte();
            if (chars[length] == 0) {
                readPos += 31 - length;
                break;
            }
        }
        return new String(chars, 0, length);
    }

    private String getSpriteName(short typeKey) {
        int keyIndex = 0;
        // Linear search of TILE_KEYS, where 19 is its length. Key 375 stops at index 1 and returns
        // SPRITE_KEYS[1]; an unknown key prints a message and returns null.
        while (typeKey != GameConstants.TILE_KEYS[keyIndex]) {
            keyIndex++;
            if (keyIndex == 19) {
                System.out.println("Type Key Error:" + typeKey + " doesn't exit!");
                return null;
            }
        }
        return GameConstants.SPRITE_KEYS[keyIndex];
    }

    private void allocateArrays(int count) {
        // Only the outer arrays are made here, and readLevel allocates each resource's inner
        // arrays once it has read their counts.
        nameIndexes = new int[count];
        names = new String[count];
        levelSpriteCounts = new int[count];
        spriteSrcX = new int[count][];
        spriteSrcY = new int[count][];
        spriteSrcW = new int[count][];
        spriteSrcH = new int[count][];
        partCounts = new int[count];
        partX = new int[count][];
        partY = new int[count][];
        partW = new int[count][];
        partH = new int[count][];
        spriteXs = new int[count][];
        spriteYs = new int[count][];
        spriteWs = new int[count][];
        spriteHs = new int[count][];
        frameOffsetX = new short[count][];
        frameOffsetY = new short[count][];
        frameClipCounts = new int[count][];
        clipSprites = new short[count][][];
        clipX = new short[count][][];
        clipY = new short[count][][];
        animationCounts = new int[count];
        animationNames = new String[count][];
        frameCounts = new int[count][];
        frameParts = new short[count][][];
        frameTicks = new byte[count][];
    }

    private void readLevel(int levelIndex) {
        // Resource layout: 32 skipped bytes, the 32-byte image name, 4 skipped bytes, then the
        // sprite, part and animation sections, each prefixed by an int count.
        readPos += 32;
        currentName = readString();
        nameIndexes[levelIndex] = 0;
        // Share one image among resources that name the same file
        if (nameCount != 0) {
            // Scans names from index 0; when nothing matches, the index stops at nameCount, the
            // next free slot. With names ["A"] and current name "B", the index reaches 1, names[1]
            // becomes "B" and nameCount becomes 2.
            while (!currentName.equals(names[nameIndexes[levelIndex]])) {
                nameIndexes[levelIndex]++;
                if (nameIndexes[levelIndex] == nameCount) {
                    break;
                }
            }
            if (nameIndexes[levelIndex] == nameCount) {
                names[nameIndexes[levelIndex]] = currentName;
                nameCount++;
            }
        } else {
            names[0] = currentName;
            nameCount++;
        }
        readPos += 4;
        levelSpriteCounts[levelIndex] = readInt();
        spriteSrcX[levelIndex] = new int[levelSpriteCounts[levelIndex]];
        spriteSrcY[levelIndex] = new int[levelSpriteCounts[levelIndex]];
        spriteSrcW[levelIndex] = new int[levelSpriteCounts[levelIndex]];
        spriteSrcH[levelIndex] = new int[levelSpriteCounts[levelIndex]];
        // Each sprite is four ints: left, top, right, bottom. For example, left 16 and right 48
        // give a width of 32.
        for (int spriteIndex = 0; spriteIndex < levelSpriteCounts[levelIndex]; spriteIndex++) {
            spriteSrcX[levelIndex][spriteIndex] = readInt();
            spriteSrcY[levelIndex][spriteIndex] = readInt();
            spriteSrcW[levelIndex][spriteIndex] = readInt()
                    - spriteSrcX[levelIndex][spriteIndex];
            spriteSrcH[levelIndex][spriteIndex] = readInt()
                    - spriteSrcY[levelIndex][spriteIndex];
        }
        partCounts[levelIndex] = readInt();
        frameOffsetX[levelIndex] = new short[partCounts[levelIndex]];
        frameOffsetY[levelIndex] = new short[partCounts[levelIndex]];
        partX[levelIndex] = new int[partCounts[levelIndex]];
        partY[levelIndex] = new int[partCounts[levelIndex]];
        partW[levelIndex] = new int[partCounts[levelIndex]];
        partH[levelIndex] = new int[partCounts[levelIndex]];
        spriteXs[levelIndex] = new int[partCounts[levelIndex]];
        spriteYs[levelIndex] = new int[partCounts[levelIndex]];
        spriteWs[levelIndex] = new int[partCounts[levelIndex]];
        spriteHs[levelIndex] = new int[partCounts[levelIndex]];
        frameClipCounts[levelIndex] = new int[partCounts[levelIndex]];
        clipSprites[levelIndex] = new short[partCounts[levelIndex]][];
        clipX[levelIndex] = new short[partCounts[levelIndex]][];
        clipY[levelIndex] = new short[partCounts[levelIndex]][];
        for (int partIndex = 0; partIndex < partCounts[levelIndex]; partIndex++) {
            // Each part record holds 32 skipped bytes, two shorts for the part offset, two
            // rectangles of four ints each, then an int clip count and the clips.
            readPos += 32;
            frameOffsetX[levelIndex][partIndex] = readShort();
            frameOffsetY[levelIndex][partIndex] = readShort();
            partX[levelIndex][partIndex] = readInt();
            partY[levelIndex][partIndex] = readInt();
            partW[levelIndex][partIndex] = readInt()
                    - partX[levelIndex][partIndex];
            partH[levelIndex][partIndex] = readInt()
                    - partY[levelIndex][partIndex];
            spriteXs[levelIndex][partIndex] = readInt();
            spriteYs[levelIndex][partIndex] = readInt();
            spriteWs[levelIndex][partIndex] = readInt()
                    - spriteXs[levelIndex][partIndex];
            spriteHs[levelIndex][partIndex] = readInt()
                    - spriteYs[levelIndex][partIndex];
            frameClipCounts[levelIndex][partIndex] = readInt();
            clipSprites[levelIndex][partIndex] = new short[frameClipCounts[levelIndex][partIndex]];
            clipX[levelIndex][partIndex] = new short[frameClipCounts[levelIndex][partIndex]];
            clipY[levelIndex][partIndex] = new short[frameClipCounts[levelIndex][partIndex]];
            for (int clipIndex = 0; clipIndex < frameClipCounts[levelIndex][partIndex]; clipIndex++) {
                clipSprites[levelIndex][partIndex][clipIndex] = readShort();
                clipX[levelIndex][partIndex][clipIndex] = readShort();
                clipY[levelIndex][partIndex][clipIndex] = readShort();
                // Each clip takes 8 bytes: three shorts for sprite, x and y, followed by 2 skipped
                // bytes.
                readPos += 2;
            }
        }
        animationCounts[levelIndex] = readInt();
        animationNames[levelIndex] = new String[animationCounts[levelIndex]];
        frameCounts[levelIndex] = new int[animationCounts[levelIndex]];
        frameParts[levelIndex] = new short[animationCounts[levelIndex]][];
        frameTicks[levelIndex] = new byte[animationCounts[levelIndex]];
        for (int animationIndex = 0; animationIndex < animationCounts[levelIndex]; animationIndex++) {
            animationNames[levelIndex][animationIndex] = readString();
            // The stored tick count is halved, rounding toward zero, with a floor of 1: 7 becomes
            // 3, while 1, 0 or any negative value becomes 1.
            frameTicks[levelIndex][animationIndex] = (byte) Math.max(1, readShort()
                    * 50 / 100);
            frameCounts[levelIndex][animationIndex] = readInt();
            frameParts[levelIndex][animationIndex] = new short[frameCounts[levelIndex][animationIndex]];
            for (int frameIndex = 0; frameIndex < frameCounts[levelIndex][animationIndex]; frameIndex++) {
                // Frame entries are part indices, which the getters and drawFrames resolve through
                // the per-part arrays.
                frameParts[levelIndex][animationIndex][frameIndex] = readShort();
            }
        }
    }

    public int indexOfKey(short key) {
        int keyIndex;
        // There is no bound check: key must be in spriteKeys, or the loop runs past the end and
        // throws ArrayIndexOutOfBoundsException. For repeated keys, the first match wins.
        for (keyIndex = 0; key != spriteKeys[keyIndex]; keyIndex++) {
            // intentionally empty
        }
        return keyIndex;
    }

    /**
     * name must be non-null and must name an entry of this file, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public int indexOfAnimation(int levelIndex, String name) {
        int animationIndex;
        // For repeated names, the first matching index is returned.
        for (animationIndex = 0; !name.equals(animationNames[levelIndex][animationIndex]); animationIndex++) {
            // intentionally empty
        }
        return animationIndex;
    }

    public short getFrameTicks(int levelIndex, int animationIndex) {
        return frameTicks[levelIndex][animationIndex];
    }

    public int getFrameCount(int levelIndex, int animationIndex) {
        return frameCounts[levelIndex][animationIndex];
    }

    public int getSpriteX(int levelIndex, int animationIndex, int frameIndex) {
        // Each getter resolves frameIndex to a part index through frameParts, then reads that
        // part's value: if frameParts[0][2][1] is 5, this returns spriteXs[0][5].
        return spriteXs[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getSpriteY(int levelIndex, int animationIndex, int frameIndex) {
        return spriteYs[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getSpriteW(int levelIndex, int animationIndex, int frameIndex) {
        return spriteWs[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getSpriteH(int levelIndex, int animationIndex, int frameIndex) {
        return spriteHs[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getPartX(int levelIndex, int animationIndex, int frameIndex) {
        // partX, partY, partW and partH hold the first rectangle read for each part; spriteXs and
        // its siblings hold the second.
        return partX[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getPartY(int levelIndex, int animationIndex, int frameIndex) {
        return partY[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getPartW(int levelIndex, int animationIndex, int frameIndex) {
        return partW[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public int getPartH(int levelIndex, int animationIndex, int frameIndex) {
        return partH[levelIndex][frameParts[levelIndex][animationIndex][frameIndex]];
    }

    public void drawFrames(Graphics graphics, int offsetX, int offsetY,
            int levelIndex, int animationIndex, int frameIndex) {
        // frameIndex picks one part of the animation. Each clip of that part draws one sprite.
        currentPart = frameParts[levelIndex][animationIndex][frameIndex];
        // Clips are drawn in order, so later clips paint over earlier ones where they overlap.
        for (int clipIndex = 0; clipIndex < frameClipCounts[levelIndex][currentPart]; clipIndex++) {
            currentSprite = clipSprites[levelIndex][currentPart][clipIndex];
            // The clip window has the sprite's size and sits at caller offset plus part offset
            // plus clip offset, so only that sprite's region of the image shows.
            graphics
                    .setClip(
                            offsetX + frameOffsetX[levelIndex][currentPart]
                                    + clipX[levelIndex][currentPart][clipIndex],
                            offsetY + frameOffsetY[levelIndex][currentPart]
                                    + clipY[levelIndex][currentPart][clipIndex],
                            spriteSrcW[levelIndex][currentSprite],
                            spriteSrcH[levelIndex][currentSprite]);
            // The whole image is drawn shifted back by the sprite's source x and y, which places
            // the source rectangle inside the window. For example, source x 16 with destination x
            // 15 draws the image at -1, so column 16 lands at 15. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT (16 + 4), and the last clip stays set on graphics after return.
            graphics
                    .drawImage(
                            images[nameIndexes[levelIndex]],
                            (offsetX + frameOffsetX[levelIndex][currentPart])
                                    + clipX[levelIndex][currentPart][clipIndex]
                                    - spriteSrcX[levelIndex][currentSprite],
                            (offsetY + frameOffsetY[levelIndex][currentPart])
                                    + clipY[levelIndex][currentPart][clipIndex]
                                    - spriteSrcY[levelIndex][currentSprite], 20);
        }
    }
}
