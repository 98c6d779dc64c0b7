// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** The built-in parts of the player's HUD. */
public enum HudComponent {
    Hotbar, Health, Mana, Stamina, Reticle, AmmoIndicator, StatusIcons, Chat, Notifications,
    EventTitle, ObjectivePanel, BuilderToolsLegend, BuilderToolsMaterialSlotSelector,
    UtilitySlotSelector, BlockVariantSelector, PlayerList, Compass, KillFeed
}
