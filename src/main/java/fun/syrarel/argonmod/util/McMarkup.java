/*
 * Splits a chat message into styled segments for Minecraft text. § is first rewritten to &, then
 * run scans left to right, keeping the current colour and formats in a mutable State. Through
 * flush it emits a Seg whenever the style changes or a link begins. Markdown links recurse into
 * run over the label with a copied State, so codes inside the label do not leak into the text
 * after it. The inLink flag stops nested links and bare URLs inside a label. Segments come out in
 * text order.
 */
package fun.syrarel.argonmod.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор строки сообщения в сегменты Minecraft:
 * цвет и форматы ({@code &6}, {@code &#FF55FF}, {@code &n}),
 * Markdown-ссылки {@code [текст](url)} и голые {@code http(s)://url}.
 *
 * <p>Сегменты превращаются в компоненты чата в {@link McText#line}.</p>
 *
 * <p>Коды {@code §} в тексте понимаются так же, как {@code &}.</p>
 */
public final class McMarkup {

    /** Цвет ссылки, если вокруг неё цвет не задан. */
    public static final String LINK_COLOR = "#55FFFF";

    /** Стиль отрезка. {@code color} — {@code #RRGGBB} или {@code null} (как вокруг строки). */
    public record Seg(String text, String color, boolean bold, boolean italic,
        boolean underlined, boolean strike, boolean obfuscated, String url) {
    }

    /** 16 цветовых кодов Minecraft, индекс = значение кода ({@code &0}…{@code &f}). */
    private static final String[] PALETTE = {
        "#000000", "#0000AA", "#00AA00", "#00AAAA", "#AA0000", "#AA00AA", "#FFAA00", "#AAAAAA",
        "#555555", "#5555FF", "#55FF55", "#55FFFF", "#FF5555", "#FF55FF", "#FFFF55", "#FFFFFF"
    };

    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\((https?://[^\\s)]+)\\)");
    private static final String URL_TAIL = ".,;:!?)]}'\"";

    private McMarkup() {
    }

    /** Изменяемое состояние форматирования во время разбора. */
    private static final class State {
        /**
         * A single State is created per parse call and mutated in place by run; link labels work
         * on copies, and a null color means no colour has been set.
         */
        String color;
        boolean bold, italic, underlined, strike, obfuscated;

        State copy() {
            State s = new State();
            s.color = color;
            s.bold = bold;
            s.italic = italic;
            s.underlined = underlined;
            s.strike = strike;
            s.obfuscated = obfuscated;
            return s;
        }

        void resetFormats() {
            bold = italic = underlined = strike = obfuscated = false;
        }
    }

    public static List<Seg> parse(String input) {
        List<Seg> out = new ArrayList<>();
        if (input == null || input.isEmpty()) return out;
        String s = input.replace('§', '&');
        run(s, 0, s.length(), new State(), null, out, false);
        return out;
    }

    /** Разбирает {@code [from, to)}: коды цвета, ссылки и голые URL в этом диапазоне. */
    private static void run(String s, int from, int to, State st, String url, List<Seg> out, boolean inLink) {
        StringBuilder buf = new StringBuilder();
        int i = from;
        while (i < to) {
            char c = s.charAt(i);

            // A & in the last position of the range has no code after it and is kept as text; an
            // unrecognised code such as &z also falls through, leaving the & as a literal.
            if (c == '&' && i + 1 < to) {
                char n = s.charAt(i + 1);
                if (n == '&') { // экранированный &
                    buf.append('&');
                    i += 2;
                    continue;
                }
                // Checked before the palette codes because '#' is not a hex digit; all six digits
                // must lie inside the current range. Like a palette colour, it clears bold and the
                // other formats.
                if (n == '#' && i + 8 <= to && isHex(s, i + 2, i + 8)) { // &#RRGGBB
                    flush(buf, st, url, out);
                    st.resetFormats();
                    st.color = "#" + s.substring(i + 2, i + 8).toUpperCase();
                    i += 8;
                    continue;
                }
                // Lowercasing lets &A and &a both select palette entry 10.
                char code = Character.toLowerCase(n);
                int palette = hexDigit(code);
                if (palette >= 0) { // цвет из палитры сбрасывает форматы
                    flush(buf, st, url, out);
                    st.resetFormats();
                    st.color = PALETTE[palette];
                    i += 2;
                    continue;
                }
                if ("lomnkr".indexOf(code) >= 0) { // формат
                    flush(buf, st, url, out);
                    switch (code) {
                        case 'l' -> st.bold = true;
                        case 'o' -> st.italic = true;
                        case 'n' -> st.underlined = true;
                        case 'm' -> st.strike = true;
                        case 'k' -> st.obfuscated = true;
                        default -> { // &r — полный сброс
                            st.resetFormats();
                            st.color = null;
                        }
                    }
                    i += 2;
                    continue;
                }
            }

            if (!inLink && c == '[') {
                Matcher m = LINK.matcher(s);
                m.region(i, to);
                if (m.lookingAt()) {
                    flush(buf, st, url, out);
                    String href = m.group(2);
                    // The label is styled from a copy, so the outer State is unchanged once the
                    // link ends.
                    State base = linkBase(st);
                    if (m.group(1).isEmpty()) {
                        out.add(seg(href, base, href)); // [](url) — показываем сам адрес
                    } else {
                        // The label range is parsed with url set, so every segment it yields
                        // carries the href and is underlined.
                        run(s, m.start(1), m.end(1), base, href, out, true);
                    }
                    // Resume after the closing parenthesis, skipping the whole link markup.
                    i = m.end();
                    continue;
                }
            }

            if (!inLink && c == 'h' && (s.startsWith("http://", i) || s.startsWith("https://", i))) {
                int end = i;
                while (end < to && !Character.isWhitespace(s.charAt(end))) end++;
                while (end > i && URL_TAIL.indexOf(s.charAt(end - 1)) >= 0) end--; // обрезаем знаки препинания
                // The match must be longer than the scheme alone; otherwise the text falls through
                // and is kept literally.
                int scheme = s.startsWith("https://", i) ? 8 : 7;
                if (end - i > scheme) { // не просто "http://"
                    flush(buf, st, url, out);
                    String href = s.substring(i, end);
                    out.add(seg(href, linkBase(st), href));
                    i = end;
                    continue;
                }
            }

            buf.append(c);
            i++;
        }
        // Emits any remaining text with the final style.
        flush(buf, st, url, out);
    }

    /** Стиль внутри ссылки: текущий цвет, либо {@link #LINK_COLOR}, всегда подчёркнут. */
    private static State linkBase(State st) {
        State base = st.copy();
        if (base.color == null) base.color = LINK_COLOR;
        base.underlined = true;
        return base;
    }

    private static boolean isHex(String s, int from, int to) {
        for (int k = from; k < to; k++) {
            if (hexDigit(s.charAt(k)) < 0) return false;
        }
        return true;
    }

    private static int hexDigit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    private static void flush(StringBuilder buf, State st, String url, List<Seg> out) {
        // Empty buffers are skipped, so consecutive codes like &l&n produce no empty segments.
        if (buf.length() > 0) {
            out.add(seg(buf.toString(), st, url));
            buf.setLength(0);
        }
    }

    private static Seg seg(String text, State st, String url) {
        // Any segment with a url is marked underlined even if its style is not.
        return new Seg(text, st.color, st.bold, st.italic, st.underlined || url != null,
            st.strike, st.obfuscated, url);
    }
}
