package com.draterel.core.dialog;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.dialog.action.ActionValues;
import com.draterel.core.dialog.action.DialogActionRunner;
import com.draterel.core.dialog.editor.DialogCheck;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.kronen.AtomicFiles;
import com.draterel.core.storage.PlayerDataStorage;
import com.draterel.core.storage.PlayerTables;
import com.draterel.core.util.CommandUtils;
import com.draterel.core.util.ItemUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The NPC dialogs: loads {@code dialogs/*.json} from the data directory, keeps
 * the quest module's in-memory dialogs, evaluates conditions, owns the
 * per-player answer and state stores and the action runner, and runs the
 * conversations players have with citizens.
 */
public final class DialogService {

    /**
     * Package-private so DialogPage logs to the same logger.
     */
    static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

    /** Characters a dialog id may use so that it is a safe file name. */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * Only lower-case letters are listed, because it is applied after toLowerCase.
     */
    private static final Pattern UNSAFE_CHARS = Pattern.compile("[^a-z0-9_-]+");
    private static final int MAX_ID = 64;
    private static final String SUFFIX = ".json";

    /**
     * Set by the constructor and cleared by shutdown() only while it is still this service.
     */
    private static volatile DialogService instance;

    private final Path dir;
    /** File dialogs by id, and the file each one came from. */
    private final Map<String, DialogTree> dialogs = new ConcurrentHashMap<>();
    /**
     * The file name each id was loaded from or saved to; saves and deletes use it.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /** Ids declared by more than one file: id -&gt; those files. */
    private volatile Map<String, List<String>> duplicates = Map.of();
    /** Dialogs the quest module holds in memory; they have no file. */
    private final Map<String, DialogTree> questDialogs = new ConcurrentHashMap<>();
    private final List<DialogConditionProvider> providers = new CopyOnWriteArrayList<>();

    private final DialogAnswerStore answers;
    private final DialogStateStore states;
    private final DialogActionRunner actionRunner;

    /** The open conversation per player. */
    private final Map<UUID, DialogPage> conversations = new ConcurrentHashMap<>();

    /**
     * Loads the dialogs under {@code <dataDirectory>/dialogs} and checks them.
     *
     * @param storage the player data storage the answers and states are kept in
     */
    public DialogService(Path dataDirectory, Supplier<PlayerDataStorage> storage) {
        this.dir = dataDirectory.resolve("dialogs");
        this.answers = new DialogAnswerStore(storage);
        this.states = new DialogStateStore(storage);
        this.actionRunner = new DialogActionRunner(states);
        // The answers table is a default one; the action states join it so tools listing the tables see them.
        PlayerTables.register(new PlayerTables.Table(DialogStateStore.TABLE, DialogStateStore.TABLE,
                "draterel", "core", DialogStateStore.TABLE));
        // Set before load(), so the static isQuestDialog already sees this service.
        instance = this;
        load();
        DialogCheck.logAll(getAllDialogs(), this, LOGGER);
    }

    public static DialogService getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------
    // Ids
    // ------------------------------------------------------------------

    /** Whether the dialog is one the quest module holds in memory (no file, read-only). */
    public static boolean isQuestDialog(String id) {
        DialogService s = instance;
        return s != null && id != null && s.questDialogs.containsKey(id);
    }

    /**
     * Turns any text into a dialog id: lower case, umlauts transliterated, every
     * other character outside {@code a-z 0-9 _ -} becomes {@code _}, at most 64
     * characters. Never null; "" when nothing usable is left.
     */
    public static String sanitizeId(String raw) {
        if (raw == null) return "";
        // Example: " Schöne Grüße! " becomes "schoene gruesse!" here, then "schoene_gruesse"
        // below.
        String s = raw.trim().toLowerCase(Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        // Also collapses underscores already in the text, e.g. "a__b" to "a_b".
        s = UNSAFE_CHARS.matcher(s).replaceAll("_").replaceAll("_+", "_");
        s = trimUnderscores(s);
        // The cut can leave a trailing underscore, so it is trimmed again; the result may be
        // shorter than 64. Input like "!!!" gives "".
        if (s.length() > MAX_ID) s = trimUnderscores(s.substring(0, MAX_ID));
        return s;
    }

    /** Whether the id can be used as a file name as it is. */
    public static boolean isSafeId(String id) {
        // Allows 1 to 64 of A-Z a-z 0-9 _ -. Every non-empty sanitizeId result passes; upper case
        // passes too.
        return id != null && SAFE_ID.matcher(id).matches();
    }

    private static String trimUnderscores(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == '_') a++;
        while (b > a && s.charAt(b - 1) == '_') b--;
        return s.substring(a, b);
    }

    // ------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------

    /** Reads every {@code *.json} under {@code dialogs/}; the first file (by name) declaring an id wins. */
    private void load() {
        // Sorted by id, so the duplicate report comes out in id order.
        Map<String, List<String>> declared = new TreeMap<>();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warning("Dialog folder " + dir + " could not be created: " + e.getMessage());
        }
        // Files come sorted by path, so for a repeated id the file first by name is kept.
        for (Path file : listFiles()) {
            String name = file.getFileName().toString();
            DialogTree tree;
            try {
                tree = DialogJson.read(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                LOGGER.warning("Dialog file " + name + " could not be read: " + e.getMessage());
                continue;
            }
            if (tree == null || tree.id == null || tree.id.isBlank()) {
                LOGGER.warning("Dialog file " + name + " has no dialog id - skipped");
                continue;
            }
            // Every declaring file is recorded, the kept one included, so the duplicates list
            // names all of them.
            declared.computeIfAbsent(tree.id, k -> new ArrayList<>()).add(name);
            if (dialogs.putIfAbsent(tree.id, tree) == null) {
                files.put(tree.id, name);
            } else {
                LOGGER.warning("Dialog '" + tree.id + "' in " + name + " is already declared in "
                        + files.get(tree.id) + " - skipped");
            }
        }
        // Ids declared by a single file are dropped; only ids with two or more files remain.
        declared.values().removeIf(list -> list.size() < 2);
        duplicates = Map.copyOf(declared);
        LOGGER.info("Loaded " + dialogs.size() + " dialog(s) from " + dir);
    }

    private List<Path> listFiles() {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // The suffix is matched in any case, so "Intro.JSON" loads too.
            return s.filter(p -> Files.isRegularFile(p)
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(SUFFIX))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            LOGGER.warning("Dialog folder " + dir + " could not be listed: " + e.getMessage());
            return List.of();
        }
    }

    /** Every dialog, the file ones and the quest module's. */
    public Collection<DialogTree> getAllDialogs() {
        // A quest dialog replaces a file dialog with the same id, as in getDialog.
        Map<String, DialogTree> all = new LinkedHashMap<>(dialogs);
        all.putAll(questDialogs);
        return List.copyOf(all.values());
    }

    /** The dialog with this id, or {@code null}. */
    public DialogTree getDialog(String id) {
        if (id == null) return null;
        DialogTree quest = questDialogs.get(id);
        return quest != null ? quest : dialogs.get(id);
    }

    /**
     * Writes the dialog to its file ({@code <id>.json} for a new one) and takes it
     * into the cache. Quest dialogs and ids that are not safe file names are
     * refused. Callers pass a copy.
     */
    public boolean saveDialog(DialogTree tree) {
        // Reserved device names are refused even when they match SAFE_ID.
        if (tree == null || !isSafeId(tree.id) || DialogIds.isWindowsReserved(tree.id)
                || isQuestDialog(tree.id)) {
            return false;
        }
        // A dialog keeps the file it came from, e.g. id "intro" loaded from "Intro.json" is
        // written back there; new ids get "<id>.json".
        String name = files.getOrDefault(tree.id, tree.id + SUFFIX);
        try {
            Files.createDirectories(dir);
            AtomicFiles.write(dir.resolve(name), DialogJson.write(tree));
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Dialog '" + tree.id + "' could not be saved to " + name + ": " + e.getMessage());
            return false;
        }
        // The cache changes only after the write succeeded.
        dialogs.put(tree.id, tree);
        files.put(tree.id, name);
        return true;
    }

    /** Deletes the dialog's file and forgets the dialog. Quest dialogs have no file and are refused. */
    public boolean deleteDialog(String id) {
        // Ids with no known file, quest dialogs included, give false.
        String name = id != null && !isQuestDialog(id) ? files.get(id) : null;
        if (name == null) return false;
        try {
            // A file that is already gone still counts as deleted.
            Files.deleteIfExists(dir.resolve(name));
        } catch (IOException e) {
            LOGGER.warning("Dialog '" + id + "' could not be deleted: " + e.getMessage());
            return false;
        }
        dialogs.remove(id);
        files.remove(id);
        return true;
    }

    /** Whether a file named {@code <id>.json} (any case) exists under {@code dialogs/}. */
    public boolean isFileTaken(String id) {
        if (id == null) return false;
        // Compared ignoring case, so "Intro.json" counts as taken for id "intro".
        String wanted = id + SUFFIX;
        for (Path p : listFiles()) {
            if (p.getFileName().toString().equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }

    /** The file name under {@code dialogs/} the dialog lives in, or {@code null} when it has none. */
    public String fileNameOf(String id) {
        return id == null || isQuestDialog(id) ? null : files.get(id);
    }

    /** Dialog id -&gt; the files declaring it, for ids declared more than once. */
    public Map<String, List<String>> getDuplicateFiles() {
        return duplicates;
    }

    /** Keeps a quest dialog in memory; it replaces one with the same id. */
    public void registerQuestDialog(DialogTree tree) {
        if (tree != null && tree.id != null && !tree.id.isBlank()) questDialogs.put(tree.id, tree);
    }

    public void unregisterQuestDialog(String id) {
        if (id != null) questDialogs.remove(id);
    }

    // ------------------------------------------------------------------
    // Conditions
    // ------------------------------------------------------------------

    /** Lets a module answer condition types the core does not know. */
    public void registerConditionProvider(DialogConditionProvider provider) {
        // The same provider is added only once; providers are asked in registration order, and the
        // first that handles a type decides.
        if (provider != null && !providers.contains(provider)) providers.add(provider);
    }

    public void unregisterConditionProvider(DialogConditionProvider provider) {
        providers.remove(provider);
    }

    /** Whether a condition of this type can be evaluated: a built-in, or a provider handles it. */
    public boolean isConditionKnown(String type) {
        if (type == null) return false;
        if (DialogConditions.isBuiltin(type)) return true;
        for (DialogConditionProvider p : providers) {
            if (p.handles(type)) return true;
        }
        return false;
    }

    /**
     * Whether the condition holds for the player; {@code null} holds. Built-ins
     * apply {@code negate} here, providers get it passed. A type nobody
     * evaluates counts as not met before {@code negate}.
     */
    public boolean checkCondition(Player player, DialogCondition condition) {
        // No condition, or one without a type, always holds.
        if (condition == null || condition.type == null || condition.type.isBlank()) return true;
        String type = condition.type.trim();
        if (DialogConditions.isBuiltin(type)) {
            // Negate flips the built-in result: met with negate gives false, not met with negate
            // gives true.
            return builtin(player, type, condition.value) != condition.negate;
        }
        for (DialogConditionProvider p : providers) {
            if (p.handles(type)) {
                try {
                    // Providers apply negate themselves. A provider that throws gives false
                    // whatever the negate.
                    return p.evaluate(player, type, condition.value, condition.negate);
                } catch (RuntimeException e) {
                    LOGGER.warning("Dialog condition '" + type + "' failed: " + e);
                    return false;
                }
            }
        }
        // Nobody evaluates the type: it counts as not met, so a negated one is met.
        LOGGER.fine("Dialog condition '" + type + "' is not provided by any module - treated as not met");
        return condition.negate;
    }

    private boolean builtin(Player player, String type, String value) {
        // A missing player or an empty value counts as not met, so with negate it is met.
        if (player == null || value == null || value.isBlank()) return false;
        PlayerRef ref = player.getPlayerRef();
        switch (type) {
            case DialogConditions.PERMISSION:
                return ref != null && ref.hasPermission(value.trim());
            case DialogConditions.FACT:
                UUID id = ref != null ? ref.getUuid() : null;
                // The player id may be null here; it is passed on to the fact lookup as it is.
                return DialogConditions.factMatches(value, n -> states.fact(id, n));
            case DialogConditions.HAS_ITEM:
                ActionValues.ItemAmount item = ActionValues.item(value);
                // Met when the player holds at least the amount, e.g. 3 held for an amount of 2.
                return item != null && ItemUtils.countItem(player, item.itemId()) >= item.amount();
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------
    // Stores, texts, commands
    // ------------------------------------------------------------------

    public DialogActionRunner getActionRunner() {
        return actionRunner;
    }

    public DialogStateStore getStates() {
        return states;
    }

    public DialogAnswerStore getAnswers() {
        return answers;
    }

    /**
     * An i18n key in the current language scope with the dialog placeholders
     * filled in; "" for no key, never null.
     */
    public String resolveText(String key, String username, String speakerName) {
        if (key == null || key.isBlank()) return "";
        return DialogPlaceholders.text(CoreI18n.getInstance().get(key), username, speakerName);
    }

    /**
     * Runs the macro's commands as the player or as the console, in order, with
     * their placeholders escaped. Completes when all of them have; {@code null}
     * when there is nothing to run.
     */
    public CompletableFuture<Void> executeMacroCommands(Player player, PlayerRef playerRef, DialogMacro macro,
                                                        String citizenId, String dialogId) {
        // Returns null, not a completed future, when nothing runs; callers must check for null.
        if (macro == null || macro.commands == null || macro.commands.isEmpty() || playerRef == null) return null;
        String npcName = null;
        CitizenService citizens = CitizenService.getInstance();
        CitizenData citizen = citizens != null && citizenId != null ? citizens.getCitizen(citizenId) : null;
        if (citizen != null) npcName = citizen.getDisplayName();
        String world = player != null && player.getWorld() != null ? player.getWorld().getName() : "";
        String mode = macro.runAsServer ? "server" : "player";
        List<CompletableFuture<?>> runs = new ArrayList<>();
        for (String command : macro.commands) {
            if (command == null || command.isBlank()) continue;
            String line = DialogPlaceholders.command(CommandUtils.stripSlash(command.trim()),
                    playerRef.getUsername(), String.valueOf(playerRef.getUuid()), npcName, citizenId, world);
            try {
                // A command that reports it did not run is logged; the following commands still
                // run.
                runs.add(CommandUtils.dispatch(player, line, mode).thenAccept(outcome -> {
                    if (!outcome.ran()) LOGGER.warning("Dialog " + dialogId + ": command '" + line + "' did not run: " + outcome);
                }));
            } catch (RuntimeException e) {
                LOGGER.warning("Dialog " + dialogId + ": command '" + line + "' failed: " + e.getMessage());
            }
        }
        // The combined future completes only when every dispatched command has.
        return runs.isEmpty() ? null : CompletableFuture.allOf(runs.toArray(new CompletableFuture[0]));
    }

    // ------------------------------------------------------------------
    // Conversations
    // ------------------------------------------------------------------

    /**
     * The player talks to a citizen: opens the first of its dialogs whose
     * assignment condition holds. {@code false} when the citizen has no such
     * dialog (or it has no node to show), so the caller can go on with the
     * citizen's other functions.
     */
    public boolean openDialog(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                              String citizenId) {
        CitizenService citizens = CitizenService.getInstance();
        CitizenData citizen = citizens != null && citizenId != null ? citizens.getCitizen(citizenId) : null;
        if (citizen == null || citizen.dialogs == null || player == null || playerRef == null) return false;
        // Links are tried in order; the first whose dialog exists and whose condition holds opens.
        for (CitizenData.ConditionalDialog link : citizen.dialogs) {
            if (link == null || link.dialogId == null) continue;
            DialogTree tree = getDialog(link.dialogId.trim());
            if (tree == null) continue;
            // A link without a condition always matches.
            if (link.condition != null && !checkCondition(player, condition(link.condition))) continue;
            return open(player, playerRef, ref, store, tree, citizenId, citizen.getDisplayName());
        }
        return false;
    }

    /**
     * Copies the citizen's condition into a dialog condition, so checkCondition can evaluate it.
     */
    private static DialogCondition condition(CitizenData.DialogCondition c) {
        DialogCondition out = new DialogCondition();
        out.type = c.type;
        out.value = c.value;
        out.negate = c.negate;
        return out;
    }

    private boolean open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                         DialogTree tree, String citizenId, String npcName) {
        // The start node is resolved before any page exists, so a dialog with nothing to show
        // opens no window.
        DialogNode start = firstVisible(player, tree, tree.startNode);
        if (start == null) {
            LOGGER.info("Dialog '" + tree.id + "' has no node to show for " + playerRef.getUsername());
            return false;
        }
        String language = KsLanguage.effective(playerRef);
        // A one-element array, because the lambda cannot assign a local variable.
        DialogPage[] page = new DialogPage[1];
        // Runs in the player's language scope, so the speaker texts and the first node resolve in
        // that language.
        I18nContext.run(playerRef, () -> {
            String speaker = text(tree.speakerName, tree.speakerNameI18n, language);
            if (speaker.isBlank()) speaker = npcName != null ? npcName : "";
            String role = text(tree.speakerRole, tree.speakerRoleI18n, language);
            page[0] = new DialogPage(this, player, playerRef, ref, store, tree, start, citizenId,
                    speaker, role.isBlank() ? null : role, language);
        });
        // Replaces any earlier conversation of the player; that page's forget(...) then leaves
        // this entry alone.
        conversations.put(playerRef.getUuid(), page[0]);
        player.getPageManager().openCustomPage(ref, store, page[0]);
        return true;
    }

    /** Inline text in the language, else the key (or literal) resolved; "" for neither. */
    private static String text(String key, Map<String, String> inline, String language) {
        if (!LocalText.isEmpty(inline)) return LocalText.resolve(inline, language);
        return key == null || key.isBlank() ? "" : CoreI18n.getInstance().get(key);
    }

    /**
     * The first node from {@code id} on whose condition holds, following
     * {@code next} past the skipped ones; {@code null} at a missing node, a loop
     * or the end.
     */
    DialogNode firstVisible(Player player, DialogTree tree, String id) {
        // Visited ids stop loops, e.g. a -> b -> a with both conditions failing gives null.
        List<String> seen = new ArrayList<>();
        String cur = id;
        while (cur != null && !cur.isBlank() && !seen.contains(cur)) {
            seen.add(cur);
            DialogNode n = tree.getNode(cur);
            if (n == null) {
                LOGGER.warning("Dialog '" + tree.id + "': node '" + cur + "' does not exist");
                return null;
            }
            if (checkCondition(player, n.condition)) return n;
            cur = n.next;
        }
        return null;
    }

    /**
     * A click from the client's {@code CustomPageEvent}: handed to the player's
     * open conversation when the page token is its current one. Anything else -
     * another page's event, the editor preview, a stale click - is ignored.
     */
    public void routeClick(PlayerRef playerRef, String raw) {
        if (playerRef == null || raw == null) return;
        DialogPage page = conversations.get(playerRef.getUuid());
        if (page == null) return;
        DialogPage.PageData data = DialogClickPacketFilter.parse(raw);
        // The token is checked here and again on the world thread in dispatch.
        if (data == null || !page.isCurrentToken(data.node)) return;
        page.dispatch(data);
    }

    /** The page is gone; forgets it unless another conversation has replaced it. */
    void forget(UUID player, DialogPage page) {
        // Removes the entry only if it still maps to this page.
        if (player != null) conversations.remove(player, page);
    }

    // ------------------------------------------------------------------
    // Player lifecycle
    // ------------------------------------------------------------------

    /** Starts loading the player's answers and states. */
    public void prefetch(UUID player) {
        answers.prefetch(player);
        states.prefetch(player);
    }

    /** The player left: ends the conversation and drops the cached answers and states. */
    public void clearPlayer(UUID player) {
        if (player == null) return;
        DialogPage page = conversations.remove(player);
        if (page != null) page.abandon();
        answers.clearPlayer(player);
        states.clearPlayer(player);
    }

    /** Ends every conversation and drains the stores' writes. */
    public void shutdown() {
        // Iterates a copy, because abandon() removes each page from the map through forget.
        for (DialogPage page : List.copyOf(conversations.values())) page.abandon();
        conversations.clear();
        answers.shutdown();
        states.shutdown();
        // Cleared only if no newer service has taken the instance.
        if (instance == this) instance = null;
    }
}
