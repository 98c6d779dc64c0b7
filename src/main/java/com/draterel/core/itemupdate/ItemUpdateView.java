/*
 * Turns an ItemUpdateModel.View plus an optional Status into UICommandBuilder commands for the
 * item update page. render runs a fixed sequence: header, info text, filter pills, the row list,
 * then the footer. Only the list step returns data: a Rendered holding the element signature and
 * the clickable row bindings. The caller passes the previous signature back in, so the list is
 * cleared and re-appended from the .ui templates only when its element layout changed; otherwise
 * the existing children are patched by index. All visible text goes through t, which prefixes keys
 * with itemupdate.ui. before asking CoreI18n.
 */
package com.draterel.core.itemupdate;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.util.ItemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * UI helpers for {@link ItemUpdatePage}:
 *
 * <ul>
 *   <li>splitting the model result into the two row groups,</li>
 *   <li>applying rows to the row templates,</li>
 *   <li>mixing an interpolated sentence from plain and colored parts into a
 *       {@link Message} span array,</li>
 *   <li>and only clearing and re-appending the list when its element
 *       signature changed; otherwise the existing elements are patched.</li>
 * </ul>
 */
final class ItemUpdateView {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private ItemUpdateView() {}

    // --- Template paths ---

    static final String LIST = "#List";
    /**
     * Each list element comes from one of these templates. list pairs every signature entry with
     * one of them, and HEAD_UI serves both group headers.
     */
    private static final String ROW_UI = "Pages/ItemUpdate/ItemUpdateRow.ui";
    private static final String CURRENT_UI = "Pages/ItemUpdate/ItemUpdateCurrentRow.ui";
    private static final String HEAD_UI = "Pages/ItemUpdate/ItemUpdateHead.ui";
    private static final String EMPTY_UI = "Pages/ItemUpdate/ItemUpdateEmpty.ui";
    private static final String NOTE_UI = "Pages/ItemUpdate/ItemUpdateNote.ui";

    // --- Texts / colors ---

    private static final String COMMAND = "/ksitemupdate";
    private static final String NONE = "—"; // em dash

    /**
     * Colors are six-digit hex strings. Text colors are passed as given, while background appends
     * an alpha suffix before use.
     */
    private static final String TEXT = "#eef0f4";
    private static final String MUTED = "#938f86";
    private static final String FAINT = "#5f6470";
    private static final String CHAMPAGNE = "#e9d3a0";
    private static final String GOLD_DIM = "#8a7444";
    private static final String OK = "#43c98b";
    private static final String WARN = "#e0a23c";
    private static final String WARN_LINE = "#5a4420";
    private static final String BAD = "#f18da0";
    private static final String ROW_OLD_FILL = "#12161f";
    private static final String ROW_DONE_FILL = "#151c27";

    // --- Fixed sizes for chips and pills ---

    private static final int CHIP_HEIGHT = 17;
    /**
     * PILL_GAP is added only to a pill's outer width, not to its button, which leaves that much
     * space after each visible pill.
     */
    private static final int PILL_HEIGHT = 26;
    private static final int PILL_GAP = 6;

    // --- Result of one render for the page-side optimisation ---

    /** Status footer states shown instead of the hint. */
    record Status(Status.Type type, String translationKey, String itemId,
                  double durability, double max, int count) {
        /**
         * ONE and ALL are the success states that show the footer dot. NOTHING is an update-all
         * that renewed zero items, and STALE is shown in the BAD color.
         */
        enum Type { ONE, ALL, NOTHING, STALE }

        static Status one(ItemUpdateModel.Done done) {
            return new Status(Type.ONE, done.translationKey(), done.itemId(),
                    done.durability(), done.maxDurability(), 1);
        }

        /**
         * A count of 0 becomes NOTHING rather than ALL, so an empty update-all gets its own
         * message. For example, all(3) is ALL with count 3 and all(0) is NOTHING.
         */
        static Status all(int count) {
            return new Status(count > 0 ? Type.ALL : Type.NOTHING, null, null, 0, 0, count);
        }

        static Status stale() {
            return new Status(Type.STALE, null, null, 0, 0, 0);
        }
    }

    /**
     * Signature of the appended elements plus a binding per updatable row, so
     * the page can map clicks to rows without knowing the list order.
     */
    record Rendered(List<String> signature, List<RowBinding> updateRefs) {}

    /** Clickable row of the current list as the zero-based index in {@link #LIST}. */
    record RowBinding(int index, String ref) {}

    // --- Rendering ---

    /**
     * Applies the model and returns which elements are appended for this model.
     * The list is only rebuilt when its signature differs from the previous one.
     */
    static Rendered render(UICommandBuilder ui, ItemUpdateModel.View view, Status status,
                           List<String> previousSignature) {
        // Header, info text, pills and footer address fixed element ids and are rewritten on every
        // render. Only the list depends on previousSignature.
        header(ui, view);
        // The single argument fills the template's {0} placeholder as its own span in TEXT color.
        // The rest of the sentence is MUTED.
        ui.set("#InfoText.TextSpans", fill(t("info"), MUTED,
                Message.raw(t("info_action")).color(TEXT)));
        pills(ui, view);
        Rendered rendered = list(ui, view, previousSignature);
        footer(ui, status);
        return rendered;
    }

    // --- Header ---

    private static void header(UICommandBuilder ui, ItemUpdateModel.View view) {
        int outdated = view.outdatedTotal();
        int scanned = view.scannedTotal();

        ui.set("#Title.Text", t("title"));
        String subtitle;
        String color;
        // Three cases. Any outdated item gives the WARN subtitle; the singular form takes only
        // scanned, the plural takes both counts. Zero scanned items gives the empty text, and
        // anything else means all items are current. For example, outdated 2 and scanned 7 picks
        // subtitle.many with (2, 7).
        if (outdated > 0) {
            subtitle = outdated == 1
                    ? t("subtitle.one", scanned)
                    : t("subtitle.many", outdated, scanned);
            color = WARN;
        } else if (scanned == 0) {
            subtitle = t("subtitle.empty");
            color = MUTED;
        } else {
            subtitle = t("subtitle.current");
            color = OK;
        }
        ui.set("#Subtitle.Text", subtitle);
        ui.set("#Subtitle.Style.TextColor", color);

        // #AllBtn and #AllOff are complementary: exactly one is visible, and only the visible one
        // gets its label set.
        ui.set("#AllBtn.Visible", outdated > 0);
        ui.set("#AllOff.Visible", outdated == 0);
        if (outdated > 0) {
            ui.set("#AllBtn.Text", t("button.update_all", outdated));
        } else {
            ui.set("#AllOffLabel.Text", t("button.all_current"));
        }
    }

    /** {@link ItemUpdateModel.Filter} id as the applied {@code #PillXxx} element id. */
    static String pillId(ItemUpdateModel.Filter filter) {
        // Only the first character of the filter id is upper-cased, so an id of "outdated" maps to
        // "#PillOutdated".
        String id = filter.id();
        return "#Pill" + Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private static void pills(UICommandBuilder ui, ItemUpdateModel.View view) {
        for (ItemUpdateModel.Pill p : view.pills()) {
            String id = pillId(p.filter());
            // Visibility is written for every pill, so a hidden pill is switched off explicitly.
            // Its other properties are left as they were.
            ui.set(id + ".Visible", p.visible());
            if (!p.visible()) continue;

            // The pill of the view's active filter is highlighted: its On overlay shows and its
            // label turns CHAMPAGNE.
            boolean on = p.filter() == view.filter();
            String label = t("filter." + p.filter().id());
            String count = p.countText();
            // Label and count widths are estimated separately via textWidth with factors 8.4 and
            // 6.8. The button width comes from pillWidth over both strings.
            int labelWidth = ItemUpdateModel.textWidth(label, 8.4);
            int countWidth = ItemUpdateModel.textWidth(count, 6.8);
            int width = ItemUpdateModel.pillWidth(label, count);

            // The outer element is PILL_GAP wider than the button; a button of 80 gets a container
            // of 86.
            width(ui, id, width + PILL_GAP);
            size(ui, id + "Btn", width, PILL_HEIGHT);
            ui.set(id + "On.Visible", on);
            ui.set(id + "Label.Text", label);
            ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
            width(ui, id + "Label", labelWidth);
            ui.set(id + "Count.Text", count);
            width(ui, id + "Count", countWidth);
        }
    }

    // --- List rows: one element per UI file + index/signature ---

    private static Rendered list(UICommandBuilder ui, ItemUpdateModel.View view,
                                 List<String> previousSignature) {
        List<String> signature = new ArrayList<>();
        List<String> templates = new ArrayList<>();
        // Every element adds one signature entry and one template, in matching order. Rows
        // contribute their ref, so a different row set or order changes the signature. An empty
        // group gets an empty or note element after its header. For example, one outdated row "a"
        // and no current rows gives [head:old, old:a, head:current, note].
        signature.add("head:old"); templates.add(HEAD_UI);
        if (view.outdatedRows().isEmpty()) { signature.add("empty"); templates.add(EMPTY_UI); }
        for (ItemUpdateModel.Row r : view.outdatedRows()) {
            signature.add("old:" + r.ref()); templates.add(ROW_UI);
        }
        signature.add("head:current"); templates.add(HEAD_UI);
        if (view.currentRows().isEmpty()) { signature.add("note"); templates.add(NOTE_UI); }
        for (ItemUpdateModel.Row r : view.currentRows()) {
            signature.add("current:" + r.ref()); templates.add(CURRENT_UI);
        }

        // Index-based updates are only valid while the element layout is unchanged,
        // so a changed signature rebuilds the list first.
        if (!signature.equals(previousSignature)) {
            // Clearing before appending makes child indices start at 0 again, so child(i) below
            // lines up with the templates list.
            ui.clear(LIST);
            for (String template : templates) ui.append(LIST, template);
        }

        // The counter i walks the children in the same order templates was built, so each set
        // reaches the element appended for it. Adding an element in one pass but not the other
        // would shift every later index.
        List<RowBinding> bindings = new ArrayList<>();
        int i = 0;
        // The outdated header shows view.updatableShown(), which can differ from the row count
        // because this group also holds DONE rows.
        head(ui, child(i++), t("group.outdated"), WARN, view.updatableShown());
        if (view.outdatedRows().isEmpty()) {
            ui.set(child(i++) + " #EmptyLabel.Text", t("empty.outdated"));
        }
        for (ItemUpdateModel.Row r : view.outdatedRows()) {
            String s = child(i);
            outdatedRow(ui, s, r);
            // Only rows still OUTDATED get a binding, since DONE rows hide their update button.
            // The binding records i before the increment, which is the row's own child index.
            if (r.kind() == ItemUpdateModel.Kind.OUTDATED) {
                bindings.add(new RowBinding(i, r.ref()));
            }
            i++;
        }
        head(ui, child(i++), t("group.current"), OK, view.currentRows().size());
        if (view.currentRows().isEmpty()) {
            ui.set(child(i++) + " #NoteLabel.Text", t("empty.current"));
        }
        for (ItemUpdateModel.Row r : view.currentRows()) {
            currentRow(ui, child(i++), r);
        }
        return new Rendered(List.copyOf(signature), List.copyOf(bindings));
    }

    /**
     * child(2) yields "#List[2]". Callers append a space and a descendant id such as " #RowName"
     * to reach an element inside that child.
     */
    static String child(int index) {
        return LIST + "[" + index + "]";
    }

    private static void head(UICommandBuilder ui, String s, String label, String color, int count) {
        ui.set(s + " #HeadLabel.Text", label);
        ui.set(s + " #HeadLabel.Style.TextColor", color);
        // Label width follows the text length.
        width(ui, s + " #HeadLabel", ItemUpdateModel.headWidth(label));
        ui.set(s + " #HeadCount.Text", String.valueOf(count));
    }

    private static void outdatedRow(UICommandBuilder ui, String s, ItemUpdateModel.Row r) {
        // One template holds both row states, toggled through RowOld and RowDone. The signature
        // uses only the ref, not the kind, so an OUTDATED row turning DONE is patched in place
        // rather than rebuilt.
        boolean done = r.kind() == ItemUpdateModel.Kind.DONE;
        ui.set(s + " #RowOld.Visible", !done);
        ui.set(s + " #RowDone.Visible", done);

        ui.set(s + " #RowIcon.ItemId", r.itemId());
        ui.set(s + " #RowName.TextSpans", itemName(r.translationKey(), r.itemId()));
        ui.set(s + " #RowPlace.Text", place(r.section(), r.slot()));

        ui.set(s + " #RowNowHead.Text", t("col.now"));
        // A DONE row shows its old durability as NONE with a fill width of 0, which bar turns into
        // a hidden fill.
        ui.set(s + " #RowNowValue.Text", done ? NONE
                : value(r.durability(), r.maxDurability()));
        bar(ui, s + " #RowNowFill", done ? 0
                : ItemUpdateModel.fillWidth(r.durability(), r.maxDurability(), ItemUpdateModel.BAR_WIDTH));

        ui.set(s + " #RowNewHead.Text", t("col.after"));
        // An asset without durability (newMax 0 or less) shows NONE in the after column.
        ui.set(s + " #RowNewValue.Text", r.newMax() > 0
                ? value(r.newDurability(), r.newMax()) : NONE);
        bar(ui, s + " #RowNewFill", ItemUpdateModel.fillWidth(r.newDurability(), r.newMax(), ItemUpdateModel.BAR_WIDTH));

        String chip = t(done ? "chip.updated" : "chip.outdated");
        ui.set(s + " #RowChipLabel.Text", chip);
        ui.set(s + " #RowChipLabel.Style.TextColor", done ? CHAMPAGNE : WARN);
        background(ui, s + " #RowChip", done ? GOLD_DIM : WARN_LINE);
        background(ui, s + " #RowChipFill", done ? ROW_DONE_FILL : ROW_OLD_FILL);
        // Chip width is computed from the translated label, so longer translations get a wider
        // chip at the fixed CHIP_HEIGHT.
        size(ui, s + " #RowChip", ItemUpdateModel.chipWidth(chip), CHIP_HEIGHT);

        // The clamp gap and row are shown only for rows marked clamped. Their label and size are
        // written only in that case.
        ui.set(s + " #RowClampGap.Visible", r.clamped());
        ui.set(s + " #RowClampRow.Visible", r.clamped());
        if (r.clamped()) {
            String clamp = t("chip.clamped");
            ui.set(s + " #RowClampLabel.Text", clamp);
            size(ui, s + " #RowClamp", ItemUpdateModel.chipWidth(clamp), CHIP_HEIGHT);
        }

        // The update button and the done box are complementary; only the visible one gets its
        // text.
        ui.set(s + " #RowUpdateBtn.Visible", !done);
        ui.set(s + " #RowDoneBox.Visible", done);
        if (done) {
            String label = t("done");
            ui.set(s + " #RowDoneLabel.Text", label);
            width(ui, s + " #RowDoneLabel", ItemUpdateModel.textWidth(label, 7.2));
        } else {
            ui.set(s + " #RowUpdateBtn.Text", t("button.update"));
        }
    }

    /**
     * Current rows have no state toggle or button. They only show the stored durability and a
     * fixed current chip.
     */
    private static void currentRow(UICommandBuilder ui, String s, ItemUpdateModel.Row r) {
        ui.set(s + " #CurIcon.ItemId", r.itemId());
        ui.set(s + " #CurName.TextSpans", itemName(r.translationKey(), r.itemId()));
        ui.set(s + " #CurPlace.Text", place(r.section(), r.slot()));

        ui.set(s + " #CurHead.Text", t("col.durability"));
        ui.set(s + " #CurValue.Text", value(r.durability(), r.maxDurability()));
        bar(ui, s + " #CurFill", ItemUpdateModel.fillWidth(r.durability(), r.maxDurability(), ItemUpdateModel.BAR_WIDTH));

        String chip = t("chip.current");
        ui.set(s + " #CurChipLabel.Text", chip);
        size(ui, s + " #CurChip", ItemUpdateModel.chipWidth(chip), CHIP_HEIGHT);
    }

    // --- Footer ---

    private static void footer(UICommandBuilder ui, Status status) {
        ui.set("#FooterCmd.TextSpans", fill(t("footer.command"), FAINT,
                Message.raw(COMMAND).color(MUTED)));
        // A null status shows the hint, while any Status replaces it with the status label. The
        // dot appears only for ONE and ALL.
        ui.set("#FooterHint.Visible", status == null);
        ui.set("#FooterStatus.Visible", status != null);
        if (status == null) {
            ui.set("#FooterHint.Text", t("hint"));
            return;
        }

        boolean ok = status.type() == Status.Type.ONE || status.type() == Status.Type.ALL;
        ui.set("#FooterDot.Visible", ok);
        ui.set("#FooterStatusLabel.TextSpans", statusText(status));
    }

    private static Message statusText(Status status) {
        return switch (status.type()) {
            case ONE -> {
                Message name = itemName(status.translationKey(), status.itemId()).color(OK);
                // ONE uses the template with name, durability and max when the item has a
                // durability cap. With max 0 or less it falls back to the name-only template.
                yield status.max() > 0
                        ? fill(t("status.one"), OK, name,
                        Message.raw(ItemUpdateModel.fmt(status.durability())).color(OK),
                        Message.raw(ItemUpdateModel.fmt(status.max())).color(OK))
                        : fill(t("status.one_plain"), OK, name);
            }
            // ALL picks a singular text for exactly one renewed item; otherwise the count is
            // passed as the argument.
            case ALL -> Message.raw(status.count() == 1
                    ? t("status.all_one")
                    : t("status.all", status.count())).color(OK);
            case NOTHING -> Message.raw(t("status.nothing")).color(MUTED);
            case STALE -> Message.raw(t("status.stale")).color(BAD);
        };
    }

    // --- Helpers ---

    private static String t(String key, Object... args) {
        // Every key is namespaced, so t("title") looks up itemupdate.ui.title, and args go to
        // CoreI18n for interpolation.
        return CoreI18n.getInstance().get("itemupdate.ui." + key, args);
    }

    private static String value(double durability, double max) {
        return ItemUpdateModel.fmt(durability) + " / " + ItemUpdateModel.fmt(max);
    }

    /**
     * Armor places pass a translated armor-piece name as argument. Numbered places pass their
     * number, and places with a number of 0 or less use the key alone.
     */
    private static String place(String section, int slot) {
        ItemUpdateModel.Place p = ItemUpdateModel.place(section, slot);
        String key = "place." + p.key();
        if (p.armorKey() != null) {
            return t(key, t("armor." + p.armorKey()));
        }
        return p.number() > 0 ? t(key, p.number()) : t(key);
    }

    /**
     * Translatable name, falling back to the formatted item id when the
     * translation key is missing or blank.
     */
    private static Message itemName(String translationKey, String itemId) {
        if (translationKey == null || translationKey.isBlank()) {
            return Message.raw(ItemUtils.formatItemName(itemId));
        }
        return Message.translation(translationKey);
    }

    /**
     * Builds a sentence from a {@code {0}}-interpolated template where some
     * slots carry their own color. Plain stretches become {@link Message#raw}
     * spans in {@code textColor}, complete slots get the matching argument as
     * its own span; unknown placeholders stay as plain text.
     */
    static Message fill(String template, String textColor, Message... args) {
        // Worked example: "Set {0} to {1}" with one argument yields the raw "Set ", then that
        // argument, then the raw " to {1}", because index 1 is out of range.
        List<Message> parts = new ArrayList<>();
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            // Without a further brace pair, the rest of the template becomes one plain span and
            // the loop ends.
            if (open < 0 || close < 0) {
                parts.add(Message.raw(template.substring(i)).color(textColor));
                break;
            }
            int index = parseIndex(template.substring(open + 1, close));
            if (index < 0 || index >= args.length) {
                // An unusable placeholder is emitted together with the plain text before it, so no
                // template text is dropped.
                parts.add(Message.raw(template.substring(i, close + 1)).color(textColor));
            } else {
                if (open > i) {
                    parts.add(Message.raw(template.substring(i, open)).color(textColor));
                }
                parts.add(args[index]);
            }
            i = close + 1;
        }
        // An empty template produces no parts and returns a single empty raw message instead of
        // joining nothing.
        return parts.isEmpty() ? Message.raw("") : Message.join(parts.toArray(new Message[0]));
    }

    private static int parseIndex(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Non-numeric placeholder contents map to -1, which fill treats like an out-of-range
            // index.
            return -1;
        }
    }

    // --- UICommandBuilder shortcuts ---

    /** Fill bar anchored to the track; hidden when the width is 0. */
    private static void bar(UICommandBuilder ui, String id, int width) {
        // A width of 0 or less only hides the fill and leaves the anchor from an earlier render
        // untouched.
        ui.set(id + ".Visible", width > 0);
        if (width <= 0) return;
        Anchor anchor = new Anchor();
        // Left, top and bottom at 0 pin the fill to the track's left edge at full track height.
        anchor.setLeft(Value.of(0));
        anchor.setTop(Value.of(0));
        anchor.setBottom(Value.of(0));
        anchor.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", anchor);
    }

    /** Width as anchor; height stays from the .ui. */
    private static void width(UICommandBuilder ui, String id, int width) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", anchor);
    }

    /** Width and height as anchor for computed chips and pills. */
    private static void size(UICommandBuilder ui, String id, int width, int height) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(width));
        anchor.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", anchor);
    }

    private static void background(UICommandBuilder ui, String id, String hex) {
        // Appending "ff" adds a fully opaque alpha byte to the six-digit color.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex + "ff")));
    }
}
