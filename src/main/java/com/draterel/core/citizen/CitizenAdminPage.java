package com.draterel.core.citizen;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.admin.NpcAdminSession;
import com.draterel.core.citizen.admin.NpcInput;
import com.draterel.core.citizen.admin.NpcTab;
import com.draterel.core.citizen.admin.NpcText;
import com.draterel.core.citizen.admin.NpcUi;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.i18n.I18nContext;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The NPC admin window — a thin host.
 *
 * <p>All logic lives in {@link NpcAdminSession}; this class only owns the page
 * lifecycle, decodes the event data and gives the session its
 * {@link NpcAdminSession.Host}: pushing updates, closing, handing over to a
 * sub-window and telling whether the page is still the open one.
 */
public class CitizenAdminPage extends InteractiveCustomUIPage<CitizenAdminPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizen Admin");

    private final Player player;
    private final PlayerRef playerRef;
    private final NpcAdminSession session;

    /**
     * Set by dismiss, by close and by handing over to a sub-window. Read by isActive, possibly
     * from another thread, hence volatile.
     */
    private volatile boolean closed;

    public CitizenAdminPage(CorePlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.player = player;
        this.playerRef = playerRef;
        this.session = new NpcAdminSession(plugin, player, playerRef, new PageHost());
    }

    /** Preselects the NPC an opener named, before the page is built. */
    public void setSelectedCitizenId(String citizenId) {
        session.preselect(citizenId);
    }

    /** Opened by {@code /kscitizen} on the NPC the admin looks at. */
    public void openedByLook(String citizenId, String name) {
        session.openedByLook(citizenId, name);
    }

    /** Opened by {@code /kscitizen} with no NPC in sight. */
    public void openedWithoutTarget() {
        session.openedWithoutTarget();
    }

    /**
     * Coming back from a sub-window: selects the NPC, the tab and queues the
     * status key. Returns this page, ready to be opened.
     */
    public CitizenAdminPage returnedTo(String citizenId, NpcTab tab, String statusKey) {
        session.returnedTo(citizenId, tab, statusKey);
        return this;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        I18nContext.run(playerRef, () -> {
            // Access is checked on every build, so a player who loses the right gets the empty
            // refusal window.
            if (!CitizenAdminAccess.mayView(playerRef)) {
                refused(ui, events);
                return;
            }
            session.build(ref, store, ui, events);
        });
    }

    /** The window without content: the refusal in the status line, only the way out bound. */
    private void refused(UICommandBuilder ui, UIEventBuilder events) {
        ui.append(NpcUi.DOC);
        ui.set("#Title.Text", NpcText.t("title"));
        ui.set("#StatusText.Text", NpcText.t("status.no_permission", CitizenAdminAccess.PERMISSION));
        // The action string must match the one handleDataEvent still accepts for a refused viewer.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseBtn",
                EventData.of("Action", "leave:close"), false);
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Marked closed before the base class handles the dismiss, so isActive already reports
        // false.
        closed = true;
        super.onDismiss(ref, store);
    }

    // ─────────────────────────────────────────────
    // Event data
    // ─────────────────────────────────────────────

    /** The action, the NPC it was rendered for, every carried input and the item picker's query. */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC;

        static {
            var builder = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                    .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                    .addField(new KeyedCodec<>("Ctx", Codec.STRING), (d, v) -> d.ctx = v, d -> d.ctx)
                    .addField(new KeyedCodec<>(NpcAdminSession.ITEM_PICKER_VALUE_KEY, Codec.STRING),
                            (d, v) -> d.ipQuery = v, d -> d.ipQuery);
            // One string field per NpcInput under that input's key; a new enum constant is decoded
            // with no change here.
            for (NpcInput in : NpcInput.values()) {
                builder.addField(new KeyedCodec<>(in.key(), Codec.STRING),
                        (d, v) -> d.values.put(in, v), d -> d.values.get(in));
            }
            CODEC = builder.build();
        }

        String action;
        String ctx;
        String ipQuery;
        final Map<NpcInput, String> values = new EnumMap<>(NpcInput.class);
    }

    // ─────────────────────────────────────────────
    // Dispatch
    // ─────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        I18nContext.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);
                // Checked again per event because the right can be revoked while the window is
                // open.
                if (!CitizenAdminAccess.mayView(playerRef)) {
                    // Without the view right only the way out is left.
                    if ("leave:close".equals(data.action)) close();
                    else sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                // Null values are not carried: the session merges only what arrived.
                data.values.values().removeIf(v -> v == null);
                session.handle(ref, store, data.action, data.ctx, data.values, data.ipQuery);
                // A null action gets an empty update here so the event still gets an answer.
                if (data.action == null) sendUpdate(new UICommandBuilder(), false);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "[CitizenAdmin] NPC admin event failed: " + data.action, e);
                // Always answer the event, even when handling it failed.
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    // ─────────────────────────────────────────────
    // Host
    // ─────────────────────────────────────────────

    /** What the session needs of this page. */
    private final class PageHost implements NpcAdminSession.Host {

        @Override
        public void send(UICommandBuilder ui, UIEventBuilder events) {
            sendUpdate(ui, events, false);
        }

        @Override
        public void close() {
            // Set before closing so isActive turns false at once.
            closed = true;
            CitizenAdminPage.this.close();
        }

        @Override
        public void open(CustomUIPage page, Ref<EntityStore> ref, Store<EntityStore> store) {
            player.getPageManager().openCustomPage(ref, store, page);
            // After the sub-window opens this page is no longer the open one, so the session stops
            // pushing to it.
            closed = true;
        }

        @Override
        public boolean isActive() {
            try {
                // Identity check: any other page opened over this one makes it inactive.
                return !closed && player.getPageManager().getCustomPage() == CitizenAdminPage.this;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
