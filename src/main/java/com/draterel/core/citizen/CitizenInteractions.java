/*
 * Handles the server events that involve citizens and the per-world tick that moves them. register
 * wires interaction, damage, death, player-ready, world add/remove and disconnect events to
 * handlers. Pressing F goes through talk, which checks permission, turns the citizen, runs
 * commands, sends messages and opens the first function the citizen offers. Death runs the death
 * commands and can schedule a respawn on the shared scheduled executor. tick, called once per
 * world slice, walks PATH citizens, turns others towards players and fires proximity reactions and
 * timed animations. The maps paused, paths and respawns are keyed by citizen id and lastTick by
 * world name; per-player state lives in each citizen's playerMarkers under keys that end in ":"
 * plus the player UUID.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.entity.EntityDamageEvent;
import com.hypixel.hytale.server.core.event.events.entity.EntityDeathEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.text.CitizenTexts;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.itemupdate.ItemUpdateService;
import com.draterel.core.shop.ShopPage;
import com.draterel.core.shop.ShopService;
import com.draterel.core.util.CommandUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * What players do with citizens and what citizens do by themselves: talking
 * to a citizen (permission, commands, messages, then its dialog, shop, bank or
 * item update), being hit (ON_ATTACK), death commands and respawn, and the per-world tick (proximity
 * reactions, walking a path, facing nearby players).
 */
final class CitizenInteractions {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    /** How long a window opened by talking holds the citizen still at most. */
    private static final long MAX_PAUSE_MS = 5 * 60_000L;
    /** Range in which a citizen with {@code rotateTowardsPlayer} turns to players. */
    private static final double FACE_RANGE = 6.0;
    /** Distance at which a waypoint counts as reached. */
    private static final double REACHED = 0.15;

    private final CitizenService service;
    private final CorePlugin plugin;
    /** Citizen id to the time its movement pause ends. */
    private final Map<String, Long> paused = new ConcurrentHashMap<>();
    /** Citizen id to its progress along its path. */
    private final Map<String, PathState> paths = new ConcurrentHashMap<>();
    /**
     * Citizen id to its pending respawn task; the task removes its own entry when it runs, and
     * shutdown and forget cancel what is left.
     */
    private final Map<String, ScheduledFuture<?>> respawns = new ConcurrentHashMap<>();
    /** Per world: when its slice last ticked. */
    private final Map<String, Long> lastTick = new ConcurrentHashMap<>();

    /** Where a path walker is: the waypoint it heads for, its direction, and until when it waits. */
    static final class PathState {
        /**
         * Index into the citizen's waypoints; it can end up past the end if the list shrinks, and
         * walk resets it to 0 in that case.
         */
        int target;
        /**
         * Direction for the LINE shape, +1 or -1, flipped at either end by advance; the LOOP shape
         * ignores it.
         */
        int step = 1;
        /**
         * Epoch milliseconds; walk does nothing for this citizen until this time has passed.
         */
        long waitUntil;
    }

    CitizenInteractions(CitizenService service, CorePlugin plugin) {
        this.service = service;
        this.plugin = plugin;
    }

    /**
     * Handlers are registered globally, so they see every world's events; the citizen handlers
     * return early when getCitizenByRef finds no citizen for the entity.
     */
    void register(EventRegistry events) {
        events.registerGlobal(PlayerInteractEntityEvent.class, this::onUse);
        events.registerGlobal(EntityDeathEvent.class, this::onDeath);
        // Any damage to a citizen triggers its ON_ATTACK animations; takesDamage and invulnerable
        // are not consulted here.
        events.registerGlobal(EntityDamageEvent.class, e -> {
            CitizenData c = service.getCitizenByRef(e.getRef());
            if (c != null) CitizenAnimations.trigger(c, "ON_ATTACK");
        });
        events.registerGlobal(PlayerReadyEvent.class, this::onReady);
        // A world coming up gets its citizens; a world going away takes their entities along.
        events.registerGlobal(AddWorldEvent.class, e -> service.spawner.spawnMissing(service.getAllCitizens()));
        events.registerGlobal(RemoveWorldEvent.class, e -> {
            for (CitizenData c : service.getAllCitizens()) {
                // The citizen's live world is compared by identity with the removed World object.
                if (CitizenWorldScope.liveWorld(c) == e.getWorld()) service.spawner.clearRuntime(c);
            }
        });
        events.registerGlobal(PlayerDisconnectEvent.class, e -> {
            // Events without a player ref are ignored.
            if (e.getPlayerRef() != null) service.playerLeft(e.getPlayerRef().getUuid());
        });
    }

    void shutdown() {
        // cancel(false) stops respawn tasks that have not started yet without interrupting one
        // that is already running.
        respawns.values().forEach(f -> f.cancel(false));
        respawns.clear();
        paused.clear();
        paths.clear();
    }

    /** Drops the runtime state of a citizen id (deleted or renamed). */
    void forget(String id) {
        paused.remove(id);
        paths.remove(id);
        // remove hands back the pending task, if any, so it can be cancelled in the same step.
        ScheduledFuture<?> f = respawns.remove(id);
        if (f != null) f.cancel(false);
    }

    void playerLeft(UUID playerId) {
        // Every marker key written in this class ends with ":" plus the UUID (e.g. seq:<uuid> or
        // cd:2:<uuid>), so this drops the player's sequential message position, inside flags and
        // cooldowns on every citizen.
        String suffix = ":" + playerId;
        for (CitizenData c : service.getAllCitizens()) {
            c.playerMarkers.keySet().removeIf(k -> k.endsWith(suffix));
        }
    }

    void resume(String id) {
        // Ends a pause set by pause before its five-minute limit; a null id is ignored.
        if (id != null) paused.remove(id);
    }

    private boolean isPaused(String id) {
        // Expired pauses are removed lazily, on the first check after their end time.
        Long until = paused.get(id);
        if (until == null) return false;
        if (until > System.currentTimeMillis()) return true;
        paused.remove(id);
        return false;
    }

    /** A joining player gets the name tags of the citizens in their world. */
    private void onReady(PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getPlayerRef();
        if (ref == null || !ref.isValid()) return;
        World world = ref.getStore().getExternalData().getWorld();
        // The player component is read inside world.execute rather than directly on the event's
        // thread.
        world.execute(() -> {
            PlayerRef player = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
            if (player != null) service.spawner.sendNametags(world, service.getAllCitizens(), List.of(player));
        });
    }

    // ====================================================================
    // Talking to a citizen
    // ====================================================================

    private void onUse(PlayerInteractEntityEvent event) {
        CitizenData c = service.getCitizenByRef(event.getTarget());
        if (c == null) return;
        // A failure is logged as a warning so it does not escape the event handler.
        try {
            talk(c, event.getPlayer(), event.getPlayerRef());
        } catch (Exception e) {
            LOGGER.warning("Talking to citizen " + c.id + " failed: " + e);
        }
    }

    /**
     * The player pressed F on the citizen: permission first, then commands and
     * messages, then the first of dialog, shop, sell shop, bank and item update
     * the citizen offers.
     */
    void talk(CitizenData c, Player player, PlayerRef playerRef) {
        // With F interaction off nothing happens at all, not even the permission message.
        if (!c.fKeyInteractionEnabled || player == null || playerRef == null) return;
        // The permission is trimmed before the check; a null or blank permission means no
        // restriction.
        if (c.permission != null && !c.permission.isBlank() && !playerRef.hasPermission(c.permission.trim())) {
            // A custom message gets placeholders through forChat; otherwise the default text is
            // looked up in the player's language.
            String text = c.noPermissionMessage != null && !c.noPermissionMessage.isBlank()
                    ? CitizenTexts.forChat(c.noPermissionMessage, player, c)
                    : inLanguage(playerRef, "citizen.op.no_permission");
            say(c, playerRef, text);
            return;
        }
        // Commands are dispatched before messages are sent, but their outcomes arrive
        // asynchronously and are only logged.
        faceTowards(c, playerRef);
        CitizenAnimations.trigger(c, "ON_INTERACT");
        runCommands(c, player);
        sendMessages(c, player, playerRef);
        openFunction(c, player, playerRef);
    }

    private void runCommands(CitizenData c, Player player) {
        // Works on a copy; the legacy interactCommands run as console commands only when
        // commandActions is null, matching what migrateCommands does.
        List<CitizenData.CommandAction> actions = new ArrayList<>();
        if (c.commandActions != null) actions.addAll(c.commandActions);
        else if (c.interactCommands != null) {
            for (String s : c.interactCommands) actions.add(new CitizenData.CommandAction(s, true));
        }
        for (CitizenData.CommandAction a : actions) {
            if (a == null || a.command == null || a.command.isBlank()) continue;
            String line = CitizenTexts.forCommand(a.command, player, c);
            // runAsServer picks the "server" sender, otherwise the player; a failed command only
            // logs a warning and the player is told nothing.
            CommandUtils.dispatch(player, line, a.runAsServer ? "server" : "player")
                    .thenAccept(o -> {
                        if (!o.ran()) LOGGER.warning("Citizen " + c.id + " command '" + line + "': " + o);
                    });
        }
    }

    /** RANDOM: one line; SEQUENTIAL: the next line for this player; ALL: every line, {@code messageDelay} apart. */
    private void sendMessages(CitizenData c, Player player, PlayerRef playerRef) {
        List<String> lines = new ArrayList<>();
        if (c.messages != null) {
            // Blank lines are dropped first, so every index below counts only the non-blank lines.
            for (String m : c.messages) if (m != null && !m.isBlank()) lines.add(m);
        }
        if (lines.isEmpty()) return;
        // A null mode is RANDOM, and any unknown mode also falls through to the random default.
        String mode = c.messageSelectionMode != null ? c.messageSelectionMode.toUpperCase(java.util.Locale.ROOT) : "RANDOM";
        switch (mode) {
            case "SEQUENTIAL" -> {
                String key = "seq:" + playerRef.getUuid();
                long next = c.playerMarkers.getOrDefault(key, 0L);
                c.playerMarkers.put(key, next + 1);
                say(c, playerRef, CitizenTexts.forChat(lines.get((int) (next % lines.size())), player, c));
            }
            case "ALL" -> {
                // E.g. messageDelay 1.5 with three lines: the first is sent now, the second after
                // 1500 ms, the third after 3000 ms; zero or negative delays send all lines at
                // once.
                long delayMs = Math.max(0, Math.round(c.messageDelay * 1000.0));
                for (int i = 0; i < lines.size(); i++) {
                    String text = CitizenTexts.forChat(lines.get(i), player, c);
                    if (i == 0 || delayMs == 0) say(c, playerRef, text);
                    else HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> say(c, playerRef, text),
                            delayMs * i, TimeUnit.MILLISECONDS);
                }
            }
            default -> say(c, playerRef, CitizenTexts.forChat(
                    lines.get(ThreadLocalRandom.current().nextInt(lines.size())), player, c));
        }
    }

    private void openFunction(CitizenData c, Player player, PlayerRef playerRef) {
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        // Precedence is dialogs, shop, sell shop, bank, then item update; each branch returns once
        // something opened, and a dialog that neither the interceptor nor the dialog service
        // accepts falls through to the shops.
        if (c.dialogs != null && !c.dialogs.isEmpty()) {
            CitizenDialogInterceptor interceptor = service.getDialogInterceptor();
            if (interceptor != null && interceptor.interceptDialog(player, playerRef, ref, store, c.id)) return;
            DialogService dialogs = plugin.getDialogService();
            if (dialogs != null && dialogs.openDialog(player, playerRef, ref, store, c.id)) return;
        }
        ShopService shops = plugin.getShopService();
        if (shops != null && c.shopId != null && shops.getShop(c.shopId) != null) {
            // Only the shop, sell shop and item update branches pause the citizen's path walking;
            // dialogs and the bank do not.
            pause(c.id);
            shops.openShop(player, playerRef, ref, store, c.shopId, c.id);
            return;
        }
        if (shops != null && c.sellShopId != null && shops.getShop(c.sellShopId) != null) {
            pause(c.id);
            shops.openShop(player, playerRef, ref, store, c.sellShopId, c.id, ShopPage.Mode.SELL);
            return;
        }
        CitizenBankHandler bank = service.getBankHandler();
        // The bank returns only when openBank reports success; otherwise the item update is tried.
        if (c.bankingEnabled && bank != null && bank.openBank(player, playerRef, ref, store, c.id)) return;
        ItemUpdateService update = ItemUpdateService.getInstance();
        if (c.itemUpdateEnabled && update != null) {
            pause(c.id);
            update.openPage(player, playerRef, ref, store, c.id);
        }
    }

    private void pause(String id) {
        // The pause lasts at most MAX_PAUSE_MS from now; resume can end it sooner.
        paused.put(id, System.currentTimeMillis() + MAX_PAUSE_MS);
    }

    /** A line the citizen says to one player: {@code [Name] text}, the name in the reader's language. */
    private static void say(CitizenData c, PlayerRef playerRef, String text) {
        // Each line is prefixed with chatPrefix for this reader, so different players can see the
        // name differently.
        playerRef.sendMessage(Message.raw(CitizenTexts.chatPrefix(c, playerRef) + text));
    }

    private static String inLanguage(PlayerRef playerRef, String key) {
        // The single-element array lets the lambda pass the looked-up text out, since a lambda
        // cannot assign a local variable; the lookup runs inside I18nContext.run for this player.
        String[] out = new String[1];
        I18nContext.run(playerRef, () -> out[0] = CoreI18n.getInstance().get(key));
        return out[0];
    }

    // ====================================================================
    // Death and respawn
    // ====================================================================

    private void onDeath(EntityDeathEvent event) {
        CitizenData c = service.getCitizenByRef(event.getRef());
        if (c == null) return;
        // The live world is read before the runtime is cleared below; the respawn task later
        // spawns into this same World object.
        World world = CitizenWorldScope.liveWorld(c);
        PlayerRef killer = event.getKiller();
        // Without a killer the NONE placeholder values are used; the username fills both name
        // slots and the UUID is passed as a string.
        CitizenTexts.Killer k = killer != null
                ? new CitizenTexts.Killer(killer.getUsername(), killer.getUsername(), String.valueOf(killer.getUuid()))
                : CitizenTexts.Killer.NONE;
        if (c.deathCommands != null) {
            for (CitizenData.CommandAction a : c.deathCommands) {
                if (a == null || a.command == null || a.command.isBlank()) continue;
                String line = CitizenTexts.forDeathCommand(a.command, c,
                        world != null ? world.getName() : null, k);
                // Death commands always run as the console, with no player sender.
                CommandUtils.dispatch(null, line, "server").thenAccept(o -> {
                    if (!o.ran()) LOGGER.warning("Citizen " + c.id + " death command '" + line + "': " + o);
                });
            }
        }
        // Path progress is dropped too, so a respawned walker starts again from waypoint 0.
        service.spawner.clearRuntime(c);
        service.spawner.markWaiting(c.id);
        paths.remove(c.id);
        // No world means no respawn, even when respawnOnDeath is set.
        if (!c.respawnOnDeath || world == null) return;
        // E.g. respawnDelay 5 gives 5000 ms; a negative delay is clamped to an immediate respawn.
        long delay = Math.max(0, Math.round(c.respawnDelay * 1000.0));
        respawns.put(c.id, HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            respawns.remove(c.id);
            // Skips the respawn when the service no longer maps this id to this same object, e.g.
            // after the citizen was deleted.
            if (service.getCitizen(c.id) != c) return;
            service.spawner.forgetWaiting(c.id);
            service.spawner.spawn(c, world);
        }, delay, TimeUnit.MILLISECONDS));
    }

    // ====================================================================
    // The tick, one world slice on its own thread
    // ====================================================================

    void tick(CitizenWorldScope.WorldSlice slice) {
        long now = System.currentTimeMillis();
        // put returns this world's previous tick time while storing the new one.
        Long last = lastTick.put(slice.world().getName(), now);
        // dt is in seconds: the first tick assumes one TICK_MS interval, later ticks use the real
        // gap capped at 1 s, so after a stall a walker moves at most one second's distance; e.g.
        // ticks 50 ms apart give 0.05.
        double dt = last == null ? CitizenService.TICK_MS / 1000.0 : Math.min(1.0, (now - last) / 1000.0);
        List<PlayerNear> players = new ArrayList<>();
        for (Player p : slice.players()) {
            Vector3d pos = positionOf(p.getReference());
            if (pos != null && p.getPlayerRef() != null) players.add(new PlayerNear(p, p.getPlayerRef(), pos));
        }
        for (CitizenData c : slice.citizens()) {
            Ref<EntityStore> ref = c.entityRef;
            // Skips citizens whose entity is gone or lives in another world's store.
            if (ref == null || !ref.isValid() || ref.getStore() != slice.world().getEntityStore().getStore()) continue;
            try {
                // A walking PATH citizen never turns to players; a paused walker or any other
                // citizen does when rotateTowardsPlayer is set.
                if (c.getMovementType() == CitizenData.MovementType.PATH && !isPaused(c.id)) walk(c, ref, dt, now);
                else if (c.rotateTowardsPlayer) faceNearest(c, ref, players);
                // Proximity reactions and timed animations run whatever the movement type.
                proximity(c, players, now);
                CitizenAnimations.timed(c, now);
            } catch (Exception e) {
                // Logged only at fine level, since a failure would otherwise repeat every tick.
                LOGGER.fine("Tick of citizen " + c.id + " failed: " + e.getMessage());
            }
        }
    }

    private record PlayerNear(Player player, PlayerRef ref, Vector3d pos) {
    }

    /**
     * Fires the citizen's proximity reactions: on entering (and/or leaving) a
     * reaction's range, at most once per cooldown per player.
     */
    private void proximity(CitizenData c, List<PlayerNear> players, long now) {
        for (PlayerNear p : players) {
            // Full 3D distance from the citizen's resolved position, which walk keeps current.
            double d = Math.sqrt(square(p.pos().x - c.resolvedPosX) + square(p.pos().y - c.resolvedPosY)
                    + square(p.pos().z - c.resolvedPosZ));
            proximityAnimations(c, p, d);
            if (c.proximityReactions == null) continue;
            for (int i = 0; i < c.proximityReactions.size(); i++) {
                CitizenData.ProximityReaction r = c.proximityReactions.get(i);
                if (r == null || r.type == null) continue;
                // The presence of this key, per reaction index and player, means the player was
                // inside the range on the previous tick.
                String inKey = "in:" + i + ":" + p.ref().getUuid();
                boolean inside = d <= r.range;
                boolean was = c.playerMarkers.containsKey(inKey);
                // Only crossings of the range edge do anything; a player staying inside or outside
                // is skipped.
                if (inside == was) continue;
                if (inside) c.playerMarkers.put(inKey, now);
                else c.playerMarkers.remove(inKey);
                // The inside flag is already updated at this point, even when this edge does not
                // fire.
                if (inside ? !r.onEnter : !r.onExit) continue;
                String cdKey = "cd:" + i + ":" + p.ref().getUuid();
                Long until = c.playerMarkers.get(cdKey);
                // Enter and exit share one cooldown key: with cooldownSeconds 10, a player
                // entering at t and leaving at t+3 s gets no exit reaction.
                if (until != null && until > now) continue;
                // A negative cooldown is clamped to 0, which means no cooldown.
                c.playerMarkers.put(cdKey, now + Math.max(0, r.cooldownSeconds) * 1000L);
                react(c, r, p);
            }
        }
    }

    /** PROXIMITY animations play when the player enters their range. */
    private static void proximityAnimations(CitizenData c, PlayerNear p, double d) {
        if (c.animations == null) return;
        for (int i = 0; i < c.animations.size(); i++) {
            CitizenData.AnimationConfig a = c.animations.get(i);
            if (a == null || !"PROXIMITY".equalsIgnoreCase(a.type)) continue;
            String key = "anim-in:" + i + ":" + p.ref().getUuid();
            boolean inside = d <= a.proximityRange;
            // Same edge detection as the reactions, without a cooldown; the animation plays only
            // on entering.
            if (inside == c.playerMarkers.containsKey(key)) continue;
            if (!inside) {
                c.playerMarkers.remove(key);
                continue;
            }
            c.playerMarkers.put(key, System.currentTimeMillis());
            CitizenAnimations.play(c, a);
        }
    }

    private void react(CitizenData c, CitizenData.ProximityReaction r, PlayerNear p) {
        // A null value is treated as an empty string.
        String value = r.value != null ? r.value : "";
        // The type is matched case-insensitively; unknown types only log at fine level.
        switch (r.type.toLowerCase(java.util.Locale.ROOT)) {
            case "message" -> say(c, p.ref(), CitizenTexts.forChat(value, p.player(), c));
            case "command" -> {
                String line = CitizenTexts.forCommand(value, p.player(), c);
                // Reaction commands run as the server, though the player is still passed to
                // dispatch.
                CommandUtils.dispatch(p.player(), line, "server").thenAccept(o -> {
                    if (!o.ran()) LOGGER.warning("Citizen " + c.id + " reaction command '" + line + "': " + o);
                });
            }
            // The sound is played for this one player only.
            case "sound" -> CitizenSounds.playAt(c, value, List.of(p.ref()));
            case "emote" -> CitizenAnimations.emote(c, value);
            default -> LOGGER.fine("Unknown reaction type " + r.type + " on citizen " + c.id);
        }
    }

    /** Walks the citizen towards its next waypoint at its walk speed; LOOP wraps, LINE turns back. */
    private void walk(CitizenData c, Ref<EntityStore> ref, double dt, long now) {
        List<CitizenData.WaypointData> points = c.waypoints;
        // A path needs at least two waypoints; otherwise the citizen stays where it is.
        if (points == null || points.size() < 2) return;
        TransformComponent t = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return;
        // State is created lazily with target 0 and step +1.
        PathState st = paths.computeIfAbsent(c.id, k -> new PathState());
        if (st.waitUntil > now) return;
        if (st.target >= points.size()) st.target = 0;
        CitizenData.WaypointData w = points.get(st.target);
        Vector3d pos = t.getPosition();
        double dx = w.x - pos.x, dy = w.y - pos.y, dz = w.z - pos.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The speed is floored at 0.1; e.g. walkSpeed 2 and dt 0.05 give a step of 0.1 per tick.
        double step = Math.max(0.1f, c.walkSpeed) * dt;
        // Snapping when within REACHED or one step means the walker never overshoots a waypoint.
        if (dist <= Math.max(REACHED, step)) {
            t.setPosition(new Vector3d(w.x, w.y, w.z));
            t.setRotation(new Rotation3f(t.getRotation().x, w.rotY, t.getRotation().z));
            // A waypoint's own pause wins only when it is above 0.
            float pause = w.pauseTime > 0 ? w.pauseTime : c.waypointPause;
            st.waitUntil = now + Math.round(pause * 1000.0);
            // The next target is chosen at once; walking towards it starts after waitUntil.
            advance(st, points.size(), "LINE".equalsIgnoreCase(c.pathShape));
        } else {
            // dist is above zero here, so the division normalises the direction safely.
            t.setPosition(new Vector3d(pos.x + dx / dist * step, pos.y + dy / dist * step, pos.z + dz / dist * step));
            t.setRotation(new Rotation3f(t.getRotation().x, yawTo(dx, dz), t.getRotation().z));
        }
        // The resolved position follows the walker so proximity and facing use where it is now.
        c.resolvedPosX = t.getPosition().x;
        c.resolvedPosY = t.getPosition().y;
        c.resolvedPosZ = t.getPosition().z;
    }

    /** The next waypoint index: LOOP wraps around, LINE walks back and forth. */
    static void advance(PathState st, int size, boolean line) {
        if (!line) {
            // E.g. size 4: target 3 becomes 0.
            st.target = (st.target + 1) % size;
            return;
        }
        // E.g. size 3: 0, 1, 2, then 2 + 1 >= 3 flips step to -1 giving 1, 0, then 0 - 1 < 0 flips
        // it back to give 1.
        if (st.target + st.step < 0 || st.target + st.step >= size) st.step = -st.step;
        st.target += st.step;
    }

    private void faceNearest(CitizenData c, Ref<EntityStore> ref, List<PlayerNear> players) {
        PlayerNear nearest = null;
        double best = FACE_RANGE;
        for (PlayerNear p : players) {
            // Horizontal distance only; the inclusive comparison lets a later player at an equal
            // distance win.
            double d = Math.hypot(p.pos().x - c.resolvedPosX, p.pos().z - c.resolvedPosZ);
            if (d <= best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null) face(ref, nearest.pos().x - c.resolvedPosX, nearest.pos().z - c.resolvedPosZ);
    }

    /** Turns the citizen towards the player who talks to it. */
    private void faceTowards(CitizenData c, PlayerRef playerRef) {
        Ref<EntityStore> ref = c.entityRef;
        Vector3d pos = positionOf(playerRef.getReference());
        if (ref == null || !ref.isValid() || pos == null) return;
        face(ref, pos.x - c.resolvedPosX, pos.z - c.resolvedPosZ);
    }

    private static void face(Ref<EntityStore> ref, double dx, double dz) {
        // A zero vector has no direction, so the rotation is left unchanged.
        if (dx == 0 && dz == 0) return;
        float yaw = yawTo(dx, dz);
        // Only the head rotation turns; the body transform is left as it is.
        HeadRotation head = ref.getStore().getComponent(ref, HeadRotation.getComponentType());
        if (head != null) head.setRotation(new Rotation3f(head.getRotation().x, yaw, head.getRotation().z));
    }

    /** Yaw in radians facing along (dx, dz): {@code atan2(dx, dz)}, 0 looking towards +z. */
    static float yawTo(double dx, double dz) {
        // E.g. dx 1, dz 0 gives π/2.
        return (float) Math.atan2(dx, dz);
    }

    private static Vector3d positionOf(Ref<EntityStore> ref) {
        // Returns null for a missing or invalid ref or an entity without a transform, which
        // callers skip.
        if (ref == null || !ref.isValid()) return null;
        TransformComponent t = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return t != null ? t.getPosition() : null;
    }

    private static double square(double v) {
        return v * v;
    }
}
