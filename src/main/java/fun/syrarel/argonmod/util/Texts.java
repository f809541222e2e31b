/*
 * Builds chat messages with a shared prefix; ok, err and info add a § colour code after it, and
 * the remaining helpers give plain or gray text and clip strings.
 */
package fun.syrarel.argonmod.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Хелперы для единообразно выглядящих сообщений. */
public final class Texts {
    /**
     * The trailing §r resets formatting, so the colour code each helper appends starts from a
     * clean style.
     */
    public static final String PREFIX = "§6[§eArgon§6] §r";

    private Texts() {
    }

    public static Component ok(String text) {
        return Component.literal(PREFIX + "§a" + text);
    }

    public static Component err(String text) {
        return Component.literal(PREFIX + "§c" + text);
    }

    public static Component info(String text) {
        return Component.literal(PREFIX + "§7" + text);
    }

    public static MutableComponent raw(String text) {
        return Component.literal(text);
    }

    public static MutableComponent gray(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    /** Обрезает строку до {@code max} символов с многоточием. */
    public static String clip(String text, int max) {
        if (text == null) return null;
        // The result is at most max characters including the ellipsis, e.g. clip("abcdef", 4)
        // gives "abc…"; null is returned as null.
        return text.length() > max ? text.substring(0, max - 1) + "…" : text;
    }
}
