/*
 * Paints six health cards of the admin hub by sending set, append, clear and height commands to a
 * UICommandBuilder, reading everything from one HubHealth snapshot plus the flags passed to
 * render. render calls the card painters in a fixed order, and each painter touches only its own
 * element ids. The two list cards clear their container before appending, so the "[i]" selectors
 * always address rows appended in the same pass. Card heights are set explicitly to match how many
 * lines or rows were shown.
 */
package com.draterel.core.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.storage.StorageHealth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Paints the Health cards. Each card's content is rebuilt from the given {@link HubHealth}
 * snapshot, so the view holds no state of its own.
 */
final class HubHealthView {

    /** Inner width of a coverage bar. */
    private static final int COVER_INNER = 358;

    /** Up to four reload results per row. */
    private static final int RELOAD_PER_ROW = 4;
    /**
     * Pixel height of one reload grid row; reload() multiplies it by the row count, so nine
     * results make three rows and 66 pixels.
     */
    private static final int RELOAD_ROW_HEIGHT = 22;

    /** Names listed inline on the player-data card before the "+N" collapse. */
    private static final int MAX_NAMES = 3;

    private HubHealthView() {}

    /**
     * retried only affects the locked-files card, and reloading only affects the reload card's
     * timestamp; now is in the same milliseconds unit as the reload snapshot's time, because the
     * two are passed together to minutesBetween.
     */
    static void render(UICommandBuilder ui, HubHealth h, boolean retried, boolean reloading,
                       Function<UUID, String> nameOf, long now) {
        locked(ui, h, retried);
        translations(ui, h);
        playerData(ui, h, nameOf);
        kit(ui, h);
        web(ui, h);
        reload(ui, h, reloading, now);
    }

    // ---- card 0: locked files -------------------------------------------------------------

    private static void locked(UICommandBuilder ui, HubHealth h, boolean retried) {
        // The card and its spacing gap are hidden together; the early return leaves the card's
        // other fields as they were, since they are invisible anyway.
        boolean show = !h.lockedFiles().isEmpty();
        ui.set("#HLocked.Visible", show);
        ui.set("#HLockedGap.Visible", show);
        if (!show) return;

        int n = h.lockedFiles().size();
        ui.set("#HLockedTitle.Text", HubText.t(n == 1 ? "h.locked.title" : "h.locked.title_many"));
        HubUi.chip(ui, "#HLockedChip", HubText.t("h.locked.chip"),
                "#f18da0ff", "#5a2a35ff", "#140f14ff");

        // Only one path is shown, and the remaining count is appended, so three locked files give
        // "<lockedPath> +2".
        String file = h.lockedPath() + (n > 1 ? " +" + (n - 1) : "");
        ui.set("#HLockedFile.Text", file);

        // Mention the corrupt copy when one was saved.
        ui.set("#HLockedText.Text", h.corruptCopy() != null
                ? HubText.t("h.locked.text", h.corruptCopy())
                : HubText.t("h.locked.text_nocopy"));
        ui.set("#HLockedRetry.Text", HubText.t("h.locked.retry"));

        // The extra "still locked" line is shown only after a retry, which is why the card grows
        // by 24 pixels, from 128 to 152.
        ui.set("#HLockedStillGap.Visible", retried);
        ui.set("#HLockedStill.Visible", retried);
        if (retried) ui.set("#HLockedStill.Text", HubText.t("h.locked.still"));

        HubUi.height(ui, "#HLocked", retried ? 152 : 128);
    }

    // ---- card 1: translation coverage -----------------------------------------------------

    private static void translations(UICommandBuilder ui, HubHealth h) {
        HealthModel.Level level = h.langLevel();
        HubUi.dot(ui, "#HLangDot", level);
        ui.set("#HLangTitle.Text", HubText.t("h.lang.title"));

        // A positive count switches the chip to the missing wording with that number, and zero
        // shows the ok wording; the chip's colour still follows langLevel.
        int missing = HealthModel.maxMissing(h.coverage());
        HubUi.levelChip(ui, "#HLangChip", level, missing > 0
                ? HubText.t("h.lang.chip_missing", missing) : HubText.t("h.lang.chip_ok"), "#0f141dff");

        // One row per locale. Green at 100 %, amber otherwise.
        ui.clear("#HLangList");
        List<HealthModel.Coverage> rows = h.coverage();
        // Row i was just appended as child i of the cleared list, so the indexed selector reaches
        // the right template copy.
        for (int i = 0; i < rows.size(); i++) {
            HealthModel.Coverage c = rows.get(i);
            ui.append("#HLangList", "Pages/CoreAdmin/AdminHubCover.ui");
            String r = "#HLangList[" + i + "]";
            String color = c.percent() >= 100 ? "#43c98bff" : "#e0a23cff";
            ui.set(r + " #CvCode.Text", c.code());
            ui.set(r + " #CvPct.Text", c.percent() + " %");
            ui.set(r + " #CvPct.Style.TextColor", color);
            // The bar is filled from the percentage against the 358-pixel inner width, using the
            // same colour as the percent label.
            HubUi.fill(ui, r + " #CvFill", HealthModel.fillWidth(c.percent(), COVER_INNER), color);
        }
        ui.set("#HLangText.Text", rows.isEmpty()
                ? HubText.t("h.lang.none") : HubText.t("h.lang.text"));
    }

    // ---- card 2: player data --------------------------------------------------------------

    private static void playerData(UICommandBuilder ui, HubHealth h, Function<UUID, String> nameOf) {
        HealthModel.Level level = h.dataLevel();
        HubUi.dot(ui, "#HDataDot", level);
        ui.set("#HDataTitle.Text", HubText.t("h.data.title"));

        String text;
        // The branches have a fixed priority: paused saves win over a configured but inactive
        // MySQL, which wins over the normal message. The dot and chip colour always come from
        // dataLevel, whichever branch runs.
        if (!h.paused().isEmpty()) {
            // Paused saves: name the affected players.
            HubUi.levelChip(ui, "#HDataChip", level,
                    HubText.t("h.data.chip_paused"), "#0f141dff");
            text = HubText.t("h.data.text_paused", pausedNames(h.paused(), nameOf));
        } else if (h.mysqlConfigured() && !h.mysqlActive()) {
            HubUi.levelChip(ui, "#HDataChip", level,
                    HubText.t("h.data.chip_fallback"), "#0f141dff");
            // In fallback, the text names the configured MySQL host that is not active.
            text = HubText.t("h.data.text_fallback", h.mysqlHost());
        } else {
            HubUi.levelChip(ui, "#HDataChip", level,
                    HubText.t("h.data.chip_ok"), "#0f141dff");
            // The ok text names the active backend, either the MySQL host or file storage.
            String backend = h.mysqlActive()
                    ? HubText.t("h.data.backend_mysql", h.mysqlHost())
                    : HubText.t("h.data.backend_file");
            text = HubText.t("h.data.text_ok") + " " + backend;
        }
        ui.set("#HDataText.Text", text);
    }

    /** Names the first few paused players with their table, and counts the rest. */
    static String pausedNames(List<StorageHealth.PausedSave> paused, Function<UUID, String> nameOf) {
        List<String> parts = new ArrayList<>();
        // At most MAX_NAMES players are named, and the rest are counted at the end.
        for (int i = 0; i < Math.min(MAX_NAMES, paused.size()); i++) {
            StorageHealth.PausedSave p = paused.get(i);
            String name = nameOf.apply(p.playerId());
            // An unknown or blank name falls back to the first eight characters of the UUID text,
            // so the entry is never empty.
            if (name == null || name.isBlank()) name = p.playerId().toString().substring(0, 8);
            parts.add(name + " (" + p.tableName() + ")");
        }
        String joined = String.join(", ", parts);
        // Five paused saves give "a (t1), b (t2), c (t3) +2"; three or fewer give no suffix.
        return paused.size() > MAX_NAMES ? joined + " +" + (paused.size() - MAX_NAMES) : joined;
    }

    // ---- card 3: starter kit --------------------------------------------------------------

    private static void kit(UICommandBuilder ui, HubHealth h) {
        HealthModel.Level level = h.kitLevel();
        HubUi.dot(ui, "#HKitDot", level);
        ui.set("#HKitTitle.Text", HubText.t("h.kit.title"));

        // Only OK counts as present, so WARN and BAD both show the missing chip and text.
        boolean ok = level == HealthModel.Level.OK;
        HubUi.levelChip(ui, "#HKitChip", level,
                HubText.t(ok ? "h.kit.chip_ok" : "h.kit.chip_missing"), "#0f141dff");
        ui.set("#HKitText.Text", ok
                ? HubText.t("h.kit.text_ok", h.kitVersion())
                : HubText.t("h.kit.text_missing"));
    }

    // ---- card 4: web panel ----------------------------------------------------------------

    private static void web(UICommandBuilder ui, HubHealth h) {
        boolean running = h.webRunning();
        boolean next = h.webNextStart();

        // A running panel gets the gold dot, and a stopped one gets the INFO dot.
        if (running) HubUi.texture(ui, "#HWebDot", HubUi.goldDot());
        else HubUi.dot(ui, "#HWebDot", HealthModel.Level.INFO);
        ui.set("#HWebTitle.Text", HubText.t("h.web.title"));

        String text;
        // When the current state equals the next-start setting, the chip shows plain on or off.
        // Otherwise a restart is pending: for example, running with next false shows the amber
        // restart chip and the pending-off text.
        if (running == next) {
            HubUi.chip(ui, "#HWebChip", HubText.t(running ? "h.web.chip_on" : "h.web.chip_off"),
                    running ? "#e9d3a0ff" : "#5f6470ff", "#2a3240ff", "#0f141dff");
            text = HubText.t(running ? "h.web.text_on" : "h.web.text_off");
        } else {
            HubUi.chip(ui, "#HWebChip", HubText.t("h.web.chip_restart"),
                    "#e0a23cff", "#5a4420ff", "#0f141dff");
            text = HubText.t(next ? "h.web.text_pending_on" : "h.web.text_pending_off");
        }
        ui.set("#HWebText.Text", text);

        // The button label names what a click does to the next-start setting.
        ui.set("#HWebBtn.Text", HubText.t(next ? "h.web.btn_off" : "h.web.btn_on"));
    }

    // ---- card 5: mod reload ---------------------------------------------------------------

    private static void reload(UICommandBuilder ui, HubHealth h, boolean reloading, long now) {
        HubReload.Snapshot last = h.lastReload();
        HealthModel.Level level = h.reloadLevel();
        HubUi.dot(ui, "#HReloadDot", level);
        ui.set("#HReloadTitle.Text", HubText.t("reload_all"));

        String when;
        // An in-progress reload overrides the last snapshot's time.
        if (reloading) {
            when = HubText.t("h.reload.running");
        } else if (last == null) {
            when = HubText.t("h.reload.never");
        } else {
            // Whole minutes since the last reload; 0 shows "just now", and 0 to 59 seconds fall
            // there if minutesBetween truncates.
            long minutes = HealthModel.minutesBetween(last.atMillis(), now);
            when = minutes == 0 ? HubText.t("h.reload.just_now")
                    : HubText.t("h.reload.minutes_ago", minutes);
        }
        ui.set("#HReloadWhen.Text", when);

        // With no snapshot the row list is empty, so the list is hidden and the explanatory text
        // is shown instead.
        List<HealthModel.ReloadRow> rows = last != null ? last.rows() : List.of();
        boolean has = !rows.isEmpty();
        ui.set("#HReloadList.Visible", has);
        ui.set("#HReloadText.Visible", !has);

        ui.clear("#HReloadList");
        int rowCount = 0;
        if (has) {
            // Results are split into rows of four, and each appended row template holds cells #R0
            // to #R3. A short last row only makes its filled cells visible, as cell() sets Visible
            // on the cells it fills.
            List<List<HealthModel.ReloadRow>> grid = HubModel.rows(rows, RELOAD_PER_ROW);
            rowCount = grid.size();
            for (int i = 0; i < grid.size(); i++) {
                ui.append("#HReloadList", "Pages/CoreAdmin/AdminHubReload.ui");
                List<HealthModel.ReloadRow> cells = grid.get(i);
                for (int k = 0; k < cells.size(); k++) {
                    cell(ui, "#HReloadList[" + i + "] #R" + k, cells.get(k));
                }
            }
            HubUi.height(ui, "#HReloadList", rowCount * RELOAD_ROW_HEIGHT);
        } else {
            ui.set("#HReloadText.Text", HubText.t("h.reload.text"));
        }

        // Height is a 58-pixel base plus the grid, or 36 for the text line: six results give 58 +
        // 2 × 22 = 102, and no results give 94.
        HubUi.height(ui, "#HReload", 58 + (has ? rowCount * RELOAD_ROW_HEIGHT : 36));
    }

    /**
     * Maps the state to a level for the dot and the state-text colour. Both switches cover OK,
     * FAILED and SKIPPED with no default, so a new state constant would stop them compiling until
     * it is handled.
     */
    private static void cell(UICommandBuilder ui, String c, HealthModel.ReloadRow row) {
        ui.set(c + ".Visible", true);
        HealthModel.Level level = switch (row.state()) {
            case OK -> HealthModel.Level.OK;
            case FAILED -> HealthModel.Level.BAD;
            case SKIPPED -> HealthModel.Level.WARN;
        };
        HubUi.dot(ui, c + "Dot", level);
        ui.set(c + "Name.Text", row.name());

        String state = switch (row.state()) {
            case OK -> HubText.t("h.reload.ok");
            case FAILED -> HubText.t("h.reload.failed");
            case SKIPPED -> HubText.t("h.reload.skipped");
        };
        ui.set(c + "State.Text", state);
        ui.set(c + "State.Style.TextColor", HubUi.levelColor(level));
    }
}
