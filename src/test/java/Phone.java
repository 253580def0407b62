import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static int state() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("currentState");
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    static void waitFor(int wanted) throws Exception {
        waitUntil(() -> {
            try {
                return state() == wanted;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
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
}
