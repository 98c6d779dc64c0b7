// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.SoundCategory;

/** Plays a sound event (by asset index) for the receiving player only. */
public class PlaySoundEvent2D implements Packet {
    public int soundEventIndex;
    public SoundCategory category;
    public float volumeModifier;
    public float pitchModifier;

    public PlaySoundEvent2D(int soundEventIndex, SoundCategory category, float volumeModifier, float pitchModifier) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.volumeModifier = volumeModifier;
        this.pitchModifier = pitchModifier;
    }
}
