/*
 * The tests play the first level through the real Main, with Phone's move helper, which holds a
 * key until the player turns or starts a step. The class comment's layout says where each move
 * should land. Each step is checked against GameScene's counters (lives, coins, keys, inputFlags)
 * and against the state and name of the sprites nearby. A scene counts as playing once its own
 * state reaches 40, which is the state playRow waits for.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Play, through the real Main: the level card, moves, items, lives, the exit and music. The level: the
 * player starts on tile (2,2) facing down, a wall on (1,2), gems on (4..6,2), the exit on (10,2), an enemy
 * walking row 1 over columns 2..6, Life, gold, Torch, Bone, SavePoint and DiCi on (2..7,4), a hole on
 * (3,3), holes on (3..5,6) that a platform crosses, and a crumbling road on the hole (3,8).
 */
public class PlayTest extends Phone {

    @Test
    public void startingALevelShowsItsCardAndTheWipeThenPlay() throws Exception {
        title();
        openLevelList();
        press(SELECT);
        waitFor(4);
        final GameScene scene = canvas.gameScene;
        assertTrue(GameCanvas.gameStarted);
        // The card shows the level title and the loading text first.
        waitUntil(() -> screen().equals(Arrays.asList("第 一 关", "读取游戏")));
        // While timer is between 1 and 8, the wipe is still running but the play field already
        // paints underneath it.
        waitUntil(() -> scene.timer < 9 && scene.timer > 0);
        assertTrue("the play field shows under the wipe", screen().contains("x3"));
        waitUntil(() -> state(scene) == 40);
        assertEquals(0, scene.levelIndex);
        assertAt(2, 2);
        assertEquals("staydown", player().name);
    }

    @Test
    public void newGameWhileOneRunsAsksFirst() throws Exception {
        GameScene first = play();
        press(SELECT);
        waitFor(3);
        // From the in-game menu, SELECT on the new game row opens the list, and SELECT on row 1
        // asks for confirmation (state 9) because a game is running.
        press(SELECT);
        waitFor(5);
        press(SELECT);
        waitFor(9);
        assertTrue(screen().contains("结束当前游戏？"));
        press(SELECT);
        waitFor(3);
        assertSame("否 keeps the game", first, canvas.gameScene);
        press(SELECT);
        waitFor(5);
        press(SELECT);
        waitFor(9);
        // RIGHT moves the choice to 是, and SELECT then builds a new GameScene.
        press(RIGHT);
        press(SELECT);
        waitFor(4);
        assertNotSame("是 starts a new one", first, canvas.gameScene);
        waitUntil(() -> state(canvas.gameScene) == 40);
    }

    @Test
    public void arrowsTurnThenStepAndWallsEdgesAndTheViewHoldThePlayer() throws Exception {
        GameScene scene = play();
        // At the start the player faces down. The first RIGHT only turns, and the second steps to
        // (3,2).
        move(RIGHT);
        assertEquals(1, player().direction);
        assertAt(2, 2);
        move(RIGHT);
        assertAt(3, 2);
        move(LEFT);
        move(LEFT);
        assertAt(2, 2);
        // A third LEFT from (2,2) is blocked by the wall at (1,2).
        move(LEFT);
        assertAt(2, 2);
        move(DOWN);
        // DOWN turns the player, and FIVE then moves two rows, from (2,2) to (2,4).
        move(FIVE);
        assertAt(2, 4);
        move(FIVE);
        move(FIVE);
        // FIVE goes from 4 to 6, FIVE again from 6 to 8, and DOWN from 8 to 9. Row 9 is the last
        // of the 10, so the further DOWN and FIVE leave the player where it is.
        move(DOWN);
        assertAt(2, 9);
        move(DOWN);
        assertAt(2, 9);
        move(FIVE);
        assertAt(2, 9);
        assertEquals("view clamped to the map's bottom", 32, field(scene, "scrollY"));
        assertEquals("view clamped to the map's left", 0, field(scene, "scrollX"));
        // "x4" is the lives after the Life at (2,4) is taken, and "x0" is the coins.
        assertTrue(screen().containsAll(Arrays.asList("x4", "x0")));
    }

    /**
     * The private int field is read by reflection, as Phone.state does.
     */
    static int field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    @Test
    public void itemsAreTakenOrTriggered() throws Exception {
        GameScene scene = play();
        // Two DOWN steps reach (2,4). The Life there raises the lives from 3 to 4 and takes its
        // sprite to state -1.
        move(DOWN);
        move(DOWN);
        assertEquals(4, scene.lives);
        assertEquals(-1, sprite(1098).state);
        // RIGHT turns and then steps to (3,4). Taking the gold there counts as a key.
        move(RIGHT);
        move(RIGHT);
        assertEquals(1, scene.keys);
        assertEquals(-1, sprite(1104).state);
        move(RIGHT);
        assertEquals("stay1", sprite(1006).name);
        move(RIGHT);
        waitUntil(() -> sprite(1106).state == 3);
        assertEquals("stay2", sprite(1106).name);
        // LEFT turns and then steps back to (4,4). UP turns and then steps to (4,3) and on to
        // (4,2), where the gem is.
        move(LEFT);
        move(LEFT);
        move(UP);
        move(UP);
        move(UP);
        assertEquals(1, scene.coins);
        assertEquals(-1, sprite(375).state);
        assertTrue(screen().containsAll(Arrays.asList("x4", "x1")));
    }

    @Test
    public void spikesCostALifeAndTheCheckpointSetsTheRespawn() throws Exception {
        final GameScene scene = play();
        move(DOWN);
        move(DOWN);
        // One turn and four steps reach the SavePoint at (6,4), which becomes the respawn point.
        for (int i = 0; i < 5; i++) {
            move(RIGHT);
        }
        assertAt(6, 4);
        assertEquals(1, sprite(3317).state);
        assertEquals("stay2", sprite(3317).name);
        move(RIGHT);
        waitUntil(() -> state(scene) == 41);
        // The next step onto the DiCi at (7,4) costs a life: 4 minus 1 gives 3. The player then
        // comes back at (6,4), facing down.
        assertEquals(3, scene.lives);
        waitUntil(() -> state(scene) == 40);
        assertAt(6, 4);
        assertEquals("faces down", 2, player().direction);
        assertEquals("staydown", player().name);
    }

    @Test
    public void aMovingPlatformCarriesThePlayerAcrossTheHoles() throws Exception {
        GameScene scene = play();
        move(FIVE);
        move(FIVE);
        move(RIGHT);
        assertAt(2, 6);
        final Sprite stone = sprite(9127);
        // The wait ends when the stone is moving left (direction 3) and sits within pixels 60 to
        // 66, so the next step to the right lands on it.
        waitUntil(() -> stone.direction == 3 && stone.posX >= 60 && stone.posX <= 66);
        move(RIGHT);
        assertEquals("rides", 3, player().state);
        waitUntil(() -> stone.posX == 88);
        // Riding carries the player with the stone to pixel 88, which is column 5 because 88 >> 4
        // = 5.
        assertEquals(88, player().posX);
        move(RIGHT);
        assertAt(6, 6);
        assertEquals(0, player().state);
        assertEquals(4, scene.lives);
        assertEquals(40, state(scene));
    }

    @Test
    public void threeGemsOpenTheExitWhichLeadsToTheNextLevelAndIsSaved() throws Exception {
        // The file store is emptied first, so the record after the restart comes only from this
        // run.
        titleOnFileStore(true);
        final GameScene scene = playRow(1);
        final Sprite exit = sprite(3525);
        // One turn and three steps reach (5,2), which takes the gems at (4,2) and (5,2).
        for (int i = 0; i < 4; i++) {
            move(RIGHT);
        }
        assertEquals(2, scene.coins);
        assertEquals("closed", 1, scene.level.getCell(10, 2));
        // The third gem at (6,2) opens the exit cell, which changes from 1 to 0.
        move(RIGHT);
        assertEquals(3, scene.coins);
        assertEquals("open", 0, scene.level.getCell(10, 2));
        waitUntil(() -> exit.state == 2);
        for (int i = 0; i < 3; i++) {
            move(RIGHT);
        }
        waitUntil(() -> state(scene) == 42);
        waitUntil(() -> exit.state == 3 && exit.frame == 1);
        waitUntil(() -> screen().equals(Arrays.asList("第 二 关", "读取游戏")));
        waitUntil(() -> state(scene) == 40);
        assertEquals(1, scene.levelIndex);
        // The second byte rises to 2, so after a restart the list shows two rows.
        assertArrayEquals(new byte[] { 1, 2 }, new RecordStoreHelper("Game").loadRecord(1));
        titleOnFileStore(false);
        openLevelList();
        assertTrue(screen().containsAll(Arrays.asList("第 一 关", "第 二 关")));
    }

    @Test
    public void theMenuPausesTheGameAndHidingTheAppDoesTheSame() throws Exception {
        final GameScene scene = play();
        press(SELECT);
        waitFor(3);
        assertTrue(screen().contains("返回"));
        press(BACK);
        waitFor(4);
        assertSame(scene, canvas.gameScene);
        assertTrue(scene.resumed);
        // Holding RIGHT sets inputFlags to 2. hideNotify clears the flags, and after showNotify
        // the canvas is at the menu.
        canvas.keyPressed(RIGHT);
        assertEquals(2, scene.inputFlags);
        canvas.hideNotify();
        assertEquals("held keys dropped", 0, scene.inputFlags);
        canvas.showNotify();
        waitFor(3);
        canvas.keyReleased(RIGHT);
        press(BACK);
        waitFor(4);
        assertSame(scene, canvas.gameScene);
    }

    @Test
    public void musicPlaysInALevelStopsInTheMenuAndResumesUnlessSoundIsOff() throws Exception {
        play();
        // soundState is 1 in a level and 2 in the menu. It stays 0 when the level is resumed with
        // sound off.
        assertEquals("playing", 1, canvas.soundState);
        press(SELECT);
        waitFor(3);
        waitUntil(() -> canvas.soundState == 2);
        press(BACK);
        waitFor(4);
        waitUntil(() -> canvas.soundState == 1);
        toggleSound();
        assertFalse(canvas.musicOn);
        press(BACK);
        waitFor(4);
        ticks(3);
        assertEquals("never played", 0, canvas.soundState);
    }
}
