package com.draterel.core.dialog;

import java.util.List;
import java.util.Map;

/**
 * One dialog: its nodes, the node it starts at and who speaks. Read from and
 * written to {@code dialogs/<id>.json} through {@link DialogJson}.
 */
public class DialogTree {

    /** Dialog id; also the file name without {@code .json}. */
    public String id;

    /** Node the conversation starts at. */
    public String startNode;

    /** The nodes, in authoring order. */
    public List<DialogNode> nodes;

    /** Speaker name: an i18n key or a literal (fallback). */
    public String speakerName;

    /** Per-locale speaker name. */
    public Map<String, String> speakerNameI18n;

    /** Speaker role shown under the name: an i18n key or a literal (fallback). */
    public String speakerRole;

    /** Per-locale speaker role. */
    public Map<String, String> speakerRoleI18n;

    /** The first node with this id, or {@code null}. */
    public DialogNode getNode(String nodeId) {
        // A null id or a tree without nodes gives null instead of throwing, so callers treat an
        // unknown or missing start node the same way.
        if (nodeId == null || nodes == null) return null;
        for (DialogNode n : nodes) {
            // Null entries in the list are skipped, and when two nodes share an id the one earlier
            // in authoring order wins.
            if (n != null && nodeId.equals(n.nodeId)) return n;
        }
        return null;
    }
}
