package com.draterel.core.shop;

/**
 * The central gate of the shop concept.
 * <p>
 * Shops are reachable through two nodes: the own {@value #USE_NODE} and the legacy
 * {@value #LEGACY_USE_NODE}. The own node is checked twice, once with default true
 * and once with default false. If both answers agree, the node is set explicitly and
 * decides; otherwise it was never set and the legacy node decides.
 */
public final class ShopAccess {

    /** The own permission node that opens a shop for a player. */
    public static final String USE_NODE = "ks.core.shop.user.use";

    /** The legacy node, kept alongside the own node. */
    public static final String LEGACY_USE_NODE = "ks.shop.user.use";

    private ShopAccess() {}

    /**
     * Decides whether a player may use a shop.
     *
     * @param ownDefaultTrue  the own node checked with default true
     * @param ownDefaultFalse the own node checked with default false
     * @param legacy          the legacy node, used when the own node is not set
     */
    public static boolean decide(boolean ownDefaultTrue, boolean ownDefaultFalse, boolean legacy) {
        // An unset node returns each default, so true and false disagree and the legacy node
        // decides. A node set to false answers false both times and denies even when legacy is
        // true.
        return ownDefaultTrue == ownDefaultFalse ? ownDefaultTrue : legacy;
    }
}
