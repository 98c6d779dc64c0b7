/*
 * Hosts an interactive page where an admin edits an NPC's player skin. The admin picks parts and
 * colors per category, can load looks from nearby players, other NPCs, a typed username or their
 * recent looks, and then applies the result to the NPC. Client events reach handleDataEvent, where
 * handle splits them into a verb and an argument. The verb changes the immutable SkinEditState
 * through SkinEditModel helpers, and refresh then re-renders the whole screen, rebinds events and
 * pushes a new 3D stage packet only when the draft or zoom changed. Asynchronous results (username
 * fetches, cross-world reads, the typing debounce) come back onto the page's world through
 * postBack or world.execute and are dropped once closed is set, while loadToken makes any load
 * started before a later change stale. Leaving goes through goBack, which clears the stage and
 * opens the caller's BackTarget or a fresh NPC admin page.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.skin.SkinCatalog;
import com.draterel.core.citizen.skin.SkinCatalogLoader;
import com.draterel.core.citizen.skin.SkinCategory;
import com.draterel.core.citizen.skin.SkinEditModel;
import com.draterel.core.citizen.skin.SkinEditState;
import com.draterel.core.citizen.skin.SkinEditView;
import com.draterel.core.citizen.skin.SkinLook;
import com.draterel.core.citizen.skin.SkinLooks;
import com.draterel.core.citizen.skin.SkinPartNames;
import com.draterel.core.citizen.skin.SkinRecent;
import com.draterel.core.citizen.skin.SkinSources;
import com.draterel.core.dialog.view.DialogStagePackets;
import com.draterel.core.citizen.skin.SkinText;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.i18n.I18nContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The NPC skin customizer editor: category tabs, an option/color column pair, a 3D stage, and a
 * bottom row of template tiles (nearby players, NPCs with paging, recent looks).
 *
 * <p>Every change goes through {@link SkinEditModel}; every server interaction through
 * {@link com.draterel.core.citizen.skin.SkinSources} and
 * {@link com.draterel.core.citizen.skin.SkinRecent}; the view is a pure render function. The page
 * owns only the things that are genuinely stateful: the open network request, the debounce timer,
 * and the captured ref and store.
 *
 * <p>Threading: external completions (network, cross-world reads) hop back onto the world of the
 * page's captured store before touching anything.
 */
public class CitizenSkinCustomizerPage extends InteractiveCustomUIPage<CitizenSkinCustomizerPage.SkinPageData> {

	private static final Logger LOGGER = Logger.getLogger("DrateRel Skin Customizer");

	/** Tile budget. */
	private static final int PLAYER_TILES = 8;
	/**
	 * NPC tiles per page; templates() derives the page count from it, e.g. 13 sources give (13 +
	 * 5) / 6 = 3 pages.
	 */
	private static final int NPC_TILES = 6;
	/** Character cap for the search and player name boxes. */
	private static final int NAME_MAX = 24;
	/** Debounce delay before a refresh after typing in a text field. */
	private static final long SOFT_DELAY_MS = 250L;

	/** Returns to the NPC admin on the given live page; the flag is whether the skin was applied. */
	@FunctionalInterface
	public interface BackTarget {
		/**
		 * Called by goBack with the page's captured ref and store; when no target was given,
		 * goBack opens a new CitizenAdminPage instead.
		 */
		void open(Ref<EntityStore> ref, Store<EntityStore> store, boolean saved);
	}

	private final CorePlugin plugin;
	private final Player player;
	private final PlayerRef playerRef;
	private final String citizenId;
	private final CitizenService citizenService;
	private final BackTarget back;
	/**
	 * Shared by the initial random skin, the "random" action and per-category rolls.
	 */
	private final Random random = new Random();

	private final SkinCatalog catalog;
	private final UnaryOperator<String> names;
	private final String npcName;
	/**
	 * Chosen in the constructor and used as the suffix of the "source." text key in the subtitle.
	 */
	private final String sourceKind; // "custom" | "player" | "model" | "random"
	private final String sourceArg;
	/**
	 * True when the NPC is not yet a player model; applying then converts it, so canApply allows
	 * it even for an unchanged draft.
	 */
	private final boolean convertsModel;
	/**
	 * Username whose skin must be fetched after the first build, or null when no fetch is needed.
	 */
	private final String pendingSource;
	/**
	 * True when no custom, cached, visible or pending skin existed and the draft began from a
	 * generated random skin; like convertsModel, it lets an unedited draft be applied.
	 */
	private boolean startedRandom;

	// --- UI state ---
	private SkinEditState state;
	/**
	 * Status line shown by the view; null hides it. change() clears it, so actions set their own
	 * message after calling change.
	 */
	private SkinEditView.Status status;
	/**
	 * Set only when change() receives a source key; undo and revertAll clear it.
	 */
	private String sourceName; // named source of the applied look, for recents
	/**
	 * Trimmed, capped text of the player-name box, kept between events so loadName can use it when
	 * an event carries no value.
	 */
	private String playerName = "";
	/**
	 * Zero-based NPC tile page; templates() caps it at the last page and the npcPage action floors
	 * it at 0.
	 */
	private int npcPage;
	/**
	 * Asks a render to clear the search box; it is only consumed by a render where the template
	 * row is not showing.
	 */
	private boolean resetSearch;

	// --- async bookkeeping ---
	private long loadToken;
	/**
	 * Set when the page is left or dismissed; volatile because the debounce task reads it on a
	 * scheduler thread.
	 */
	private volatile boolean closed;
	/**
	 * True while a debounced refresh is scheduled, so a burst of keystrokes schedules at most one.
	 */
	private volatile boolean softPending;
	/**
	 * Set by goBack so onDismiss knows the stage was already cleared.
	 */
	private boolean navigated;
	/**
	 * stageKey of the last stage packet sent; null forces the next sendStageIfChanged to send.
	 */
	private Integer sentStageKey;

	/**
	 * Cached stage packet and the key it was built for, so render and the following stage send
	 * reuse one packet.
	 */
	private Integer packetKey;
	private BuilderToolPrefabPreview packet;

	/**
	 * Latest ref and store, refreshed on every build and event; null before the first build, which
	 * is why myWorld falls back to the player's world.
	 */
	private Ref<EntityStore> storedRef;
	private Store<EntityStore> storedStore;

	/**
	 * Without a back target, leaving the editor opens a new NPC admin page with this NPC selected.
	 */
	public CitizenSkinCustomizerPage(CorePlugin plugin, Player player, PlayerRef playerRef, CitizenData citizen) {
		this(plugin, player, playerRef, citizen, null);
	}

	public CitizenSkinCustomizerPage(CorePlugin plugin, Player player, PlayerRef playerRef, CitizenData citizen,
			BackTarget back) {
		// The codec decodes the Action, @Search and @PlayerName values of each client event into
		// SkinPageData.
		super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, SkinPageData.CODEC);
		this.plugin = plugin;
		this.player = player;
		this.playerRef = playerRef;
		this.citizenId = citizen.id;
		this.citizenService = plugin.getCitizenService();
		this.back = back;
		this.catalog = SkinCatalogLoader.get();
		this.names = SkinPartNames.forLanguage(playerRef.getLanguage());
		// Falls back to the id when the name is null or blank.
		this.npcName = citizen.name != null && !citizen.name.isBlank() ? citizen.name : citizen.id;

		PlayerSkin initial = null;
		String arg = "";
		String kind;
		// Source precedence: a stored custom skin, then a player model's username, then a
		// non-player entity model, else random. Only the first two can give an initial skin; a
		// model NPC also starts from a random one.
		if (citizen.customSkin != null) {
			initial = new PlayerSkin(citizen.customSkin);
			kind = "custom";
		} else if (citizen.isPlayerModel && citizen.skinUsername != null && !citizen.skinUsername.isBlank()) {
			// May be null when the username's skin is neither cached nor visible in this world.
			initial = skinOf(citizen.skinUsername);
			kind = "player";
			arg = citizen.skinUsername;
		} else if (!citizen.isPlayerModel && citizen.entityTypeId != null && !citizen.entityTypeId.isBlank()) {
			kind = "model";
			arg = citizen.entityTypeId;
		} else {
			kind = "random";
		}

		// A username skin that is neither cached nor visible is fetched once the page is built
		// (see fetchPendingSource).
		this.pendingSource = initial == null && citizen.isPlayerModel && citizen.customSkin == null
				&& citizen.skinUsername != null && !citizen.skinUsername.isBlank() ? citizen.skinUsername : null;
		// Example: a model NPC has neither an initial skin nor a pending source, so this is true;
		// a player-model NPC waiting on a fetch has a pending source, so it is false even though
		// it shows a random skin until the fetch lands.
		this.startedRandom = initial == null && pendingSource == null;
		if (initial == null) {
			// Every remaining case starts from a generated skin, so the editor always has a draft.
			initial = CosmeticsModule.get().generateRandomSkin(random);
		}
		this.convertsModel = !citizen.isPlayerModel;

		this.sourceKind = kind;
		this.sourceArg = arg;
		// The normalized look becomes both saved and draft, so later comparisons between them see
		// the same form.
		SkinLook saved = SkinEditModel.normalize(catalog, SkinLooks.fromSkin(initial));
		this.state = SkinEditState.start(saved, SkinCategory.HAIRCUT);
		// Opens the option list on the page that holds the current haircut selection.
		this.state = state.withOptionPage(SkinEditModel.pageOfSelection(catalog, state));
	}

	private PlayerSkin skinOf(String username) {
		// Cached skins are copied; otherwise a player online in this world is read live.
		CitizenSkinManager skins = citizenService != null ? citizenService.getSkinManager() : null;
		if (skins == null) {
			return null;
		}
		PlayerSkin cached = skins.getCachedSkin(username);
		if (cached != null) {
			return new PlayerSkin(cached);
		}
		PlayerRef online = SkinSources.onlineByName(username);
		// During construction storedStore is still null, so myWorld resolves to the player's
		// world.
		if (online != null && SkinSources.sameWorld(online, myWorld())) {
			return SkinSources.liveSkin(online);
		}
		// Neither visible nor cached yet; fetched later by fetchPendingSource.
		return null;
	}

	@Override
	public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events,
			@Nonnull Store<EntityStore> store) {
		// Runs inside the viewer's language context so SkinText lookups resolve for them.
		I18nContext.run(playerRef, () -> {
			// Captures the ref and store used later by goBack, templates, myWorld and the async
			// hops.
			storedRef = ref;
			storedStore = store;
			ui.append("Pages/CitizenAdmin/NpcSkin.ui");
			// A viewer without view permission still gets the page, with a BAD status; handle then
			// refuses everything except leaving.
			if (!CitizenAdminAccess.mayView(playerRef)) {
				status = new SkinEditView.Status(SkinText.t("status.no_permission", "ks.citizen.admin"),
						SkinEditView.StatusKind.BAD);
			}
			resetSearch = true;
			// The loading notice is shown only when no permission message occupies the status.
			if (pendingSource != null && status == null) {
				status = new SkinEditView.Status(SkinText.t("status.loading", pendingSource), SkinEditView.StatusKind.WARN);
			}
			// Renders first to obtain the bindings, then binds them; the stage is pushed on a
			// later tick and the username fetch is started last.
			bind(events, render(ui));
			sendStageLater(store);
			fetchPendingSource(store);
		});
	}

	/**
	 * The skin of the NPC's username has to come over the network. This starts the fetch and, when
	 * it lands, swaps the skin in. Nothing is applied if the player has already started editing
	 * something else: their work wins.
	 */
	private void fetchPendingSource(Store<EntityStore> store) {
		CitizenSkinManager skins = citizenService != null ? citizenService.getSkinManager() : null;
		if (pendingSource == null || skins == null) {
			return;
		}
		// The world is captured here so the completion, which may run on another thread, can post
		// back onto it.
		World world = store.getExternalData().getWorld();
		skins.fetchSkin(pendingSource).whenComplete((skin, error) -> postBack(world, () -> {
			// A failed or empty fetch keeps the random draft and only shows a warning.
			if (error != null || skin == null) {
				status = new SkinEditView.Status(SkinText.t("status.fetch_failed", pendingSource),
						SkinEditView.StatusKind.WARN);
				return;
			}
			// Undo history or a draft that differs from saved means the user has edited, so the
			// fetched skin is dropped.
			if (state.canUndo() || !state.draft().equals(state.saved())) {
				return; // edits already happened — do not steamroll them
			}
			SkinLook loaded = look(skin);
			// The fetched look becomes both saved and draft with empty history, so it counts as
			// the NPC's current skin rather than an edit; the other view fields carry over, and
			// postBack re-renders afterwards.
			state = new SkinEditState(loaded, loaded, List.of(), state.category(), state.templates(),
					state.query(), state.optionPage(), state.colorPage(), state.headOverride(), false, null);
			status = null;
		}));
	}

	/** Renders the whole screen and returns the bindings it produced. */
	private List<SkinEditView.Binding> render(UICommandBuilder ui) {
		// The reset request survives renders that show the template row and is consumed by the
		// first render that does not.
		boolean reset = resetSearch && !state.templates();
		if (reset) {
			resetSearch = false;
		}
		// The subtitle nests the source text, e.g. key source.player with the username as its
		// argument.
		SkinEditView.Frame frame = new SkinEditView.Frame(state, catalog, names,
				SkinText.t("subtitle", npcName, citizenId, SkinText.t("source." + sourceKind, sourceArg)),
				SkinText.t("access", "ks.citizen.admin"), status,
				stageAvailable(), canApply(), templates(), reset);
		// The view writes commands into ui and returns the clickable bindings it created.
		return SkinEditView.render(ui, frame);
	}

	private void refresh() {
		// Fresh builders each time: the whole screen is re-rendered and every event rebound, then
		// the stage is sent only if its key changed.
		UICommandBuilder ui = new UICommandBuilder();
		UIEventBuilder events = new UIEventBuilder();
		bind(events, render(ui));
		sendUpdate(ui, events, false);
		sendStageIfChanged();
	}

	private void bind(UIEventBuilder events, List<SkinEditView.Binding> bindings) {
		for (SkinEditView.Binding b : bindings) {
			// Each binding sends its action string, e.g. "optPage:2", which handle splits at the
			// first colon.
			events.addEventBinding(CustomUIEventBindingType.Activating, b.selector(),
					EventData.of("Action", b.action()), false);
		}
		// Text boxes report their value under the @-prefixed keys that SkinPageData's codec reads.
		events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#Search",
				EventData.of("Action", "search").append("@Search", "#Search.Value"), false);
		events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#PlayerName",
				EventData.of("Action", "pname").append("@PlayerName", "#PlayerName.Value"), false);
		// The load button sends the box value too, so loading works even if no ValueChanged event
		// arrived first.
		events.addEventBinding(CustomUIEventBindingType.Activating, "#LoadBtn",
				EventData.of("Action", "loadName").append("@PlayerName", "#PlayerName.Value"), false);
	}

	private boolean canApply() {
		// Needs write permission plus a reason to apply: a model NPC to convert, a random start,
		// or a real change. Example: an unchanged draft on a player-model NPC with a custom skin
		// cannot be applied.
		return CitizenAdminAccess.mayWrite(playerRef) && (convertsModel || startedRandom || dirty());
	}

	private boolean dirty() {
		// Uses SkinEditModel.changed rather than equals, so a draft counts as dirty only when that
		// helper reports differences.
		return !SkinEditModel.changed(catalog, state.draft(), state.saved()).isEmpty();
	}

	@Override
	public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
			@Nonnull SkinPageData data) {
		I18nContext.run(playerRef, () -> {
		// Any exception while handling is logged and answered with an empty update instead of
		// propagating.
		try {
			super.handleDataEvent(ref, store, data);
			storedRef = ref;
			storedStore = store;
			String action = data.action;
			// An event without an action still gets an empty update.
			if (action == null) {
				sendUpdate(new UICommandBuilder(), false);
				return;
			}
			// Only actions that return true re-render; the others have already sent their own
			// response or leave it to the debounce.
			if (handle(action, data)) {
				refresh();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[SkinCustomizer] Event failed", e);
			sendUpdate(new UICommandBuilder(), false);
		}
		});
	}

	/** Handles one action; returns whether the response should re-render. */
	private boolean handle(String action, SkinPageData data) {
		// Example: "npcPage:2" gives verb npcPage and argument 2; an action without a colon gets
		// an empty argument.
		int colon = action.indexOf(':');
		String verb = colon >= 0 ? action.substring(0, colon) : action;
		String arg = colon >= 0 ? action.substring(colon + 1) : "";

		if (!CitizenAdminAccess.mayView(playerRef)) {
			// Leaving the editor stays possible without the permission.
			if (!"cancel".equals(verb) && !"discard".equals(verb) && !"keep".equals(verb)) {
				status = new SkinEditView.Status(SkinText.t("status.no_permission", "ks.citizen.admin"),
						SkinEditView.StatusKind.BAD);
				return true;
			}
		}

		switch (verb) {
			case "tab" -> {
				SkinCategory before = state.category();
				// Switches group; the option page is recomputed only if the category actually
				// changed.
				state = state.withGroup(SkinCategory.Group.parse(arg));
				if (state.category() != before) {
					state = state.withOptionPage(SkinEditModel.pageOfSelection(catalog, state));
				}
				resetSearch = true;
			}
			case "cat" -> {
				SkinCategory c = SkinCategory.parse(arg);
				if (c == null) {
					// An unknown category gets an empty update and no re-render.
					return refuse();
				}
				state = state.withCategory(c);
				state = state.withOptionPage(SkinEditModel.pageOfSelection(catalog, state));
				resetSearch = true;
			}
			case "opt" -> {
				SkinCategory c = state.category();
				// The argument "-" clears the category's part; anything else selects that part.
				SkinLook next = "-".equals(arg)
						? SkinEditModel.clear(state.draft(), c)
						: SkinEditModel.selectPart(catalog, state.draft(), c, arg);
				change(next, null, null);
			}
			case "col" -> change(SkinEditModel.selectColor(catalog, state.draft(), state.category(), arg), null, null);
			case "variant" -> change(SkinEditModel.nextVariant(catalog, state.draft(), state.category()), null, null);
			// Page numbers go through parseInt, so bad text becomes page 0; the option and color
			// pages are passed on as parsed.
			case "optPage" -> state = state.withOptionPage(parseInt(arg));
			case "colPage" -> state = state.withColorPage(parseInt(arg));
			case "npcPage" -> npcPage = Math.max(0, parseInt(arg));
			case "search" -> {
				// The query is cut to NAME_MAX; an unchanged query does nothing, otherwise the
				// refresh is debounced instead of sent now.
				String q = data.search == null ? "" : data.search;
				if (q.length() > NAME_MAX) {
					q = q.substring(0, NAME_MAX);
				}
				if (q.equals(state.query())) {
					return false;
				}
				state = state.withQuery(q);
				scheduleSoft();
				return false;
			}
			case "roll" -> {
				SkinCategory c = state.category();
				change(SkinEditModel.roll(catalog, state.draft(), c, random), null, null);
				// The status is set after change, because change clears it.
				status = ok(SkinText.t("status.rolled", SkinText.category(c)));
			}
			case "revertCat" -> {
				SkinCategory c = state.category();
				// Restores only the current category from the saved look, as an ordinary undoable
				// change.
				change(state.draft().with(c, state.saved().get(c)), null, null);
			}
			case "undo" -> {
				if (!state.canUndo()) {
					return false;
				}
				state = state.undo();
				// sourceName is cleared; if apply later needs a name it falls back to npcName.
				sourceName = null;
				status = ok(SkinText.t("status.undo"));
			}
			case "revertAll" -> {
				state = state.revertAll();
				sourceName = null;
				status = ok(SkinText.t("status.reverted"));
			}
			case "zoom" -> state = state.withHead("head".equals(arg));
			case "mine" -> {
				// Reads the viewer's own current skin from their entity.
				PlayerSkin own = SkinSources.liveSkinOfRef(storedRef, storedStore);
				if (own == null) {
					return fail(SkinText.t("status.no_skin_self"));
				}
				// The key "me" also marks the self tile as selected in templates().
				change(look(own), "me", playerRef.getUsername());
				status = ok(SkinText.t("status.loaded_self", playerRef.getUsername()));
			}
			case "random" -> {
				change(look(CosmeticsModule.get().generateRandomSkin(random)), null, null);
				status = ok(SkinText.t("status.random"));
			}
			case "base" -> {
				change(SkinEditModel.baseBody(state.draft()), null, null);
				status = ok(SkinText.t("status.base"));
			}
			case "pname" -> {
				// Only remembers the name and debounces a refresh; the actual load waits for
				// loadName.
				playerName = clean(data.playerName);
				scheduleSoft();
				return false;
			}
			case "loadName" -> {
				// Keeps the remembered name when the event carries none.
				if (data.playerName != null) {
					playerName = clean(data.playerName);
				}
				if (playerName.isEmpty()) {
					return false;
				}
				loadByName(playerName);
			}
			case "pl" -> loadNearby(arg);
			case "npc" -> loadFromCitizen(arg);
			case "re" -> {
				SkinRecent.Entry e = SkinRecent.find(playerRef.getUuid(), arg);
				if (e == null) {
					return fail(SkinText.t("status.template_gone"));
				}
				// The key "re:" plus the entry key ties the selection to that recent tile.
				change(SkinEditModel.normalize(catalog, e.look()), "re:" + e.key(), SkinSources.recentLabel(e));
				status = ok(SkinText.t("status.loaded", SkinSources.recentLabel(e)));
			}
			case "cancel" -> {
				// With unsaved changes, the first cancel only raises the confirmation; "keep"
				// hides it and "discard" leaves.
				if (dirty()) {
					state = state.withAsking(true);
				} else {
					goBack(false);
					return false;
				}
			}
			case "keep" -> state = state.withAsking(false);
			case "discard" -> {
				playerRef.sendMessage(Message.raw(SkinText.t("chat.discarded", npcName)).color("#c9a45c"));
				goBack(false);
				return false;
			}
			case "apply" -> {
				return apply();
			}
			// Unknown verbs get an empty update and no re-render.
			default -> {
				sendUpdate(new UICommandBuilder(), false);
				return false;
			}
		}
		// Every other case falls through here and re-renders.
		return true;
	}

	private void change(SkinLook next, String key, String name) {
		// Bumping loadToken makes any username load still in flight stale, so a late result cannot
		// overwrite this change.
		loadToken++;
		state = state.change(next, key);
		// A null key means a manual edit, so any source name is dropped.
		sourceName = key != null ? name : null;
		status = null;
	}

	private SkinLook look(PlayerSkin skin) {
		return SkinEditModel.normalize(catalog, SkinLooks.fromSkin(skin));
	}

	private boolean refuse() {
		sendUpdate(new UICommandBuilder(), false);
		return false;
	}

	/**
	 * Returns true so the BAD status gets rendered.
	 */
	private boolean fail(String text) {
		status = new SkinEditView.Status(text, SkinEditView.StatusKind.BAD);
		return true;
	}

	private static SkinEditView.Status ok(String text) {
		return new SkinEditView.Status(text, SkinEditView.StatusKind.OK);
	}

	// ------------------------------------------------------------------
	// Apply
	// ------------------------------------------------------------------

	private boolean apply() {
		// Order: permission, service, validation, snapshot, restore, recents, then leave; any
		// failing step shows a BAD status and writes nothing after it.
		if (!CitizenAdminAccess.mayWrite(playerRef)) {
			return fail(SkinText.t("status.no_permission", "ks.citizen.admin"));
		}
		if (citizenService == null) {
			return fail(SkinText.t("status.npc_gone", citizenId));
		}
		// The draft is validated before anything is written; the validator's message is shown, or
		// "?" when it has none.
		PlayerSkin skin = SkinLooks.toSkin(state.draft());
		try {
			CosmeticsModule.get().validateSkin(skin);
		} catch (Exception e) {
			return fail(SkinText.t("status.invalid", e.getMessage() != null ? e.getMessage() : "?"));
		}
		// Works on a snapshot of the NPC: the skin is copied in and the NPC is made a player
		// model, and a failed restore's message becomes the status.
		CitizenData snapshot = citizenService.snapshot(citizenId);
		if (snapshot == null) {
			return fail(SkinText.t("status.npc_gone", citizenId));
		}
		snapshot.customSkin = new PlayerSkin(skin);
		snapshot.isPlayerModel = true;
		World world = storedStore != null ? storedStore.getExternalData().getWorld() : null;
		CitizenOpResult result = citizenService.restore(snapshot, world);
		if (!result.ok()) {
			return fail(result.message());
		}
		// Remember the applied look in the player's recents, labelled by where it came from.
		String key = state.sourceKey();
		// Example: key "npc:x" gives NPC; "re:x" takes the origin stored on that recent entry, or
		// EDITED if it has gone; "pl:", "me" and "name:" keys give PLAYER; no key gives EDITED.
		SkinRecent.Origin origin = key == null ? SkinRecent.Origin.EDITED
				: key.startsWith("npc:") ? SkinRecent.Origin.NPC
				: key.startsWith("re:") ? recentOrigin(key.substring(3)) : SkinRecent.Origin.PLAYER;
		// EDITED looks are named after the NPC, recents after their stored name, others after
		// sourceName, with npcName as the final fallback.
		String originName = origin == SkinRecent.Origin.EDITED ? npcName
				: key.startsWith("re:") ? recentName(key.substring(3)) : sourceName;
		SkinRecent.add(playerRef.getUuid(), origin, originName != null ? originName : npcName, npcName,
				System.currentTimeMillis(), state.draft());
		state = state.applied();
		playerRef.sendMessage(Message.raw(SkinText.t("chat.applied", npcName)).color("#43c98b"));
		goBack(true);
		// Returns false because goBack has already replaced the page.
		return false;
	}

	private void goBack(boolean saved) {
		// Without a captured ref and store the page can only close itself.
		if (storedRef != null && storedStore != null) {
			// Both flags are set first, so onDismiss skips a second clear and pending async work
			// stops.
			navigated = true;
			closed = true;
			DialogStagePackets.send(playerRef, DialogStagePackets.clear());
			try {
				if (back != null) {
					back.open(storedRef, storedStore, saved);
					return;
				}
				CitizenAdminPage adminPage = new CitizenAdminPage(plugin, player, playerRef);
				adminPage.setSelectedCitizenId(citizenId);
				player.getPageManager().openCustomPage(storedRef, storedStore, adminPage);
				return;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "[SkinCustomizer] Could not return to the NPC admin", e);
			}
		}
		close();
	}

	@Override
	public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		try {
			super.onDismiss(ref, store);
		} catch (Exception e) {
			LOGGER.warning("[SkinCustomizer] super.onDismiss error: " + e.getMessage());
		}
		// Read before closed is set; a dismissal that did not come from goBack still has a stage
		// to clear.
		boolean wasNavigated = navigated;
		closed = true;
		if (!wasNavigated) {
			// goBack already cleared the stage before opening the next page.
			DialogStagePackets.send(playerRef, DialogStagePackets.clear());
		}
	}

	// ------------------------------------------------------------------
	// Stage preview
	// ------------------------------------------------------------------

	private boolean stageAvailable() {
		return stagePacket() != null;
	}

	private BuilderToolPrefabPreview stagePacket() {
		int key = stageKey();
		// Rebuilds only when the key differs from the cached one.
		if (packetKey == null || packetKey != key) {
			packet = DialogStagePackets.forSkin(SkinLooks.toSkin(state.draft()), state.head());
			packetKey = key;
		}
		return packet;
	}

	private int stageKey() {
		// Combines the draft's hash with the zoom flag, e.g. a hash of 10 gives 310 for the body
		// view and 311 for the head view.
		return 31 * state.draft().hashCode() + (state.head() ? 1 : 0);
	}

	private void sendStageLater(Store<EntityStore> store) {
		// Push the stage on the next world tick, after the page has been built.
		try {
			// Clears first and resets sentStageKey, so the current look is always sent once after
			// the build.
			store.getExternalData().getWorld().execute(() -> {
				if (closed) {
					return;
				}
				DialogStagePackets.send(playerRef, DialogStagePackets.clear());
				sentStageKey = null;
				sendStageIfChanged();
			});
		} catch (Exception e) {
			LOGGER.fine("[SkinCustomizer] Could not defer the stage: " + e.getMessage());
		}
	}

	private void sendStageIfChanged() {
		if (closed) {
			return;
		}
		int key = stageKey();
		// Skips sending when the key equals the last one sent.
		if (sentStageKey != null && sentStageKey == key) {
			return;
		}
		BuilderToolPrefabPreview p = stagePacket();
		// Sends a clear packet when no preview could be built.
		DialogStagePackets.send(playerRef, p != null ? p : DialogStagePackets.clear());
		sentStageKey = key;
	}

	// ------------------------------------------------------------------
	// Templates
	// ------------------------------------------------------------------

	private SkinEditView.Templates templates() {
		String key = state.sourceKey();
		List<SkinEditView.PlayerTile> players = new ArrayList<>();
		// At most PLAYER_TILES nearby players are listed.
		for (SkinSources.Nearby n : SkinSources.nearby(storedStore, storedRef, playerRef, PLAYER_TILES)) {
			// Tiles are keyed by UUID text, which loadNearby parses back.
			String ref = n.ref().getUuid().toString();
			String dist = n.self() ? SkinText.t("tpl.player.you")
					: SkinText.t("distance.m", Math.round(n.distance()));
			// The "me" key also marks the self tile as selected.
			players.add(new SkinEditView.PlayerTile(ref, n.ref().getUsername(), dist,
					("pl:" + ref).equals(key) || (n.self() && "me".equals(key))));
		}

		List<CitizenData> sources = SkinSources.npcSources(citizenService, citizenId);
		int pages = Math.max(1, (sources.size() + NPC_TILES - 1) / NPC_TILES);
		// Caps the page after the source list shrinks, e.g. page 3 with 13 sources becomes page 2.
		npcPage = Math.min(npcPage, pages - 1);
		List<SkinEditView.LookTile> npcs = new ArrayList<>();
		// Example: page 1 with 13 sources shows indexes 6 through 11.
		for (int i = npcPage * NPC_TILES; i < Math.min(sources.size(), (npcPage + 1) * NPC_TILES); i++) {
			CitizenData c = sources.get(i);
			PlayerSkin skin = SkinSources.citizenSkin(c, citizenService);
			// NPCs with their own skin say so; the others name the username their skin comes from.
			String sub = c.customSkin != null ? SkinText.t("tpl.npc.own")
					: SkinText.t("tpl.npc.from", c.skinUsername);
			npcs.add(new SkinEditView.LookTile(c.id, SkinSources.displayName(c), sub,
					SkinEditModel.bars(catalog, look(skin)), ("npc:" + c.id).equals(key)));
		}

		List<SkinEditView.LookTile> recent = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (SkinRecent.Entry e : SkinRecent.of(playerRef.getUuid())) {
			String sub = SkinText.t("tpl.recent.sub", e.forNpc(), SkinSources.age(now - e.atMillis()));
			recent.add(new SkinEditView.LookTile(e.key(), SkinSources.recentLabel(e), sub,
					SkinEditModel.bars(catalog, SkinEditModel.normalize(catalog, e.look())),
					("re:" + e.key()).equals(key)));
		}

		// The boolean tells the view whether the name box has text.
		return new SkinEditView.Templates(players, npcs, npcPage, pages, recent, !playerName.isEmpty(), npcName);
	}

	/**
	 * Malformed UUID text is ignored without a status; handle still re-renders.
	 */
	private void loadNearby(String uuidText) {
		UUID uuid;
		try {
			uuid = UUID.fromString(uuidText);
		} catch (IllegalArgumentException e) {
			return;
		}
		PlayerRef p = Universe.get().getPlayer(uuid);
		// Only players in this page's world are read directly here.
		if (p == null || !SkinSources.sameWorld(p, myWorld())) {
			status = new SkinEditView.Status(SkinText.t("status.player_gone"), SkinEditView.StatusKind.BAD);
			return;
		}
		PlayerSkin skin = SkinSources.liveSkin(p);
		if (skin == null) {
			status = new SkinEditView.Status(SkinText.t("status.no_skin", p.getUsername()), SkinEditView.StatusKind.BAD);
			return;
		}
		// Loading oneself uses the "me" key so the self tile shows as selected.
		boolean self = uuid.equals(playerRef.getUuid());
		change(look(skin), self ? "me" : "pl:" + uuid, p.getUsername());
		status = ok(self ? SkinText.t("status.loaded_self", p.getUsername())
				: SkinText.t("status.loaded_player", p.getUsername()));
	}

	private void loadFromCitizen(String id) {
		CitizenData c = citizenService != null ? citizenService.getCitizen(id) : null;
		PlayerSkin skin = c != null ? SkinSources.citizenSkin(c, citizenService) : null;
		if (skin == null) {
			status = new SkinEditView.Status(SkinText.t("status.template_gone"), SkinEditView.StatusKind.BAD);
			return;
		}
		change(look(skin), "npc:" + c.id, SkinSources.displayName(c));
		status = ok(SkinText.t("status.loaded_npc", SkinSources.displayName(c)));
	}

	private void loadByName(String name) {
		// The token is taken before any async step; a later change or load increments loadToken
		// and makes this load stale.
		long token = ++loadToken;
		World adminWorld = storedStore != null ? storedStore.getExternalData().getWorld() : null;
		// Without a captured world no result could be posted back, so nothing starts.
		if (adminWorld == null) {
			return;
		}
		status = new SkinEditView.Status(SkinText.t("status.loading", name), SkinEditView.StatusKind.WARN);

		PlayerRef online = SkinSources.onlineByName(name);
		// An online player is read live: directly in this world, otherwise on their world's tick
		// and then posted back.
		if (online != null) {
			// Same world: read directly; another world: read it on that world's tick.
			if (SkinSources.sameWorld(online, myWorld())) {
				PlayerSkin skin = SkinSources.liveSkin(online);
				finishLoad(token, online.getUsername(), skin);
				return;
			}
			World other = Universe.get().getWorld(online.getWorldUuid());
			if (other != null) {
				try {
					other.execute(() -> {
						PlayerSkin live = SkinSources.liveSkin(online);
						postBack(adminWorld, () -> finishLoad(token, online.getUsername(), live));
					});
					return;
				} catch (Exception failure) {
					// If the other world rejects the task, execution falls through to fetching by
					// name.
					LOGGER.fine("[SkinCustomizer] Could not read the live skin of " + name + ": " + failure.getMessage());
				}
			}
		}

		CitizenSkinManager skins = citizenService != null ? citizenService.getSkinManager() : null;
		if (skins == null) {
			finishLoad(token, name, null);
			return;
		}
		// A fetch error is treated the same as no skin.
		skins.fetchSkin(name).whenComplete((fetched, error) -> postBack(adminWorld,
				() -> finishLoad(token, name, error == null ? fetched : null)));
	}

	/**
	 * Runs {@code task} on the admin-page world tick, guarded against a dead page *and* against a
	 * world that rejects the task — network completions can lag behind either the page's dismissal
	 * or a world unload.
	 */
	private void postBack(World adminWorld, Runnable task) {
		// The outer try catches a world that rejects the task; inside, closed is checked again
		// because the page may have been dismissed meanwhile, and a task that runs is followed by
		// a refresh.
		try {
			adminWorld.execute(() -> I18nContext.run(playerRef, () -> {
				if (closed) {
					return;
				}
				try {
					task.run();
					refresh();
				} catch (Exception failure) {
					LOGGER.log(Level.WARNING, "[SkinCustomizer] Template load failed", failure);
				}
			}));
		} catch (Exception e) {
			LOGGER.fine("[SkinCustomizer] Admin world gone: " + e.getMessage());
		}
	}

	private void finishLoad(long token, String name, PlayerSkin skin) {
		// Example: a name load takes token 5, then the user picks a part, so change raises
		// loadToken to 6 and the late result is ignored.
		if (token != loadToken) {
			return; // a newer load or edit happened meanwhile
		}
		if (skin == null) {
			status = new SkinEditView.Status(SkinText.t("status.no_skin", name),
					SkinEditView.StatusKind.BAD);
			return;
		}
		// A case-insensitive match with the viewer's own name gives the "me" key; other names are
		// keyed in lowercase, e.g. "AbC" gives "name:abc".
		boolean self = name.equalsIgnoreCase(playerRef.getUsername());
		change(look(skin), self ? "me" : "name:" + name.toLowerCase(Locale.ROOT), name);
		status = ok(SkinText.t("status.loaded_name", name));
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	private void scheduleSoft() {
		// Whichever task is pending renders the latest state when it fires.
		if (softPending) {
			return; // one in flight is enough — it renders the latest state when it fires
		}
		softPending = true;
		try {
			// After SOFT_DELAY_MS on the shared scheduler thread, the task hops onto the page's
			// world to refresh.
			HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
				try {
					World world = myWorld();
					if (closed || world == null) {
						softPending = false;
						return;
					}
					// Back onto the admin-page world tick; a rejected hop must reset the flag, or no
					// later refresh would ever be scheduled.
					world.execute(() -> {
						softPending = false;
						if (!closed) {
							I18nContext.run(playerRef, this::refresh);
						}
					});
				} catch (RuntimeException ex) {
					softPending = false;
					LOGGER.fine("[SkinCustomizer] Refresh not scheduled: " + ex.getMessage());
				}
			}, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
		} catch (RuntimeException e) {
			// A rejected schedule resets the flag so later typing can try again.
			softPending = false;
		}
	}

	private World myWorld() {
		// Prefers the captured store's world; before the first build it uses the player's world.
		return storedStore != null ? storedStore.getExternalData().getWorld() : player.getWorld();
	}

	private SkinRecent.Origin recentOrigin(String key) {
		// A vanished entry counts as EDITED, and recentName likewise falls back to npcName.
		SkinRecent.Entry e = SkinRecent.find(playerRef.getUuid(), key);
		return e != null ? e.origin() : SkinRecent.Origin.EDITED;
	}

	private String recentName(String key) {
		SkinRecent.Entry e = SkinRecent.find(playerRef.getUuid(), key);
		return e != null ? e.name() : npcName;
	}

	private static String clean(String text) {
		// Null becomes empty; other text is trimmed, then cut to NAME_MAX, e.g. a 30-character
		// name keeps its first 24.
		if (text == null) {
			return "";
		}
		String t = text.trim();
		return t.length() > NAME_MAX ? t.substring(0, NAME_MAX) : t;
	}

	private static int parseInt(String s) {
		try {
			// Unparsable or null text yields 0.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------

	public static class SkinPageData {
		/**
		 * Maps the three event keys to fields; handle treats a null action as a no-op and null
		 * texts as empty or unchanged.
		 */
		public static final BuilderCodec<SkinPageData> CODEC = BuilderCodec.<SkinPageData>builder(
						SkinPageData.class, SkinPageData::new)
				.addField(new KeyedCodec<>("Action", Codec.STRING),
						(d, v) -> d.action = v, d -> d.action)
				.addField(new KeyedCodec<>("@Search", Codec.STRING),
						(d, v) -> d.search = v, d -> d.search)
				.addField(new KeyedCodec<>("@PlayerName", Codec.STRING),
						(d, v) -> d.playerName = v, d -> d.playerName)
				.build();

		String action;
		String search;
		String playerName;
	}
}
