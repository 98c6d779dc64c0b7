package com.draterel.core.kronen;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One filed event of the admin window: the action, the typed text of a field, and row values
 * named {@code @V0..@V27}.
 */
public final class KronenAdminEvent {

    /** Property for a keystroke in a filled field. */
    public static final String TEXT = "@T";
    /** Number of input values an event can carry. */
    public static final int VALUE_COUNT = 28;

    /**
     * Must be initialized before CODEC, because codec() reads VALUES during class initialization.
     * Swapping these two lines would fail with a NullPointerException.
     */
    public static final String[] VALUES = values();
    public static final BuilderCodec<KronenAdminEvent> CODEC = codec();

    public String action;
    public String text;
    public final String[] values = new String[VALUE_COUNT];

    public static KronenAdminEvent of(String action) {
        KronenAdminEvent event = new KronenAdminEvent();
        event.action = action;
        return event;
    }

    /** The i-th field value, or {@code null} when it was not sent with this event. */
    public String value(int i) {
        // Out-of-range indices give null instead of throwing, so callers may probe past the last
        // slot.
        return i >= 0 && i < values.length ? values[i] : null;
    }

    private static String[] values() {
        String[] keys = new String[VALUE_COUNT];
        for (int i = 0; i < VALUE_COUNT; i++) {
            keys[i] = "@V" + i;
        }
        return keys;
    }

    private static BuilderCodec<KronenAdminEvent> codec() {
        BuilderCodec.Builder<KronenAdminEvent> builder = BuilderCodec
                .builder(KronenAdminEvent.class, KronenAdminEvent::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (e, v) -> e.action = v, e -> e.action)
                .addField(new KeyedCodec<>("@T", Codec.STRING), (e, v) -> e.text = v, e -> e.text);
        for (int i = 0; i < VALUE_COUNT; i++) {
            final int index = i;
            builder = builder.addField(new KeyedCodec<>(VALUES[i], Codec.STRING),
                    (e, v) -> e.values[index] = v, e -> e.values[index]);
        }
        return builder.build();
    }
}
