/*
 * Turns markup text into chat components. lines caps and splits the raw text, and line passes each
 * line through McMarkup.parse. Each resulting Seg becomes a styled literal child of an empty root
 * component.
 */
package fun.syrarel.argonmod.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Превращение текста из {@link McMarkup} в {@link Component}-ы.
 */
public final class McText {

    private static final int MAX_LINES = 8;
    private static final int MAX_LENGTH = 1000;

    private McText() {
    }

    /** Строки текста с разбором разметки; пустые строки по краям отбрасываются. */
    public static List<MutableComponent> lines(String text) {
        List<MutableComponent> out = new ArrayList<>();
        if (text == null) return out;
        // The 1000-character cap applies before splitting, so a long message may be cut mid-line.
        if (text.length() > MAX_LENGTH) text = text.substring(0, MAX_LENGTH);
        // Carriage returns are dropped so CRLF input splits like LF; the -1 limit keeps trailing
        // empty strings so the trimming below sees them.
        String[] parts = text.replace("\r", "").split("\n", -1);
        int a = 0, b = parts.length - 1;
        while (a <= b && parts[a].isBlank()) a++;
        while (b >= a && parts[b].isBlank()) b--;
        // Blank lines inside the kept range remain; at most eight lines are returned, and
        // all-blank input gives an empty list.
        for (int i = a; i <= b && out.size() < MAX_LINES; i++) {
            out.add(line(parts[i]));
        }
        return out;
    }

    /** Отрезок разметки — в стили компонента; для цвета — {@link TextColor#fromRgb}. */
    public static MutableComponent line(String line) {
        MutableComponent root = Component.literal("");
        for (McMarkup.Seg seg : McMarkup.parse(line)) {
            Style style = Style.EMPTY;
            // Seg colours are #RRGGBB, so dropping the # and reading base 16 gives the RGB
            // integer.
            if (seg.color() != null) style = style.withColor(TextColor.fromRgb(Integer.parseInt(seg.color().substring(1), 16)));
            if (seg.bold()) style = style.withBold(true);
            if (seg.italic()) style = style.withItalic(true);
            if (seg.underlined()) style = style.withUnderlined(true);
            if (seg.strike()) style = style.withStrikethrough(true);
            if (seg.obfuscated()) style = style.withObfuscated(true);
            // Linked segments open the address on click and show it on hover.
            if (seg.url() != null) {
                style = style
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, seg.url()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(seg.url())));
            }
            root.append(Component.literal(seg.text()).setStyle(style));
        }
        return root;
    }
}
