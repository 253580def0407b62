import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the real Main in a headless MicroEmulator, presses the phone's keys and
 * records what a paint of the canvas draws.
 */
public class Phone extends Graphics {
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = '5';
    static final File HOME;
    static GameCanvas canvas;

    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts Main; rms "memory" gives a fresh record store, "file" keeps it in HOME across starts. */
    static GameCanvas start(String rms) throws Exception {
        if (canvas != null) {
            canvas.stopLoop();
        }
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "Main" });
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        waitUntil(() -> display.getCurrent() != null);
        canvas = (GameCanvas) display.getCurrent();
        return canvas;
    }

    /** Starts Main with a fresh record store, skips the splash and waits for the title. */
    static GameCanvas title() throws Exception {
        start("memory");
        skipToTitle();
        return canvas;
    }

    static void skipToTitle() throws Exception {
        waitFor(0);
        press(SELECT);
        waitFor(2);
    }

    /** From a fresh title, opens the main menu. */
    static GameCanvas menu() throws Exception {
        title();
        press(SELECT);
        waitFor(3);
        return canvas;
    }

    static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** The state of the canvas, or of its scene when a scene is given. */
    static int state(Object owner) {
        try {
            Field field = owner.getClass().getDeclaredField("currentState");
            field.setAccessible(true);
            return field.getInt(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int state() {
        return state(canvas);
    }

    static void waitFor(int wanted) throws Exception {
        waitUntil(() -> state() == wanted);
    }

    /** From a fresh start, plays the first level. */
    static GameScene play() throws Exception {
        title();
        return playRow(1);
    }

    /** Starts Main with a fresh record store holding record 1, written before the loading reads it. */
    static void titleWithRecord(byte[] record) throws Exception {
        start("memory");
        waitFor(0);
        new RecordStoreHelper("Game").saveRecord(1, record);
        skipToTitle();
    }

    /** Starts Main on a record store kept in HOME across starts, emptied first when fresh, and waits for the title. */
    static void titleOnFileStore(boolean fresh) throws Exception {
        if (fresh) {
            deleteAll(new File(HOME, ".microemulator"));
        }
        start("file");
        skipToTitle();
    }

    /** From the title, opens the menu and toggles the sound row. */
    static void toggleSound() throws Exception {
        press(SELECT);
        waitFor(3);
        press(DOWN);
        press(DOWN);
        press(SELECT);
    }

    /** From the title, opens the level list. */
    static void openLevelList() throws Exception {
        press(SELECT);
        waitFor(3);
        press(SELECT);
        waitFor(5);
    }

    /** From the title, starts the level on the given row of the list (1 is the first). */
    static GameScene playRow(int row) throws Exception {
        openLevelList();
        for (int i = 1; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(4);
        final GameScene scene = canvas.gameScene;
        waitUntil(() -> state(scene) == 40);
        return scene;
    }

    /** From the start, walks right over the three gems on row 2 to the exit. */
    static void takeGemsToTheExit() throws Exception {
        for (int i = 0; i < 5; i++) {
            move(RIGHT);
        }
        final Sprite exit = sprite(3525);
        waitUntil(() -> exit.state == 2);
        for (int i = 0; i < 3; i++) {
            move(RIGHT);
        }
    }

    static Sprite player() {
        return canvas.gameScene.level.sprites[canvas.gameScene.level.playerIndex];
    }

    /** The first sprite of a type in the running level. */
    static Sprite sprite(int typeId) {
        return sprite(canvas.gameScene.level, typeId);
    }

    static Sprite sprite(LevelLoader level, int typeId) {
        for (int i = 0; i < level.spriteTotal; i++) {
            if (level.sprites[i].typeId == typeId) {
                return level.sprites[i];
            }
        }
        return null;
    }

    /** Holds a key until the player turns or starts a step (or three ticks pass), then waits for the step's end. */
    static void move(int key) throws Exception {
        final Sprite player = player();
        int direction = player.direction;
        int state = player.state;
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 350;
        while (player.direction == direction && player.state == state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        waitUntil(() -> player.state != 1 && player.state != 2);
    }

    static void assertAt(int column, int row) {
        assertEquals("column", column, player().posX >> 4);
        assertEquals("row", row, player().posY >> 4);
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for about n ticks of the canvas. */
    static void ticks(int n) throws Exception {
        Thread.sleep(n * 100L + 50);
    }

    /** The strings that one paint of the canvas draws, in order. */
    static List<String> screen() {
        Phone graphics = new Phone();
        canvas.paint(graphics);
        return graphics.strings;
    }

    private final List<String> strings = new ArrayList<String>();

    public void drawString(String text, int x, int y, int anchor) {
        strings.add(text);
    }

    // The base Graphics only complains; a recording needs none of these.
    public void drawImage(Image image, int x, int y, int anchor) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void setColor(int color) {
    }

    public void setFont(Font font) {
    }
}
