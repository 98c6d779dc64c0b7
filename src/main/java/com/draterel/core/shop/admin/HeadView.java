package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor head and the tab row, plus the advisory strips that sit beneath them.
 */
public final class HeadView {

    /** Width shared by the shop name and its chips. */
    static final int HEAD_ROOM = 456;
    /** The same width for a read-only shop. */
    static final int HEAD_ROOM_READ_ONLY = 502;
    /** Estimated width of one character of the name. */
    private static final double HEAD_NAME_PER_CHAR = 11.6;
    /** Padding around the name's text. */
    private static final int HEAD_NAME_PAD = 10;
    /** Room the name keeps before chips are dropped. */
    static final int HEAD_NAME_MIN = 120;
    /** Widest the name column grows. */
    static final int HEAD_NAME_MAX = 360;
    /** Gap between two chips. */
    private static final int HEAD_CHIP_GAP = 6;

    /** Width of the tab row on the Preview tab. */
    static final int PREVIEW_ROW = 1072;
    /** Gap between two tabs. */
    static final int TAB_GAP = 4;
    /** Space kept between the tabs and the preview controls. */
    static final int PV_MIN_SPACE = 8;

    /** The space between the two preview groups. */
    static final int PV_GROUP_GAP = 12;
    /** Estimated width of one character of a preview caption. */
    private static final double PV_CAP_PER_CHAR = 7.4;
    /** Padding around a preview caption. */
    private static final int PV_CAP_PAD = 6;

    private HeadView() {
    }

    /** The width the name asks for, estimated from its length. */
    private static int nameWidth(String name) {
        // Counts code points, so a character outside the basic plane adds one unit, not two. A
        // 10-character name asks for 10 + ceil(116.0) = 126.
        int chars = name == null ? 0 : name.codePointCount(0, name.length());
        return HEAD_NAME_PAD + (int) Math.ceil(chars * HEAD_NAME_PER_CHAR);
    }

    /** The head row's layout: the (possibly shortened) name, its width and how many chips are kept. */
    record HeadLayout(String name, int nameWidth, int chips) {
    }

    /**
     * Decides how many chips fit beside the name and how wide the name may be. Chips are kept in
     * order as long as the name keeps at least {@link #HEAD_NAME_MIN}; the name then takes what is
     * left, capped at {@link #HEAD_NAME_MAX}, and is cut to that width.
     */
    static HeadLayout headLayout(String name, List<Integer> chipWidths, boolean readOnly) {
        int room = readOnly ? HEAD_ROOM_READ_ONLY : HEAD_ROOM;
        // Chips get the room less HEAD_NAME_MIN, which is the space the name keeps for itself.
        int shown = RowFit.fit(chipWidths, room - HEAD_NAME_MIN, HEAD_CHIP_GAP, n -> 0);
        int chipsUsed = 0;
        // Sums the kept chips, with a gap only between neighbours. Kept widths 80 and 90 use 80 +
        // 6 + 90 = 176.
        for (int i = 0; i < shown; i++) {
            chipsUsed += chipWidths.get(i) + (i > 0 ? HEAD_CHIP_GAP : 0);
        }
        // The name takes the smallest of its cap, its own estimate and what the chips leave. With
        // 176 used on an editable shop, that is at most 456 - 176 = 280.
        int width = Math.min(Math.min(HEAD_NAME_MAX, nameWidth(name)), room - chipsUsed);
        return new HeadLayout(RowFit.cut(name, width, HEAD_NAME_PER_CHAR, HEAD_NAME_PAD), width, shown);
    }

    /** Static UI copy. */
    static void labels(UICommandBuilder ui) {
        ui.set("#HeadTitle.Text", AdminText.t("title"));
        ui.set("#DupBtn.Text", AdminText.t("head.duplicate"));
        ui.set("#CopyCoreBtn.Text", AdminText.t("head.copy_core"));
        ui.set("#DeleteBtn.Text", AdminText.t("head.delete"));
        ui.set("#PvModeCap.Text", AdminText.t("pv.show"));
        ui.set("#PvPermCap.Text", AdminText.t("pv.player"));
    }

    /** The shop count, split into editable and mod shops. Recomputed from the list on each call. */
    static void subtitle(UICommandBuilder ui, AdminContext ctx) {
        List<ShopConfig> shops = ctx.shops();
        int core = 0;
        for (ShopConfig c : shops) {
            // Editable shops count as core; every other shop in the list counts as a mod shop.
            if (ctx.service.isEditable(c.id)) {
                core++;
            }
        }
        int mods = shops.size() - core;
        // The mod wording is used whenever any mod shop exists; otherwise the singular form is
        // used only for exactly one shop.
        String text = mods > 0
                ? AdminText.t("subtitle_mods", shops.size(), core, mods)
                : shops.size() == 1 ? AdminText.t("subtitle_one", core) : AdminText.t("subtitle", shops.size(), core);
        ui.set("#HeadSub.Text", text);
    }

    /** Everything in the editor column except the list. On the Preview tab the list column is hidden. */
    static void render(UICommandBuilder ui, AdminContext ctx, boolean picking) {
        AdminState s = ctx.s;
        ShopDraft d = s.draft;
        boolean preview = s.tab == AdminState.Tab.PREVIEW;
        // The editor shows only when a shop is open and no new shop is being created.
        boolean editor = !s.creating && d != null;

        ui.set("#NewHost.Visible", s.creating);
        ui.set("#EditorCol.Visible", editor);
        // The list column hides only while an open shop is on the Preview tab.
        ui.set("#ListCol.Visible", !editor || !preview);
        ui.set("#ListGap.Visible", !editor || !preview);
        // Nothing below applies without an open editor.
        if (!editor) {
            return;
        }

        boolean showHead = !preview;
        ui.set("#Head.Visible", showHead);
        ui.set("#HeadGap.Visible", showHead);
        if (showHead) {
            head(ui, ctx, d);
        }

        // Strips are hidden both while previewing and while picking; either one arrives as the
        // preview flag.
        strips(ui, ctx, d, preview || picking);
        tabs(ui, ctx, d);
    }

    private static void head(UICommandBuilder ui, AdminContext ctx, ShopDraft d) {
        // The trimmed icon id is used both for the existence check and for the value that is set.
        boolean icon = ShopText.exists(d.icon.trim());
        ui.set("#HeadIcon.Visible", icon);
        if (icon) {
            ui.set("#HeadIcon.ItemId", d.icon.trim());
        }
        ui.set("#HeadNoIcon.Visible", !icon);

        // Each chip: text, text colour, background.
        List<String[]> chips = new ArrayList<>();
        // Chips are added in the order new, read-only, permission. The layout keeps a leading run,
        // so later chips are dropped first. There are at most three, one for each slot.
        if (ctx.s.base == null) {
            chips.add(new String[]{AdminText.t("chip.new"), "#e9d3a0", "#8a7444ff"});
        }
        if (d.readOnly()) {
            chips.add(new String[]{AdminText.t("chip.read_only", ListView.ownerName(ctx, d.key)), "#938f86", "#2a3240ff"});
        }
        if (!d.perm.isBlank()) {
            chips.add(new String[]{AdminText.t("chip.permission"), "#938f86", "#2a3240ff"});
        }
        List<Integer> widths = new ArrayList<>();
        for (String[] c : chips) {
            widths.add(AdminText.chipWidth(c[0]));
        }
        HeadLayout head = headLayout(AdminText.shopTitle(d.title, d.id), widths, d.readOnly());
        ui.set("#HeadName.Text", head.name());
        AdminUi.width(ui, "#HeadName", head.nameWidth());

        // Three chip slots; a dropped chip hides the gap in front of it.
        for (int i = 0; i < 3; i++) {
            // Slots past the kept count get empty text and the neutral colours. Slot 0 has no gap
            // in front of it.
            String[] c = i < head.chips() ? chips.get(i) : null;
            if (i > 0) {
                ui.set("#HeadChipGap" + i + ".Visible", c != null);
            }
            AdminUi.chipAt(ui, "#HeadChip" + i,
                    c != null ? c[0] : "", c != null ? c[1] : "#938f86", c != null ? c[2] : "#2a3240ff", 1);
        }

        ui.set("#HeadSummary.Text", summary(ctx, d));

        // A read-only shop offers a copy instead of duplicate and delete.
        boolean ro = d.readOnly();
        // This must stay in step with bind, which wires the copy button for read-only shops and
        // duplicate and delete otherwise.
        ui.set("#DupWrap.Visible", !ro);
        ui.set("#DupCopyWrap.Visible", ro);
        ui.set("#DeleteGap.Visible", !ro);
        ui.set("#DeleteWrap.Visible", !ro);
    }

    static String summary(AdminContext ctx, ShopDraft d) {
        int shown = ShopAdminModel.dailyShown(d.daily, d.items);
        String items = shown > 0
                ? AdminText.t("sum.items_daily", d.items.size(), shown)
                : (d.items.size() == 1 ? AdminText.t("sum.items_one") : AdminText.t("sum.items", d.items.size()));
        String cur = ctx.currencyName(d.cur);
        String sell = d.sell
                ? AdminText.t("sum.sell", sellCount(ctx, d))
                : AdminText.t("sum.no_sell");
        return items + " · " + cur + " · " + sell + " · " + AdminText.t("sum.opens", openText(ctx, d));
    }

    static int sellCount(AdminContext ctx, ShopDraft d) {
        try {
            return ctx.service.sellOffers(d.toConfig()).size();
        } catch (RuntimeException e) {
            return 0; // A draft that cannot be converted counts as none.
        }
    }

    static String openText(AdminContext ctx, ShopDraft d) {
        String names = String.join(", ", NpcLinks.names(d.npcs, ctx.viewer));
        // "npc" lists the linked NPCs and "command" ignores them. Any other value means both ways,
        // and it falls back to the command text when no NPC is linked.
        return switch (d.openVia) {
            case "npc" -> d.npcs.isEmpty() ? AdminText.t("sum.open_npc_none") : AdminText.t("sum.open_npc_only", names);
            case "command" -> AdminText.t("sum.open_command");
            default -> d.npcs.isEmpty() ? AdminText.t("sum.open_command") : AdminText.t("sum.open_both", names);
        };
    }

    /** The advisory strips under the head: restored draft, pending switch, delete, warnings, read-only. */
    private static void strips(UICommandBuilder ui, AdminContext ctx, ShopDraft d, boolean preview) {
        AdminState s = ctx.s;
        String name = AdminText.shopTitle(d.title, d.id);

        AdminUi.strip(ui, "#StripDraft", s.draftRestored && !preview,
                s.draftLiveChanged
                        ? AdminText.t("strip.restored_changed", s.draftAgeMinutes)
                        : AdminText.t("strip.restored", s.draftAgeMinutes),
                "#8a7444ff", "#16140eff", "#d4af6a",
                AdminText.t("strip.keep"), AdminText.t("strip.drop"), false);

        AdminUi.strip(ui, "#StripSwitch", s.pendingSwitch != null && !preview,
                s.changes == 1
                        ? AdminText.t("strip.switch_one", name)
                        : AdminText.t("strip.switch", name, s.changes),
                "#8a7444ff", "#16140eff", "#d4af6a",
                AdminText.t("strip.stay"), AdminText.t("strip.discard_switch"), false);

        // The delete confirmation names the NPCs that open this shop.
        String delText = s.base == null
                ? AdminText.t("strip.delete_new")
                : (d.npcs.isEmpty()
                ? AdminText.t("strip.delete", name, d.originalId)
                : AdminText.t("strip.delete_npcs", name, d.originalId, String.join(", ", NpcLinks.names(d.npcs, ctx.viewer))));
        // And the merchants that sell through it.
        List<String> sellers = s.confirmDelete && s.base != null ? NpcLinks.sellersOf(d.originalId) : List.of();
        if (!sellers.isEmpty()) {
            String names = String.join(", ", NpcLinks.names(sellers, ctx.viewer));
            delText += " " + (sellers.size() == 1
                    ? AdminText.t("strip.delete_sellers_one", names)
                    : AdminText.t("strip.delete_sellers", sellers.size(), names));
        }
        AdminUi.strip(ui, "#StripDelete", s.confirmDelete && !preview, delText,
                "#9a3346ff", "#1a1016ff", null,
                AdminText.t("strip.cancel"), AdminText.t("strip.delete_go"), true);

        List<ShopDraftCheck.Msg> warns = s.check != null ? s.check.warnings() : List.of();
        List<String> extra = SettingsView.extraWarnings(ctx);
        int n = warns.size() + extra.size();
        // The strip quotes the first checker warning, or else the first extra warning; the count
        // covers both lists.
        String first = !warns.isEmpty() ? AdminText.msg(warns.get(0))
                : !extra.isEmpty() ? extra.get(0) : "";
        AdminUi.strip(ui, "#StripWarn", s.confirmWarnings && !preview,
                n == 1 ? AdminText.t("strip.warn_one", first) : AdminText.t("strip.warn", n, first),
                "#5a4420ff", "#16140eff", "#e0a23c",
                AdminText.t("strip.back"), AdminText.t("strip.save_anyway"), false);

        AdminUi.strip(ui, "#StripRo", d.readOnly() && !preview,
                AdminText.t("strip.read_only", ListView.ownerName(ctx, d.key), d.id + ".json"),
                "#2a3240ff", "#0f141dff", null, null, null, false);
    }

    /**
     * The tab row, and on Preview the audience controls beside it. The controls get the width the
     * tabs leave; their captions are shown only when they fit.
     */
    private static void tabs(UICommandBuilder ui, AdminContext ctx, ShopDraft d) {
        AdminState s = ctx.s;
        ShopDraftCheck.Result c = s.check;
        // Three gaps separate the four tabs. Each tab call also sets that tab's pieces and returns
        // its width.
        int tabs = TAB_GAP * 3 + tab(ui, "#TabSet", AdminText.t("tab.settings"), "", c != null ? c.errorsIn(ShopDraftCheck.Tab.SET) : 0, s.tab == AdminState.Tab.SET)
                + tab(ui, "#TabOffer", AdminText.t("tab.offer"), String.valueOf(d.items.size()), c != null ? c.errorsIn(ShopDraftCheck.Tab.OFFER) : 0, s.tab == AdminState.Tab.OFFER)
                + tab(ui, "#TabSell", AdminText.t("tab.buyback"), String.valueOf(d.fixed.size()), c != null ? c.errorsIn(ShopDraftCheck.Tab.BUYBACK) : 0, s.tab == AdminState.Tab.SELL)
                + tab(ui, "#TabPrev", AdminText.t("tab.preview"), "", 0, s.tab == AdminState.Tab.PREVIEW);
        boolean preview = s.tab == AdminState.Tab.PREVIEW;
        ui.set("#PvCtl.Visible", preview);
        if (!preview) {
            return;
        }

        // The controls get what the tabs leave, less PV_MIN_SPACE. Tabs totalling 500 leave 1072 -
        // 500 - 8 = 564.
        int room = PREVIEW_ROW - tabs - PV_MIN_SPACE;
        AdminUi.width(ui, "#PvCtl", room);

        // The today/all choice only appears when the shop has a daily selection.
        boolean daily = ShopAdminModel.dailyShown(d.daily, d.items) > 0;
        String today = AdminText.t("pv.today", ShopAdminModel.dailyShown(d.daily, d.items));
        // Hidden items are left out of the "all" count.
        String all = AdminText.t("pv.all", d.items.size() - ShopAdminModel.hiddenCount(d.items));
        String without = AdminText.t("pv.without");
        String with = AdminText.t("pv.with");

        int showCap = capWidth(AdminText.t("pv.show"));
        int playerCap = capWidth(AdminText.t("pv.player"));
        int pills = AdminText.pillWidth(without) + AdminText.pillWidth(with)
                + (daily ? AdminText.pillWidth(today) + AdminText.pillWidth(all) : 0);
        // The caption width includes the mode caption and the group gap only when the today/all
        // pair is shown.
        ShopAdminModel.PreviewFit fit = ShopAdminModel.previewFit(room, pills,
                playerCap + (daily ? showCap : 0), daily ? PV_GROUP_GAP : 0);
        ui.set("#PvModeCap.Visible", daily && fit.captions());
        ui.set("#PvPermCap.Visible", fit.captions());
        ui.set("#PvModeGap.Visible", daily && fit.gap());
        if (fit.captions()) {
            AdminUi.width(ui, "#PvModeCap", showCap);
            AdminUi.width(ui, "#PvPermCap", playerCap);
        }
        if (daily) {
            AdminUi.pill(ui, "#PvModeToday", today, !s.pvAll);
            AdminUi.pill(ui, "#PvModeAll", all, s.pvAll);
        } else {
            AdminUi.hide(ui, "#PvModeToday");
            AdminUi.hide(ui, "#PvModeAll");
        }
        AdminUi.pill(ui, "#PvPermWithout", without, !s.pvPerms);
        AdminUi.pill(ui, "#PvPermWith", with, s.pvPerms);
    }

    /** The width a preview caption asks for, estimated from its text. */
    static int capWidth(String text) {
        // Counts UTF-16 chars, not code points as nameWidth does. A 6-char caption asks for 6 +
        // ceil(44.4) = 51.
        int len = text == null ? 0 : text.length();
        return PV_CAP_PAD + (int) Math.ceil(len * PV_CAP_PER_CHAR);
    }

    /** Returns the width the tab takes, so the row can decide whether the controls beside it fit. */
    private static int tab(UICommandBuilder ui, String tab, String label, String count, int errors, boolean active) {
        ui.set(tab + " #TLabel.Text", label);
        // The active tab has a brighter label as well as the underline.
        ui.set(tab + " #TLabel.Style.TextColor", active ? "#e9d3a0" : "#938f86");

        // Sized from the label text so it does not clip.
        int labelW = 4 + (int) Math.ceil(label.length() * 9.6);
        AdminUi.width(ui, tab + " #TLabel", labelW);

        boolean hasCount = !count.isEmpty();
        ui.set(tab + " #TCount.Visible", hasCount);
        // The gap shows when either the count or the error badge follows the label.
        ui.set(tab + " #TCountGap.Visible", hasCount || errors > 0);
        if (hasCount) {
            ui.set(tab + " #TCount.Text", count);
        }
        ui.set(tab + " #TErr.Visible", errors > 0);
        if (errors > 0) {
            ui.set(tab + " #TErrCount.Text", String.valueOf(errors));
        }
        ui.set(tab + " #TLine.Visible", active);
        int w = tabWidth(label, hasCount, errors > 0);
        AdminUi.width(ui, tab, w);
        return w;
    }

    /** The width a tab asks for, from the pieces it draws. */
    static int tabWidth(String label, boolean hasCount, boolean hasErrors) {
        // A three-letter label gives 4 + ceil(28.8) = 33.
        int labelW = 4 + (int) Math.ceil(label.length() * 9.6);
        // Leading padding, the label, the gap before count/errors, the count, the errors and trailing padding.
        return 14 + labelW + (hasCount || hasErrors ? 7 : 0) + (hasCount ? 24 : 0) + (hasErrors ? 30 : 0) + 8;
    }

    static void bind(UIEventBuilder events, AdminContext ctx) {
        // Back and close are bound in every state, including creation and no open shop.
        AdminUi.click(events, "#BackBtn", "back");
        AdminUi.click(events, "#CloseBtn", "close");

        AdminState s = ctx.s;
        ShopDraft d = s.draft;
        if (s.creating || d == null) {
            return;
        }
        boolean preview = s.tab == AdminState.Tab.PREVIEW;
        // Render hides the head and strips on Preview, so their buttons are bound only on the
        // other tabs.
        if (!preview) {
            if (d.readOnly()) {
                AdminUi.click(events, "#CopyCoreBtn", "dup");
            } else {
                AdminUi.click(events, "#DupBtn", "dup");
                AdminUi.click(events, "#DeleteBtn", "del");
            }
            if (s.draftRestored) {
                AdminUi.click(events, "#StripDraft #SBtnA", "draft:keep");
                AdminUi.click(events, "#StripDraft #SBtnB", "draft:drop");
            }
            if (s.pendingSwitch != null) {
                AdminUi.click(events, "#StripSwitch #SBtnA", "switch:stay");
                AdminUi.click(events, "#StripSwitch #SBtnB", "switch:go");
            }
            if (s.confirmDelete) {
                AdminUi.click(events, "#StripDelete #SBtnA", "del:no");
                // The delete strip is drawn with its danger flag, so its confirm button is the
                // danger variant.
                AdminUi.click(events, "#StripDelete #SBtnBDanger", "del:yes");
            }
            if (s.confirmWarnings) {
                AdminUi.click(events, "#StripWarn #SBtnA", "warn:back");
                AdminUi.click(events, "#StripWarn #SBtnB", "warn:save");
            }
        }

        AdminUi.click(events, "#TabSet #TBtn", "tab:set");
        AdminUi.click(events, "#TabOffer #TBtn", "tab:offer");
        AdminUi.click(events, "#TabSell #TBtn", "tab:sell");
        AdminUi.click(events, "#TabPrev #TBtn", "tab:prev");
        if (preview) {
            // This is the same condition render uses to show the today/all pills.
            if (ShopAdminModel.dailyShown(d.daily, d.items) > 0) {
                AdminUi.click(events, "#PvModeToday #PBtn", "pv:today");
                AdminUi.click(events, "#PvModeAll #PBtn", "pv:all");
            }
            AdminUi.click(events, "#PvPermWithout #PBtn", "pv:without");
            AdminUi.click(events, "#PvPermWith #PBtn", "pv:with");
        }
    }
}
