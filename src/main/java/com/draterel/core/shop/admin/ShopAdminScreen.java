package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.view.BuyView;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.List;

/**
 * The admin shop editor window: shop list, header, the active pane, the item picker and the
 * footer.
 */
public final class ShopAdminScreen {

    public static final String WINDOW = "Pages/ShopAdmin/ShopAdminWindow.ui";

    private final AdminContext ctx;
    private final ItemPicker picker;

    public ShopAdminScreen(AdminContext ctx, ItemPicker picker) {
        this.ctx = ctx;
        this.picker = picker;
    }

    /** The one pane the window body holds at a time. */
    enum Pane { NONE, SET, OFFER, SELL, PREVIEW, PICKER, NPC, BULK }

    /**
     * Precedence matters here: creation or no draft beats everything, then the picker, the NPC
     * pane, the bulk pane and only then the tab.
     */
    Pane pane() {
        AdminState s = ctx.s;
        if (s.creating || s.draft == null) return Pane.NONE;
        if (picker.isOpen()) return Pane.PICKER;
        if (s.npcPane) return Pane.NPC;
        if (s.bulk) return Pane.BULK;
        return switch (s.tab) {
            case SET -> Pane.SET;
            case OFFER -> Pane.OFFER;
            case SELL -> Pane.SELL;
            case PREVIEW -> Pane.PREVIEW;
        };
    }

    public void build(UICommandBuilder ui) {
        // The pane hosts are reached by selector, so the window that contains them is appended
        // first.
        ui.append(WINDOW);
        ui.append("#SetHost", "Pages/ShopAdmin/ShopAdminSettings.ui");
        ui.append("#OfferHost", "Pages/ShopAdmin/ShopAdminOffer.ui");
        ui.append("#SellHost", "Pages/ShopAdmin/ShopAdminSell.ui");
        ui.append("#PrevHost", "Pages/ShopAdmin/ShopAdminPreview.ui");
        ui.append("#BulkHost", "Pages/ShopAdmin/ShopAdminBulk.ui");
        ui.append("#NpcHost", "Pages/ShopAdmin/ShopAdminNpcs.ui");
        ui.append("#NewHost", "Pages/ShopAdmin/ShopAdminNew.ui");
        ItemPicker.mount(ui, "#PickHost");
        ListView.labels(ui);
        HeadView.labels(ui);
        SettingsView.labels(ui);
        OfferView.labels(ui);
        BuyBackView.labels(ui);
        PreviewView.labels(ui);
        BulkView.labels(ui);
        NpcPaneView.labels(ui);
        NewShopView.labels(ui);
        FooterView.labels(ui);
    }

    public void render(UICommandBuilder ui, UIEventBuilder events, boolean pushValues) {
        AdminState s = ctx.s;
        // This runs before pane() and before any view reads the draft.
        if (s.draft != null) ctx.recheck();
        Pane p = pane();
        // Make sure the offer pane's selection is still valid before it renders.
        if (p == Pane.OFFER) OfferView.selected(ctx);

        // Field values are pushed again when asked, or when the pane, the shop or (on the offer
        // pane) the selected item differs from the last push.
        String paneKey = p + ":" + (s.draft != null ? s.draft.key : "") + ":"
                + (p == Pane.OFFER ? s.selItem : "");
        // When nothing in the key differs, fields are not pushed again and keep their current
        // contents.
        boolean push = pushValues || !paneKey.equals(s.pushedPane);

        HeadView.subtitle(ui, ctx);
        // The preview tab of an open shop takes the list's place.
        boolean previewReplacesList = !s.creating && s.draft != null && s.tab == AdminState.Tab.PREVIEW;
        if (!previewReplacesList) ListView.render(ui, ctx);
        HeadView.render(ui, ctx, p == Pane.PICKER);
        if (s.creating) NewShopView.render(ui, ctx);

        // At most one pane host visible.
        ui.set("#SetHost.Visible", p == Pane.SET);
        ui.set("#OfferHost.Visible", p == Pane.OFFER);
        ui.set("#SellHost.Visible", p == Pane.SELL);
        ui.set("#PrevHost.Visible", p == Pane.PREVIEW);
        ui.set("#BulkHost.Visible", p == Pane.BULK);
        ui.set("#NpcHost.Visible", p == Pane.NPC);
        switch (p) {
            case SET -> {
                if (push) SettingsView.values(ui, ctx);
                SettingsView.render(ui, ctx);
            }
            case OFFER -> {
                OfferView.render(ui, ctx);
                if (push) OfferView.values(ui, ctx);
            }
            // A rebuilt sell pane needs its values again as well.
            case SELL -> { if (BuyBackView.render(ui, ctx) || push) BuyBackView.values(ui, ctx); }
            case PREVIEW -> PreviewView.render(ui, ctx);
            case NPC -> NpcPaneView.render(ui, ctx);
            case BULK -> {
                if (push) BulkView.values(ui, ctx);
                BulkView.render(ui, ctx);
            }
            default -> { /* NONE / PICKER */ }
        }
        FooterView.render(ui, ctx);
        picker.render(ui, events, ctx.viewer);
        // Recorded only after every view has rendered. Clearing it elsewhere forces a push on the
        // next render.
        s.pushedPane = paneKey;

        HeadView.bind(events, ctx);
        // Bindings follow the same visibility as rendering, so the list is not bound while the
        // preview stands in for it.
        if (!previewReplacesList) ListView.bind(events, ctx);
        if (s.creating) NewShopView.bind(events, ctx);
        switch (p) {
            case SET -> SettingsView.bind(events, ctx);
            case OFFER -> OfferView.bind(events, ctx);
            case SELL -> BuyBackView.bind(events, ctx);
            case PREVIEW -> PreviewView.bind(events, ctx);
            case NPC -> NpcPaneView.bind(events, ctx);
            case BULK -> BulkView.bind(events, ctx);
            default -> { }
        }
        FooterView.bind(events, ctx);
    }

    /** Selects an offer pane category pill by its 1-based index; any other index clears it. */
    public static void itemCategory(AdminContext ctx, int index) {
        if (ctx.d() == null) return;
        List<String> cats = OfferView.pillCategories(ctx);
        // An index of 0 or one past the end clears the filter. A null category shows all items.
        ctx.s.itemCat = index > 0 && index <= cats.size() ? cats.get(index - 1) : null;
    }

    /**
     * Selects a preview category by its 1-based index (any other index clears it) and returns to
     * the first page.
     */
    public static void previewCategory(AdminContext ctx, int index) {
        if (ctx.d() == null) return;
        ShopConfig config = ctx.d().toConfig();
        List<String> cats = PreviewView.categories(PreviewView.offers(ctx, config));
        ctx.s.pvCat = index > 0 && index <= cats.size() ? cats.get(index - 1) : null;
        // A narrower category may have fewer pages, so the old page index might not exist.
        ctx.s.pvPage = 0;
    }

    /** Selects a preview card from an {@code index:itemId} reference, if that offer exists. */
    public static void previewCard(AdminContext ctx, String ref) {
        if (ctx.d() == null) return;
        int colon = ref.indexOf(':');
        // A missing colon and an empty index part are both rejected. Only the first colon splits,
        // so "3:mod:sword" names item "mod:sword".
        if (colon <= 0) return;
        int index;
        try { index = Integer.parseInt(ref.substring(0, colon)); } catch (NumberFormatException e) { return; }
        String id = ref.substring(colon + 1);
        for (BuyView.Offer o : PreviewView.offers(ctx, ctx.d().toConfig())) {
            // Both index and id must match, so a reference left over from before an edit selects
            // nothing.
            if (o.index() == index && o.item().itemId.equals(id)) {
                ctx.s.pvSel = index;
                ctx.s.pvSelId = id;
                return;
            }
        }
    }

    /** Fills in one of the bulk pane's quick percentages and forces the values to be pushed. */
    public static void bulkQuick(AdminContext ctx, int index) {
        if (index < 0 || index >= BulkView.QUICK.length) return;
        ctx.s.bulkPct = String.valueOf(BulkView.QUICK[index]);
        // A null last-pushed key always differs from the next one, so the new percentage reaches
        // the field.
        ctx.s.pushedPane = null;
    }

}
