package com.draterel.core.settings;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The single {@code /ks} settings surface: a left nav (Language first, then one
 * entry per registered mod) and a page body that is either the language picker or
 * one mod's settings. Navigation, validation, and the page clamp live in
 * {@link SettingsModel}; this class owns the InteractiveCustomUIPage wiring.
 *
 * <p>Rendering is <b>idempotent</b>: the nav, the mod rows and their events bind to
 * fixed element names (#NavLang/#NavMods/#ModList), so {@link #render} rebuilds a part
 * only when its shape changes (nav / active-mod / language); otherwise it writes
 * value updates only. Values are read via {@link SettingAccess}.
 */
public class SettingsPage extends InteractiveCustomUIPage<SettingsPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    private final PlayerRef playerRef;
    private String page;
    /**
     * Nav resets both statuses to these same starting values, so each tab opens with no leftover
     * save result.
     */
    private SettingsView.Status langStatus = SettingsView.Status.SAVED;
    private SettingsView.Status modStatus = SettingsView.Status.IDLE;

    // Shape the nav/rows were last rendered for. The nav and rows are built once per
    // shape; a refresh with an unchanged shape only writes value updates.
    private List<SettingsSection> shownNav = List.of();
    private SettingsSection shownSection;
    private List<SettingsModel.Row> shownRows = List.of();
    private String shownLanguage;

    public SettingsPage(PlayerRef playerRef, String initialPage) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.playerRef = playerRef;
        this.page = SettingsModel.resolvePage(initialPage, modIds(KsSettings.sections()));
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        I18nContext.run(playerRef, () -> {
            ui.append("Pages/Settings/KsSettings.ui");
            // A fresh base document: drop any nav/rows shape remembered from a previous
            // open so render() rebuilds them into it (and rebinds their events).
            shownNav = null;
            shownSection = null;
            shownLanguage = null;
            // render must run before bindEvents, because bindEvents binds from the shownNav,
            // shownSection and shownRows that render has just set.
            render(ui);
            bindEvents(events);
        });
    }

    private void refresh() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    /**
     * Paint the reactive page. Rebuilds chrome+nav+the active shape (language list or a
     * mod's rows) once per shape — and rebinds their events — else writes only the
     * value diffs so it can be called again after every action without stacking nodes.
     */
    private void render(UICommandBuilder ui) {
        SettingsView view = new SettingsView(playerRef);
        List<SettingsSection> sections = KsSettings.sections();
        // Both the "language" tab and an unregistered mod id give a null section, and either way
        // the language page is shown.
        SettingsSection section = "language".equals(page) ? null : KsSettings.section(page);
        if (section == null) {
            page = "language";   // unknown mod / stale tab → fall back to the language page
        }
        String language = KsLanguage.effective(playerRef);
        // A null shownLanguage, after build or error recovery, always counts as a change.
        boolean relabel = !language.equals(shownLanguage);

        if (relabel) {   // header title + nav static labels — only on a language change
            view.chrome(ui);
            shownLanguage = language;
        }

        SettingsView.LangView lang = langView();
        // Rebuild the nav on a new set of sections or a language relabel; otherwise
        // only the active-tab state is updated.
        boolean navRebuild = relabel || !sections.equals(shownNav);
        view.nav(ui, sections, page, SettingsView.languageNavValue(lang), navRebuild);
        // This is stored even when the nav was not rebuilt, so the next equals check compares
        // against the sections most recently painted.
        shownNav = sections;

        boolean languagePage = section == null;   // show the language page or the mod page
        view.showPage(ui, languagePage);

        if (languagePage) {
            view.language(ui, lang);
            // Clearing the section makes bindEvents bind the language buttons, and makes the next
            // visit to any mod page rebuild its rows.
            shownSection = null;
            shownRows = List.of();
            return;
        }

        // Rebuild the rows when the shape changed (section switch or a language relabel),
        // rebinding the appended rows' events; else update values.
        boolean rowsRebuild = relabel || section != shownSection;
        if (rowsRebuild) {
            // Rows and their text are resolved only on a rebuild. Later renders reuse these rows
            // and only write their values.
            shownRows = SettingsModel.rows(section,
                    t -> SettingAccess.text(section.modId(), t, playerRef));
            shownSection = section;
        }
        view.mod(ui, section, shownRows, rowsRebuild, modStatus);
    }

    private SettingsView.LangView langView() {
        String choice = KsLanguage.getOverride(playerRef.getUuid());
        // A stored override that is no longer supported is shown as no choice rather than as a
        // selected button.
        if (!KsLanguage.isSupported(choice)) {
            choice = null;
        }
        return new SettingsView.LangView(choice, KsLanguage.automatic(playerRef),
                KsLanguage.getDefaultPlayerLanguage() != null, KsLanguage.playersMayChoose(),
                KsLanguage.effective(playerRef), langStatus);
    }

    /**
     * Bind the static chrome (Close, the nav) plus the page body events: the language
     * buttons on the language page, or the row inputs on a mod page. Each button gets an
     * Activating binding over its flat action string; language buttons are capped at 9
     * and choice buttons at 6.
     */
    private void bindEvents(UIEventBuilder events) {
        bind(events, "#CloseBtn", SettingsModel.closeAction());
        bind(events, "#NavLang", SettingsModel.navAction("language"));
        for (int i = 0; i < shownNav.size(); i++) {
            bind(events, "#NavMods[" + i + "] #NavBtn", SettingsModel.navAction(shownNav.get(i).modId()));
        }
        if (shownSection == null) {
            if (KsLanguage.playersMayChoose()) {
                bind(events, "#LangAuto", SettingsModel.langAction(null));
                List<LanguageOption> langs = KsLanguage.supported();
                // Only the first 9 supported languages get a binding (#L0..#L8), and any further
                // languages have no active button.
                for (int i = 0; i < langs.size() && i < 9; i++) {
                    bind(events, "#L" + i, SettingsModel.langAction(langs.get(i).code()));
                }
            }
            return;
        }
        bind(events, "#ModReset", SettingsModel.resetAction());
        // Bind by the CURRENT fixed row ids (#ModList[i]) + each row's actual setting.
        for (int k = 0; k < shownRows.size(); k++) {
            SettingsModel.Row r = shownRows.get(k);
            String row = "#ModList[" + k + "] ";
            switch (r.kind()) {
                case TOGGLE -> bind(events, row + "#TgBtn",
                        SettingsModel.toggleAction(r.setting().id()));
                case CHOICE -> {
                    List<ChoiceOption> options = ((ChoiceSetting) r.setting()).options();
                    // Options beyond MAX_CHOICES get no binding, so they cannot be chosen from
                    // this page.
                    for (int j = 0; j < options.size() && j < SettingsModel.MAX_CHOICES; j++) {
                        bind(events, row + "#Ch" + j,
                                SettingsModel.choiceAction(r.setting().id(), options.get(j).id()));
                    }
                }
                case POSITION -> {
                    PositionSetting p = (PositionSetting) r.setting();
                    HudCorner[] corners = HudCorner.values();   // index-aligned to #Pos0..#PosN
                    for (int j = 0; j < corners.length; j++) {
                        // Corners that the setting does not allow keep their index but are left
                        // unbound.
                        if (p.allowed().contains(corners[j])) {
                            bind(events, row + "#Pos" + j,
                                    SettingsModel.positionAction(p.id(), corners[j]));
                        }
                    }
                }
                default -> { /* other kinds have no bound buttons */ }
            }
        }
    }

    private static void bind(UIEventBuilder events, String selector, String action) {
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        try {
            super.handleDataEvent(ref, store, data);
            SettingsModel.Action action = SettingsModel.parse(data.action);

            // Close returns before the refresh, so no update is sent to a page that has just been
            // closed.
            if (action instanceof SettingsModel.Close) {
                close();
                return;
            }

            dispatch(action);
            I18nContext.run(playerRef, this::refresh);
        } catch (Exception e) {
            LOGGER.severe("[Core] Settings window event failed: " + e);
            // Nulling the remembered shape makes refresh rebuild the nav, the rows and the labels
            // from scratch instead of sending value diffs.
            try {   // something threw — re-base the whole page from server state
                shownNav = null;
                shownSection = null;
                shownLanguage = null;
                I18nContext.run(playerRef, this::refresh);
            } catch (Exception again) {
                try {   // can't even rebuild — a minimal update still beats a dead screen
                    // An empty command update carries no changes.
                    sendUpdate(new UICommandBuilder(), false);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Apply a parsed action's state change. Exhaustive sealed switch — Close is handled
     *  in handleDataEvent, one arm per permitted action type. */
    private void dispatch(SettingsModel.Action action) {
        switch (action) {
            case SettingsModel.Nav nav -> {
                page = SettingsModel.resolvePage(nav.page(), modIds(KsSettings.sections()));
                modStatus = SettingsView.Status.IDLE;
                langStatus = SettingsView.Status.SAVED;
            }
            case SettingsModel.Lang lang -> {
                // When players may not choose, the click writes nothing and the page shows LOCKED
                // instead.
                if (!KsLanguage.playersMayChoose()) {
                    langStatus = SettingsView.Status.LOCKED;   // no write
                    break;
                }
                langStatus = KsLanguage.setPlayerChoice(playerRef, lang.code())
                        ? SettingsView.Status.SAVED : SettingsView.Status.ERROR;
            }
            case SettingsModel.Toggle toggle -> {
                SettingsSection section = KsSettings.section(page);
                // An id that is not a toggle in the current section is ignored, and modStatus
                // keeps its previous value.
                if (SettingsModel.find(section, toggle.settingId()) instanceof ToggleSetting t) {
                    boolean now = SettingAccess.toggle(section.modId(), t, playerRef.getUuid());
                    // The value written is the negation of the value that SettingAccess.toggle
                    // returns.
                    modStatus = SettingAccess.write(section.modId(), t, playerRef.getUuid(), !now)
                            ? SettingsView.Status.SAVED : SettingsView.Status.ERROR;
                }
            }
            case SettingsModel.Choice choice -> {
                SettingsSection section = KsSettings.section(page);
                if (SettingsModel.find(section, choice.settingId()) instanceof ChoiceSetting c
                        && c.options().stream().anyMatch(o -> o.id().equals(choice.optionId()))) {
                    modStatus = SettingAccess.write(section.modId(), c, playerRef.getUuid(), choice.optionId())
                            ? SettingsView.Status.SAVED : SettingsView.Status.ERROR;
                }
            }
            case SettingsModel.Position pos -> {
                SettingsSection section = KsSettings.section(page);
                // persists the chosen corner for this position setting
                if (SettingsModel.find(section, pos.settingId()) instanceof PositionSetting p) {
                    modStatus = SettingAccess.write(section.modId(), p, playerRef.getUuid(), pos.corner())
                            ? SettingsView.Status.SAVED : SettingsView.Status.ERROR;
                }
            }
            case SettingsModel.Reset reset -> {
                SettingsSection section = KsSettings.section(page);
                if (section != null) {
                    // Only a zero result shows RESET. Any other count reports ERROR.
                    modStatus = SettingAccess.resetAll(section, playerRef.getUuid()) == 0
                            ? SettingsView.Status.RESET : SettingsView.Status.ERROR;
                }
            }
            // This arm is kept because the switch over the sealed Action type must name every
            // permitted subtype.
            case SettingsModel.Close close -> close();   // unreachable: handled in handleDataEvent
            case SettingsModel.Unknown unknown -> { /* unparseable action — nothing to apply */ }
        }
    }

    private static List<String> modIds(List<SettingsSection> sections) {
        List<String> ids = new ArrayList<>();
        // The ids keep the same order as the sections.
        for (SettingsSection s : sections) {
            ids.add(s.modId());
        }
        return ids;
    }

    /** Flat event payload — the Action string carries the whole intent (nav target,
     *  language code, setting id). */
    public static class PageEventData {

        /**
         * The "Action" key must match the key that bind puts into each EventData, otherwise the
         * action arrives as null.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                        PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .build();

        private String action;
    }
}
