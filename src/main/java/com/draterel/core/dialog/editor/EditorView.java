package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.view.DialogView;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.List;

/**
 * Renders and binds the in-game dialogue editor. It takes one {@link UICommandBuilder}
 * and {@link UIEventBuilder} and delegates to the frame, list, settings, node, check,
 * preview and modal views.
 */
public final class EditorView {

    /** Shared payload key and current-value placeholder. */
    public static final String KEY_ACTION = EditorUi.KEY_ACTION;
    public static final String KEY_VALUE = EditorUi.KEY_VALUE;

    public static final String PREVIEW_TOKEN_PREFIX = "pv";

    public static final String ACTION_PICK = "pick";

    private EditorView() {
    }

    /** Mounts the page layout once: the window, the preview slot, the item picker and the language bars. */
    public static void build(UICommandBuilder ui, EditorCtx.RenderCache cache) {
        // The language bars are appended into containers, and langBar addresses each of them as
        // "[0]".
        ui.append(EditorUi.WINDOW_UI);
        // The dialogue playback page serves as the preview screen.
        ui.append("#DePvSlot", "Pages/Dialog/DialogPage.ui");
        ItemPicker.mount(ui, "#DePickHost");
        for (String bar : new String[] {"#DeSetLangs", "#DeNodeLangs", "#DeMacLangs", "#DePvLangs"}) {
            ui.append(bar, EditorUi.LANG_BAR_UI);
        }
        // The flag is set after the reset so that the bars count as mounted.
        cache.reset();
        cache.langBars = true;
    }

    /** Renders and binds one full look of the editor page. */
    public static void render(UICommandBuilder ui, UIEventBuilder events, EditorCtx ctx,
                               String version, List<DialogCheck.Issue> issues, int ownDialogs,
                               EditorPreviewView.Screen previewScreen) {
        // The frame is rendered and bound in every view, preview included.
        EditorState state = ctx.st();
        EditorFrameView.render(ui, ctx, version);
        EditorFrameView.bind(events, ctx);
        // The preview replaces list, editor, check and modals.
        if (state.view == EditorState.View.PREVIEW && previewScreen != null) {
            EditorPreviewView.render(ui, ctx, previewScreen);
            EditorPreviewView.bind(events, ctx, previewScreen);
            return;
        }
        EditorListView.render(ui, ctx);
        EditorListView.bind(events, ctx);
        if (state.view == EditorState.View.EDIT && ctx.hasDialog()) {
            // With no node selected, the dialogue's settings are shown instead.
            if (ctx.node() == null) {
                EditorSettingsView.render(ui, ctx);
                EditorSettingsView.bind(events, ctx);
            } else {
                EditorNodeView.render(ui, ctx);
                EditorNodeView.bind(events, ctx);
                // bindAlways runs in addition to bind whenever a node is open.
                EditorNodeView.bindAlways(events, ctx);
            }
        }
        // shownIssues keeps the ordering the rows were painted with.
        if (state.view == EditorState.View.CHECK) {
            // The same issues list must reach render and bind, or rows and shownIssues diverge.
            state.shownIssues = EditorCheckView.ordered(issues);
            EditorCheckView.render(ui, ctx, issues, ownDialogs);
            EditorCheckView.bind(events, ctx, issues);
        }
        // Modals come last in every non-preview view.
        EditorModalView.render(ui, ctx);
        EditorModalView.bind(events, ctx);
    }

    /** Shows or hides the shared item picker layer. */
    public static void pickerLayer(UICommandBuilder ui, boolean open) {
        ui.set("#DePick.Visible", open);
    }

    /** True when the action type picks an item. */
    public static boolean picksItem(String actionType) {
        return EditorModalView.isItem(actionType);
    }

    /** The node painted at the given list row. */
    public static DialogNode nodeAtRow(DialogTree tree, int row) {
        return EditorListView.nodeAtRow(tree, row);
    }

    /** Renders the preview's text-input state through the shared {@link DialogView#renderInputState}. */
    public static void previewInput(UICommandBuilder ui, String cleaned) {
        DialogView.renderInputState(ui, cleaned);
    }
}
