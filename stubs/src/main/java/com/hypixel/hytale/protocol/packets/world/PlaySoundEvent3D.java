// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

/** Plays a sound event (by asset index) at a world position. */
public class PlaySoundEvent3D implements Packet {
    public int soundEventIndex;
    public SoundCategory category;
    public Position position;
    public float volumeModifier;
    public float pitchModifier;

    public PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position,
                            float volumeModifier, float pitchModifier) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.position = position;
        this.volumeModifier = volumeModifier;
        this.pitchModifier = pitchModifier;
    }
}
