/*
 * Sums up what a form has set up as a list of chips. Each chip has a text key, a count, the tab it
 * leads to and a colour tone. of() adds chips in a fixed order: movement, talk features, commands
 * and console, reactions, schedule and hints. consoleCount() is also used on its own.
 */
package com.draterel.core.citizen.admin;

import java.util.ArrayList;
import java.util.List;

/** Fasst zusammen, was ein NPC-Formular eingerichtet hat, als Chips mit Ziel-Tab. */
public final class NpcSummary {

    /** Die Farbstufe eines Chips. */
    public enum Tone { SOFT, MUTED, WHITE, RED, AMBER }

    public record Chip(String key, int count, NpcTab tab, Tone tone) {}

    private NpcSummary() {}

    /**
     * Exactly one movement chip always comes first. Its count is the waypoint count for PATH, the
     * radius for WANDER and 0 for idle; 0 is also used for chips that carry no number.
     */
    public static List<Chip> of(NpcForm f, int scheduleEntries, int hints) {
        List<Chip> out = new ArrayList<>();

        String move = f.text(NpcField.MOVE);
        if ("PATH".equals(move)) out.add(new Chip("path", f.list(NpcField.WAYPOINTS).size(), NpcTab.BEHAVIOR, Tone.SOFT));
        else if ("WANDER".equals(move)) out.add(new Chip("wander", f.integer(NpcField.RADIUS), NpcTab.BEHAVIOR, Tone.SOFT));
        else out.add(new Chip("idle", 0, NpcTab.BEHAVIOR, Tone.SOFT));

        if (!f.bool(NpcField.FKEY)) out.add(new Chip("silent", 0, NpcTab.TALK, Tone.MUTED));

        int dialogs = f.list(NpcField.DIALOGS).size();
        // One dialog uses the singular key and more use the plural key; with none, no chip is
        // added. Hints follow the same rule.
        if (dialogs == 1) out.add(new Chip("dialog", 1, NpcTab.TALK, Tone.WHITE));
        else if (dialogs > 1) out.add(new Chip("dialogs", dialogs, NpcTab.TALK, Tone.WHITE));

        if (!f.text(NpcField.SHOP).isBlank()) out.add(new Chip("shop", 0, NpcTab.TALK, Tone.WHITE));
        if (f.bool(NpcField.BANK)) out.add(new Chip("bank", 0, NpcTab.TALK, Tone.WHITE));
        if (f.bool(NpcField.ITEM_UPDATE)) out.add(new Chip("itemupd", 0, NpcTab.TALK, Tone.WHITE));

        int msgs = f.list(NpcField.MSGS).size();
        if (msgs > 0) out.add(new Chip("msgs", msgs, NpcTab.TALK, Tone.WHITE));

        List<NpcForm.Command> cmds = f.list(NpcField.CMDS);
        if (!cmds.isEmpty()) out.add(new Chip("cmds", cmds.size(), NpcTab.TALK, Tone.WHITE));
        // The console chip can appear next to the cmds chip, because its count also includes death
        // commands and console reactions.
        int console = consoleCount(f);
        if (console > 0) {
            // Der Chip führt zu TALK, wenn dort ein Konsolenbefehl steht, sonst zu REACT.
            boolean inTalk = cmds.stream().anyMatch(NpcForm.Command::console);
            out.add(new Chip("console", console, inTalk ? NpcTab.TALK : NpcTab.REACT, Tone.RED));
        }

        int anims = f.list(NpcField.ANIMS).size();
        if (anims > 0) out.add(new Chip("anims", anims, NpcTab.REACT, Tone.WHITE));

        int prox = f.list(NpcField.PROX).size();
        if (prox > 0) out.add(new Chip("prox", prox, NpcTab.REACT, Tone.WHITE));

        if (f.bool(NpcField.DAMAGE)) out.add(new Chip("mortal", 0, NpcTab.REACT, Tone.WHITE));

        if (scheduleEntries > 0) out.add(new Chip("schedule", scheduleEntries, NpcTab.REACT, Tone.SOFT));

        if (hints == 1) out.add(new Chip("hint", 1, NpcTab.GENERAL, Tone.AMBER));
        else if (hints > 1) out.add(new Chip("hints", hints, NpcTab.GENERAL, Tone.AMBER));

        return out;
    }

    /** Zählt Konsolenbefehle, Todesbefehle und Nähe-Reaktionen, die über die Konsole laufen. */
    public static int consoleCount(NpcForm f) {
        // Example: three commands with one marked console, two death commands and one console
        // reaction give 1 + 2 + 1 = 4. Every death command counts, whatever it contains.
        int n = 0;
        for (NpcForm.Command c : f.<NpcForm.Command>list(NpcField.CMDS)) if (c.console()) n++;
        n += f.list(NpcField.DEATH_CMDS).size();
        for (NpcForm.Reaction r : f.<NpcForm.Reaction>list(NpcField.PROX)) if (r.console()) n++;
        return n;
    }
}
