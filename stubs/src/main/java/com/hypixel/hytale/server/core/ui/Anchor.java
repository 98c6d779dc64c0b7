// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui;

import java.util.StringJoiner;

/** Where an element sits in its parent: edge offsets and size; unset parts stay out. */
public class Anchor {

    private Value<Integer> left;
    private Value<Integer> right;
    private Value<Integer> top;
    private Value<Integer> bottom;
    private Value<Integer> width;
    private Value<Integer> height;

    public void setLeft(Value<Integer> left) {
        this.left = left;
    }

    public void setRight(Value<Integer> right) {
        this.right = right;
    }

    public void setTop(Value<Integer> top) {
        this.top = top;
    }

    public void setBottom(Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setWidth(Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(Value<Integer> height) {
        this.height = height;
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "(", ")");
        if (left != null) out.add("Left: " + left);
        if (right != null) out.add("Right: " + right);
        if (top != null) out.add("Top: " + top);
        if (bottom != null) out.add("Bottom: " + bottom);
        if (width != null) out.add("Width: " + width);
        if (height != null) out.add("Height: " + height);
        return out.toString();
    }
}
