package com.draterel.core.citizen.viewer;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.api.CoreAPI;

import java.util.List;
import java.util.function.Predicate;

/**
 * The citizen viewer's admin gate: showcase mode first, real permissions after.
 * One gate instead of a fork at every call site.
 */
public final class CitizenAdminAccess {

    /** Canonical node. */
    public static final String PERMISSION = "ks.citizen.admin";

    /** Legacy spelling, still accepted. */
    public static final String LEGACY_PERMISSION = "citizen.admin";

    /** Any of these grants admin access. */
    public static final List<String> NODES = List.of(PERMISSION, "ks.admin", LEGACY_PERMISSION);

    private CitizenAdminAccess() {}

    /**
     * A null player is never allowed. Showcase mode lets everyone view without checking any node.
     */
    public static boolean mayView(PlayerRef playerRef) {
        if (playerRef == null) return false;
        if (CoreAPI.isShowcaseMode()) return true;
        return hasAdminNode(playerRef::hasPermission);
    }

    public static boolean mayWrite(PlayerRef playerRef) {
        if (playerRef == null) return false;
        // In showcase mode everyone may look, but only real admins may write.
        if (CoreAPI.isShowcaseMode()) return CoreAPI.isRealAdmin(playerRef);
        return hasAdminNode(playerRef::hasPermission);
    }

    /**
     * True as soon as the predicate accepts any entry of NODES. Taking a predicate lets this be
     * called without a PlayerRef.
     */
    public static boolean hasAdminNode(Predicate<String> hasPermission) {
        for (String node : NODES) {
            if (hasPermission.test(node)) return true;
        }
        return false;
    }
}
