// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui;

/** One dropdown entry: the shown label and the value it selects. */
public class DropdownEntryInfo {

    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(LocalizableString label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + "=" + value;
    }
}
