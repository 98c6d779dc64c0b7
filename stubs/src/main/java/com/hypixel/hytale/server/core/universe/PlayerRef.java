// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connected player: name, id, game language, connection and permissions. Also a component of
 * the player's entity. Permissions: a node set with {@code perm} wins; otherwise an operator
 * holds every node, and anyone else only nodes that default to allowed.
 */
public class PlayerRef {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);
    private static final AtomicLong JOINS = new AtomicLong();

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final long joinOrder = JOINS.incrementAndGet();
    private volatile String language = "en-US";
    private volatile boolean op;
    private volatile Ref<EntityStore> reference;
    private volatile UUID worldUuid;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(this);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** Shows a chat line to the player. */
    public void sendMessage(Message message) {
        HytaleServer.print("[chat " + username + "] " + message.toPlainString());
    }

    /** The game client's language. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean hasPermission(String node) {
        return hasPermission(node, false);
    }

    public boolean hasPermission(String node, boolean defaultValue) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        return op || defaultValue;
    }

    /** Host use: sets one node for this player. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Host use: an operator holds every node not set otherwise. */
    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    /** The player's entity in its current world, or {@code null}. */
    public Ref<EntityStore> getReference() {
        return reference;
    }

    /** Whether the player is still connected with a live entity. */
    public boolean isValid() {
        Ref<EntityStore> ref = reference;
        return ref != null && ref.isValid();
    }

    /** The id of the world the player is in. */
    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** Where the player stands, or {@code null} without an entity. */
    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        if (ref == null || !ref.isValid()) {
            return null;
        }
        TransformComponent t = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return t == null ? null : new Transform(t.getPosition(), t.getRotation());
    }

    /** Host use: the player's entity moved into a world. */
    public void setReference(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    /** Host use: orders players by joining. */
    public long joinOrder() {
        return joinOrder;
    }

    @Override
    public String toString() {
        return "PlayerRef[" + username + "]";
    }
}
