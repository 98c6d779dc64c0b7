package com.draterel.core.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code /kssettings [modId]} — opens the settings page.
 *
 * <p>{@code [modId]} is the section's {@code modId}, matched exactly first and
 * then case-insensitively. A name that matches no page is answered with the
 * list of known pages and opens nothing. Without an argument the entry menu
 * opens.</p>
 *
 * <p>Gated by {@link KsSettings#PERMISSION}.</p>
 */
public class SettingsCommand extends AbstractPlayerCommand {

    public SettingsCommand() {
        super(KsSettings.COMMAND, "Open the DrateRel settings (language, HUDs, notifications)");
        // Access is checked in execute through KsSettings.mayOpen, which also tells a refused
        // player why.
        requireNoPermission();
        // The optional modId is read from the raw input string, not from a declared argument.
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(
            CommandContext ctx,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            World world
    ) {
        // The whole body runs in the player's i18n context, so mayOpen reuses it instead of
        // opening another.
        I18nContext.run(playerRef, () -> {
            CoreI18n i18n = CoreI18n.getInstance();
            if (!KsSettings.mayOpen(playerRef)) {
                return;
            }

            // Optional modId argument: the first word after the command.
            String input = ctx.getInputString();
            // parts[0] is the command word. "kssettings  MyMod extra" gives arg "MyMod"; further
            // words are ignored.
            String[] parts = input != null ? input.trim().split("\\s+") : new String[0];
            String arg = parts.length > 1 ? parts[1].trim() : null;

            // "language" comes first. The check below resolves against the mod ids only, so a
            // fallback to "language" means no mod matched, while an explicit "language" argument
            // still passes.
            List<String> ids = new ArrayList<>();
            ids.add(SettingsModel.PAGE_LANGUAGE);
            for (SettingsSection s : KsSettings.sections()) {
                ids.add(s.modId());
            }

            // Unknown page -> list the known pages instead of opening anything.
            if (arg != null && !arg.isEmpty()
                    && SettingsModel.resolvePage(arg, ids.subList(1, ids.size())).equals(SettingsModel.PAGE_LANGUAGE)
                    && !SettingsModel.PAGE_LANGUAGE.equalsIgnoreCase(arg)) {
                playerRef.sendMessage(Message.raw(
                        i18n.get("settings.cmd.unknown_page", arg, String.join(", ", ids))
                ).color("#FFAA00"));
                return;
            }

            Player player = store.getComponent(ref, Player.getComponentType());
            // The command can run before the entity carries a Player component.
            if (player == null) {
                playerRef.sendMessage(Message.raw(i18n.get("settings.cmd.not_ready")).color("#FF5555"));
                return;
            }
            // The raw argument is passed on; null opens the entry menu.
            KsSettings.open(player, playerRef, ref, store, arg);
        });
    }
}
