package com.draterel.core.dialog;

import com.draterel.core.dialog.action.DialogAction;

import java.util.List;

/**
 * What a choice does on selection: a list of console commands, a list of
 * declarative {@link DialogAction}s, or both. Actions run first, commands after.
 */
public class DialogMacro {
    /** Console commands to run on selection. Empty/absent = macro-free choice. */
    public List<String> commands;
    /** Whether the commands run as the server. */
    public boolean runAsServer;
    /** Declarative effects. Empty/absent = no action layer (commands only). */
    public List<DialogAction> actions;
    public String consoleAuthor;
}
