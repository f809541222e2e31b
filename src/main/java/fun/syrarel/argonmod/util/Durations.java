/*
 * Converts between duration text and milliseconds, and renders durations and instants for
 * messages. parse maps words such as perm to PERMANENT (0). Otherwise it sums number-unit parts
 * through unit and returns -1 on any failure. human and until go the other way and treat 0 or less
 * as permanent. date and until format instants in a shared static zone that setZone replaces, so
 * one setZone call changes every later formatted date.
 */
package fun.syrarel.argonmod.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Парсинг продолжительностей ("1h30m", "12d", "perm") и их форматирование.
 */
public final class Durations {
    /**
     * Zero doubles as the permanent marker in parse's result and in the arguments of human and
     * until, which is why parse never returns 0 for a real duration.
     */
    public static final long PERMANENT = 0L;

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([a-zа-яё]+)");
    /**
     * WHOLE requires the whole string to be number-unit parts placed back to back, so "1h30m" and
     * "1 h" pass but "1h 30m" is rejected; PART then walks those parts one at a time.
     */
    private static final Pattern WHOLE = Pattern.compile("^(\\d+\\s*[a-zа-яё]+)+$");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);

    /**
     * Read by date and until; changed only through setZone.
     */
    private static ZoneId zone = ZoneId.of("Europe/Moscow");

    private Durations() {
    }

    public static void setZone(String id) {
        try {
            zone = ZoneId.of(id);
        } catch (Exception e) {
            zone = ZoneId.of("Europe/Moscow");
        }
    }

    public static boolean isPermanentWord(String text) {
        // Matching is exact after lowercasing; parse trims before calling this, other callers get
        // no trimming.
        String t = text.toLowerCase(Locale.ROOT);
        return t.equals("perm") || t.equals("permanent") || t.equals("forever") || t.equals("навсегда")
                || t.equals("перм");
    }

    /**
     * Возвращает длительность в мс, 0 — навсегда, -1 — не удалось распарсить.
     * Поддерживает составное: {@code 1h30m}, {@code 2d12h}.
     */
    public static long parse(String text) {
        if (text == null) return -1;
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (isPermanentWord(t)) return PERMANENT;
        if (!WHOLE.matcher(t).matches()) return -1;

        long total = 0;
        Matcher m = PART.matcher(t);
        while (m.find()) {
            long n;
            try {
                n = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return -1; // слишком большое число — не паникуем, а честно не парсим
            }
            long unit = unit(m.group(2));
            if (unit <= 0) return -1;
            total += n * unit;
            // The cap is 100 years of 365 days in milliseconds; the negative check catches a sum
            // that has wrapped below zero.
            if (total < 0 || total > 100L * 365L * 24L * 3600L * 1000L) return -1; // больше ~100 лет — не парсим
        }
        // Example: "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000; "0s" sums to 0 and is reported
        // as -1 so it cannot be mistaken for PERMANENT.
        return total > 0 ? total : -1;
    }

    /**
     * Words must match exactly, and parse has already lowercased them; months count as 30 days and
     * years as 365, and an unknown word yields -1, which parse treats as failure.
     */
    private static long unit(String u) {
        return switch (u) {
            case "s", "sec", "с", "сек" -> 1000L;
            case "m", "min", "м", "мин" -> 60_000L;
            case "h", "ч", "час" -> 3_600_000L;
            case "d", "д", "дн", "день", "дней" -> 86_400_000L;
            case "w", "н", "нед" -> 7L * 86_400_000L;
            case "mo", "мес" -> 30L * 86_400_000L;
            case "y", "г", "год" -> 365L * 86_400_000L;
            default -> -1L;
        };
    }

    /** Человекочитаемая длительность: {@code 12д 3ч}, {@code навсегда}. */
    public static String human(long ms) {
        if (ms <= 0) return "навсегда";
        // Values under a second round up to one second so the result is never empty: 500 ms shows
        // as 1с, while 90,061,000 ms gives 1д 1ч 1м with the seconds dropped.
        long s = Math.max(1, ms / 1000L);
        long d = s / 86_400L;
        long h = (s % 86_400L) / 3_600L;
        long m = (s % 3_600L) / 60L;
        long sec = s % 60L;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("д ");
        if (h > 0) sb.append(h).append("ч ");
        if (m > 0) sb.append(m).append("м ");
        // секунды показываем только для длительностей меньше часа
        if (d == 0 && h == 0 && (sec > 0 || sb.isEmpty())) sb.append(sec).append("с");
        return sb.toString().trim();
    }

    public static String date(long epochMs) {
        return DATE.format(Instant.ofEpochMilli(epochMs).atZone(zone));
    }

    /** {@code до 23.07.2026 14:00 (ещё 5д 3ч)} или {@code навсегда}. */
    public static String until(long expiresAt) {
        if (expiresAt <= 0) return "навсегда";
        // Clamping the remainder to at least 1 ms keeps an already expired time from showing as
        // permanent; it appears as 1с instead.
        return "до " + date(expiresAt) + " (ещё " + human(Math.max(1, expiresAt - System.currentTimeMillis())) + ")";
    }
}
