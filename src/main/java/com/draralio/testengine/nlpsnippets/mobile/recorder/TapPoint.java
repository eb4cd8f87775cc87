package com.draralio.testengine.nlpsnippets.mobile.recorder;

/** A point on the device screen, in screen pixels. */
public class TapPoint {
    /**
     * Both default to 0, which cannot be told apart from a real tap at 0,0.
     */
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
