// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.BootEvent;
import com.hypixel.hytale.server.core.event.events.entity.EntityDamageEvent;
import com.hypixel.hytale.server.core.event.events.entity.EntityDeathEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginClassLoader;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The console host: plays the server and the players' clients. It loads the plugin named by
 * {@code manifest.json} on the class path (data folder {@code <folder>/mods/<Group>_<Name>/}),
 * runs its setup and start, fires {@link BootEvent}, creates the world {@code default} and
 * then runs console lines (see {@link #run(String...)}). Every line a client would show goes
 * through {@link #print(String)}.
 */
public final class HytaleServer {

    /** The server's shared scheduler. */
    public static final ScheduledThreadPoolExecutor SCHEDULED_EXECUTOR = scheduler();

    private static volatile HytaleServer current;
    /** What one {@code hit} takes from an NPC's health. */
    private static final float HIT_DAMAGE = 25;
    /** The plugin name the {@code vault} line calls the shared economy under. */
    private static final String VAULT_CALLER = "HostPlugin";

    private final Path folder;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private PluginBase plugin;
    private PlayerRef actor;
    private boolean stopped;

    private HytaleServer(Path folder) {
        this.folder = folder;
    }

    private static ScheduledThreadPoolExecutor scheduler() {
        AtomicInteger n = new AtomicInteger();
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "HytaleServer scheduler " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        ex.setRemoveOnCancelPolicy(true);
        return ex;
    }

    // ── output ─────────────────────────────────────────────────────────

    /** Prints one client-visible line and records it. */
    public static void print(String line) {
        System.out.println(line);
        HytaleServer server = current;
        if (server != null) {
            server.output.add(line);
        }
    }

    /** Every printed line so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The lines shown to that player: {@code [kind NAME] ...} and {@code [ui error] NAME: ...}. */
    public List<String> shown(String playerName) {
        List<String> out = new ArrayList<>();
        for (String line : output()) {
            if (line.startsWith("[ui error] " + playerName + ":")) {
                out.add(line);
                continue;
            }
            int close = line.indexOf(']');
            int space = line.indexOf(' ');
            if (line.startsWith("[") && space > 0 && space < close
                    && line.substring(space + 1, close).equals(playerName)) {
                out.add(line);
            }
        }
        return out;
    }

    /** The running host, or {@code null}. */
    public static HytaleServer get() {
        return current;
    }

    // ── start and stop ─────────────────────────────────────────────────

    /** Boots the host on that server folder: plugin setup and start, boot event, world {@code default}. */
    public static synchronized HytaleServer start(Path folder) {
        HytaleServer old = current;
        if (old != null) {
            old.stop();
        }
        HytaleServer server = new HytaleServer(folder);
        current = server;
        server.boot();
        return server;
    }

    private void boot() {
        Store.resetIds();
        Universe.create();
        PluginManager manager = PluginManager.create();
        CommandManager.get().clear();
        EventBus.clear();
        PluginManifest manifest = PluginManifest.fromJson(resource("manifest.json"));
        Path data = folder.resolve("mods").resolve(manifest.getGroup() + "_" + manifest.getName());
        try {
            Files.createDirectories(data);
            Class<?> main = Class.forName(manifest.getMain());
            plugin = (PluginBase) main.getConstructor(JavaPluginInit.class).newInstance(
                    new JavaPluginInit(manifest, data, new PluginClassLoader(HytaleServer.class.getClassLoader())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin " + manifest.getMain(), e);
        }
        manager.add(plugin);
        plugin.runSetup();
        plugin.runStart();
        EventBus.dispatch(new BootEvent());
        addWorld("default");
        waitIdle();
        print("[server] " + manifest.getGroup() + ":" + manifest.getName() + " " + manifest.getVersion()
                + " started in " + folder);
    }

    private static String resource(String name) {
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException(name + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code quit}: the players leave, the plugin shuts down, the worlds stop. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Universe universe = Universe.get();
        if (universe != null) {
            for (PlayerRef p : universe.getPlayers()) {
                leave(p);
            }
        }
        waitIdle();
        try {
            plugin.runShutdown();
        } finally {
            SCHEDULED_EXECUTOR.getQueue().clear();
            if (universe != null) {
                for (World w : universe.getWorlds().values()) {
                    w.stop();
                }
            }
            EventBus.clear();
            CommandManager.get().clear();
            Universe.clear();
            PluginManager.clear();
            print("[server] stopped");
            if (current == this) {
                current = null;
            }
        }
    }

    // ── console lines ──────────────────────────────────────────────────

    /**
     * Runs console lines as typed on stdin, each to the end of its world tasks:
     * <pre>
     * join NAME [op] [lang=xx-YY]     leave [NAME]      as NAME      perm NODE [false]
     * /command args                   console /command args
     * click SELECTOR                  type SELECTOR TEXT               close
     * use TARGET    look TARGET    kill TARGET    hit TARGET    (TARGET = nameplate text, player name or #id)
     * tp X Y Z [WORLD]    give ITEM [N] [durability=D max=M]    world NAME    entities
     * vault balance|has|deposit|withdraw NAME [AMOUNT]
     * wait MS    quit
     * </pre>
     */
    public void run(String... lines) {
        for (String line : lines) {
            runLine(line);
            waitIdle();
        }
    }

    private void runLine(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (stopped) {
            print("[host] the server is stopped");
            return;
        }
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            if (line.startsWith("/")) {
                Player p = actorPlayer();
                if (p != null) {
                    command(p, line);
                }
                return;
            }
            switch (verb) {
                case "join" -> join(w);
                case "leave" -> {
                    PlayerRef p = w.length > 1 ? player(w[1]) : actor;
                    if (p == null) {
                        print("[host] no such player");
                    } else {
                        leave(p);
                    }
                }
                case "as" -> {
                    PlayerRef p = w.length > 1 ? player(w[1]) : null;
                    if (p == null) {
                        print("[host] no such player");
                    } else {
                        actor = p;
                    }
                }
                case "perm" -> {
                    if (w.length < 2 || actorRef() == null) {
                        print("[host] usage: perm NODE [false]");
                    } else {
                        actor.setPermission(w[1], w.length < 3 || !w[2].equalsIgnoreCase("false"));
                    }
                }
                case "console" -> {
                    String rest = line.substring(w[0].length()).strip();
                    command(ConsoleSender.INSTANCE, rest);
                }
                case "click" -> {
                    Player p = actorPlayer();
                    if (p != null) {
                        p.getPageManager().hostClick(line.substring(w[0].length()).strip());
                    }
                }
                case "type" -> {
                    Player p = actorPlayer();
                    if (p != null && w.length >= 2) {
                        // The selector is the leading words that start with '#'; the text is the rest.
                        int i = 1;
                        while (i < w.length && w[i].startsWith("#")) {
                            i++;
                        }
                        String selector = String.join(" ", java.util.Arrays.copyOfRange(w, 1, Math.max(i, 2)));
                        String text = String.join(" ", java.util.Arrays.copyOfRange(w, Math.max(i, 2), w.length));
                        p.getPageManager().hostType(selector, text);
                    }
                }
                case "close" -> {
                    Player p = actorPlayer();
                    if (p != null) {
                        p.getPageManager().hostClose();
                    }
                }
                case "use", "look", "kill", "hit" -> target(verb, line.substring(w[0].length()).strip());
                case "tp" -> teleport(w);
                case "give" -> give(w);
                case "world" -> {
                    if (w.length < 2) {
                        print("[host] usage: world NAME");
                    } else {
                        addWorld(w[1]);
                    }
                }
                case "entities" -> entities();
                case "spawn" -> spawn(w);
                case "vault" -> vault(w);
                case "wait" -> {
                    Thread.sleep(w.length > 1 ? Long.parseLong(w[1]) : 0);
                }
                case "quit" -> stop();
                default -> print("[host] unknown line: " + line);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[host] " + verb + " failed: " + e);
            e.printStackTrace();
        }
    }

    private void command(CommandSender sender, String line) {
        try {
            CompletableFuture<Void> done = CommandManager.get().handleCommand(sender, line);
            waitIdle();
            done.exceptionally(e -> {
                print("[host] command failed: " + e);
                return null;
            });
        } catch (RuntimeException e) {
            sender.sendMessage(Message.raw("An error occurred while running the command."));
            print("[host] command failed: " + e);
            e.printStackTrace();
        }
    }

    private PlayerRef player(String name) {
        Universe u = Universe.get();
        return u == null ? null : u.getPlayerByUsername(name);
    }

    private PlayerRef actorRef() {
        if (actor == null || Universe.get().getPlayer(actor.getUuid()) == null) {
            print("[host] no player: join one first");
            return null;
        }
        return actor;
    }

    private Player actorPlayer() {
        PlayerRef ref = actorRef();
        if (ref == null) {
            return null;
        }
        Ref<EntityStore> e = ref.getReference();
        Player p = e == null ? null : e.getStore().getComponent(e, Player.getComponentType());
        if (p == null) {
            print("[host] " + ref.getUsername() + " has no entity");
        }
        return p;
    }

    // ── worlds ─────────────────────────────────────────────────────────

    private World addWorld(String name) {
        Universe u = Universe.get();
        if (u.getWorld(name) != null) {
            print("[host] world " + name + " exists");
            return u.getWorld(name);
        }
        World world = u.addWorld(name);
        world.addSystem(() -> applyTeleports(world));
        EventBus.dispatch(new AddWorldEvent(world));
        print("[server] world " + name + " added");
        return world;
    }

    /** Carries out pending {@link Teleport} components of the world's entities. */
    private void applyTeleports(World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        for (Ref<EntityStore> ref : store.getRefsWith(Teleport.getComponentType())) {
            Teleport t = store.getComponent(ref, Teleport.getComponentType());
            store.tryRemoveComponent(ref, Teleport.getComponentType());
            World target = t.getWorld() != null ? t.getWorld() : world;
            if (target == world) {
                place(store, ref, t.getPosition(), t.getRotation());
                continue;
            }
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            Holder<EntityStore> holder = store.removeEntityToHolder(ref);
            if (pr != null) {
                world.removePlayerRef(pr);
            }
            target.execute(() -> {
                Store<EntityStore> into = target.getEntityStore().getStore();
                Ref<EntityStore> moved = into.addEntity(holder, AddReason.LOAD);
                place(into, moved, t.getPosition(), t.getRotation());
                if (pr != null) {
                    pr.setReference(moved, target.getWorldConfig().getUuid());
                    target.addPlayerRef(pr);
                }
            });
        }
    }

    private static void place(Store<EntityStore> store, Ref<EntityStore> ref, org.joml.Vector3d pos, Rotation3f rot) {
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc != null) {
            tc.setPosition(pos);
            tc.setRotation(rot);
        }
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (head != null) {
            head.setRotation(rot);
        }
    }

    // ── players ────────────────────────────────────────────────────────

    private void join(String[] w) {
        if (w.length < 2) {
            print("[host] usage: join NAME [op] [lang=xx-YY]");
            return;
        }
        String name = w[1];
        if (player(name) != null) {
            print("[host] " + name + " is already online");
            return;
        }
        PlayerRef ref = new PlayerRef(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        for (int i = 2; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("op")) {
                ref.setOp(true);
            } else if (w[i].startsWith("lang=")) {
                ref.setLanguage(w[i].substring("lang=".length()));
            }
        }
        World world = Universe.get().getWorld("default");
        Player player = new Player(ref);
        CompletableFuture<Ref<EntityStore>> spawned = new CompletableFuture<>();
        world.execute(() -> {
            Transform spawn = world.getWorldConfig().getSpawnProvider().getSpawnPointAsync(world, ref.getUuid()).join();
            Holder<EntityStore> holder = new Holder<>();
            holder.addComponent(Player.getComponentType(), player);
            holder.addComponent(PlayerRef.getComponentType(), ref);
            holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(ref.getUuid()));
            holder.addComponent(TransformComponent.getComponentType(),
                    new TransformComponent(spawn.getPosition(), spawn.getRotation()));
            holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(spawn.getRotation()));
            holder.addComponent(InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
            holder.addComponent(InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
            holder.addComponent(InventoryComponent.Armor.getComponentType(), new InventoryComponent.Armor());
            holder.addComponent(InventoryComponent.Tool.getComponentType(), new InventoryComponent.Tool());
            holder.addComponent(InventoryComponent.Utility.getComponentType(), new InventoryComponent.Utility());
            holder.addComponent(InventoryComponent.Backpack.getComponentType(), new InventoryComponent.Backpack());
            // A client always brings a skin: one from the cosmetics registry, the same for the same name.
            holder.addComponent(com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent.getComponentType(),
                    new com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent(
                            com.hypixel.hytale.server.core.cosmetics.CosmeticsModule.get()
                                    .generateRandomSkin(new java.util.Random(name.hashCode()))));
            Ref<EntityStore> e = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
            ref.setReference(e, world.getWorldConfig().getUuid());
            world.addPlayerRef(ref);
            spawned.complete(e);
        });
        Ref<EntityStore> entity = spawned.join();
        Universe.get().addPlayer(ref);
        actor = ref;
        print("[server] " + name + " joined (#" + entity.getIndex() + (ref.isOp() ? ", op" : "") + ", "
                + ref.getLanguage() + ")");
        EventBus.dispatch(new PlayerConnectEvent(ref, player));
        waitIdle();
        EventBus.dispatch(new PlayerReadyEvent(entity, player));
    }

    private void leave(PlayerRef ref) {
        EventBus.dispatch(new PlayerDisconnectEvent(ref));
        waitIdle();
        Ref<EntityStore> e = ref.getReference();
        if (e != null && e.isValid()) {
            World world = e.getStore().getExternalData().getWorld();
            world.execute(() -> {
                e.getStore().removeEntity(e, RemoveReason.UNLOAD);
                world.removePlayerRef(ref);
            });
            waitIdle();
        }
        Universe.get().removePlayer(ref.getUuid());
        if (actor == ref) {
            actor = null;
        }
        print("[server] " + ref.getUsername() + " left");
    }

    private void teleport(String[] w) {
        Player p = actorPlayer();
        if (p == null) {
            return;
        }
        if (w.length < 4) {
            print("[host] usage: tp X Y Z [WORLD]");
            return;
        }
        org.joml.Vector3d pos = new org.joml.Vector3d(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                Double.parseDouble(w[3]));
        World target = w.length > 4 ? Universe.get().getWorld(w[4]) : null;
        if (w.length > 4 && target == null) {
            print("[host] no world " + w[4]);
            return;
        }
        Ref<EntityStore> e = p.getReference();
        World world = e.getStore().getExternalData().getWorld();
        world.execute(() -> {
            TransformComponent tc = e.getStore().getComponent(e, TransformComponent.getComponentType());
            Rotation3f rot = tc != null ? tc.getRotation() : new Rotation3f();
            e.getStore().tryRemoveComponent(e, Teleport.getComponentType());
            e.getStore().addComponent(e, Teleport.getComponentType(), target == null
                    ? Teleport.createForPlayer(pos, rot) : Teleport.createForPlayer(target, pos, rot));
        });
    }

    private void give(String[] w) {
        Player p = actorPlayer();
        if (p == null) {
            return;
        }
        if (w.length < 2) {
            print("[host] usage: give ITEM [N] [durability=D max=M]");
            return;
        }
        String id = w[1];
        Item item = Item.getAssetMap().getAsset(id);
        if (item == null) {
            print("[host] no item " + id);
            return;
        }
        int count = w.length > 2 ? Integer.parseInt(w[2]) : 1;
        Double durability = null;
        Double max = null;
        for (int i = 3; i < w.length; i++) {
            if (w[i].startsWith("durability=")) {
                durability = Double.parseDouble(w[i].substring("durability=".length()));
            } else if (w[i].startsWith("max=")) {
                max = Double.parseDouble(w[i].substring("max=".length()));
            }
        }
        Double d = durability;
        Double m = max;
        Ref<EntityStore> e = p.getReference();
        World world = e.getStore().getExternalData().getWorld();
        world.execute(() -> {
            Store<EntityStore> store = e.getStore();
            List<ItemContainer> containers = List.of(
                    store.getComponent(e, InventoryComponent.Hotbar.getComponentType()).getInventory(),
                    store.getComponent(e, InventoryComponent.Storage.getComponentType()).getInventory());
            int left = count;
            int maxStack = Math.max(1, item.getMaxStack());
            boolean special = d != null || m != null;
            if (!special) {
                for (ItemContainer c : containers) {
                    for (short s = 0; s < c.getCapacity() && left > 0; s++) {
                        ItemStack st = c.getItemStack(s);
                        if (st != null && id.equals(st.getItemId()) && st.getMetadata() == null
                                && st.getDurability() == st.getMaxDurability() && st.getQuantity() < maxStack) {
                            int add = Math.min(left, maxStack - st.getQuantity());
                            c.setItemStackForSlot(s, new ItemStack(id, st.getQuantity() + add));
                            left -= add;
                        }
                    }
                }
            }
            for (ItemContainer c : containers) {
                for (short s = 0; s < c.getCapacity() && left > 0; s++) {
                    if (c.getItemStack(s) == null) {
                        int add = Math.min(left, maxStack);
                        double mx = m != null ? m : item.getMaxDurability();
                        c.setItemStackForSlot(s, special
                                ? new ItemStack(id, add, d != null ? d : mx, mx, null)
                                : new ItemStack(id, add));
                        left -= add;
                    }
                }
            }
            print("[server] gave " + (count - left) + " " + id + " to " + p.getDisplayName()
                    + (left > 0 ? " (" + left + " did not fit)" : ""));
        });
    }

    // ── entities ───────────────────────────────────────────────────────

    private void target(String verb, String target) {
        Player p = actorPlayer();
        if (p == null) {
            return;
        }
        if (target.isEmpty()) {
            print("[host] usage: " + verb + " TARGET");
            return;
        }
        PlayerRef me = p.getPlayerRef();
        Ref<EntityStore> self = me.getReference();
        World world = self.getStore().getExternalData().getWorld();
        world.execute(() -> {
            Ref<EntityStore> found = find(self.getStore(), target, self);
            if (found == null) {
                print("[host] nothing called " + target + " in " + world.getName());
                return;
            }
            switch (verb) {
                case "use" -> EventBus.dispatch(new PlayerInteractEntityEvent(me, p, found));
                case "look" -> lookAt(self, found);
                case "hit" -> hit(me, found);
                default -> {
                    print("[server] " + me.getUsername() + " killed #" + found.getIndex());
                    die(world, me, found);
                }
            }
        });
    }

    private static void die(World world, PlayerRef killer, Ref<EntityStore> found) {
        EventBus.dispatch(new EntityDeathEvent(found, killer));
        if (found.isValid() && found.getStore().getComponent(found, PlayerRef.getComponentType()) != null) {
            // A killed player respawns at the world spawn.
            Transform spawn = world.getWorldConfig().getSpawnProvider()
                    .getSpawnPointAsync(world, killer.getUuid()).join();
            place(found.getStore(), found, spawn.getPosition(), spawn.getRotation());
        } else if (found.isValid()) {
            found.getStore().removeEntity(found, RemoveReason.REMOVE);
        }
    }

    /** {@code hit}: an NPC that is not invulnerable takes {@link #HIT_DAMAGE} after the damage event; at 0 it dies. */
    private static void hit(PlayerRef me, Ref<EntityStore> found) {
        Store<EntityStore> store = found.getStore();
        NPCEntity npc = store.getComponent(found, NPCEntity.getComponentType());
        print("[server] " + me.getUsername() + " hits #" + found.getIndex());
        if (npc == null || store.getComponent(found, Invulnerable.getComponentType()) != null) {
            print("[entity] #" + found.getIndex() + " takes no damage");
            return;
        }
        EventBus.dispatch(new EntityDamageEvent(found));
        float left = npc.damage(HIT_DAMAGE);
        print("[entity] #" + found.getIndex() + String.format(Locale.ROOT, " takes %.0f damage, %.0f health left", HIT_DAMAGE, left));
        if (left <= 0 && found.isValid()) {
            print("[server] " + me.getUsername() + " killed #" + found.getIndex());
            die(store.getExternalData().getWorld(), me, found);
        }
    }

    private static Ref<EntityStore> find(Store<EntityStore> store, String target, Ref<EntityStore> self) {
        if (target.startsWith("#")) {
            try {
                int id = Integer.parseInt(target.substring(1));
                for (Ref<EntityStore> ref : store.getRefs()) {
                    if (ref.getIndex() == id) {
                        return ref;
                    }
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return null;
        }
        for (Ref<EntityStore> ref : store.getRefs()) {
            if (ref == self) {
                continue;
            }
            if (target.equalsIgnoreCase(label(store, ref))) {
                return ref;
            }
        }
        return null;
    }

    /** The nameplate text, or a player's name. */
    private static String label(Store<EntityStore> store, Ref<EntityStore> ref) {
        Nameplate plate = store.getComponent(ref, Nameplate.getComponentType());
        if (plate != null && plate.getText() != null && !plate.getText().isBlank()) {
            return plate.getText();
        }
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        return pr != null ? pr.getUsername() : null;
    }

    /** Turns body and head to face the target: yaw = atan2(dx, dz), pitch = atan2(dy, horizontal). */
    private static void lookAt(Ref<EntityStore> self, Ref<EntityStore> target) {
        Store<EntityStore> store = self.getStore();
        TransformComponent from = store.getComponent(self, TransformComponent.getComponentType());
        TransformComponent to = store.getComponent(target, TransformComponent.getComponentType());
        if (from == null || to == null) {
            print("[host] cannot look at #" + target.getIndex());
            return;
        }
        double dx = to.getPosition().x - from.getPosition().x;
        double dy = to.getPosition().y - from.getPosition().y;
        double dz = to.getPosition().z - from.getPosition().z;
        float yaw = (float) Math.atan2(dx, dz);
        float pitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        from.setRotation(new Rotation3f(0, yaw, 0));
        HeadRotation head = store.getComponent(self, HeadRotation.getComponentType());
        if (head != null) {
            head.setRotation(new Rotation3f(pitch, yaw, 0));
        }
        PlayerRef me = store.getComponent(self, PlayerRef.getComponentType());
        print("[server] " + (me != null ? me.getUsername() : "#" + self.getIndex()) + " looks at #" + target.getIndex());
    }

    /** {@code spawn ROLE X Y Z [NAME]}: an NPC of that role in the actor's world, as the world itself would spawn one. */
    private void spawn(String[] w) {
        if (w.length < 5) {
            print("[host] usage: spawn ROLE X Y Z [NAME]");
            return;
        }
        PlayerRef me = actor;
        World world = me != null && me.getReference() != null
                ? me.getReference().getStore().getExternalData().getWorld() : Universe.get().getWorld("default");
        String name = w.length > 5 ? String.join(" ", java.util.Arrays.copyOfRange(w, 5, w.length)) : null;
        org.joml.Vector3d pos = new org.joml.Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = com.hypixel.hytale.server.npc.NPCPlugin.get().spawnNPC(store, w[1], pos, new Rotation3f());
            if (ref == null) {
                print("[host] unknown role: " + w[1]);
            } else if (name != null) {
                store.getComponent(ref, Nameplate.getComponentType()).setText(name);
            }
        });
    }

    private void entities() {
        PlayerRef me = actor;
        World world = me != null && me.getReference() != null
                ? me.getReference().getStore().getExternalData().getWorld() : Universe.get().getWorld("default");
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            for (Ref<EntityStore> ref : store.getRefs()) {
                TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
                NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
                String label = label(store, ref);
                List<String> worn = new ArrayList<>();
                worn(worn, store.getComponent(ref, InventoryComponent.Armor.getComponentType()), 4);
                worn(worn, store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()), 1);
                worn(worn, store.getComponent(ref, InventoryComponent.Utility.getComponentType()), 1);
                print("[entity] #" + ref.getIndex() + " " + (label != null ? "\"" + label + "\" " : "")
                        + (npc != null ? npc.getRoleName() : store.getComponent(ref, PlayerRef.getComponentType()) != null ? "player" : "entity")
                        + (t != null ? String.format(Locale.ROOT, " at %.1f %.1f %.1f",
                        t.getPosition().x, t.getPosition().y, t.getPosition().z) : "")
                        + (worn.isEmpty() ? "" : " wearing " + String.join(", ", worn)));
            }
        });
    }

    /** The items in the first {@code slots} slots: worn armor, the main hand (hotbar 1), the off hand (utility 1). */
    private static void worn(List<String> out, InventoryComponent section, int slots) {
        for (short s = 0; section != null && s < slots; s++) {
            ItemStack stack = section.getInventory().getItemStack(s);
            if (stack != null && !stack.isEmpty()) {
                out.add(stack.getItemId());
            }
        }
    }

    /** {@code vault balance|has|deposit|withdraw NAME [AMOUNT]}: another plugin calls the first enabled shared economy. */
    private void vault(String[] w) {
        VaultUnlockedServicesManager vault = VaultUnlockedServicesManager.get();
        Economy economy = vault.economyProviderNames().stream().map(vault::economyObj)
                .filter(e -> e != null && e.isEnabled()).findFirst().orElse(null);
        PlayerRef p = w.length > 2 ? player(w[2]) : null;
        if (economy == null || p == null) {
            print(economy == null ? "[host] no enabled economy" : w.length > 2 ? "[host] no such player"
                    : "[host] usage: vault balance|has|deposit|withdraw NAME [AMOUNT]");
            return;
        }
        BigDecimal amount = new BigDecimal(w.length > 3 ? w[3] : "0");
        Object answer = switch (w[1]) {
            case "balance" -> economy.format(VAULT_CALLER, economy.getBalance(VAULT_CALLER, p.getUuid()));
            case "has" -> economy.has(VAULT_CALLER, p.getUuid(), amount);
            case "deposit", "withdraw" -> {
                EconomyResponse r = w[1].equals("deposit") ? economy.deposit(VAULT_CALLER, p.getUuid(), amount)
                        : economy.withdraw(VAULT_CALLER, p.getUuid(), amount);
                yield r.type + ", balance " + economy.format(VAULT_CALLER, r.balance)
                        + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " (" + r.errorMessage + ")");
            }
            default -> "usage: vault balance|has|deposit|withdraw NAME [AMOUNT]";
        };
        print("[vault] " + VAULT_CALLER + " -> " + economy.getName() + " " + String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)) + ": " + answer);
    }

    // ── idle ───────────────────────────────────────────────────────────

    /** Waits until no world task, due scheduled task or common-pool task is left (at most 30 s). */
    private void waitIdle() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int calm = 0;
        while (calm < 3 && System.nanoTime() < deadline) {
            if (idle()) {
                calm++;
            } else {
                calm = 0;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean idle() {
        Universe u = Universe.get();
        if (u != null) {
            for (World w : u.getWorlds().values()) {
                if (!w.isIdle()) {
                    return false;
                }
            }
        }
        if (SCHEDULED_EXECUTOR.getActiveCount() > 0) {
            return false;
        }
        for (Runnable r : SCHEDULED_EXECUTOR.getQueue()) {
            if (r instanceof Delayed d && d.getDelay(TimeUnit.MILLISECONDS) <= 0) {
                return false;
            }
        }
        return ForkJoinPool.commonPool().isQuiescent();
    }

    // ── stdin ──────────────────────────────────────────────────────────

    /** Reads console lines from stdin; the server folder is {@code args[0]} or {@code run/}. */
    public static void main(String[] args) throws IOException {
        HytaleServer server = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.run(line);
            if (server.stopped) {
                break;
            }
        }
        server.stop();
        System.exit(0);
    }
}
