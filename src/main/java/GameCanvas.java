/*
 * Runs a screen-based state machine for a game drawn on a 128x128 canvas. Each pass of run, while
 * not paused, calls switchState to apply a requested state change. That call runs the new state's
 * enter method, then sleeps 100 ms and calls tick. Tick runs the current state's update method,
 * takes any result other than -1 as the next state, and requests a repaint. paint and the key
 * handlers dispatch on the same currentState codes to per-screen methods. Menu-like screens use
 * the static countdown as a gate. The music flag and unlockedLevels persist in record 1 of the
 * "Game" store, and play is delegated to a GameScene.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a 128x128 screen, the size hard-coded in every full clip and fill below.
 */
public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private Main midlet;
  Display display;
  public static Random random;
  private int startState = 1;
  /**
   * Cleared by stopLoop to end the loop in run; startLoop sets it and the constructor calls
   * startLoop.
   */
  public boolean running;
  /**
   * Set by hideNotify and cleared by showNotify; while true, run keeps looping without switching
   * state or ticking.
   */
  public boolean paused;
  /**
   * Incremented once per tick and wrapped to 0 after reaching 2520; switchState also resets it on
   * each state change.
   */
  public static int frameCounter;
  /**
   * Shared per-screen timer: the splash counts it down from 41 and the exit screen from 15.
   * Menu-like screens use 0 to accept keys and -1 to leave.
   */
  public static int countdown;
  /**
   * State requested for the next switchState; written by tick from an update result, by key
   * handlers and by hideNotify.
   */
  private int nextState;
  /**
   * State whose enter method last ran; -1 at construction so it differs from nextState 0 and the
   * first switchState enters the splash.
   */
  private int currentState;
  /**
   * Target stored by key handlers while countdown is set to -1; the screen's update method returns
   * it on the next tick.
   */
  private int pendingState;
  /**
   * Number of rows on the selection screen, read from and saved to byte 1 of record 1.
   */
  public static byte unlockedLevels;
  public boolean musicOn;
  /**
   * Set to 2 by hideNotify when music is on and by updateMenu after stopping the sound; menu music
   * toggles set it to 0.
   */
  public byte soundState;
  public boolean keyHeld;
  /**
   * Counts ticks while a key is held; once it passes 5, tick copies keyAction into heldKeyAction
   * and restarts the count.
   */
  public int keyHoldTimer;
  /**
   * Action code of the latest key, following the phone keypad layout: 2 up, 8 down, 4 left, 6
   * right, 5 fire. Raw codes -6 and -7 map to 10 and 3.
   */
  public static int keyAction;
  /**
   * Repeat signal: equals keyAction during the tick in which the hold timer fires; tick clears it
   * after every update.
   */
  public static int heldKeyAction;
  public ImageLoader resourceLoader;
  /**
   * Full-screen picture for the splash and title screens; set to null when loading starts and when
   * a first game is built.
   */
  public static Image mainImage;
  /**
   * Cursor image, drawn through a small clip window beside the selected row.
   */
  public static Image iconImage;
  /**
   * Panel rectangle for the menu-like screens: 96x96 at (16,16), centred on the 128x128 screen.
   */
  public int originX;
  public int originY;
  public int width;
  public int height;
  public byte scrollIndex;
  /**
   * Index into QUIT_PROMPTS for the confirm screen: 0 leads to exit on confirmation, 1 to a new
   * game.
   */
  public byte optionIndex;
  /**
   * True while paint runs; tick waits on it before updating any state.
   */
  public boolean painting;
  /**
   * Baseline of the first help or about line; it falls by one pixel per tick while scrolling is
   * not paused.
   */
  public int scrollY;
  public boolean scrollPaused;
  public GameScene gameScene;
  public static RecordStoreHelper saveStore;
  public Sound sound;
  // Nokia ringtone data played through Sound
  public byte[] soundData = {
    2, 74, 58, 64, 4, 0, -67, 28, 97, 36, 
    82, 81, 8, 56, 66, 8, 73, 22, 20, 97, 
    -124, -111, 65, 6, 20, 105, 8, 32, -31, 8, 
    33, 36, 88, 81, -122, 18, 69, 38, 80, 97, 
    37, -120, 65, -120, 56, -126, 12, 73, 100, -104, 
    65, 102, 20, 97, 52, -112, 97, 24, -109, -119, 
    72, -106, -119, -120, -112, 97, 10, 24, -119, 24, 
    -104, -119, 6, 16, -95, -120, -111, -119, -104, -112, 
    97, 10, 25, -119, 24, -104, -119, 6, 16, -95, 
    -120, -111, -119, 104, -112, 97, 10, 22, -119, 24, 
    -104, -119, 6, 16, -95, -120, -111, -119, -104, -112, 
    97, 10, 25, -119, 24, -104, -119, 6, 16, -95, 
    -120, -111, -119, 104, -112, 97, 10, 22, -119, 24, 
    -108, -119, 6, 16, -95, 72, -111, -119, 52, -112, 
    97, 24, -128, 0 };
  /**
   * Progress counters: loadPercent is loadedCount * 100 / loadTotal, and paintLoading draws one
   * pixel column per percent.
   */
  public int loadTotal;
  public int loadedCount;
  public int loadPercent;
  /**
   * 0 or 1; paintConfirm colours the left label when 0 and the right one when 1, and left/right
   * keys flip it.
   */
  public byte confirmChoice;
  /**
   * Menu row from 1 to 5, wrapping at both ends.
   */
  public byte menuSelection;
  /**
   * Selection cursor offset; the highlighted row is listSelection + 1.
   */
  public byte listSelection;
  /**
   * True once a GameScene has been built; decides whether back and select on menu screens resume
   * the game or start or leave.
   */
  public static boolean gameStarted;
  public long lastTime;
  
  /**
   * Sets defaults. startLoop only sets flags, so nothing is switched or ticked until run executes.
   * The Sound is built from soundData with type 1, then init is called with the same data.
   */
  public GameCanvas(Main paramMain, Display paramDisplay)
  {
    this.display = paramDisplay;
    this.midlet = paramMain;
    this.currentState = -1;
    this.nextState = 0;
    this.keyHeld = false;
    this.keyHoldTimer = 0;
    keyAction = 0;
    heldKeyAction = 0;
    this.resourceLoader = new ImageLoader();
    saveStore = new RecordStoreHelper("Game");
    this.width = 96;
    this.height = 96;
    this.originX = 16;
    this.originY = 16;
    gameStarted = false;
    this.soundState = 0;
    this.sound = new Sound(this.soundData, 1);
    this.sound.init(this.soundData, 1);
    this.painting = false;
    
    startLoop();
  }
  
  /**
   * Drops the scene reference only when no game is running, so an active game's scene is kept.
   */
  public void releaseScene()
  {
    if ((!gameStarted) && (this.gameScene != null)) {
      this.gameScene = null;
    }
  }
  
  public void releaseResources()
  {
    releaseScene();
  }
  
  public void startLoop()
  {
    this.running = true;
    this.paused = false;
  }
  
  public void stopLoop()
  {
    this.running = false;
  }
  
  /**
   * When the canvas is hidden, pauses the loop. During a game, it also clears the scene's input
   * and queues the menu with row 1 selected, so returning shows the menu rather than live play.
   */
  protected void hideNotify()
  {
    this.paused = true;
    if (this.musicOn) {
      this.soundState = 2;
    }
    if (gameStarted)
    {
      this.gameScene.inputFlags = 0;
      this.menuSelection = 1;
      this.nextState = 3;
    }
  }
  
  protected void showNotify()
  {
    this.paused = false;
  }
  
  /**
   * A pending state change is applied before the sleep, so a new state's enter method always runs
   * before its first update. An interrupted sleep is ignored and the tick still runs.
   */
  public void run()
  {
    while (this.running) {
      if (!this.paused)
      {
        switchState();
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
        tick();
      }
    }
  }
  
  /**
   * In the game state the scene's applyNextState runs on every call, even with no change pending.
   * On a change, frame and key counters reset so input from the old screen is not carried over.
   */
  public void switchState()
  {
    if ((this.currentState == 4) && (this.gameScene != null)) {
      this.gameScene.applyNextState();
    }
    if (this.nextState == this.currentState) {
      return;
    }
    frameCounter = 0;
    this.keyHoldTimer = 0;
    keyAction = 0;
    heldKeyAction = 0;
    // State codes are 0 splash, 1 loading, 2 title, 3 menu, 4 game, 5 selection, 7 help, 8
    // about, 9 confirm and 10 exit. Any other code runs no enter method but still becomes current.
    switch (this.nextState)
    {
    case 0: 
      enterSplash();
      break;
    case 1: 
      enterLoading();
      break;
    case 2: 
      enterTitle();
      break;
    case 3: 
      enterMenu();
      break;
    case 5: 
      enterSelection();
      break;
    case 9: 
      enterConfirm();
      break;
    case 7: 
      enterHelp();
      break;
    case 8: 
      enterAbout();
      break;
    case 10: 
      enterExit();
      break;
    case 4: 
      enterGame();
      break;
    }
    // Assigned after the enter method, so enter methods still see the previous currentState.
    this.currentState = this.nextState;
  }
  
  public void tick()
  {
    // wait until paint() has finished
    while (this.painting) {}
    // -1 means no change; a state with no update branch leaves it at -1.
    int i = -1;
    // At 2520 the next tick sets the counter to 0, so it cycles through 0..2520.
    if (frameCounter < 2520) {
      frameCounter += 1;
    } else {
      frameCounter = 0;
    }
    if (this.keyHeld)
    {
      this.keyHoldTimer += 1;
      // The timer must reach 6 before a repeat fires, so a held key repeats about every six ticks,
      // roughly 600 ms at 100 ms each.
      if (this.keyHoldTimer > 5)
      {
        heldKeyAction = keyAction;
        this.keyHoldTimer = 0;
      }
    }
    switch (this.currentState)
    {
    case 0: 
      i = updateSplash();
      break;
    case 1: 
      i = updateLoading();
      break;
    case 2: 
      i = updateTitle();
      break;
    case 3: 
      i = updateMenu();
      break;
    case 5: 
      i = updateSelection();
      break;
    case 9: 
      i = updateConfirm();
      break;
    case 7: 
      i = updateHelp();
      break;
    case 8: 
      i = updateAbout();
      break;
    case 10: 
      i = updateExit();
      break;
    case 4: 
      i = updateGame();
    }
    System.gc();
    if (i != -1) {
      this.nextState = i;
    }
    // Cleared after the update so a repeat is seen only by the update of the tick in which it
    // fired.
    heldKeyAction = 0;
    repaint();
  }
  
  /**
   * painting stays true for the whole dispatch so tick waits until drawing finishes; states follow
   * the same codes as tick.
   */
  protected void paint(Graphics paramGraphics)
  {
    this.painting = true;
    switch (this.currentState)
    {
    case 0: 
      paintSplash(paramGraphics);
      break;
    case 1: 
      paintLoading(paramGraphics);
      break;
    case 2: 
      paintTitle(paramGraphics);
      break;
    case 3: 
      paintMenu(paramGraphics);
      break;
    case 5: 
      paintSelection(paramGraphics);
      break;
    case 9: 
      paintConfirm(paramGraphics);
      break;
    case 7: 
      paintHelp(paramGraphics);
      break;
    case 8: 
      paintAbout(paramGraphics);
      break;
    case 10: 
      paintExit(paramGraphics);
      break;
    case 4: 
      paintGame(paramGraphics);
    }
    this.painting = false;
  }
  
  /**
   * Maps the key in two passes: first by game action, then by raw code, and the raw code wins when
   * both match. For example, raw code -6 gives 10 whatever its game action. On the first press of
   * a hold, the raw code is stored and then overwritten by any match.
   */
  public void keyPressed(int keyCode)
  {
    int gameAction = super.getGameAction(keyCode);
    if (!this.keyHeld)
    {
      this.keyHoldTimer = 0;
      this.keyHeld = true;
      keyAction = keyCode;
      heldKeyAction = 0;
    }
    switch (gameAction)
    {
    case 6: 
      keyAction = 8;
      break;
    case 5: 
      keyAction = 6;
      break;
    case 1: 
      keyAction = 2;
      break;
    case 2: 
      keyAction = 4;
      break;
    case 8: 
      keyAction = 5;
    }
    switch (keyCode)
    {
    case -1: 
      keyAction = 2;
      break;
    case -2: 
      keyAction = 8;
      break;
    case -7: 
      keyAction = 3;
      break;
    case -3: 
      keyAction = 4;
      break;
    case -4: 
      keyAction = 6;
      break;
    case -6: 
      keyAction = 10;
      break;
    }
    switch (this.currentState)
    {
    case 0: 
      skipSplash();
      break;
    case 1: 
      handleLoadingPress();
      break;
    case 2: 
      handleTitlePress();
      break;
    case 3: 
      handleMenuPress();
      break;
    case 5: 
      handleSelectionPress();
      break;
    case 9: 
      handleConfirmPress();
      break;
    case 7: 
      handleHelpPress();
      break;
    case 8: 
      handleAboutPress();
      break;
    case 10: 
      handleExitPress();
      break;
    case 4: 
      handleGamePress();
    }
  }
  
  /**
   * Recomputes keyAction so release handlers see the released key's action. If a hold was in
   * progress, it then clears keyAction and all hold state.
   */
  public void keyReleased(int keyCode)
  {
    switch (super.getGameAction(keyCode))
    {
    case 6: 
      keyAction = 8;
      break;
    case 5: 
      keyAction = 6;
      break;
    case 1: 
      keyAction = 2;
      break;
    case 2: 
      keyAction = 4;
      break;
    case 8: 
      keyAction = 5;
    }
    switch (keyCode)
    {
    case -1: 
      keyAction = 2;
      break;
    case -2: 
      keyAction = 8;
      break;
    case -7: 
      keyAction = 3;
      break;
    case -3: 
      keyAction = 4;
      break;
    case -4: 
      keyAction = 6;
      break;
    case -6: 
      keyAction = 10;
    }
    switch (this.currentState)
    {
    case 0: 
      releaseSplashKey();
      break;
    case 1: 
      handleLoadingRelease();
      break;
    case 2: 
      handleTitleRelease();
      break;
    case 3: 
      handleMenuRelease();
      break;
    case 5: 
      handleSelectionRelease();
      break;
    case 9: 
      handleConfirmRelease();
      break;
    case 7: 
      handleHelpRelease();
      break;
    case 8: 
      handleAboutRelease();
      break;
    case 10: 
      handleExitRelease();
      break;
    case 4: 
      handleGameRelease();
    }
    if (this.keyHeld)
    {
      this.keyHoldTimer = 0;
      this.keyHeld = false;
      keyAction = 0;
      heldKeyAction = 0;
    }
  }
  
  private void enterSplash()
  {
    // With 41 ticks, LOGO_NAMES[1] is reloaded at 40 and LOGO_NAMES[0] is loaded at 20, then
    // loading starts once the count reaches 1.
    countdown = 41;
    mainImage = this.resourceLoader.loadImage(GameConstants.LOGO_NAMES[1]);
  }
  
  /**
   * The image index is countdown / 20 - 1, so only 40 and 20 load, giving indexes 1 and 0. Once
   * mainImage is null after a failed load, no later image is tried.
   */
  private int updateSplash()
  {
    if (countdown > 1)
    {
      countdown -= 1;
      if ((countdown % 20 == 0) && (mainImage != null)) {
        mainImage = this.resourceLoader.loadImage(GameConstants.LOGO_NAMES[(countdown / 20 - 1)]);
      }
      return -1;
    }
    return 1;
  }
  
  private void paintSplash(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 128, 128);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, 128, 128);
    if (mainImage != null) {
      // Centres the image: (128 - w) >> 1, e.g. a 100-pixel width starts at x 14. Anchor 20 is
      // TOP|LEFT.
      paramGraphics.drawImage(mainImage, 128 - mainImage.getWidth() >> 1, 128 - mainImage.getHeight() >> 1, 20);
    }
  }
  
  /**
   * Setting countdown to 0 makes the next updateSplash return 1, ending the splash early.
   */
  private void skipSplash()
  {
    if (keyAction != -1) {
      countdown = 0;
    }
  }
  
  private void releaseSplashKey() {}
  
  /**
   * loadTotal 3 matches the three advanceLoad calls in loadAssets, so the bar steps through 33, 66
   * and 100.
   */
  private void enterLoading()
  {
    mainImage = null;
    this.loadTotal = 3;
    this.loadedCount = 0;
    this.loadPercent = 0;
  }
  
  /**
   * All assets load synchronously within this one tick, and then the title state follows.
   */
  private int updateLoading()
  {
    loadAssets();
    return 2;
  }
  
  private void paintLoading(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 128, 128);
    // Proportional face, italic style, small size.
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    paramGraphics.setColor(12303291);
    // Anchor 33 is HCENTER|BOTTOM, so the text is centred on x 64 and ends at y 62, just above the
    // bar.
    paramGraphics.drawString("正在加载", 64, 62, 33);
    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(12, 66, 104, 12);
    for (int i = 0; i < this.loadPercent; i++)
    {
      // Shade runs from 64 to 192: i & 0x3F repeats every 64 columns, and |32 - x| * 4 is largest
      // at the ends. For example, i = 0 gives 192 and i = 32 gives 64.
      int j = 64 + (Math.abs(32 - (i & 0x3F)) << 2);
      paramGraphics.setColor(j, j, j);
      // Columns run from x 14 to at most 113, so 100 percent fits inside the outline that spans x
      // 12 to 116.
      paramGraphics.fillRect(14 + i, 68, 1, 9);
    }
  }
  
  private void handleLoadingPress() {}
  
  private void handleLoadingRelease() {}
  
  /**
   * Integer division: with loadTotal 3, counts 1, 2 and 3 give 33, 66 and 100.
   */
  public void advanceLoad()
  {
    this.loadedCount += 1;
    this.loadPercent = (this.loadedCount * 100 / this.loadTotal);
    repaint();
  }
  
  public void loadAssets()
  {
    advanceLoad();
    iconImage = this.resourceLoader.loadImage("icon");
    advanceLoad();
    // Record 1 holds two bytes: [0] is 1 when music is on, and [1] is unlockedLevels, the number of
    // rows in the selection screen. An existing record must have at least two bytes.
    byte[] record = saveStore.loadRecord(1);
    if (record == null)
    {
      // first run: music on, one entry unlocked
      byte[] defaults = new byte[2];
      this.musicOn = true;
      defaults[0] = 1;
      unlockedLevels = 1;
      defaults[1] = unlockedLevels;
      saveStore.saveRecord(1, defaults);
    }
    else
    {
      if (record[0] == 1) {
        this.musicOn = true;
      } else {
        this.musicOn = false;
      }
      unlockedLevels = record[1];
    }
    // This final step brings loadedCount up to loadTotal.
    for (int i = 0; i < 1; i++) {
      advanceLoad();
    }
  }
  
  /**
   * Before any game, frees an old scene and loads the title picture only if none is held. Once a
   * game exists, the scene is kept and only its input flags are cleared.
   */
  private void enterTitle()
  {
    if (!gameStarted)
    {
      if (this.gameScene != null)
      {
        this.gameScene.release();
        this.gameScene = null;
      }
      if (mainImage == null) {
        mainImage = this.resourceLoader.loadImage("Title");
      }
    }
    else
    {
      this.gameScene.inputFlags = 0;
    }
  }
  
  /**
   * The title never leaves by itself; only handleTitlePress moves on.
   */
  private int updateTitle()
  {
    return -1;
  }
  
  private void paintTitle(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 128, 128);
    if (mainImage != null) {
      paramGraphics.drawImage(mainImage, 0, 0, 20);
    }
    // The icon is drawn at y 85 but clipped to a 24x22 window at (2,104), so only image rows 19 to
    // 40 appear.
    if (this.currentState == 2)
    {
      paramGraphics.setClip(2, 104, 24, 22);
      if (iconImage != null) {
        paramGraphics.drawImage(iconImage, 2, 85, 20);
      }
    }
  }
  
  /**
   * Only action 10 (raw code -6) opens the menu, with row 1 selected.
   */
  private void handleTitlePress()
  {
    if (keyAction == 10)
    {
      this.menuSelection = 1;
      this.nextState = 3;
    }
  }
  
  private void handleTitleRelease() {}
  
  private void enterMenu()
  {
    countdown = 0;
  }
  
  /**
   * With music on, soundState 1 and the menu still requested, stops the sound and records state 2.
   */
  private int updateMenu()
  {
    if ((this.musicOn) && (this.soundState == 1) && (this.nextState == 3))
    {
      this.sound.stop();
      this.soundState = 2;
    }
    // Menu, selection, help, about and confirm share one protocol. countdown 0 accepts keys,
    // and -1 means leave for pendingState on the next tick.
    if (countdown < 0) {
      return this.pendingState;
    }
    return -1;
  }
  
  private void paintMenu(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    for (int i = 0; i < 5; i++)
    {
      // Rows are 16 pixels apart from y originY + (96 - 64) / 2 = 32; text starts at x 16 + 15 +
      // 18 = 49.
      paramGraphics.drawString(GameConstants.MENU_LABELS[i], this.originX + (this.width - 66 >> 1) + 18, this.originY + (this.height - 64 >> 1) + (i << 4), 20);
      // Row index 2, the music row, also shows the on or off label at x 85.
      if (i == 2) {
        if (this.musicOn) {
          paramGraphics.drawString(GameConstants.MENU_LABELS[5], this.originX + (this.width - 66 >> 1) + 54, this.originY + (this.height - 64 >> 1) + (i << 4), 20);
        } else {
          paramGraphics.drawString(GameConstants.MENU_LABELS[6], this.originX + (this.width - 66 >> 1) + 54, this.originY + (this.height - 64 >> 1) + (i << 4), 20);
        }
      }
    }
    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The left label changes on the music row,
    // and the right one depends on whether a game exists.
    if (this.menuSelection == 3) {
      paramGraphics.drawString(GameConstants.MENU_LABELS[9], 2, 126, 36);
    } else {
      paramGraphics.drawString(GameConstants.MENU_LABELS[7], 2, 126, 36);
    }
    if (gameStarted) {
      paramGraphics.drawString(GameConstants.MENU_LABELS[8], 126, 126, 40);
    } else {
      paramGraphics.drawString(GameConstants.MENU_LABELS[10], 126, 126, 40);
    }
    if (countdown == 0)
    {
      // Cursor row y is 32 + (menuSelection - 1) * 16, e.g. row 3 at 64; the 17x13 clip shows only
      // the icon's top-left part.
      paramGraphics.setClip(this.originX + (this.width - 66 >> 1) - 2, this.originY + (this.height - 64 >> 1) + (this.menuSelection - 1 << 4), 17, 13);
      if (iconImage != null) {
        paramGraphics.drawImage(iconImage, this.originX + (this.width - 66 >> 1) - 2, this.originY + (this.height - 64 >> 1) + (this.menuSelection - 1 << 4), 20);
      }
    }
  }
  
  /**
   * Keys are ignored once leaving is requested (countdown -1). Select (10) goes to selection,
   * help, about or exit confirmation for rows 1, 2, 4 and 5, while row 3 toggles music and saves
   * it at once. Action 3 resumes a running game or else asks to exit.
   */
  private void handleMenuPress()
  {
    if (countdown != 0) {
      return;
    }
    switch (keyAction)
    {
    case 10: 
      switch (this.menuSelection)
      {
      case 1: 
        countdown = -1;
        this.pendingState = 5;
        break;
      case 2: 
        countdown = -1;
        this.pendingState = 7;
        break;
      case 3: 
        if (this.musicOn)
        {
          this.musicOn = false;
          this.soundState = 0;
          // Both branches write the same two-byte layout as loadAssets, keeping the current
          // unlockedLevels.
          byte[] settings = new byte[2];settings[0] = 0;settings[1] = unlockedLevels;
          saveStore.saveRecord(1, settings);
        }
        else
        {
          this.musicOn = true;
          if (gameStarted) {
            this.soundState = 0;
          }
          byte[] settings = new byte[2];settings[0] = 1;settings[1] = unlockedLevels;
          saveStore.saveRecord(1, settings);
        }
        break;
      case 4: 
        countdown = -1;
        this.pendingState = 8;
        break;
      case 5: 
        countdown = -1;
        this.optionIndex = 0;
        this.pendingState = 9;
      }
      break;
    case 2: 
      if (this.menuSelection > 1) {
        this.menuSelection = ((byte)(this.menuSelection - 1));
      } else {
        this.menuSelection = 5;
      }
      break;
    case 8: 
      if (this.menuSelection < 5) {
        this.menuSelection = ((byte)(this.menuSelection + 1));
      } else {
        this.menuSelection = 1;
      }
      break;
    case 3: 
      countdown = -1;
      if (gameStarted)
      {
        this.pendingState = 4;
      }
      else
      {
        this.optionIndex = 0;
        this.pendingState = 9;
      }
    }
  }
  
  private void handleMenuRelease() {}
  
  /**
   * The first entry builds the scene and calls applyNextState once, then sets gameStarted; later
   * entries only mark the existing scene resumed. random is recreated for each new scene built
   * here.
   */
  private void enterGame()
  {
    if (!gameStarted)
    {
      mainImage = null;
      random = new Random();
      this.gameScene = new GameScene(this);
      this.gameScene.applyNextState();
      gameStarted = true;
    }
    else
    {
      this.gameScene.resumed = true;
    }
  }
  
  /**
   * The scene's result drives the state machine like any update method; -1 stays in the game.
   */
  private int updateGame()
  {
    return this.gameScene.updateState();
  }
  
  private void paintGame(Graphics paramGraphics)
  {
    this.gameScene.render(paramGraphics);
  }
  
  private void handleGamePress()
  {
    this.gameScene.onKeyPressed();
  }
  
  private void handleGameRelease()
  {
    this.gameScene.onKeyReleased();
  }
  
  /**
   * listSelection -1 places the cursor on the first row.
   */
  private void enterSelection()
  {
    countdown = 0;
    this.listSelection = -1;
  }
  
  private int updateSelection()
  {
    if (countdown < 0) {
      return this.pendingState;
    }
    return -1;
  }
  
  private void paintSelection(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    for (int i = 0; i < unlockedLevels; i++) {
      paramGraphics.drawString(GameConstants.LEVEL_NAMES[i], this.originX + (this.width - 66 >> 1) + 18, this.originY + (this.height - 64 >> 1) + (i << 4), 20);
    }
    paramGraphics.drawString(GameConstants.MENU_LABELS[7], 2, 126, 36);
    paramGraphics.drawString(GameConstants.MENU_LABELS[8], 126, 126, 40);
    if (countdown == 0)
    {
      // listSelection runs from -1 to unlockedLevels - 2, so the cursor row listSelection + 1 covers
      // 0..unlockedLevels-1. For example, unlockedLevels 3 allows -1, 0 and 1.
      paramGraphics.setClip(this.originX + (this.width - 66 >> 1), this.originY + (this.height - 64 >> 1) + (this.listSelection + 1 << 4), 17, 13);
      if (iconImage != null) {
        paramGraphics.drawImage(iconImage, this.originX + (this.width - 66 >> 1), this.originY + (this.height - 64 >> 1) + (this.listSelection + 1 << 4), 20);
      }
    }
  }
  
  private void handleSelectionPress()
  {
    if (countdown != 0) {
      return;
    }
    switch (keyAction)
    {
    case 3: 
      countdown = -1;
      this.pendingState = 3;
      break;
    case 2: 
      // Up moves back unless the cursor is on the first row (-1), where it wraps to unlockedLevels
      // - 2. For example, with 3 rows, -1 wraps to 1.
      if (this.listSelection + 2 > 1) {
        this.listSelection -= 1;
      } else {
        this.listSelection = ((byte)(unlockedLevels - 2));
      }
      break;
    case 8: 
      // Down with 3 rows: 0 + 2 < 3 allows moving to 1, then 1 + 2 is not below 3, so it wraps to
      // -1.
      if (this.listSelection + 2 < unlockedLevels) {
        this.listSelection += 1;
      } else {
        this.listSelection = -1;
      }
      break;
    // With a game running, confirmation with prompt 1 comes before a new game; otherwise state 4
    // is entered directly.
    case 10: 
      countdown = -1;
      if (gameStarted)
      {
        this.optionIndex = 1;
        this.pendingState = 9;
      }
      else
      {
        this.pendingState = 4;
      }
      break;
    }
  }
  
  private void handleSelectionRelease() {}
  
  /**
   * Text starts at scrollY = 16 + 96 - 12 - 16 = 84, near the bottom of the visible band.
   */
  private void enterHelp()
  {
    countdown = 0;
    this.scrollIndex = 0;
    this.scrollPaused = false;
    this.scrollY = (this.originY + this.height - 12 - 16);
  }
  
  private int updateHelp()
  {
    if (countdown < 0) {
      return this.pendingState;
    }
    // Scrolls until the first baseline reaches 28 - 288 = -260, which takes 344 unpaused ticks
    // from 84; then the menu is queued.
    if (this.scrollY > this.originY + 12 - 288)
    {
      if (!this.scrollPaused) {
        this.scrollY -= 1;
      }
    }
    else
    {
      countdown = -1;
      this.pendingState = 3;
    }
    return -1;
  }
  
  private void paintHelp(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    paramGraphics.setClip(0, 0, 128, 128);
    if (countdown == 0) {
      // Only lines whose baseline lies strictly between y 28 and 100 are drawn, so text appears
      // and disappears at the panel edges.
      for (byte b = 0; b < GameConstants.STORY_LINES_COUNT; b++)
      {
        int i = this.scrollY + (b << 4);
        if ((i > this.originY + 12) && (i < this.originY + this.height - 12))
        {
          paramGraphics.setColor(16777215);
          paramGraphics.drawString(GameConstants.STORY_TEXT[b], this.originX + 8, i, 20);
        }
      }
    }
    paramGraphics.drawString(GameConstants.MENU_LABELS[7], 2, 126, 36);
    if (this.scrollPaused) {
      paramGraphics.drawString(GameConstants.MENU_LABELS[12], 126, 126, 40);
    } else {
      paramGraphics.drawString(GameConstants.MENU_LABELS[11], 126, 126, 40);
    }
  }
  
  /**
   * Unlike the menu, this handler does not check countdown. Action 10 returns to the menu and 3
   * toggles the scroll pause.
   */
  private void handleHelpPress()
  {
    switch (keyAction)
    {
    case 10: 
      countdown = -1;
      this.pendingState = 3;
      break;
    case 3: 
      if (this.scrollPaused) {
        this.scrollPaused = false;
      } else {
        this.scrollPaused = true;
      }
      break;
    }
  }
  
  private void handleHelpRelease() {}
  
  private void enterAbout()
  {
    countdown = 0;
    this.scrollIndex = 0;
    this.scrollPaused = false;
    this.scrollY = (this.originY + this.height - 12 - 16);
  }
  
  /**
   * Same scrolling as help with a shorter limit: it stops at 28 - 192 = -164, 248 unpaused ticks
   * from 84.
   */
  private int updateAbout()
  {
    if (countdown < 0) {
      return this.pendingState;
    }
    if (this.scrollY > this.originY + 12 - 192)
    {
      if (!this.scrollPaused) {
        this.scrollY -= 1;
      }
    }
    else
    {
      countdown = -1;
      this.pendingState = 3;
    }
    return -1;
  }
  
  private void paintAbout(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    if (countdown == 0) {
      for (byte b = 0; b < GameConstants.CREDITS_LINES_COUNT; b++)
      {
        int i = this.scrollY + (b << 4);
        if ((i > this.originY + 12) && (i < this.originY + this.height - 12)) {
          paramGraphics.drawString(GameConstants.CREDITS_TEXT[b], this.originX + 8, i, 20);
        }
      }
    }
    paramGraphics.drawString(GameConstants.MENU_LABELS[7], 2, 126, 36);
    if (this.scrollPaused) {
      paramGraphics.drawString(GameConstants.MENU_LABELS[12], 126, 126, 40);
    } else {
      paramGraphics.drawString(GameConstants.MENU_LABELS[11], 126, 126, 40);
    }
  }
  
  private void handleAboutPress()
  {
    switch (keyAction)
    {
    case 10: 
      countdown = -1;
      this.pendingState = 3;
      break;
    case 3: 
      if (this.scrollPaused) {
        this.scrollPaused = false;
      } else {
        this.scrollPaused = true;
      }
      break;
    }
  }
  
  private void handleAboutRelease() {}
  
  private void enterConfirm()
  {
    this.confirmChoice = 0;
    countdown = 0;
  }
  
  /**
   * A confirmed restart builds a fresh scene here before state 4 is entered; because gameStarted
   * is then true, enterGame only marks that scene resumed.
   */
  private int updateConfirm()
  {
    if (countdown < 0)
    {
      if (this.pendingState == 4)
      {
        this.gameScene = null;
        this.gameScene = new GameScene(this);
        this.gameScene.applyNextState();
        gameStarted = true;
      }
      return this.pendingState;
    }
    return -1;
  }
  
  private void paintConfirm(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    // Anchor 17 is TOP|HCENTER: the prompt is centred on x 64 with its top at y 49.
    paramGraphics.drawString(GameConstants.QUIT_PROMPTS[this.optionIndex], this.originX + (this.width >> 1), this.originY + (this.height >> 1) - 15, 17);
    if (this.confirmChoice == 0)
    {
      // The right-anchored label ends at x 16 + 64 - 6 = 74 and the left-anchored one starts at x
      // 16 + 32 - 6 = 42, both ending at y 79. The label drawn after setColor(11586239) is the
      // highlighted one.
      paramGraphics.drawString("否", this.originX + (this.width << 1) / 3 - 6, this.originY + (this.height >> 1) + 15, 40);
      paramGraphics.setColor(11586239);
      paramGraphics.drawString("是", this.originX + this.width / 3 - 6, this.originY + (this.height >> 1) + 15, 36);
    }
    else
    {
      paramGraphics.drawString("是", this.originX + this.width / 3 - 6, this.originY + (this.height >> 1) + 15, 36);
      paramGraphics.setColor(11586239);
      paramGraphics.drawString("否", this.originX + (this.width << 1) / 3 - 6, this.originY + (this.height >> 1) + 15, 40);
    }
  }
  
  /**
   * confirmChoice 0 always returns to the menu. With 1, prompt 0 leads to exit and prompt 1 to a
   * new game.
   */
  private void handleConfirmPress()
  {
    if (countdown != 0) {
      return;
    }
    switch (keyAction)
    {
    case 10: 
      countdown = -1;
      if (this.confirmChoice == 0) {
        this.pendingState = 3;
      } else if (this.optionIndex == 0) {
        this.pendingState = 10;
      } else if (this.optionIndex == 1) {
        this.pendingState = 4;
      }
      break;
    case 4: 
    case 6: 
      // Masking to one bit toggles: 0 becomes 1, and 1 becomes 2 & 1 = 0, so left and right act
      // the same.
      this.confirmChoice = ((byte)(++this.confirmChoice & 0x1));
    }
  }
  
  private void handleConfirmRelease() {}
  
  /**
   * The goodbye screen stays for 15 ticks, about 1.5 seconds at 100 ms each.
   */
  private void enterExit()
  {
    this.confirmChoice = 0;
    countdown = 15;
  }
  
  /**
   * When countdown reaches 0, this releases the scene, stops the run loop and asks the MIDlet to
   * destroy itself. countdown then stays 0, so this happens only once.
   */
  private int updateExit()
  {
    if (countdown > 0)
    {
      countdown -= 1;
      if (countdown == 0)
      {
        releaseResources();
        stopLoop();
        this.midlet.destroyApp(true);
      }
    }
    return -1;
  }
  
  private void paintExit(Graphics paramGraphics)
  {
    drawFrame(paramGraphics, this.originX, this.originY, this.width, this.height);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(Font.getFont(64, 2, 8));
    paramGraphics.drawString(GameConstants.THANKS_LABELS[0], this.originX + (this.width >> 1), this.originY + (this.height >> 1) - 15, 17);
    paramGraphics.drawString(GameConstants.THANKS_LABELS[1], this.originX + (this.width >> 1), this.originY + (this.height >> 1) + 15, 33);
  }
  
  private void handleExitPress() {}
  
  private void handleExitRelease() {}

  /**
   * The x, y, w and h arguments do not change the result: the clip is reset and the whole 128x128
   * screen is filled black.
   */
  public void drawFrame(Graphics paramGraphics, int x, int y, int w, int h)
  {
    paramGraphics.setClip(0, 0, 128, 128);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 128, 128);
  }
}
