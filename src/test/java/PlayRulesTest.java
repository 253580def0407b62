/*
 * The tests check LevelLoader, the paths in Sprite, GameScene.collides, and how lives and progress
 * are kept. Some tests load the shipped map03. Others load a level file written here with a
 * little-endian ByteBuffer into the test class folder, so LevelLoader finds it by name. The play
 * tests walk map03 with Phone's move helper, using the layout described in PlayTest. The record
 * tests seed record 1 through titleWithRecord and read it back afterwards.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that play rests on: the level data, paths, collisions, lives, the crumbling road and progress. */
public class PlayRulesTest extends Phone {

    @Test
    public void levelLoaderReadsLayersCellsSpritesAndPaths() throws Exception {
        start("memory");
        LevelLoader level = new LevelLoader("map03");
        assertEquals(12, level.width);
        assertEquals(10, level.height);
        assertEquals(16, level.tileWidth);
        assertEquals(1, level.layerCount);
        assertEquals("tiles", level.strings[0]);
        assertEquals("wall tile", 1, level.getTile(0, 1, 2));
        assertEquals("wall", 1, level.getCell(1, 2));
        assertEquals("hole", 2, level.getCell(3, 3));
        assertEquals(0, level.getCell(11, 9));
        // Path steps are stored as records in the same list as sprites, yet spriteTotal counts
        // only the 14 real sprites.
        assertEquals("path steps are not sprites", 14, level.spriteTotal);
        Sprite player = level.sprites[level.playerIndex];
        assertEquals(5224, player.typeId);
        assertEquals(4, player.speed);
        assertEquals("staydown", player.name);
        assertTrue(player.active);
        assertEquals(3525, level.sprites[level.exitIndex].typeId);
        Sprite enemy = sprite(level, 5621);
        assertEquals(4, enemy.pathLength);
        // A path stores each step as a direction followed by a count. The enemy goes in direction
        // 3 for 4, then in direction 1 for 4.
        assertArrayEquals(new int[] { 3, 4, 1, 4 }, Arrays.copyOf(enemy.path, 4));
        assertEquals("left", enemy.name);
        assertArrayEquals(new int[] { 1, 2, 3, 2 }, Arrays.copyOf(sprite(level, 9127).path, 4));
        assertEquals(0, sprite(level, 375).pathLength);
    }

    /**
     * Writes "oddmap.sce" beside the test classes: map03's size and tiles, an empty cell (-1) at
     * (0,0), the player, the exit, and an enemy on a five-step circuit A..E whose step A carries a
     * DWORD property that LevelLoader does not use.
     */
    private static void writeOddMap() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        // The header gives the pixel size 192 by 160, which is 12 by 16 and 10 by 16. It then
        // gives two tile sizes of 16, a short 0x61 and one layer.
        b.putInt(192).putInt(160).put((byte) 16).put((byte) 16).putShort((short) 0x61).putInt(1);
        text(b, "tiles");
        // The layer is declared as 12 by 10 cells, and its first cell (0,0) is set to -1.
        b.putInt(12).putInt(10).putShort((short) -1);
        // The other 119 two-byte cells are skipped, and so are a further 8 + 120 bytes, all left
        // as zeros.
        b.position(b.position() + 119 * 2 + 8 + 120);
        // The record count is 8: the three sprites plus the five steps A to E.
        b.putInt(8);
        // The player sits at pixel 32,32, which is tile (2,2) because 32 >> 4 = 2, and it faces
        // direction 2.
        spriteRecord(b, 5224, 32, 32, 2, 0);
        spriteRecord(b, 3525, 160, 32, 0, 0);
        spriteRecord(b, 5621, 96, 96, 1, 1);
        // This is the enemy's one property, which names "A" as the first step of its path.
        b.putShort((short) 3).putShort((short) 4806);
        text(b, "A");
        stepRecord(b, "A", 1, 1, "B", true);
        stepRecord(b, "B", 2, 1, "C", false);
        stepRecord(b, "C", 3, 2, "D", false);
        stepRecord(b, "D", 0, 1, "E", false);
        stepRecord(b, "E", 1, 1, "A", false);
        File file = new File(new File(Phone.class.getResource("Phone.class").toURI()).getParentFile(), "oddmap.sce");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array(), 0, b.position());
        }
    }

    /**
     * Each name field is a fixed 32 bytes, and the position jumps to the end of the field whatever
     * the name's length.
     */
    private static void text(ByteBuffer b, String text) {
        int end = b.position() + 32;
        b.put(text.getBytes()).position(end);
    }

    /**
     * A sprite record holds a 2-byte type, the x and y positions and a direction byte. 35 skipped
     * bytes follow, and then the property count.
     */
    private static void spriteRecord(ByteBuffer b, int type, int x, int y, int direction, int properties) {
        b.putShort((short) type).putInt(x).putInt(y).put((byte) direction).position(b.position() + 35);
        b.putInt(properties);
    }

    /**
     * The step record carries 2 properties, or 3 when the extra property is added. The count
     * property (2128) is one byte, and the next-step property (5421) names the step that follows.
     */
    private static void stepRecord(ByteBuffer b, String name, int direction, int count, String next, boolean unused) {
        b.putShort((short) 5327).position(b.position() + 8);
        b.put((byte) direction).position(b.position() + 3);
        text(b, name);
        b.putInt(unused ? 3 : 2);
        if (unused) {
            b.putShort((short) 2).putShort((short) 7777).putInt(0x01020304);
        }
        b.putShort((short) 0).putShort((short) 2128).put((byte) count);
        b.putShort((short) 3).putShort((short) 5421);
        text(b, next);
    }

    @Test
    public void aPathStepSkipsUnusedPropertiesAndACircuitMayPassFourSteps() throws Exception {
        start("memory");
        writeOddMap();
        Sprite enemy = sprite(new LevelLoader("oddmap"), 5621);
        // The five steps give 5 × 2 = 10 ints, one direction and count pair per step. Reading
        // stops when E points back to A.
        assertEquals(10, enemy.pathLength);
        assertArrayEquals(new int[] { 1, 1, 2, 1, 3, 2, 0, 1, 1, 1 }, Arrays.copyOf(enemy.path, 10));
    }

    @Test
    public void anEmptyMapCellDrawsNothing() throws Exception {
        writeOddMap();
        // The first level name is swapped for oddmap, and the finally block restores it so later
        // tests load map03 again.
        GameConstants.MAP_NAMES[0] = "oddmap";
        try {
            play();
            // The lives counter "x3" is drawn, which shows that the play field painted even with
            // the -1 cell.
            assertTrue(screen().contains("x3"));
        } finally {
            GameConstants.MAP_NAMES[0] = "map03";
        }
    }

    @Test
    public void advanceTurnsAtEachPathStep() throws Exception {
        start("memory");
        LevelLoader level = new LevelLoader("map03");
        Sprite enemy = sprite(level, 5621);
        Sprite stone = sprite(level, 9127);
        // Across 16 advances the enemy holds direction 3 and the stone holds direction 1, and the
        // stone's frame always stays inside its frame count.
        for (int i = 0; i < 16; i++) {
            assertEquals(3, enemy.direction);
            assertEquals(1, stone.direction);
            enemy.advance();
            stone.advance();
            assertTrue(stone.frame < stone.frameCount);
        }
        // The enemy moves 64 pixels left, from 104 to 40, and then turns. The stone moves only 32
        // pixels right, from 56 to 88.
        assertEquals("four cycles of four moves", 104 - 64, enemy.posX);
        assertEquals(1, enemy.direction);
        assertEquals("right", enemy.name);
        assertEquals(56 + 32, stone.posX);
        assertEquals(3, stone.direction);
        assertEquals("a platform keeps its animation", "stay", stone.name);
        Sprite gem = sprite(level, 375);
        int x = gem.posX;
        gem.advance();
        assertEquals("no path, no move", x, gem.posX);
    }

    @Test
    public void collidesTellsApartTouchingOverlapAndCentresInside() throws Exception {
        GameScene scene = new GameScene(title());
        assertEquals(0, scene.collides(new int[] { 0, 0, 16, 16 }, null));
        // The argument is the box x, y, width, height. Null, boxes whose edges only touch and
        // separate boxes all give 0.
        assertEquals("edges only touch", 0, scene.collides(new int[] { 0, 0, 16, 16 }, new int[] { 16, 0, 16, 16 }));
        assertEquals(0, scene.collides(new int[] { 0, 0, 16, 16 }, new int[] { 0, 40, 16, 16 }));
        // With the box at 12,4 the two overlap by 4 pixels across, but its centre (20,12) lies
        // outside the first box, so the result is 1.
        assertEquals(1, scene.collides(new int[] { 0, 0, 16, 16 }, new int[] { 12, 4, 16, 16 }));
        // With the box at 4,4 its centre (12,12) lies inside the first box, so the result is 2.
        assertEquals(2, scene.collides(new int[] { 0, 0, 16, 16 }, new int[] { 4, 4, 16, 16 }));
    }

    /**
     * From the start, facing down, the first RIGHT only turns and the second steps to (3,2). The
     * first DOWN then turns and the second steps into the hole at (3,3).
     */
    private static void intoTheHoleBesideTheStart() throws Exception {
        move(RIGHT);
        move(RIGHT);
        move(DOWN);
        move(DOWN);
    }

    @Test
    public void aHoleAndAnEnemyCostALifeAndTheLastLifeEndsTheGame() throws Exception {
        final GameScene scene = play();
        intoTheHoleBesideTheStart();
        waitUntil(() -> state(scene) == 41);
        // The player starts with 3 lives, so the hole leaves 2.
        assertEquals(2, scene.lives);
        waitUntil(() -> state(scene) == 40);
        assertAt(2, 2);
        // UP turns and then steps into row 1, where the enemy walks.
        move(UP);
        move(UP);
        waitUntil(() -> state(scene) == 41);
        assertEquals(1, scene.lives);
        waitUntil(() -> state(scene) == 40);
        assertAt(2, 2);
        intoTheHoleBesideTheStart();
        // The third loss reaches 0 lives and scene state 43, and the canvas falls back to the menu
        // state 3.
        waitUntil(() -> state(scene) == 43);
        assertEquals(0, scene.lives);
        waitFor(3);
        assertFalse("the game ended", GameCanvas.gameStarted);
        assertTrue(screen().contains("退出"));
    }

    @Test
    public void aCrumblingRoadCarriesThenDropsItsRiderAndFormsAgain() throws Exception {
        final GameScene scene = play();
        // FIVE moves two tiles in the facing direction, so three presses go from (2,2) to (2,8).
        // This passes the Life at (2,4), which raises the lives to 4.
        move(FIVE);
        move(FIVE);
        move(FIVE);
        move(RIGHT);
        move(RIGHT);
        final Sprite road = sprite(3497);
        assertEquals("rides", 3, player().state);
        assertEquals("stay1", road.name);
        waitUntil(() -> road.state == -1);
        waitUntil(() -> state(scene) == 41);
        // The fall takes the lives from 4 down to 3.
        assertEquals("the rider fell", 3, scene.lives);
        long gone = System.currentTimeMillis();
        waitUntil(() -> road.state == 2);
        // With a tick of about 100 ms, 2900 ms matches 30 ticks, with some slack.
        assertTrue("hidden for 30 ticks", System.currentTimeMillis() - gone >= 2900);
        waitUntil(() -> road.state == 0);
        assertEquals("stay", road.name);
    }

    @Test
    public void progressKeepsTheHighestLevelReached() throws Exception {
        titleWithRecord(new byte[] { 1, 4 });
        final GameScene scene = playRow(1);
        takeGemsToTheExit();
        // Reaching the exit only puts scene state 42 and levelIndex 1. The second byte stays 4 and
        // is not lowered to 2.
        waitUntil(() -> state(scene) == 42);
        assertEquals(1, scene.levelIndex);
        ticks(2);
        assertArrayEquals(new byte[] { 1, 4 }, new RecordStoreHelper("Game").loadRecord(1));
    }

    @Test
    public void finishingTheFourthLevelEndsTheGame() throws Exception {
        titleWithRecord(new byte[] { 1, 4 });
        // Row 4 takes three DOWN presses. levelIndex counts from zero, so it is 3.
        final GameScene scene = playRow(4);
        assertEquals(3, scene.levelIndex);
        takeGemsToTheExit();
        waitUntil(() -> state(scene) == 43);
        waitFor(3);
        assertFalse(GameCanvas.gameStarted);
    }
}
