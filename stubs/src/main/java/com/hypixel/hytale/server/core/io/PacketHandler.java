// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.protocol.packets.interface_.UpdateAnchorUI;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServersideUIPage;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * One player's connection. Written packets pass the outbound filters; the host prints the
 * ones a player would notice ({@code [packet NAME] ...}) and drops the rest.
 */
public class PacketHandler {

    private final PlayerRef playerRef;

    public PacketHandler(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public void write(Packet packet) {
        if (packet == null || PacketAdapters.filterOutbound(this, packet)) {
            return;
        }
        String shown = switch (packet) {
            case UpdateAnchorUI p -> p.toString();
            case UpdateServersideUIPage p -> p.toString();
            case PlaySoundEvent2D p -> "PlaySoundEvent2D " + soundName(p.soundEventIndex);
            case PlaySoundEvent3D p -> "PlaySoundEvent3D " + soundName(p.soundEventIndex) + " at " + p.position;
            case SpawnParticleSystem p -> "SpawnParticleSystem " + p.particleSystemId + " at " + p.position;
            case EntityUpdates p -> p.toString();
            case BuilderToolPrefabPreview p -> p.toString();
            default -> null;
        };
        if (shown != null) {
            HytaleServer.print("[packet " + playerRef.getUsername() + "] " + shown);
        }
    }

    private static String soundName(int index) {
        SoundEvent sound = SoundEvent.getAssetMap().getAsset(index);
        return sound != null ? sound.getId() : "#" + index;
    }

    /** Same as {@link #write} for the stand-in: there is no packet cache. */
    public void writeNoCache(Packet packet) {
        write(packet);
    }

    /** A packet from this player's client: {@code true} when an inbound filter consumed it. */
    public boolean receive(Packet packet) {
        return PacketAdapters.filterInbound(this, packet);
    }
}
