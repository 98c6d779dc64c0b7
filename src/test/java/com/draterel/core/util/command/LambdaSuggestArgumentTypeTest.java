/*
 * Registers an outside command whose argument is a LambdaSuggestArgumentType, runs it, and asks
 * the type for suggestions directly. It then pairs a LambdaChoiceRequirement with a
 * LambdaChoiceInteraction so that the interaction runs only for players who pass the requirement.
 */
package com.draterel.core.util.command;

import com.draterel.core.util.page.LambdaChoiceInteraction;
import com.draterel.core.util.page.LambdaChoiceRequirement;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceInteraction;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceRequirement;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lambda argument type in another mod's command, and the lambda choice adapters. */
class LambdaSuggestArgumentTypeTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * Asks the type for suggestions for the sender's Player component with empty input and returns
     * what it added to the result.
     */
    static List<String> suggest(LambdaSuggestArgumentType type, PlayerRef sender) {
        SuggestionResult result = new SuggestionResult();
        Ref<EntityStore> ref = sender.getReference();
        type.suggest(ref.getStore().getComponent(ref, Player.getComponentType()), "", 1, result);
        return result.getSuggestions();
    }

    @Test
    void argumentSuggestsFromItsSupplierAndChoiceRunsWhenItsRequirementHolds() {
        host = HytaleServer.start(folder);
        host.run("join Ann op", "join Bob");
        PlayerRef ann = Universe.get().getPlayerByUsername("Ann");
        PlayerRef bob = Universe.get().getPlayerByUsername("Bob");
        // The supplier returns this same list, so entries added later show up in later
        // suggestions.
        List<String> places = new ArrayList<>(List.of("harbour", "mine"));
        LambdaSuggestArgumentType place = LambdaSuggestArgumentType.of("place", () -> places);
        // Registered through a new CommandRegistry; the running host then dispatches /warp to it.
        new CommandRegistry().registerCommand(new CommandBase("warp", "Warps you") {
            final RequiredArg<String> where = withRequiredArg("place", "where to", place);

            @Override
            protected void executeSync(CommandContext ctx) {
                ctx.sendMessage(Message.raw("Warping to " + ctx.get(where)));
            }
        });

        // Old-Mill is not among the suggestions yet is passed through, so suggestions do not limit
        // what the argument accepts.
        host.run("as Ann", "/warp Old-Mill");
        assertTrue(host.shown("Ann").contains("[chat Ann] Warping to Old-Mill"));
        // The null entry is dropped from the suggestions while the order of the rest is kept.
        places.add(null);
        places.add("tower");
        assertEquals(List.of("harbour", "mine", "tower"), suggest(place, ann));
        // A supplier that throws yields no suggestions instead of an exception.
        assertEquals(List.of(), suggest(LambdaSuggestArgumentType.of("x", () -> { throw new IllegalStateException(); }), ann));
        // ofContextual hands the function the sender, so Bob's display name comes back as the only
        // suggestion.
        assertEquals(List.of("Bob-home"), suggest(LambdaSuggestArgumentType.ofContextual("home",
                s -> List.of(s.getDisplayName() + "-home")), bob));

        // The requirement and the interaction each receive the store, the entity ref and the
        // PlayerRef. Ann, joined as op, passes the shop.vip check and is greeted, while Bob is
        // not.
        ChoiceRequirement vip = new LambdaChoiceRequirement((store, ref, p) -> p.hasPermission("shop.vip"));
        ChoiceInteraction greet = new LambdaChoiceInteraction((store, ref, p) -> p.sendMessage(Message.raw("Welcome, VIP")));
        for (PlayerRef p : Arrays.asList(ann, bob)) {
            Ref<EntityStore> ref = p.getReference();
            if (vip.canFulfillRequirement(ref.getStore(), ref, p)) greet.run(ref.getStore(), ref, p);
        }
        assertTrue(host.shown("Ann").contains("[chat Ann] Welcome, VIP"));
        assertFalse(host.shown("Bob").contains("[chat Bob] Welcome, VIP"));
    }
}
