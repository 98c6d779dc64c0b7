// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;

/** Shows a particle system (by asset id) at a world position. */
public class SpawnParticleSystem implements Packet {
    public String particleSystemId;
    public Position position;

    public SpawnParticleSystem(String particleSystemId, Position position) {
        this.particleSystemId = particleSystemId;
        this.position = position;
    }
}
