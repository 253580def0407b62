/*
 * The tests drive the real Main through Phone's helpers, pressing keys and then checking
 * GameCanvas fields and the strings that one paint draws. waitFor blocks until the canvas reaches
 * a given state number: 0 is the splash, 2 the title, 3 the menu, 5 the level list, 7 the help, 8
 * the about screen, 9 the confirm dialog and 10 the thanks screen. Record 1 of the "Game" store
 * holds two bytes. The first byte follows musicOn. The second byte counts the rows the level list
 * shows.
 */
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The start, the menu, its screens and the level list, through the real Main in a headless MicroEmulator. */
public class MenuScreensTest extends Phone {

    /**
     * A new helper reads record 1 from the "Game" store each time, so every check sees what the
     * game last wrote.
     */
    private static byte[] record1() {
        return new RecordStoreHelper("Game").loadRecord(1);
    }

    @Test
    public void startShowsBothLogosThenLoadsAndWritesTheFirstRecord() throws Exception {
        start("memory");
        waitFor(0);
        final Image logo1 = GameCanvas.mainImage;
        assertNotNull(logo1);
        // mainImage is compared by identity, so the wait ends once the second logo has replaced
        // the first.
        waitUntil(() -> GameCanvas.mainImage != logo1);
        assertNotNull("Logo2 follows Logo1", GameCanvas.mainImage);
        assertEquals(0, state());
        press(FIVE);
        // Four ticks give the canvas about 450 ms to finish loading after the splash is skipped.
        ticks(4);
        assertEquals("any key skips the rest of the splash", 2, state());
        assertEquals(100, canvas.loadPercent);
        // The first byte 1 matches musicOn being true. The second byte 1 matches the single level
        // row that a fresh store unlocks.
        assertArrayEquals(new byte[] { 1, 1 }, record1());
        assertTrue(canvas.musicOn);
        assertNotNull(GameCanvas.mainImage);
        assertNotNull(GameCanvas.iconImage);
    }

    @Test
    public void menuCursorWrapsAndSoftKeyLabelsFollowTheRow() throws Exception {
        menu();
        assertEquals(1, canvas.menuSelection);
        assertEquals(Arrays.asList("新 游 戏", " 帮  助 ", "音 效    ", "开", " 关  于 ", " 退  出 ", "确定", "退出"),
                screen());
        // UP from row 1 wraps to row 5, so the menu rows run from 1 to 5 and never reach 0.
        press(UP);
        assertEquals(5, canvas.menuSelection);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // The three DOWN presses go 5 to 1, 1 to 2 and 2 to 3, which lands on the sound row.
        assertEquals(3, canvas.menuSelection);
        assertTrue(screen().contains("修改"));
    }

    @Test
    public void helpScrollsPausesAndReturns() throws Exception {
        menu();
        press(DOWN);
        press(SELECT);
        waitFor(7);
        int start = canvas.scrollY;
        assertTrue(screen().contains("[故事背景]"));
        ticks(3);
        assertTrue("scrolls up", canvas.scrollY < start);
        // The first BACK pauses the scrolling and the second BACK resumes it, and the soft-key
        // label changes to match.
        press(BACK);
        assertTrue(screen().contains("继续滚动"));
        int paused = canvas.scrollY;
        ticks(3);
        assertEquals(paused, canvas.scrollY);
        press(BACK);
        assertTrue(screen().contains("停止滚动"));
        ticks(3);
        assertTrue(canvas.scrollY < paused);
        press(SELECT);
        waitFor(3);
        press(SELECT);
        waitFor(7);
        // After the help reopens, scrollY is pushed to two pixels above originY + 12 - 288. The
        // help then returns to the menu on its own, without a key press.
        canvas.scrollY = canvas.originY + 12 - 288 + 2;
        waitFor(3);
    }

    @Test
    public void aboutScrollsTheCreditLinesAndReturnsAtTheEnd() throws Exception {
        menu();
        // UP twice from row 1 goes 1 to 5 and then 5 to 4, which is the about row.
        press(UP);
        press(UP);
        press(SELECT);
        waitFor(8);
        // scrollY is pinned at 30 so that the paint checked below starts from a known position.
        canvas.scrollY = 30;
        assertTrue(screen().containsAll(Arrays.asList("蓝海数字 娱", "乐集团", "畅享游戏 乐", "趣无限")));
        assertFalse(screen().contains("[故事背景]"));
        canvas.scrollY = canvas.originY + 12 - 192 + 2;
        waitFor(3);
    }

    @Test
    public void soundChoiceIsSavedAndSurvivesARestart() throws Exception {
        // The file store is emptied first, so the record read back after the restart can only be
        // the one this test wrote.
        titleOnFileStore(true);
        toggleSound();
        assertFalse(canvas.musicOn);
        assertTrue(screen().contains("关"));
        assertArrayEquals(new byte[] { 0, 1 }, record1());
        titleOnFileStore(false);
        assertFalse("read back after a restart", canvas.musicOn);
        toggleSound();
        assertTrue(canvas.musicOn);
        assertArrayEquals(new byte[] { 1, 1 }, record1());
    }

    @Test
    public void quitAsksThenThanksAndDestroysTheMidlet() throws Exception {
        menu();
        press(BACK);
        waitFor(9);
        assertTrue(screen().contains("要退出游戏吗？"));
        assertEquals(0, canvas.confirmChoice);
        press(RIGHT);
        assertEquals(1, canvas.confirmChoice);
        press(LEFT);
        assertEquals(0, canvas.confirmChoice);
        // SELECT while confirmChoice is 0 declines and goes back to the menu.
        press(SELECT);
        waitFor(3);
        press(UP);
        press(SELECT);
        waitFor(9);
        // Here LEFT then SELECT accepts, which leads to state 10.
        press(LEFT);
        press(SELECT);
        waitFor(10);
        assertEquals(Arrays.asList("感谢使用", "星辰产品"), screen());
        ticks(10);
        assertTrue(canvas.running);
        // The MIDlet keeps running for at least ten ticks on the thanks screen before it stops.
        waitUntil(() -> !canvas.running);
        assertFalse("destroyed", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main);
    }

    @Test
    public void levelListShowsTheUnlockedRowsFromRecordOne() throws Exception {
        start("memory");
        waitFor(0);
        // The record is written after the splash starts but before the skip, so the loading reads
        // the second byte 3.
        new RecordStoreHelper("Game").saveRecord(1, new byte[] { 1, 3 });
        skipToTitle();
        openLevelList();
        List<String> rows = screen();
        assertTrue(rows.containsAll(Arrays.asList("第 一 关", "第 二 关", "第 三 关", "确定", "返回")));
        assertFalse(rows.contains("第 四 关"));
        // With three rows the selection runs from -1 to 1. UP from -1 wraps to 1, and DOWN from 1
        // wraps back to -1.
        assertEquals(-1, canvas.listSelection);
        press(UP);
        assertEquals("wraps to the last row", 1, canvas.listSelection);
        press(DOWN);
        assertEquals("wraps to the first row", -1, canvas.listSelection);
        press(BACK);
        waitFor(3);
    }
}
