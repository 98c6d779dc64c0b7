// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** An event binding: when the element at {@code selector} fires {@code type}, send {@code data}. */
public class CustomUIEventBinding {
    public CustomUIEventBindingType type;
    public String selector;
    /** The event data as a JSON object; {@code @Key} entries name an element value to send. */
    public String data;
    public boolean locksInterface;

    public CustomUIEventBinding() {
    }

    public CustomUIEventBinding(CustomUIEventBindingType type, String selector, String data, boolean locksInterface) {
        this.type = type;
        this.selector = selector;
        this.data = data;
        this.locksInterface = locksInterface;
    }
}
