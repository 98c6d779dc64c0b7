package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/** The save/discard footer. */
public final class FooterView {

    private FooterView() {
    }

    /** Button captions; the disabled stand-ins carry the same wording as the live buttons. */
    static void labels(UICommandBuilder ui) {
        ui.set("#DiscardBtn.Text", AdminText.t("foot.discard"));
        ui.set("#DiscardOffLabel.Text", AdminText.t("foot.discard"));
        ui.set("#SaveBtn.Text", AdminText.t("foot.save"));
        ui.set("#SaveOffLabel.Text", AdminText.t("foot.save"));
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        AdminState s = ctx.s;
        // With no check result yet, the error count is treated as zero.
        int errors = s.check != null ? s.check.errorCount() : 0;
        String text;
        String color;
        // The first matching case wins: an explicit status message, then creating, no open draft,
        // read-only, a new shop (no base), unsaved changes, and finally saved.
        if (s.status != null) {
            text = s.status;
            color = s.statusColor;
        } else if (s.creating) {
            text = AdminText.t("foot.creating");
            color = "#5f6470";
        } else if (s.draft == null) {
            text = AdminText.t("foot.no_shop");
            color = "#5f6470";
        } else if (ctx.ro()) {
            text = AdminText.t("foot.read_only", ListView.ownerName(ctx, s.draft.key));
            color = "#5f6470";
        } else if (s.base == null) {
            text = errors > 1 ? AdminText.t("foot.new_errors", errors)
                    : errors == 1 ? AdminText.t("foot.new_errors_one") : AdminText.t("foot.new");
            color = errors > 0 ? "#f18da0" : "#d4af6a";
        } else if (s.changes > 0) {
            // Example: with 3 changes and 1 error, the text reads head "foot.changes" (3) ·
            // "foot.tail_error_one", drawn in the error pink.
            String head = s.changes == 1 ? AdminText.t("foot.changes_one") : AdminText.t("foot.changes", s.changes);
            String tail = errors > 0
                    ? (errors == 1 ? AdminText.t("foot.tail_error_one") : AdminText.t("foot.tail_errors", errors))
                    : (s.tab == AdminState.Tab.PREVIEW ? AdminText.t("foot.tail_preview") : AdminText.t("foot.tail_players"));
            text = head + " · " + tail;
            color = errors > 0 ? "#f18da0" : "#d4af6a";
        } else {
            text = AdminText.t("foot.saved");
            color = "#5f6470";
        }
        ui.set("#FootText.Text", text);
        ui.set("#FootText.Style.TextColor", color);
        // The dot takes the same colour as the text.
        ui.setObject("#FootDot.Background", ListView.dotPatch(color));

        boolean editable = s.draft != null && !ctx.ro() && !s.creating;
        boolean can = editable && ctx.dirty();
        ui.set("#FootButtons.Visible", editable);
        ui.set("#DiscardBtn.Visible", can);
        ui.set("#DiscardOff.Visible", !can);
        ui.set("#SaveBtn.Visible", can);
        ui.set("#SaveOff.Visible", !can);
    }

    static void bind(UIEventBuilder events, AdminContext ctx) {
        // Bound only in their enabled state.
        if (ctx.dirty() && !ctx.s.creating) {
            AdminUi.click(events, "#DiscardBtn", "discard");
            AdminUi.click(events, "#SaveBtn", "save");
        }
    }
}
