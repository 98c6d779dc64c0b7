package com.draterel.core.shop.admin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The mutable bag shared by the shell and the panes: the draft, its baseline, every pane's input
 * cache, and the transient chrome (status line, open overlays).
 */
public final class AdminState {

    public static final String NEW_TARGET = "\0new";

    /** The sidebar panes. */
    public enum Tab { SET, OFFER, SELL, PREVIEW }

    /** Which item-picker the modal is currently choosing for. */
    public enum Pick { NONE, ADD, ITEM_ID, ICON, WHITE, BLACK, FIX }

    /* ---------- the document ---------- */

    public ShopDraft draft;
    /**
     * The baseline that recheck() compares the draft against to count changes.
     */
    public ShopDraft base;
    public ShopDraftCheck.Result check;
    /**
     * Kept at 0 when there is no draft or the draft is read-only (see AdminContext.recheck).
     */
    public int changes;

    /* ---------- navigation ---------- */

    public Tab tab = Tab.SET;
    public boolean creating;

    /** Left-list filter text and its quick filter. */
    public String listQuery = "";
    public ShopAdminModel.ListFilter listFilter = ShopAdminModel.ListFilter.ALL;

    /** The shop waiting to be switched to, if any. */
    public String pendingSwitch;

    /** Delete armed: a second Delete confirms. */
    public boolean confirmDelete;

    /* ---------- restored-draft surface ---------- */

    public boolean draftRestored;
    public long draftAgeMinutes;
    public boolean draftLiveChanged;

    public boolean confirmWarnings;

    /* ---------- offer & pricing ---------- */

    public String itemQuery = "";

    public boolean itemPushQuery;

    public boolean dailyTyping;

    /** The category the catalog is showing, if any. */
    public String itemCat;

    /** The selected row in the offer items table. */
    public String selItem;

    /** Remove armed on the selected item: a second Remove confirms. */
    public boolean confirmRemove;

    /** Which picker (if any) is open. */
    public Pick pick = Pick.NONE;

    /* ---------- NPC pane fields ---------- */

    public boolean npcPane;
    public String npcQuery = "";
    public int npcPage;

    /**
     * Insertion order is kept, and adding an NPC that is already selected does nothing.
     */
    public Set<String> npcSel = new LinkedHashSet<>();

    public boolean npcPushQuery;

    /* ---------- bulk reprice fields ---------- */

    public boolean bulk;
    public String bulkScope;
    /**
     * Held as the field's text, starting at "10".
     */
    public String bulkPct = "10";
    public ShopAdminModel.Rounding bulkRound = ShopAdminModel.Rounding.ROUND;
    public boolean bulkSell;

    /* ---------- preview fields ---------- */

    public boolean pvAll;
    public boolean pvPerms;
    public boolean pvSell;

    /** The category the preview catalog is showing, if any. */
    public String pvCat;
    public int pvPage;
    /**
     * -1 is below any row index, so it means nothing is selected.
     */
    public int pvSel = -1;
    public String pvSelId;

    /* ---------- transient chrome ---------- */

    /** The status line text; null = nothing shown. */
    public String status;
    public String statusColor;

    /** Counter for numbering newly created shops. */
    public int newSeq;

    /* ---------- input caches (the panes read and write their dedupe slots here) ---------- */

    public List<String> shownShops = new ArrayList<>();
    public List<String> shownItems = new ArrayList<>();
    public List<String> shownFix = new ArrayList<>();
    public List<String> shownLinks = new ArrayList<>();
    public List<String> shownWhite = new ArrayList<>();
    public List<String> shownBlack = new ArrayList<>();
    public List<String> shownCopy = new ArrayList<>();
    public List<String> shownBulk = new ArrayList<>();
    public List<String> shownPvSell = new ArrayList<>();
    public String pushedPane;


    /** Drop every cache so the next pass re-materializes the rows. */
    public void resetCaches() {
        // An empty cache would equal an empty row list and the refresh would skip the write. The
        // sentinel row keeps the two from ever matching.
        this.shownShops = unknownRows(); this.shownItems = unknownRows(); this.shownFix = unknownRows();
        this.shownLinks = unknownRows(); this.shownWhite = unknownRows(); this.shownBlack = unknownRows();
        this.shownCopy = unknownRows(); this.shownBulk = unknownRows(); this.shownPvSell = unknownRows();
        this.pushedPane = null;
    }

    /**
     * Reset caches hold one value no real row list contains, so they never match what is shown
     * and the next refresh always writes the rows.
     */
    static final String UNKNOWN_ROW = "#unknown";

    /**
     * Wrapped in an ArrayList because List.of is immutable and the panes write into these slots.
     */
    private static List<String> unknownRows() { return new ArrayList<>( List.of( UNKNOWN_ROW ) ); }

    /**
     * False when no draft is open.
     */
    public boolean readOnly() { return this.draft != null && this.draft.readOnly(); }

    public void status( String text, String color ) { this.status = text; this.statusColor = color; }

    /** Close every modal overlay (pickers, NPC pane, bulk, confirmations). */
    public void closeOverlays() {
        // The status line, the tab and pendingSwitch are left alone.
        this.pick = Pick.NONE; this.npcPane = false; this.bulk = false;
        this.confirmRemove = false; this.confirmDelete = false; this.confirmWarnings = false;
    }

}
