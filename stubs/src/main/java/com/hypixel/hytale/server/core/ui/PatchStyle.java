// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui;

import java.util.StringJoiner;

/** An element background: a flat colour or a texture. */
public class PatchStyle {

    private Value<String> color;
    private Value<String> texturePath;

    public PatchStyle setColor(Value<String> color) {
        this.color = color;
        return this;
    }

    public PatchStyle setTexturePath(Value<String> texturePath) {
        this.texturePath = texturePath;
        return this;
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "(", ")");
        if (color != null) out.add("Color: " + color);
        if (texturePath != null) out.add("TexturePath: " + texturePath);
        return out.toString();
    }
}
