package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that takes the whole
 * screen, so the soft keys reach keyPressed, on a phone whose keypad 2, 4, 6, 8 and 5 give the game
 * actions UP, LEFT, RIGHT, DOWN and FIRE.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2:
            return UP;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM6:
            return RIGHT;
        case KEY_NUM8:
            return DOWN;
        case KEY_NUM5:
            return FIRE;
        default:
            return super.getGameAction(keyCode);
        }
    }
}
