package fun.syrarel.argonmod.event;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Состояние активного ивента. */
public final class EventState {
    /**
     * HUNT/FREE/BATTLE are values for type; OPEN/SETUP/PREP/ACTIVE are values for phase.
     */
    public static final String HUNT   = "HUNT";
    public static final String FREE   = "FREE";
    public static final String BATTLE = "BATTLE";
    public static final String OPEN   = "OPEN";
    public static final String SETUP   = "SETUP";
    public static final String PREP    = "PREP";
    public static final String ACTIVE  = "ACTIVE";

    /**
     * Null until set; a null type never matches in is().
     */
    public String type;                       // HUNT / FREE / BATTLE
    public String phase = ACTIVE;             // OPEN / SETUP / PREP / ACTIVE
    public String title = "";               // название ивента
    public String host = "";                // ник ведущего
    public long createdAt;                  // системное мс создания
    public long phaseAt;                    // системное мс смены фазы
    public long prepUntil;                  // системное мс окончания подготовки
    public long prepTotalMs;                // изначальное окно подготовки
    public long endsAt;                     // системное мс окончания фазы
    public long totalMs;                    // изначальное окно фазы
    public String reward = "";
    public String targetUuid;
    public String targetName;
    public long surviveTotalMs;             // цель дожить — изначальное окно
    public long surviveUntil;               // цель дожить — системное мс
    public long surviveLeftMs;              // цель дожить — сколько оставалось

    public static final class Pos {
        public String dim;
        public double x, y, z;
        public float yaw, pitch;
    }

    /**
     * Linked collections keep insertion order, so iteration follows the order players were added.
     */
    public Map<String, String> names = new LinkedHashMap<>();   // uuid -> ник
    public Map<String, String> teams = new LinkedHashMap<>();   // uuid -> команда
    public Set<String> dead = new LinkedHashSet<>();            // выбывшие

    /** Точки команд. */
    public Pos pointRed;
    public Pos pointBlue;
    /** С какого момента игрок оффлайн (uuid -> системное мс). */
    public Map<String, Long> offlineSince = new LinkedHashMap<>();
    /** Какие предупреждения об истечении фаза уже получила (секунды). */
    public Set<Integer> warned = new LinkedHashSet<>();

    /** Точка сбора. */
    public Pos point;

    /** Открыт ли набор участников. */
    public boolean joinOpen = true;
    public int limit;                         // лимит участников
    public long pendingWindowMs;              // длина окна набора

    /** Включён ли PvP. */
    public boolean pvp;
    public Set<String> manual = new LinkedHashSet<>();

    public boolean elimination;             // режим на выбывание

    /** Имя набора инвентаря для участников; null — без набора. */
    public String kit;
    /** Участники (uuid). */
    public Set<String> participants = new LinkedHashSet<>();
    /** Позиции для возврата участников (uuid -> позиция). */
    public Map<String, Pos> returns = new LinkedHashMap<>();
    /** Время последнего напоминания. */
    public long lastReminderAt;
    /** Ставки зрителей: кто на кого поставил и сколько. */
    public static final class Bet {
        /**
         * A snapshot taken at bet time, kept even if the player later renames.
         */
        public String name;                   // ник на момент ставки
        public String team;
        public long amount;
    }
    public Map<String, Bet> bets = new LinkedHashMap<>();

    /**
     * t must not be null; a null type simply returns false.
     */
    public boolean is(String t) {
        return t.equals(type);
    }
}
