// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** Collects the event bindings of a page build or update. */
public class UIEventBuilder {

    private final List<CustomUIEventBinding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
                                          boolean locksInterface) {
        bindings.add(new CustomUIEventBinding(type, selector, data == null ? null : data.toJson(), locksInterface));
        return this;
    }

    public CustomUIEventBinding[] getEvents() {
        return bindings.toArray(new CustomUIEventBinding[0]);
    }
}
