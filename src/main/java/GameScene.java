/*
 * Runs one play session as a state machine over codes 40 to 44: 42 is the level countdown and
 * loading transition, 40 is active play, 41 is the lose-a-life respawn, 43 is the closing fade,
 * and 44 hands 2 back on its first update. applyNextState runs the enter step when nextState
 * differs from currentState, while updateState, render and the two key handlers dispatch on
 * currentState. A nextState below 40 leaves updateState as its return value for the caller. During
 * play, bits in inputFlags drive tile-by-tile player steps, sprites are activated by overlap with
 * the 128×128 view, and overlaps with the player apply pickups, rides, checkpoints, the exit or
 * damage. A LevelLoader supplies the map and sprites, and its tile sheets are cut into single-tile
 * images when a level loads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{

    /**
     * Owning canvas, which supplies sound control, the music setting, the resource loader, the
     * menu selection and frame drawing.
     */
    GameCanvas game;
    /**
     * Frame countdown shared by the countdown state (42) and the closing fade (43); the update and
     * draw methods of both states branch on its value.
     */
    public byte timer;
    /**
     * True until the first startLevel call, which then starts the countdown at 10 instead of 30
     * and skips the exit animation phase.
     */
    public boolean firstEntry;
    /**
     * Set to 3 by initLevel, raised by type 1098 pickups and lowered on damage; a hit that leaves
     * it at 0 sends the scene to 43 instead of 41.
     */
    public byte lives;
    /**
     * Starts at the canvas list selection and is raised by startLevel before initLevel loads it,
     * so the first level loaded is one past the selection.
     */
    public byte levelIndex;
    /**
     * Counts type 1104 pickups; only the constructor zeroes it, so the count carries across
     * levels.
     */
    public int keys;
    /**
     * Zeroed by initLevel; when it equals 3, updateSprites opens the exit sprite.
     */
    public byte coins;
    /**
     * Requested state; applyNextState makes it current, and updateState returns any value below 40
     * to the caller.
     */
    private int nextState;
    private int currentState;
    /**
     * Map-pixel position of the screen's top-left corner, copied into view[0] and view[1] whenever
     * it changes.
     */
    private int scrollX;
    private int scrollY;
    private int[] view;
    /**
     * Sprite indices grouped by layer, with the first orderCounts[l] entries of order[l] in use;
     * sortSprites reorders them in place to set drawing order.
     */
    private int[][] order;
    private int[] orderCounts;
    /**
     * Bits 1, 2, 4 and 8 hold up, right, down and left, matching 1 << direction for directions 0
     * to 3; bit 0x10 asks for a two-tile step.
     */
    public byte inputFlags;
    public boolean resumed;
    /**
     * Index of the sprite the player rides while in state 3; updateTarget copies its position onto
     * the player.
     */
    private int rideIndex;
    /**
     * Where the player returns after losing a life: the player's start from loadLevel, replaced
     * when the player stops on a type 3317 sprite.
     */
    public int respawnX;
    public int respawnY;
    LevelLoader level;
    /**
     * Base-2 logarithms of the tile size, so x >> tileShiftX gives a column and column <<
     * tileShiftX its left edge.
     */
    private int tileShiftX;
    private int tileShiftY;
    /**
     * Drawing order of tile layers; loadLevel fills it as 0, 1, 2 and so on.
     */
    private int[] layerOrder;
    /**
     * images[s][t] is tile t cut from tile sheet s; drawLayer picks both indices from the map tile
     * value.
     */
    public Image[][] images;
    /**
     * Scratch values for drawLayer, kept as fields.
     */
    short mapTile;
    int screenX;
    int screenY;

    public GameScene(GameCanvas canvas)
    {
        this.game = canvas;
        levelIndex = canvas.listSelection;
        keys = 0;
        firstEntry = true;
        // -1 matches no state, so the first applyNextState call always runs startLevel for the
        // initial nextState of 42.
        currentState = -1;
        nextState = 42;
        // view is the screen rectangle {scrollX, scrollY, 128, 128}, in the same box layout collides
        // expects.
        view = new int[4];
        view[2] = 128;
        view[3] = 128;
    }

    /**
     * view is only created in the constructor, so the scene cannot run again after this.
     */
    public void release()
    {
        view = null;
        order = null;
        orderCounts = null;
        layerOrder = null;
        images = null;
        if (level != null)
        {
            level.release();
            level = null;
        }
        System.gc();
    }

    public void applyNextState()
    {
        // Repeating the same nextState is ignored, so enter steps run only on a real change.
        if (nextState == currentState)
        {
            return;
        }
        // The shared frame counter restarts on every state change.
        GameCanvas.frameCounter = 0;
        switch (nextState)
        {

        case 40:
            enterPlay();
            break;

        case 41:
            enterRespawn();
            break;

        case 42:
            startLevel();
            break;

        case 43:
            enterFinish();
            break;

        case 44:
            enterGameOver();
            break;

        default:
            break;
        }
        currentState = nextState;
    }

    public int updateState()
    {
        int i = -1;
        switch (currentState)
        {
        case 40:
            i = updatePlay();
            break;

        case 41:
            i = updateRespawn();
            break;

        case 42:
            i = updateCountdown();
            break;

        case 43:
            i = updateFinish();
            break;

        case 44:
            i = updateGameOver();
            // A 40 from the game-over update becomes an internal state change instead of a return
            // value; updateGameOver returns 2, which is passed out.
            if (i == 40)
            {
                nextState = i;
                i = -1;
            }
            break;

        default:
            break;
        }
        // States below 40 are handed back to the caller
        if (nextState < 40)
        {
            // Example: key action 10 in play sets nextState to 3, so the next call returns 3 and
            // puts nextState back to 40; currentState is already 40, so applyNextState later does
            // nothing.
            i = nextState;
            nextState = 40;
        }
        return i;
    }

    public void render(Graphics g)
    {
        switch (currentState)
        {
        case 40:
            drawPlay(g);
            break;

        case 41:
            drawRespawn(g);
            break;

        case 42:
            drawTransition(g);
            break;

        case 43:
            drawFadeOut(g);
            break;

        case 44:
            drawEmpty(g);
            break;

        default:
            break;
        }
    }

    public void onKeyPressed()
    {
        // The key handlers read the static GameCanvas.keyAction rather than taking the key as a
        // parameter.
        switch (currentState)
        {
        case 40:
            pressDirection();
            break;

        case 41:
            pressRespawn();
            break;

        case 42:
            pressCountdown();
            break;

        case 43:
            pressFinish();
            break;

        case 44:
            pressGameOver();
            break;

        default:
            break;
        }
    }

    public void onKeyReleased()
    {
        switch (currentState)
        {
        case 40:
            releaseDirection();
            break;

        case 41:
            releaseRespawn();
            break;

        case 42:
            releaseCountdown();
            break;

        case 43:
            releaseFinish();
            break;

        case 44:
            releaseGameOver();
            break;

        default:
            break;
        }
    }

    public void enterPlay()
    {
    }

    private int updatePlay()
    {
        // soundState 0 starts track 0 from the beginning, 2 resumes it, and 1 means it is playing,
        // so this runs once per stop or pause.
        if (game.musicOn && game.soundState != 1)
        {
            if (game.soundState == 0)
            {
                game.sound.play(0);
            } else
            if (game.soundState == 2)
            {
                game.sound.resume();
            }
            game.soundState = 1;
        }
        // Moving first and then scrolling keeps the view on the player's new position before
        // sprites are tested against it.
        handleMovement();
        clampScroll();
        int i = 0;
        int j = 0;
        // Every other sprite advances even when off screen; only the view test below decides
        // whether it takes part in collisions and drawing.
        for (int k = 0; k < level.spriteTotal; k++)
        {
            if (k == level.playerIndex)
            {
                continue;
            }
            updateSprite(k);
            // A sprite counts as active only while its hitbox overlaps the 128×128 view rectangle.
            if (collides(level.sprites[k].getHitbox(), view) > 0)
            {
                level.sprites[k].active = true;
            } else
            {
                level.sprites[k].active = false;
            }
            // Only visible sprites (state 0 or above, and active) touch the player, and only while
            // the player's state is below 4, so a dying or reappearing player is not hit again.
            if (level.sprites[k].state >= 0 && level.sprites[level.playerIndex].state < 4 && level.sprites[k].active && collides(level.sprites[level.playerIndex].getBounds(), level.sprites[k].getBounds()) > 0)
            {
                switch (level.sprites[k].typeId)
                {
                case 3317:
                    // The checkpoint registers only when the idle player sits exactly on a tile
                    // centre; with 16-pixel tiles, posX 40 gives 40 & 15 = 8, which equals 16 >>
                    // 1.
                    if (level.sprites[level.playerIndex].state == 0 && (level.sprites[level.playerIndex].posX & level.tileWidth - 1) == level.tileWidth >> 1 && (level.sprites[level.playerIndex].posY & level.tileHeight - 1) == level.tileHeight >> 1)
                    {
                        respawnX = level.sprites[level.playerIndex].posX;
                        respawnY = level.sprites[level.playerIndex].posY;
                        level.sprites[k].state = 1;
                        level.sprites[k].setFrameName(GameConstants.DIRECTION_NAMES[6]);
                    }
                    break;

                case 1098:
                    // State -1 removes the pickup, since both the collision test and drawing skip
                    // negative states.
                    if (lives >= 0)
                    {
                        lives++;
                    }
                    level.sprites[k].state = -1;
                    break;

                case 9317:
                case 9127:
                    if (level.sprites[level.playerIndex].state == 0)
                    {
                        level.sprites[level.playerIndex].state = 3;
                        rideIndex = k;
                    }
                    break;

                case 3525:
                    // The exit acts only once it is open (state 2); levels before index 3 go on to
                    // the next countdown, and later ones go to the closing fade.
                    if (level.sprites[level.playerIndex].state == 0 && level.sprites[k].state == 2)
                    {
                        inputFlags = 0;
                        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[7]);
                        if (levelIndex < 3)
                        {
                            nextState = 42;
                        } else
                        {
                            nextState = 43;
                        }
                    }
                    break;

                case 375:
                    coins++;
                    level.sprites[k].state = -1;
                    break;

                case 1006:
                case 1106:
                    // Types 1006 and 1106 switch from state 0 to 1 once; updateSprites carries
                    // 1106 on to states 2 and 3.
                    if (level.sprites[k].state == 0)
                    {
                        level.sprites[k].state = 1;
                        level.sprites[k].setFrameName(GameConstants.DIRECTION_NAMES[5]);
                    }
                    break;

                case 1104:
                    keys++;
                    level.sprites[k].state = -1;
                    break;

                case 3497:
                    // Touching a type 3497 sprite starts its one-shot animation and puts the
                    // player on it; updateSprites later hides it and drops the rider.
                    if (level.sprites[level.playerIndex].state == 0)
                    {
                        if (level.sprites[k].state == 0)
                        {
                            level.sprites[k].state = 1;
                            level.sprites[k].setFrameName(GameConstants.DIRECTION_NAMES[5]);
                        }
                        level.sprites[level.playerIndex].state = 3;
                        rideIndex = k;
                    }
                    break;

                default:
                    // Any other sprite hurts the player
                    if (lives > 0)
                    {
                        lives--;
                    }
                    level.sprites[level.playerIndex].state = 4;
                    // The test comes after the decrement: with lives at 1 the hit leaves 0 and
                    // goes to 43, and with lives at 2 it leaves 1 and goes to 41.
                    if (lives != 0)
                    {
                        nextState = 41;
                    } else
                    {
                        nextState = 43;
                    }
                    break;
                }
            }
        }

        // Sprite state machines run after all collisions of this frame, so an exit that opens here
        // can be entered from the next frame on.
        updateSprites();
        updateTarget();
        // Standing idle on a cell of value 2 costs a life; riding (state 3) or stepping (states 1
        // and 2) is not checked.
        if (level.sprites[level.playerIndex].state == 0 && level.getCell(level.sprites[level.playerIndex].posX >> tileShiftX, level.sprites[level.playerIndex].posY >> tileShiftY) == 2 && level.sprites[level.playerIndex].state != 3)
        {
            if (lives > 0)
            {
                lives--;
            }
            level.sprites[level.playerIndex].state = 4;
            if (lives != 0)
            {
                nextState = 41;
            } else
            {
                nextState = 43;
            }
        }
        // The sort runs after all position changes, so drawing uses this frame's positions.
        sortSprites();
        return -1;
    }

    public void drawPlay(Graphics g)
    {
        // Clears the 128×128 play area to white before drawing.
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 128);
        // All tile layers are drawn before any sprite, so every sprite appears above every tile.
        for (int i = 0; i < level.layerCount; i++)
        {
            drawLayer(g, layerOrder[i]);
        }

        for (int j = 0; j < level.maxLayer; j++)
        {
            for (int k = 0; k < orderCounts[j]; k++)
            {
                // Sprites are drawn layer by layer in sortSprites order; hidden (negative state)
                // and inactive sprites are skipped.
                if (level.sprites[order[j][k]].state >= 0 && level.sprites[order[j][k]].active)
                {
                    level.sprites[order[j][k]].paint(g, scrollX, scrollY);
                }
            }

        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        // A black 16-pixel bar at the top holds the status line.
        g.fillRect(0, 0, 128, 16);
        // Each clip rectangle shows one region of the shared icon sheet, which is drawn at an
        // offset so that region falls inside the clip.
        g.setClip(2, 2, 17, 13);
        g.drawImage(GameCanvas.iconImage, 2, 2, 20);
        g.setClip(51, 3, 11, 10);
        g.drawImage(GameCanvas.iconImage, 34, -6, 20);
        g.setClip(94, 4, 15, 9);
        g.drawImage(GameCanvas.iconImage, 77, 4, 20);
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffffff);
        // Font.getFont(64, 2, 8) is the proportional face, italic style, small size; anchor 20 is
        // TOP|LEFT.
        g.setFont(Font.getFont(64, 2, 8));
        g.drawString("x" + lives, 21, 2, 20);
        g.drawString("x" + coins, 64, 2, 20);
        g.drawString("x" + keys, 111, 2, 20);
        // The bottom-left icon appears only in play, not while drawPlay serves the respawn,
        // countdown or fade screens.
        if (currentState == 40)
        {
            g.setClip(2, 104, 24, 22);
            g.drawImage(GameCanvas.iconImage, 2, 85, 20);
        }
    }

    private void pressDirection()
    {
        switch (GameCanvas.keyAction)
        {
        case 2:
            inputFlags |= 1;
            break;

        case 6:
            inputFlags |= 2;
            break;

        case 8:
            inputFlags |= 4;
            break;

        case 4:
            inputFlags |= 8;
            break;

        case 5:
            // The two-tile key sets the bit for the facing direction as well as 0x10; facing down
            // (2) gives 0x04 | 0x10 = 0x14, so it starts a step without a direction key held.
            inputFlags |= 1 << level.sprites[level.playerIndex].direction | 0x10;
            break;

        case 10:
            // Leaves the scene for the caller through updateState, with the canvas menu selection
            // set to 1.
            game.menuSelection = 1;
            nextState = 3;
            break;

        default:
            break;
        }
    }

    private void releaseDirection()
    {
        // Each mask clears the direction bit and 0x10 together: -18 is ~0x11, -19 is ~0x12, -21 is
        // ~0x14 and -25 is ~0x18, so releasing any direction also ends the two-tile request.
        switch (GameCanvas.keyAction)
        {
        case 2:
            inputFlags &= -18;
            break;

        case 6:
            inputFlags &= -19;
            break;

        case 8:
            inputFlags &= -21;
            break;

        case 4:
            inputFlags &= -25;
            break;

        case 5:
            inputFlags &= ~(1 << level.sprites[level.playerIndex].direction | 0x10);
            break;

        default:
            break;
        }
    }

    private void enterRespawn()
    {
        // Clearing inputFlags stops any held direction from moving the player once play resumes.
        level.sprites[level.playerIndex].state = 4;
        inputFlags = 0;
        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[7]);
    }

    private int updateRespawn()
    {
        byte moved = 0;
        // The phase is identified by which DIRECTION_NAMES entry the player's name is, compared by
        // reference: 7 plays the hit animation, 13 slides back while hidden, and 4 plays the
        // reappear animation.
        if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[7])
        {
            // One-shot animation: frame is tickCount / frameTicks, so with frameTicks 2 and
            // frameCount 4 it shows frames 0,1,1,2,2,3 and the phase ends on the call after frame
            // 3.
            if (level.sprites[level.playerIndex].frame < level.sprites[level.playerIndex].frameCount - 1)
            {
                level.sprites[level.playerIndex].tickCount++;
                level.sprites[level.playerIndex].frame = level.sprites[level.playerIndex].tickCount / level.sprites[level.playerIndex].frameTicks;
            } else
            {
                level.sprites[level.playerIndex].state = -1;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[13]);
            }
        } else
        if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[13])
        {
            // Slide the player back to the respawn point
            if (level.sprites[level.playerIndex].posX < respawnX)
            {
                // Each axis moves at most 16 pixels per frame: from posX 100 to a respawnX of 40
                // it goes 84, 68, 52, then 40.
                level.sprites[level.playerIndex].posX += Math.min(16, respawnX - level.sprites[level.playerIndex].posX);
                moved = 1;
            } else
            if (level.sprites[level.playerIndex].posX > respawnX)
            {
                level.sprites[level.playerIndex].posX -= Math.min(16, level.sprites[level.playerIndex].posX - respawnX);
                moved = 1;
            }
            if (level.sprites[level.playerIndex].posY < respawnY)
            {
                level.sprites[level.playerIndex].posY += Math.min(16, respawnY - level.sprites[level.playerIndex].posY);
                moved = 1;
            } else
            if (level.sprites[level.playerIndex].posY > respawnY)
            {
                level.sprites[level.playerIndex].posY -= Math.min(16, level.sprites[level.playerIndex].posY - respawnY);
                moved = 1;
            }
            // The view follows the sliding player, so the screen scrolls back to the respawn
            // point.
            clampScroll();
            // No movement on either axis means the player has arrived; it faces down and starts
            // the reappear animation.
            if (moved == 0)
            {
                level.sprites[level.playerIndex].state = 5;
                level.sprites[level.playerIndex].direction = 2;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[4]);
            }
        } else
        if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[4])
        {
            if (level.sprites[level.playerIndex].frame < level.sprites[level.playerIndex].frameCount - 1)
            {
                level.sprites[level.playerIndex].tickCount++;
                level.sprites[level.playerIndex].frame = level.sprites[level.playerIndex].tickCount / level.sprites[level.playerIndex].frameTicks;
            } else
            {
                // After reappearing, the player is idle with the idle name for direction 2 (10 = 2
                // + 8), and play resumes.
                level.sprites[level.playerIndex].state = 0;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[10]);
                nextState = 40;
            }
        }
        // Other sprites keep moving and animating during the respawn, but no collisions are
        // checked.
        for (int i = 0; i < level.spriteTotal; i++)
        {
            if (i != level.playerIndex)
            {
                updateSprite(i);
            }
        }

        updateSprites();
        return -1;
    }

    private void drawRespawn(Graphics g)
    {
        drawPlay(g);
    }

    private void pressRespawn()
    {
    }

    private void releaseRespawn()
    {
    }

    private void startLevel()
    {
        // Raised on every countdown entry, including the first, before initLevel loads the level
        // at this index.
        levelIndex++;
        if (firstEntry)
        {
            // At 10, the first updateCountdown call drops the timer to 9 and loads the level;
            // until then drawTransition shows only the card, which needs no loaded level.
            timer = 10;
            firstEntry = false;
        } else
        {
            // Completing a level unlocks the one after it: reaching levelIndex 2 gives
            // unlockedLevels = max(old, 3).
            GameCanvas.unlockedLevels = (byte)Math.max(GameCanvas.unlockedLevels, levelIndex + 1);
            // Saved record 1 is two bytes: the music flag (1 or 0) and the unlocked level count.
            byte saveData[] = new byte[2];
            if (game.musicOn)
            {
                saveData[0] = 1;
            } else
            {
                saveData[0] = 0;
            }
            saveData[1] = GameCanvas.unlockedLevels;
            GameCanvas.saveStore.saveRecord(1, saveData);
            // 30 frames allow 10 frames (timer 29 to 20) for the player and exit animations before
            // the closing bars.
            timer = 30;
            level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[7]);
        }
    }

    private int updateCountdown()
    {
        // The decrement comes before the checks, so a start value of 30 is first seen as 29.
        if (timer > 0)
        {
            timer--;
        }
        // Above 19, the player's leaving animation plays first, then the exit sprite goes from
        // state 2 through its frame-12 animation back to state 0 with name 4.
        if (timer > 19)
        {
            if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[7])
            {
                if (level.sprites[level.playerIndex].frame < level.sprites[level.playerIndex].frameCount - 1)
                {
                    level.sprites[level.playerIndex].tickCount++;
                    level.sprites[level.playerIndex].frame = level.sprites[level.playerIndex].tickCount / level.sprites[level.playerIndex].frameTicks;
                } else
                {
                    level.sprites[level.playerIndex].state = -1;
                    level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[13]);
                }
            } else
            if (level.sprites[level.exitIndex].state == 2)
            {
                level.sprites[level.exitIndex].state = 3;
                level.sprites[level.exitIndex].setFrameName(GameConstants.DIRECTION_NAMES[12]);
            } else
            if (level.sprites[level.exitIndex].state == 3)
            {
                if (level.sprites[level.exitIndex].frame < level.sprites[level.exitIndex].frameCount - 1)
                {
                    level.sprites[level.exitIndex].tickCount++;
                    level.sprites[level.exitIndex].frame = level.sprites[level.exitIndex].tickCount / level.sprites[level.exitIndex].frameTicks;
                } else
                {
                    level.sprites[level.exitIndex].state = 0;
                    level.sprites[level.exitIndex].setFrameName(GameConstants.DIRECTION_NAMES[4]);
                }
            }
        } else
        if (timer == 19)
        {
            // Music stops as the closing bars begin, and soundState 0 makes the next start play
            // from the beginning.
            if (game.musicOn)
            {
                game.sound.stop();
                game.soundState = 0;
            }
        } else
        if (timer == 9)
        {
            // Loading happens while drawTransition shows the full card (timer 10 and 9), so the
            // new level is only seen as the bars open.
            initLevel();
            if (game.musicOn)
            {
                game.sound.play(0);
                game.soundState = 1;
            }
        } else
        if (timer == 0)
        {
            // After the bars have opened, control passes to play.
            nextState = 40;
        }
        return -1;
    }

    private void drawTransition(Graphics g)
    {
        // Above 18 the play screen is drawn unchanged while the leaving animations run.
        if (timer >= 19)
        {
            drawPlay(g);
        }
        if (timer < 19 && timer > 10)
        {
            drawPlay(g);
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            // Closing bars grow 8 pixels per frame from top and bottom: timer 18 gives 8 pixels
            // each, and timer 11 gives 64 each, which covers the 128-pixel screen.
            g.fillRect(0, 0, 128, 8 * (19 - timer));
            g.fillRect(0, 128 - 8 * (19 - timer), 128, 8 * (19 - timer));
        } else
        if (timer == 10 || timer == 9)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            // The card shows the name of the level about to load and a fixed string, centred at x
            // 64; anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM.
            game.drawFrame(g, 8, 22, 112, 84);
            g.setClip(0, 0, 128, 128);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(64, 2, 8));
            g.drawString(GameConstants.LEVEL_NAMES[levelIndex], 64, 49, 17);
            g.drawString("\u8BFB\u53D6\u6E38\u620F", 64, 79, 33);
        } else
        if (timer < 9 && timer > 0)
        {
            drawPlay(g);
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            // Opening bars shrink as the timer falls: 8 gives 64 pixels each, and 1 gives 8 each.
            g.fillRect(0, 0, 128, 8 * timer);
            g.fillRect(0, 128 - 8 * timer, 128, 8 * timer);
        }
    }

    private void pressCountdown()
    {
    }

    private void releaseCountdown()
    {
    }

    private void enterFinish()
    {
        // timer -1 marks the hit animation phase, during which drawFadeOut shows the play screen.
        timer = -1;
        level.sprites[level.playerIndex].state = 4;
        inputFlags = 0;
        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[7]);
    }

    private int updateFinish()
    {
        if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[7])
        {
            if (level.sprites[level.playerIndex].frame < level.sprites[level.playerIndex].frameCount - 1)
            {
                level.sprites[level.playerIndex].tickCount++;
                level.sprites[level.playerIndex].frame = level.sprites[level.playerIndex].tickCount / level.sprites[level.playerIndex].frameTicks;
            } else
            {
                level.sprites[level.playerIndex].state = -1;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[13]);
                // The fade runs through 8 more update frames, and soundState 2 lets updatePlay
                // resume the music later instead of restarting it.
                timer = 8;
                if (game.musicOn)
                {
                    game.sound.stop();
                    game.soundState = 2;
                }
            }
        } else
        if (level.sprites[level.playerIndex].name == GameConstants.DIRECTION_NAMES[13])
        {
            // Returning 3 hands control to the caller and marks the game as no longer started; the
            // timer stays at 0.
            if (timer <= 0)
            {
                GameCanvas.gameStarted = false;
                return 3;
            }
            timer--;
        }
        return -1;
    }

    private void drawFadeOut(Graphics g)
    {
        if (timer < 0)
        {
            drawPlay(g);
        } else
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            // Bars cover 8 × (9 - timer) pixels from each edge: timer 8 gives 8, and timer 1 gives
            // 64, which fills the screen.
            g.fillRect(0, 0, 128, 8 * (9 - timer));
            g.fillRect(0, 128 - 8 * (9 - timer), 128, 8 * (9 - timer));
        }
    }

    private void pressFinish()
    {
    }

    private void releaseFinish()
    {
    }

    private void enterGameOver()
    {
    }

    private int updateGameOver()
    {
        // Game over has no frames of its own; the first update returns 2 to the caller.
        GameCanvas.gameStarted = false;
        return 2;
    }

    private void drawEmpty(Graphics g)
    {
    }

    private void pressGameOver()
    {
    }

    private void releaseGameOver()
    {
    }

    public void initLevel()
    {
        // loadLevel replaces any previous level and rebuilds the tile images before the per-level
        // state below is reset.
        loadLevel(levelIndex);
        // Each layer row is sized for every sprite, so a layer can hold all of them; a sprite's
        // layer must be below maxLayer.
        order = new int[level.maxLayer][level.spriteTotal];
        orderCounts = new int[level.maxLayer];
        for (int i = 0; i < level.maxLayer; i++)
        {
            orderCounts[i] = 0;
        }

        // Group sprite indices by layer
        for (int j = 0; j < level.spriteTotal; j++)
        {
            // Sprites are listed in index order within each layer until the first sortSprites call
            // reorders them.
            order[level.sprites[j].layer][orderCounts[level.sprites[j].layer]] = j;
            orderCounts[level.sprites[j].layer]++;
        }

        // Lives and coins restart with each level, unlike keys.
        lives = 3;
        inputFlags = 0;
        coins = 0;
        if (coins < 3)
        {
            // Cell value 1 blocks movement, so the tile under the exit sprite starts closed.
            level.setCell(level.sprites[level.exitIndex].posX >> tileShiftX, level.sprites[level.exitIndex].posY >> tileShiftY, 1);
        }
        // The starting view centres the player, limited by the map's right and bottom edges.
        scrollX = Math.min(Math.max(0, level.sprites[level.playerIndex].posX - 64), (level.width << tileShiftX) - 128);
        scrollY = Math.min(Math.max(0, level.sprites[level.playerIndex].posY - 64), (level.height << tileShiftY) - 128);
        view[0] = scrollX;
        view[1] = scrollY;
    }

    public void loadLevel(int i)
    {
        // The old level is released before the new one is built, so both are never held at once.
        if (level != null)
        {
            level.release();
            level = null;
            System.gc();
        }
        level = new LevelLoader(GameConstants.MAP_NAMES[i]);
        tileShiftX = 0;
        tileShiftY = 0;
        // Tile sizes are powers of two; derive the shift amounts
        int tw = level.tileWidth;
        // The shift counts halvings down to 1: a width of 16 goes 8, 4, 2, 1, giving 4; a width
        // that is not a power of two gives the shift of the next lower power.
        for (; tw > 1; tileShiftX++)
        {
            tw >>= 1;
        }

        int th = level.tileHeight;
        for (; th > 1; tileShiftY++)
        {
            th >>= 1;
        }

        layerOrder = new int[level.layerCount];
        for (int n = 0; n < level.layerCount; n++)
        {
            layerOrder[n] = n;
        }

        // Cut every tile sheet into single tile images
        images = new Image[level.stringCount][];
        for (int s = 0; s < level.stringCount; s++)
        {
            Image image = game.resourceLoader.loadImage(level.strings[s]);
            // A 64×32 sheet with 16-pixel tiles gives 4 columns and 2 rows; tile 5 is drawn at
            // offset (-16, -16), so its pixels land at the new image's origin.
            int cols = image.getWidth() >> tileShiftX;
            int rows = image.getHeight() >> tileShiftY;
            images[s] = new Image[cols * rows];
            for (int t = 0; t < cols * rows; t++)
            {
                images[s][t] = Image.createImage(level.tileWidth, level.tileHeight);
                images[s][t].getGraphics().drawImage(image, -(t % cols << tileShiftX), -(t / cols << tileShiftY), 20);
            }

            image = null;
        }

        // Until a checkpoint is reached, losing a life returns the player to its start.
        respawnX = level.sprites[level.playerIndex].posX;
        respawnY = level.sprites[level.playerIndex].posY;
    }

    public int randomInt(int i)
    {
        // Range is 0 to |i| - 1 because the remainder lies strictly between -i and i; i of 0
        // throws ArithmeticException.
        return Math.abs(GameCanvas.random.nextInt() % i);
    }

    private void drawLayer(Graphics g, int i)
    {
        g.setClip(0, 0, 128, 128);
        // The first column is drawn partly off screen: with 16-pixel tiles and scrollX 37, columns
        // 2 to 10 are drawn, starting at x -5.
        screenX = -(scrollX & level.tileWidth - 1);
        for (int j = scrollX >> tileShiftX; j <= scrollX + 128 >> tileShiftX; j++)
        {
            screenY = -(scrollY & level.tileHeight - 1);
            for (int k = scrollY >> tileShiftY; k <= scrollY + 128 >> tileShiftY; k++)
            {
                // Each layer has its own size, so cells outside it are skipped rather than read.
                if (j >= 0 && j < level.layerWidths[i] && k >= 0 && k < level.layerHeights[i])
                {
                    mapTile = level.getTile(i, j, k);
                    // -1 marks an empty cell. Adding 65536 gives the unsigned 16-bit value, so
                    // negative shorts work too: 0x2005 (8197) gives (73733 >> 12) & 0xf = 2 and
                    // tile 5.
                    if (mapTile != -1)
                    {
                        // Bits 12-15 select the tile sheet, the low bits the tile
                        g.drawImage(images[(mapTile + 65536 >> 12) & 0xf][mapTile & 0x3ff], screenX, screenY, 20);
                    }
                }
                screenY += level.tileHeight;
            }

            screenX += level.tileWidth;
        }

    }

    public void handleMovement()
    {
        // Only one direction acts per frame, checked in the order up, right, down, left.
        if ((inputFlags & 1) == 1)
        {
            // Steps can start from idle or from riding; starting a step ends the ride, because
            // updateTarget only follows rideIndex in state 3.
            if (level.sprites[level.playerIndex].state == 0 || level.sprites[level.playerIndex].state == 3)
            {
                if (level.sprites[level.playerIndex].direction == 0)
                {
                    // A step needs room inside the map edge and a next cell that is not 1; a
                    // two-tile step also needs the second cell free, and otherwise falls back to
                    // one tile.
                    if (level.sprites[level.playerIndex].posY > level.tileHeight && level.getCell(level.sprites[level.playerIndex].posX >> tileShiftX, (level.sprites[level.playerIndex].posY >> tileShiftY) - 1) != 1)
                    {
                        if ((inputFlags & 0x10) == 16)
                        {
                            if (level.sprites[level.playerIndex].posY > level.tileHeight << 1 && level.getCell(level.sprites[level.playerIndex].posX >> tileShiftX, (level.sprites[level.playerIndex].posY >> tileShiftY) - 2) != 1)
                            {
                                level.sprites[level.playerIndex].state = 2;
                            } else
                            {
                                level.sprites[level.playerIndex].state = 1;
                            }
                        } else
                        {
                            level.sprites[level.playerIndex].state = 1;
                        }
                        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction]);
                    }
                } else
                {
                    // Pressing a new direction only turns the player this frame; the step starts
                    // on a later frame while the key is held.
                    level.sprites[level.playerIndex].direction = 0;
                    level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction + 8]);
                }
            }
        } else
        if ((inputFlags & 2) == 2)
        {
            if (level.sprites[level.playerIndex].state == 0 || level.sprites[level.playerIndex].state == 3)
            {
                if (level.sprites[level.playerIndex].direction == 1)
                {
                    if (level.sprites[level.playerIndex].posX < (level.width << tileShiftX) - level.tileWidth && level.getCell((level.sprites[level.playerIndex].posX >> tileShiftX) + 1, level.sprites[level.playerIndex].posY >> tileShiftY) != 1)
                    {
                        if ((inputFlags & 0x10) == 16)
                        {
                            if (level.sprites[level.playerIndex].posX < (level.width << tileShiftX) - (level.tileWidth << 1) && level.getCell((level.sprites[level.playerIndex].posX >> tileShiftX) + 2, level.sprites[level.playerIndex].posY >> tileShiftY) != 1)
                            {
                                level.sprites[level.playerIndex].state = 2;
                            } else
                            {
                                level.sprites[level.playerIndex].state = 1;
                            }
                        } else
                        {
                            level.sprites[level.playerIndex].state = 1;
                        }
                        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction]);
                    }
                } else
                {
                    level.sprites[level.playerIndex].direction = 1;
                    level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction + 8]);
                }
            }
        } else
        if ((inputFlags & 4) == 4)
        {
            if (level.sprites[level.playerIndex].state == 0 || level.sprites[level.playerIndex].state == 3)
            {
                if (level.sprites[level.playerIndex].direction == 2)
                {
                    if (level.sprites[level.playerIndex].posY < (level.height << tileShiftY) - level.tileHeight && level.getCell(level.sprites[level.playerIndex].posX >> tileShiftX, (level.sprites[level.playerIndex].posY >> tileShiftY) + 1) != 1)
                    {
                        if ((inputFlags & 0x10) == 16)
                        {
                            if (level.sprites[level.playerIndex].posY < (level.height << tileShiftY) - (level.tileHeight << 1) && level.getCell(level.sprites[level.playerIndex].posX >> tileShiftX, (level.sprites[level.playerIndex].posY >> tileShiftY) + 2) != 1)
                            {
                                level.sprites[level.playerIndex].state = 2;
                            } else
                            {
                                level.sprites[level.playerIndex].state = 1;
                            }
                        } else
                        {
                            level.sprites[level.playerIndex].state = 1;
                        }
                        level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction]);
                    }
                } else
                {
                    level.sprites[level.playerIndex].direction = 2;
                    level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction + 8]);
                }
            }
        } else
        if ((inputFlags & 8) == 8 && (level.sprites[level.playerIndex].state == 0 || level.sprites[level.playerIndex].state == 3))
        {
            if (level.sprites[level.playerIndex].direction == 3)
            {
                if (level.sprites[level.playerIndex].posX > level.tileWidth && level.getCell((level.sprites[level.playerIndex].posX >> tileShiftX) - 1, level.sprites[level.playerIndex].posY >> tileShiftY) != 1)
                {
                    if ((inputFlags & 0x10) == 16)
                    {
                        if (level.sprites[level.playerIndex].posX > level.tileWidth << 1 && level.getCell((level.sprites[level.playerIndex].posX >> tileShiftX) - 2, level.sprites[level.playerIndex].posY >> tileShiftY) != 1)
                        {
                            level.sprites[level.playerIndex].state = 2;
                        } else
                        {
                            level.sprites[level.playerIndex].state = 1;
                        }
                    } else
                    {
                        level.sprites[level.playerIndex].state = 1;
                    }
                    level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction]);
                }
            } else
            {
                level.sprites[level.playerIndex].direction = 3;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction + 8]);
            }
        }
        // States 1 and 2 move by one or two tiles
        if (level.sprites[level.playerIndex].state == 1 || level.sprites[level.playerIndex].state == 2)
        {
            // While tickCount is below 3, each frame adds speed × state pixels (state 1 or 2), so
            // a two-tile step moves twice as far per frame; with speed 5 that is 10 pixels.
            if (level.sprites[level.playerIndex].tickCount < 3)
            {
                level.sprites[level.playerIndex].tickCount++;
                level.sprites[level.playerIndex].frame = level.sprites[level.playerIndex].tickCount / level.sprites[level.playerIndex].frameTicks;
                switch (level.sprites[level.playerIndex].direction)
                {
                case 0:
                    level.sprites[level.playerIndex].posY -= level.sprites[level.playerIndex].speed * level.sprites[level.playerIndex].state;
                    break;

                case 1:
                    level.sprites[level.playerIndex].posX += level.sprites[level.playerIndex].speed * level.sprites[level.playerIndex].state;
                    break;

                case 2:
                    level.sprites[level.playerIndex].posY += level.sprites[level.playerIndex].speed * level.sprites[level.playerIndex].state;
                    break;

                case 3:
                    level.sprites[level.playerIndex].posX -= level.sprites[level.playerIndex].speed * level.sprites[level.playerIndex].state;
                    break;

                default:
                    break;
                }
            } else
            {
                // When the step ends, the player goes idle, and updateTarget snaps it to the tile
                // centre in the same frame.
                level.sprites[level.playerIndex].state = 0;
                level.sprites[level.playerIndex].setFrameName(GameConstants.DIRECTION_NAMES[level.sprites[level.playerIndex].direction + 8]);
            }
        }
    }

    /**
     * Riding (state 3) pins the player to the sprite at rideIndex. For idle, with 16-pixel
     * tiles, posX 37 becomes (37 >> 4 << 4) + 8 = 40.
     */
    public void updateTarget()
    {
        if (level.sprites[level.playerIndex].state == 3)
        {
            level.sprites[level.playerIndex].posX = level.sprites[rideIndex].posX;
            level.sprites[level.playerIndex].posY = level.sprites[rideIndex].posY;
        } else
        if (level.sprites[level.playerIndex].state == 0)
        {
            // Snap to the centre of the current tile
            level.sprites[level.playerIndex].posX = (level.sprites[level.playerIndex].posX >> tileShiftX << tileShiftX) + (level.tileWidth >> 1);
            level.sprites[level.playerIndex].posY = (level.sprites[level.playerIndex].posY >> tileShiftY << tileShiftY) + (level.tileHeight >> 1);
        }
    }

    public void clampScroll()
    {
        // The view is centred on the player and clamped to the map. For a 320-pixel map and posX
        // 300, scrollX is min(192, 236) = 192. view is kept in step so sprite activation follows
        // the view.
        scrollX = Math.max(0, Math.min((level.width << tileShiftX) - 128, level.sprites[level.playerIndex].posX - 64));
        scrollY = Math.max(0, Math.min((level.height << tileShiftY) - 128, level.sprites[level.playerIndex].posY - 64));
        view[0] = scrollX;
        view[1] = scrollY;
    }

    public void updateSprite(int i)
    {
        // Delegates all per-sprite motion to the sprite's own advance method.
        level.sprites[i].advance();
    }

    public void updateSprites()
    {
        for (int i = 0; i < level.spriteTotal; i++)
        {
            switch (level.sprites[i].typeId)
            {
            case 3525:
                // The exit only moves while coins is exactly 3; opening clears its cell to 0 so
                // the player can step onto it, then plays name 5 and settles in state 2.
                if (coins == 3)
                {
                    if (level.sprites[i].state == 0)
                    {
                        level.setCell(level.sprites[i].posX >> tileShiftX, level.sprites[i].posY >> tileShiftY, 0);
                        level.sprites[i].state = 1;
                        level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[5]);
                    } else
                    if (level.sprites[i].state == 1)
                    {
                        if (level.sprites[i].frame < level.sprites[i].frameCount - 1)
                        {
                            level.sprites[i].tickCount++;
                            level.sprites[i].frame = level.sprites[i].tickCount / level.sprites[i].frameTicks;
                        } else
                        {
                            level.sprites[i].state = 2;
                            level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[6]);
                        }
                    }
                }
                break;

            case 3497:
                if (level.sprites[i].state == 1)
                {
                    if (level.sprites[i].frame < level.sprites[i].frameCount - 1)
                    {
                        level.sprites[i].tickCount++;
                        level.sprites[i].frame = level.sprites[i].tickCount / level.sprites[i].frameTicks;
                    } else
                    {
                        // When the type 3497 sprite's animation ends, a player riding it and
                        // overlapping it drops to idle, and the sprite hides.
                        if (level.sprites[level.playerIndex].state == 3 && collides(level.sprites[level.playerIndex].getBounds(), level.sprites[i].getBounds()) > 0)
                        {
                            level.sprites[level.playerIndex].state = 0;
                        }
                        level.sprites[i].state = -1;
                        level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[13]);
                        level.sprites[i].flag = 30;
                    }
                } else
                if (level.sprites[i].state == -1)
                {
                    // flag 30 keeps the sprite hidden for 30 frames of decrementing; it then plays
                    // name 6 as state 2 and returns to state 0.
                    if (level.sprites[i].flag > 0)
                    {
                        level.sprites[i].flag--;
                    } else
                    {
                        level.sprites[i].state = 2;
                        level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[6]);
                    }
                } else
                if (level.sprites[i].state == 2)
                {
                    if (level.sprites[i].frame < level.sprites[i].frameCount - 1)
                    {
                        level.sprites[i].tickCount++;
                        level.sprites[i].frame = level.sprites[i].tickCount / level.sprites[i].frameTicks;
                    } else
                    {
                        level.sprites[i].state = 0;
                        level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[4]);
                    }
                }
                break;

            case 3317:
                // Looping animation: on reaching frameCount, tickCount and frame go back to 0.
                if (level.sprites[i].state == 1)
                {
                    level.sprites[i].tickCount++;
                    level.sprites[i].frame = level.sprites[i].tickCount / level.sprites[i].frameTicks;
                    if (level.sprites[i].frame >= level.sprites[i].frameCount)
                    {
                        level.sprites[i].tickCount = 0;
                        level.sprites[i].frame = 0;
                    }
                }
                break;

            // These types loop their animation every frame, whatever their state.
            case 375:
            case 1006:
            case 1098:
            case 1119:
                level.sprites[i].tickCount++;
                level.sprites[i].frame = level.sprites[i].tickCount / level.sprites[i].frameTicks;
                if (level.sprites[i].frame >= level.sprites[i].frameCount)
                {
                    level.sprites[i].tickCount = 0;
                    level.sprites[i].frame = 0;
                }
                break;

            case 1106:
                // Type 1106 takes one frame as state 2 before reaching state 3 with name 6.
                if (level.sprites[i].state == 1)
                {
                    level.sprites[i].state = 2;
                } else
                if (level.sprites[i].state == 2)
                {
                    level.sprites[i].state = 3;
                    level.sprites[i].setFrameName(GameConstants.DIRECTION_NAMES[6]);
                }
                break;

            default:
                break;
            }
        }

    }

    // Returns 0 for no overlap, 1 for overlap, 2 when each centre lies inside the other box
    public byte collides(int first[], int second[])
    {
        if (first == null || second == null)
        {
            return 0;
        }
        // Boxes are {x, y, width, height}. They overlap when the centre distance on each axis is
        // below half the summed sizes: {0,0,10,10} and {8,0,10,10} have centres 5 and 13, and 8 <
        // 10.
        if (Math.abs((first[0] + (first[2] >> 1)) - second[0] - (second[2] >> 1)) < first[2] + second[2] >> 1 && Math.abs((first[1] + (first[3] >> 1)) - second[1] - (second[3] >> 1)) < first[3] + second[3] >> 1)
        {
            // In the example above, 5 is not inside 8 to 18, so the result is 1; callers only test
            // for a result above 0.
            if (first[0] + (first[2] >> 1) >= second[0] && first[0] + (first[2] >> 1) <= second[0] + second[2] && first[1] + (first[3] >> 1) >= second[1] && first[1] + (first[3] >> 1) <= second[1] + second[3] && second[0] + (second[2] >> 1) >= first[0] && second[0] + (second[2] >> 1) <= first[0] + first[2] && second[1] + (second[3] >> 1) >= first[1] && second[1] + (second[3] >> 1) <= first[1] + first[3])
            {
                return 2;
            } else
            {
                return 1;
            }
        } else
        {
            return 0;
        }
    }

    public void sortSprites()
    {
        // Within each layer, active sprites are ordered by posY and then posX, so lower sprites
        // are drawn later and appear in front.
        for (int i = 0; i < level.maxLayer; i++)
        {
            for (int j = 0; j < orderCounts[i] - 1; j++)
            {
                // Inactive entries are skipped both as the slot being filled and as candidates, so
                // they keep their positions.
                if (!level.sprites[order[i][j]].active)
                {
                    continue;
                }
                for (int k = j + 1; k < orderCounts[i]; k++)
                {
                    // Example: active A at posY 50 and B at posY 30 swap, so B is drawn first; at
                    // equal posY, the smaller posX goes first.
                    if (level.sprites[order[i][k]].active && (level.sprites[order[i][j]].posY > level.sprites[order[i][k]].posY || level.sprites[order[i][j]].posY == level.sprites[order[i][k]].posY && level.sprites[order[i][j]].posX > level.sprites[order[i][k]].posX))
                    {
                        int l = order[i][j];
                        order[i][j] = order[i][k];
                        order[i][k] = l;
                    }
                }

            }

        }

    }
}
