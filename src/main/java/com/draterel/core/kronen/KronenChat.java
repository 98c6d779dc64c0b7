package com.draterel.core.kronen;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a {@link KronenText} for chat as a joined {@link Message}:
 * a colored prefix span, then the body in {@code #EEF0F4}, with
 * {@code **text**} segments in champagne (or the danger color on an error line).
 */
public final class KronenChat {

    private static final String BODY = "#EEF0F4";

    private KronenChat() {
    }

    /**
     * Builds the chat message for a rendered line.
     *
     * @param prefix  The prefix, or empty; styled with the tone color, its text stays untouched.
     * @param line    The rendered line (tone + body with {@code **} segments).
     * @return The joined chat message.
     */
    public static Message render(String prefix, KronenText line) {
        var prefixColor = switch (line.tone()) {
            case INFO -> "#E9D3A0";
            case ERROR -> "#F18DA0";
            case TEAM -> "#C9B8E8";
        };
        // TEAM keeps its own prefix color but highlights like INFO.
        var highlight = switch (line.tone()) {
            case INFO -> "#E9D3A0";
            case TEAM -> "#E9D3A0";
            case ERROR -> "#F18DA0";
        };

        List<Message> parts = new ArrayList<>();
        if (prefix != null && !prefix.isEmpty()) {
            parts.add(Message.raw(prefix).color(prefixColor));
        }
        var text = line.text() == null ? "" : line.text();
        // The -1 limit keeps trailing empty segments, so segment parity stays tied to the "**"
        // count. For example, "a **b** c" gives ["a ", "b", " c"], and an unmatched "**"
        // highlights the rest of the line.
        var segments = text.split("\\*\\*", -1);
        for (int i = 0; i < segments.length; i++) {
            // Skipping empty segments does not disturb parity, because i still advances.
            if (segments[i].isEmpty()) {
                continue;
            }
            // odd segments are the **highlighted** ones
            parts.add(Message.raw(segments[i]).color(i % 2 == 1 ? highlight : BODY));
        }
        return Message.join(parts.toArray(new Message[0]));
    }
}
