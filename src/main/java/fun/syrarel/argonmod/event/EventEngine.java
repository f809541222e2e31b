package fun.syrarel.argonmod.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Движок тиков ивентов. ЧИСТЫЙ Java без MC-зависимостей: tick() обновляет состояние и
 * возвращает сигналы, а вызывающий решает, кому что написать и что сохранить.
 *
 * <p>Выход из игры учитывается через offlineSince с grace-периодом, смерть
 * обрабатывается сразу в onDeath.
 */
public final class EventEngine {

    private EventEngine() {}

    /** Тип сигнала — что нужно сделать снаружи (написать в чат / завершить). */
    public enum Kind {
        PREP_WARN,        // предупреждение перед стартом (n = секунд осталось)
        HUNT_STARTED,     // охота началась
        TARGET_DIED,      // цель погибла (text = кто убил, пусто — неизвестно)
        TARGET_SURVIVED,  // цель досидела до конца
        TARGET_GONE,      // цель офлайн дольше grace-периода
        FREE_ENDED,       // тайм-аут свободной охоты
        BATTLE_STARTED,
        BATTLE_WON,       // text = red/blue/""
        ELIMINATED,       // text = имя выбывшего (или UUID)
        WINDOW_CLOSED,
        REMINDER
    }

    /**
     * The meaning of n and text depends on kind, as listed in Kind; unused fields are 0 and "".
     */
    public record Sig(Kind kind, long n, String text) {}

    /** Настройки, нужные движку; интервалы — в секундах. */
    public record Settings(int offlineGraceSeconds, int[] warnSeconds, int reminderSeconds) {}

    /**
     * Mutates s in place (phase, timers, warned, dead) and returns this tick's signals. now is in
     * milliseconds, like the ms fields of s. Unknown types produce nothing.
     */
    public static List<Sig> tick(EventState s, long now, Set<String> online, Settings cfg) {
        List<Sig> out = new ArrayList<>();
        switch (s.type) {
            case "HUNT" -> tickHunt(s, now, online, cfg, out);
            // endsAt 0 means no timeout.
            case "FREE" -> { if (s.endsAt > 0 && now >= s.endsAt) out.add(new Sig(Kind.FREE_ENDED, 0, "")); }
            case "BATTLE" -> tickBattle(s, now, online, cfg, out);
            case "OPEN" -> tickOpen(s, now, cfg, out);
            default -> { /* пусто — нечего считать */ }
        }
        return out;
    }

    private static void tickHunt(EventState s, long now, Set<String> online, Settings cfg, List<Sig> out) {
        boolean targetOnline = online.contains(s.targetUuid);
        if (targetOnline) {
            s.offlineSince.remove(s.targetUuid);
        } else {
            // putIfAbsent keeps the first offline time, so repeated ticks do not restart the grace
            // period.
            s.offlineSince.putIfAbsent(s.targetUuid, now);
            Long t = s.offlineSince.get(s.targetUuid);
            // A grace of 0 disables this. Returning here skips the phase logic, so TARGET_GONE
            // comes alone.
            if (t != null && cfg.offlineGraceSeconds() > 0 && now - t >= cfg.offlineGraceSeconds() * 1000L) {
                out.add(new Sig(Kind.TARGET_GONE, 0, s.targetName));
                return;
            }
        }

        if ("PREP".equals(s.phase)) {
            if (s.prepUntil > 0 && now >= s.prepUntil) {
                s.phase = "ACTIVE";
                s.phaseAt = now;
                if (s.surviveTotalMs > 0) {
                    // Таймер выживания тикает, только пока цель в игре. Если её нет к моменту
                    // старта — остаток сохраняется в surviveLeftMs и запустится, когда она придёт.
                    s.surviveLeftMs = s.surviveTotalMs;
                    s.surviveUntil = targetOnline ? now + s.surviveLeftMs : 0;
                }
                out.add(new Sig(Kind.HUNT_STARTED, 0, ""));
            } else {
                prepWarn(s, now, cfg, out);
            }
            return;
        }

        // ACTIVE
        if (s.surviveTotalMs <= 0) return; // без таймера выживания победы по времени нет
        // Офлайн-цель = пауза таймера, а не автоматический зачёт.
        if (s.surviveUntil > 0 && !targetOnline) {
            // surviveUntil == 0 is the paused state, and surviveLeftMs holds the rest. Example:
            // deadline 100_000, target leaves at 70_000: 30_000 is kept and resumes as now +
            // 30_000.
            s.surviveLeftMs = Math.max(0, s.surviveUntil - now); s.surviveUntil = 0; // ушла — пауза
        } else if (s.surviveUntil == 0 && targetOnline && s.surviveLeftMs > 0) {
            s.surviveUntil = now + s.surviveLeftMs; // вернулась — досидеть остаток
        }
        if (s.surviveUntil > 0 && now >= s.surviveUntil) {
            out.add(new Sig(Kind.TARGET_SURVIVED, 0, ""));
        }
    }

    private static void prepWarn(EventState s, long now, Settings cfg, List<Sig> out) {
        // A null warnSeconds list disables warnings.
        if (s.prepUntil <= 0 || cfg.warnSeconds() == null) return;
        // Rounds up to whole seconds: 29_001 ms left gives 30.
        long left = (s.prepUntil - now + 999) / 1000;
        int fire = -1;
        for (int w : cfg.warnSeconds()) {
            // Every crossed mark is recorded in warned even when it does not fire. After a lag,
            // only the smallest newly crossed mark gives one warning, and passed marks never
            // repeat.
            if (left <= w && !s.warned.contains(w)) {
                s.warned.add(w);
                // Предупреждаем, только если подготовка длиннее этой отметки.
                if (s.prepTotalMs > w * 1000L && (fire == -1 || w < fire)) fire = w;
            }
        }
        // n carries the rounded seconds left, not the mark itself. A mark of 0 never fires.
        if (fire > 0) out.add(new Sig(Kind.PREP_WARN, left, ""));
    }

    private static void tickBattle(EventState s, long now, Set<String> online, Settings cfg, List<Sig> out) {
        if ("SETUP".equals(s.phase)) {
            // Repeats every reminderSeconds while entry is open; 0 disables it.
            if (s.joinOpen && cfg.reminderSeconds() > 0
                    && now - s.lastReminderAt >= cfg.reminderSeconds() * 1000L) {
                s.lastReminderAt = now;
                out.add(new Sig(Kind.REMINDER, 0, ""));
            }
            return;
        }
        if ("PREP".equals(s.phase)) {
            if (s.prepUntil > 0 && now >= s.prepUntil) {
                s.phase = "ACTIVE";
                s.phaseAt = now;
                out.add(new Sig(Kind.BATTLE_STARTED, 0, ""));
            } else {
                prepWarn(s, now, cfg, out);
            }
            return;
        }
        // ACTIVE — смерти обрабатывает onDeath; здесь выбывают те, кто слишком долго офлайн.
        for (String u : new ArrayList<>(s.teams.keySet())) {
            if (s.dead.contains(u)) continue;
            if (online.contains(u)) { s.offlineSince.remove(u); continue; }
            s.offlineSince.putIfAbsent(u, now);
            // Entries may come from onQuit, so the grace then counts from the reported quit.
            if (cfg.offlineGraceSeconds() > 0 && now - s.offlineSince.get(u) >= cfg.offlineGraceSeconds() * 1000L) {
                s.dead.add(u);
                // Falls back to the raw UUID when no name is stored.
                out.add(new Sig(Kind.ELIMINATED, 0, s.names.getOrDefault(u, u)));
            }
        }
        checkWinner(s, out);
    }

    private static void tickOpen(EventState s, long now, Settings cfg, List<Sig> out) {
        // Closing the window ends the tick, so no reminder goes out on the same tick.
        if (s.joinOpen && s.endsAt > 0 && now >= s.endsAt) {
            s.joinOpen = false;
            out.add(new Sig(Kind.WINDOW_CLOSED, 0, ""));
            return;
        }
        if (s.joinOpen && cfg.reminderSeconds() > 0
                && now - s.lastReminderAt >= cfg.reminderSeconds() * 1000L) {
            s.lastReminderAt = now;
            out.add(new Sig(Kind.REMINDER, 0, ""));
        }
    }

    /** Обработка смерти игрока. killerName может быть null. */
    public static List<Sig> onDeath(EventState s, String victimUuid, String killerName) {
        List<Sig> out = new ArrayList<>();
        if (s.is("HUNT")) {
            if (victimUuid.equals(s.targetUuid) && "ACTIVE".equals(s.phase)) {
                // Only the target's death during ACTIVE counts; a null killer becomes "".
                out.add(new Sig(Kind.TARGET_DIED, 0, killerName == null ? "" : killerName));
            }
            // смерти остальных игроков в охоте не учитываются
        } else if (s.is("BATTLE")) {
            // dead.add returns false for a repeat death, so each player is eliminated only once.
            // Deaths outside ACTIVE, or of non-members, are ignored.
            if ("ACTIVE".equals(s.phase) && s.teams.containsKey(victimUuid) && s.dead.add(victimUuid)) {
                out.add(new Sig(Kind.ELIMINATED, 0, s.names.getOrDefault(victimUuid, victimUuid)));
                checkWinner(s, out);
            }
        }
        return out;
    }

    public static void onQuit(EventState s, String player, long now) {
        // Only the hunt target and team members are tracked. putIfAbsent keeps an earlier quit
        // time.
        if (player.equals(s.targetUuid) || s.teams.containsKey(player)) s.offlineSince.putIfAbsent(player, now);
    }

    public static void onJoin(EventState s, String player) {
        // Removed regardless of role. The next tick re-adds it if the player is still missing from
        // online.
        s.offlineSince.remove(player);
    }

    public static int alive(EventState s, String team) {
        int n = 0;
        for (var e : s.teams.entrySet())
            if (team.equals(e.getValue()) && !s.dead.contains(e.getKey())) n++;
        return n;
    }

    public static int size(EventState s, String team) {
        int n = 0;
        for (String t : s.teams.values()) if (team.equals(t)) n++;
        return n;
    }

    private static void checkWinner(EventState s, List<Sig> out) {
        // Keeps a single BATTLE_WON per signal list, even when several eliminations in one call
        // reach it.
        if (!"ACTIVE".equals(s.phase) || out.stream().anyMatch(x -> x.kind() == Kind.BATTLE_WON)) return;
        // Both sides out with a non-empty roster is a draw (text ""). An empty roster yields no
        // result.
        int red = alive(s, "red"), blue = alive(s, "blue");
        if (red > 0 && blue == 0) out.add(new Sig(Kind.BATTLE_WON, 0, "red"));
        else if (blue > 0 && red == 0) out.add(new Sig(Kind.BATTLE_WON, 0, "blue"));
        else if (red == 0 && blue == 0 && !s.teams.isEmpty()) out.add(new Sig(Kind.BATTLE_WON, 0, ""));
    }

    /** Причина, по которой игрок не может войти на ивент, или null, если может. */
    public static String canJoin(EventState s, String uuid, int maxParticipants) {
        // Joining is allowed in OPEN, or in BATTLE only during SETUP.
        boolean battleSetup = s.is("BATTLE") && "SETUP".equals(s.phase);
        boolean joinable = s.is("OPEN") || battleSetup;
        if (!joinable) {
            return s.is("BATTLE")
                    ? "Битва уже началась."
                    : "Сейчас нет ивента, в который можно войти.";
        }
        // Check order decides the message: an existing participant is told so even when entry is
        // closed.
        if (s.participants.contains(uuid)) {
            return "Ты уже на ивенте.";
        }
        if (!s.joinOpen) {
            return "Вход на ивент закрыт.";
        }
        // maxParticipants of 0 or less means no cap.
        if (maxParticipants > 0 && s.participants.size() >= maxParticipants) {
            return "На ивенте нет мест.";
        }
        return null;
    }

    /**
     * Растянуть текущее окно на deltaMs: подготовку, таймер выживания охоты или окно с endsAt.
     *
     * @return true, если окно продлено (в OPEN с закрытым входом — ещё и переоткрыто).
     */
    public static boolean extend(EventState s, long deltaMs, long now) {
        if ("PREP".equals(s.phase) && s.prepUntil > 0) {
            // PREP is checked first, so a hunt still in preparation extends the prep rather than
            // the survive timer. A negative delta can shorten a window, but never to less than 1 s
            // from now.
            s.prepUntil = Math.max(now + 1000, s.prepUntil + deltaMs);
            // The total only grows, so frac() stays in range and the warn-mark threshold reflects
            // the longest prep.
            s.prepTotalMs = Math.max(s.prepTotalMs, s.prepUntil - now);
            s.warned.clear(); // предупреждения заново считаются от нового остатка
            return true;
        }
        if (s.is("HUNT") && s.surviveTotalMs > 0) {
            if (s.surviveUntil > 0) { // тикает — сдвигаем дедлайн
                s.surviveUntil = Math.max(now + 1000, s.surviveUntil + deltaMs);
                s.surviveTotalMs = Math.max(s.surviveTotalMs, s.surviveUntil - now);
            } else { // стоит на паузе (цель офлайн) — растим остаток
                // While paused, the remainder keeps at least 1 s.
                s.surviveLeftMs = Math.max(1000, s.surviveLeftMs + deltaMs);
                s.surviveTotalMs = Math.max(s.surviveTotalMs, s.surviveLeftMs);
            }
            return true;
        }
        // Всё остальное с таймером endsAt.
        if (s.endsAt > 0) {
            s.endsAt = Math.max(now + 1000, s.endsAt + deltaMs);
            s.totalMs = Math.max(s.totalMs, s.endsAt - now);
            if (s.is("OPEN") && !s.joinOpen && s.endsAt > now) s.joinOpen = true; // закрыто, но продлили обратно
            return true;
        }
        return false;
    }

    public static String mmss(long ms) {
        // Rounds up: 61_001 ms shows "01:02", 3_600_000 ms shows "1:00:00", and negative values
        // show "00:00".
        long sec = Math.max(0, (ms + 999) / 1000);
        long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    /** Доля оставшегося [0..1] — для прогресс-бара. */
    public static float frac(long left, long total) {
        // With no known total, the bar is full. Example: 30_000 of 120_000 gives 0.25.
        if (total <= 0) return 1f;
        return Math.max(0f, Math.min(1f, (float) left / total));
    }
}
