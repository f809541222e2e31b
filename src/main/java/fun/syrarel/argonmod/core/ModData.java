/*
 * Keeps all moderation state in static in-memory collections and mirrors each one to its own JSON
 * file under an argonmod folder in the world directory. load must run first. It resolves that
 * folder, empties every collection and reads every file. It then migrates old single-skin pet
 * records and, only when punishments.json did not exist, runs the importer and writes punishments
 * and jails. Each mutating method changes its collection and hands a copy to JsonFile.writeAsync,
 * so the files follow memory. The punishment methods share the class lock, while the jail, return,
 * release, IP, watch, settings and pet methods do not take it.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Центральное хранилище: наказания (история), тюрьмы, watchlist, "вернуть
 * позицию", отложенное освобождение и IP-индекс. Всё грузится в память при
 * старте и пишется в argonmod/ в папке мира.
 *
 * Если punishments.json ещё нет — однократно запускается импорт.
 */
public final class ModData {

    /* ---------- модели ---------- */

    public static final class Jail {
        /**
         * Jails are keyed by this name lowercased, so two names that differ only in case replace
         * one another.
         */
        public String name;
        public String dim;
        public double x, y, z;
        public float yaw, pitch;
        public int radius;
        public String createdBy;
        public long createdAt;
    }

    public static final class Watched {
        public String uuid;
        public String name;
        public String reason;
        public String addedBy;
        public String addedSource;
        public long addedAt;
    }

    /** Сохранённая позиция игрока. */
    public static final class SavedPos {
        public String dim;
        public double x, y, z;
        public float yaw, pitch;

        /**
         * Captures the dimension as its resource-location string plus position and rotation, so
         * the whole position serialises as plain JSON in returns.json.
         */
        public static SavedPos of(ServerPlayer p) {
            SavedPos s = new SavedPos();
            s.dim = p.level().dimension().location().toString();
            s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
            s.yaw = p.getYRot(); s.pitch = p.getXRot();
            return s;
        }
    }

    /* ---------- состояние ---------- */

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Alphabet for punishment ids: 32 symbols, without I, O, 0 and 1, so six picks give 32^6 =
     * 1,073,741,824 possible ids.
     */
    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * World data folder; it stays null until load runs, and the save helpers that test it skip
     * writing until then.
     */
    private static java.nio.file.Path dir;

    /**
     * Records are only ever appended here, so the newest sit at the end, which the backward scans
     * in active and activeIpBan rely on.
     */
    private static final List<Punishment> punishments = new ArrayList<>();
    /**
     * Insertion-ordered, so defaultJail's fallback takes the first jail in map order.
     */
    private static final Map<String, Jail> jails = new LinkedHashMap<>();
    private static final Map<String, Watched> watched = new ConcurrentHashMap<>();
    private static final Map<String, SavedPos> returns = new LinkedHashMap<>();
    private static final Map<String, Boolean> pendingRelease = new LinkedHashMap<>();
    private static final Map<String, String> ips = new ConcurrentHashMap<>();
    private static final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Keyed by UUID string, like the watch, return, pending-release and IP maps.
     */
    private static final Map<String, PetState> pets = new ConcurrentHashMap<>();

    /** Лимит питомцев на игрока. */
    public static final int MAX_PETS = 5;

    /** Питомцы игрока: список 3D-моделей + общий флаг. null/пусто = у него нет питомцев. */
    public static final class PetState {
        public List<PetEntry> pets = new ArrayList<>();
        public boolean enabled;
        /** legacy (до мульти-питомцев): одна 3D-модель; мигрируется в pets при load. */
        public String skin;
    }

    /** Один питомец в коллекции. skin = id 3D-модели, name = своё имя. */
    public static final class PetEntry {
        public String skin = "";
        public String name = "";
        public PetEntry() {}
        public PetEntry(String skin, String name) {
            // Null arguments become empty strings, so an entry built here never carries a null
            // skin into removePet's equalsIgnoreCase.
            this.skin = skin == null ? "" : skin; this.name = name == null ? "" : name;
        }
    }

    private ModData() {}

    /* ---------- загрузка ---------- */

    public static void load(net.minecraft.server.MinecraftServer server) {
        // The folder is resolved from the world root on every load, so each world gets its own
        // files.
        dir = server.getWorldPath(LevelResource.ROOT).resolve("argonmod");
        // Everything is cleared before reading, so a second load replaces state instead of merging
        // into it.
        punishments.clear(); jails.clear(); watched.clear();
        returns.clear(); pendingRelease.clear(); ips.clear(); settings.clear(); pets.clear();

        // Checked before any read: the absence of the history file is what marks a world for the
        // one-time import.
        boolean fresh = !dir.resolve("punishments.json").toFile().exists();

        // Each read passes a Gson TypeToken for the generic shape plus an empty immutable default,
        // and the result is copied into the long-lived collection.
        punishments.addAll(JsonFile.read(dir.resolve("punishments.json"),
                new TypeToken<List<Punishment>>() {}.getType(), List.<Punishment>of()));
        jails.putAll(JsonFile.read(dir.resolve("jails.json"),
                new TypeToken<Map<String, Jail>>() {}.getType(), Map.<String, Jail>of()));
        watched.putAll(JsonFile.read(dir.resolve("watch.json"),
                new TypeToken<Map<String, Watched>>() {}.getType(), Map.<String, Watched>of()));
        returns.putAll(JsonFile.read(dir.resolve("returns.json"),
                new TypeToken<Map<String, SavedPos>>() {}.getType(), Map.<String, SavedPos>of()));
        pendingRelease.putAll(JsonFile.read(dir.resolve("pending_release.json"),
                new TypeToken<Map<String, Boolean>>() {}.getType(), Map.<String, Boolean>of()));
        ips.putAll(JsonFile.read(dir.resolve("ips.json"),
                new TypeToken<Map<String, String>>() {}.getType(), Map.<String, String>of()));
        settings.putAll(JsonFile.read(dir.resolve("settings.json"),
                new TypeToken<Map<String, String>>() {}.getType(), Map.<String, String>of()));
        pets.putAll(JsonFile.read(dir.resolve("pets.json"),
                new TypeToken<Map<String, PetState>>() {}.getType(), Map.<String, PetState>of()));
        // Миграция со старого формата (одна skin на игрока → список).
        for (PetState st : pets.values()) {
            // A null list is replaced, so later adds and size checks never fail.
            if (st.pets == null) st.pets = new ArrayList<>();
            // A legacy single skin becomes one unnamed entry and is then cleared; for example
            // {skin:"x"} becomes pets=[{skin:"x",name:""}]. The change stays in memory until the
            // next savePets writes pets.json.
            if (st.skin != null && !st.skin.isBlank()) {
                st.pets.add(new PetEntry(st.skin, ""));
                st.skin = null;
            }
        }

        // Only on a fresh world: punishments and jails are written once after the import, so
        // whatever they hold afterwards reaches disk.
        if (fresh) {
            Importer.run(server);
            savePunishments();
            saveJails();
        }
    }

    /* ---------- наказания ---------- */

    public static synchronized List<Punishment> all() {
        // Immutable snapshot taken under the lock, so callers can iterate while others append.
        return List.copyOf(punishments);
    }

    /**
     * Every append rewrites the whole history file.
     */
    public static synchronized void add(Punishment p) {
        punishments.add(p);
        savePunishments();
    }

    public static synchronized Optional<Punishment> byId(String id) {
        // Ids compare ignoring case, so "ab12cd" finds "AB12CD"; the first match in history order
        // is returned.
        return punishments.stream().filter(p -> p.id.equalsIgnoreCase(id)).findFirst();
    }

    /** Действующее (неистёкшее) наказание типа у игрока — самое свежее. */
    public static synchronized Optional<Punishment> active(UUID uuid, Punishment.Type type) {
        long now = System.currentTimeMillis();
        String u = uuid.toString();
        // Walks from the end so the newest match wins. With an older permanent mute and a newer
        // in-force tempmute, the tempmute is returned; once it expires, the scan goes on and
        // returns the older one if it is still active.
        for (int i = punishments.size() - 1; i >= 0; i--) {
            Punishment p = punishments.get(i);
            if (p.type == type && u.equals(p.targetUuid) && p.inForce(now)) return Optional.of(p);
        }
        return Optional.empty();
    }

    public static synchronized Optional<Punishment> activeIpBan(String ip) {
        long now = System.currentTimeMillis();
        for (int i = punishments.size() - 1; i >= 0; i--) {
            Punishment p = punishments.get(i);
            // Same backward scan as active, but IPBAN records match on their stored ip instead of
            // a target UUID.
            if (p.type == Punishment.Type.IPBAN && ip.equals(p.ip) && p.inForce(now)) return Optional.of(p);
        }
        return Optional.empty();
    }

    public static synchronized List<Punishment> history(UUID uuid) {
        String u = uuid.toString();
        // All records for the target, whether active or not, oldest first.
        return punishments.stream().filter(p -> u.equals(p.targetUuid)).toList();
    }

    /** Активные, но уже просроченные записи. */
    public static synchronized List<Punishment> expiredActive(long now) {
        // Records still flagged active whose expiry has passed; permanent ones with expiresAt 0
        // never appear here.
        return punishments.stream().filter(p -> p.active && p.expired(now)).toList();
    }

    public static synchronized void savePunishments() {
        // Writes a copy of the list, so appends made after this call cannot change what the
        // asynchronous write serialises.
        if (dir != null) JsonFile.writeAsync(dir.resolve("punishments.json"), new ArrayList<>(punishments));
    }

    public static synchronized String newId() {
        while (true) {
            StringBuilder sb = new StringBuilder(6);
            // Draws six characters uniformly with SecureRandom; if the result collides with an
            // existing id, the loop simply draws again.
            for (int i = 0; i < 6; i++) sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            String id = sb.toString();
            if (punishments.stream().noneMatch(p -> id.equals(p.id))) return id;
        }
    }

    /* ---------- тюрьмы ---------- */

    public static Collection<Jail> jails() {
        return List.copyOf(jails.values());
    }

    public static Optional<Jail> jail(String name) {
        if (name == null) return Optional.empty();
        // The name is lowercased with Locale.ROOT to match putJail's keys; a null name yields
        // empty instead of throwing.
        return Optional.ofNullable(jails.get(name.toLowerCase(Locale.ROOT)));
    }

    public static Optional<Jail> defaultJail() {
        // The configured name wins when it names an existing jail; a missing or unknown name falls
        // through.
        Optional<Jail> configured = jail(ModConfig.get().jail.defaultJail);
        if (configured.isPresent()) return configured;
        // Otherwise the first jail in map order is used, or empty when no jails exist.
        return jails.values().stream().findFirst();
    }

    public static void putJail(Jail j) {
        jails.put(j.name.toLowerCase(Locale.ROOT), j);
        saveJails();
    }

    public static boolean removeJail(String name) {
        // Saves only when something was actually removed.
        boolean removed = jails.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (removed) saveJails();
        return removed;
    }

    private static void saveJails() {
        if (dir != null) JsonFile.writeAsync(dir.resolve("jails.json"), new LinkedHashMap<>(jails));
    }

    /* ---------- возврат позиции ---------- */

    public static void setReturn(String uuid, SavedPos pos) {
        // Precondition: load must have run, since dir is used here without a null check.
        returns.put(uuid, pos);
        JsonFile.writeAsync(dir.resolve("returns.json"), new LinkedHashMap<>(returns));
    }

    public static SavedPos takeReturn(String uuid) {
        // Removes and returns the saved position, or null when there is none; the file is
        // rewritten either way.
        SavedPos pos = returns.remove(uuid);
        JsonFile.writeAsync(dir.resolve("returns.json"), new LinkedHashMap<>(returns));
        return pos;
    }

    public static boolean hasReturn(String uuid) {
        return returns.containsKey(uuid);
    }

    /* ---------- отложенное освобождение ---------- */

    public static void setPendingRelease(String uuid, boolean pending) {
        // Only true is ever stored and false deletes the key, so isPendingRelease is a plain
        // presence check.
        if (pending) pendingRelease.put(uuid, true);
        else pendingRelease.remove(uuid);
        JsonFile.writeAsync(dir.resolve("pending_release.json"), new LinkedHashMap<>(pendingRelease));
    }

    public static boolean isPendingRelease(String uuid) {
        return pendingRelease.containsKey(uuid);
    }

    /* ---------- IP-индекс ---------- */

    public static void setIp(UUID uuid, String ip) {
        // Map.put returns the previous IP, so the file is rewritten only when the address is new
        // or changed, and a repeat login from the same IP costs no write. A null ip skips the put
        // entirely.
        if (ip != null && !ip.equals(ips.put(uuid.toString(), ip)) && dir != null) {
            JsonFile.writeAsync(dir.resolve("ips.json"), new LinkedHashMap<>(ips));
        }
    }

    public static Optional<String> ip(UUID uuid) {
        return Optional.ofNullable(ips.get(uuid.toString()));
    }

    /** Аккаунты, у которых (по нашему индексу) тот же IP. */
    public static List<UUID> accountsByIp(String ip) {
        // Linear scan over every indexed account; each matching key is parsed back into a UUID.
        return ips.entrySet().stream()
                .filter(e -> ip.equals(e.getValue()))
                .map(e -> UUID.fromString(e.getKey())).toList();
    }

    /* ---------- watchlist ---------- */

    public static boolean isWatched(UUID uuid) {
        // The isEmpty test short-circuits before the UUID is converted to a string.
        return !watched.isEmpty() && watched.containsKey(uuid.toString());
    }

    public static Optional<Watched> watched(UUID uuid) {
        return Optional.ofNullable(watched.get(uuid.toString()));
    }

    public static Collection<Watched> watchedAll() {
        return List.copyOf(watched.values());
    }

    public static void putWatched(Watched w) {
        // Keyed by the entry's own uuid field, so a second entry for the same player replaces the
        // first.
        watched.put(w.uuid, w);
        saveWatch();
    }

    public static Watched removeWatched(UUID uuid) {
        // Returns the removed entry or null; the file is rewritten only on an actual removal.
        Watched w = watched.remove(uuid.toString());
        if (w != null) saveWatch();
        return w;
    }

    private static void saveWatch() {
        if (dir != null) JsonFile.writeAsync(dir.resolve("watch.json"), new LinkedHashMap<>(watched));
    }

    /* ---------- настройки мода (settings.json) ---------- */

    public static String setting(String key, String fallback) {
        return settings.getOrDefault(key, fallback);
    }

    public static boolean settingBool(String key, boolean fallback) {
        String v = settings.get(key);
        // Boolean.parseBoolean accepts only "true" in any case; any other stored text, such as
        // "yes", reads as false rather than as the fallback.
        return v == null ? fallback : Boolean.parseBoolean(v);
    }

    public static int settingInt(String key, int fallback) {
        String v = settings.get(key);
        if (v == null) return fallback;
        // A stored value that is not an integer, such as "ten", yields the fallback.
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return fallback; }
    }

    public static void setSetting(String key, String value) {
        // Every change rewrites the whole settings file.
        settings.put(key, value);
        if (dir != null) JsonFile.writeAsync(dir.resolve("settings.json"), new LinkedHashMap<>(settings));
    }

    public static Map<String, String> settingsAll() {
        return Map.copyOf(settings);
    }

    /* ---------- питомцы (pets.json) ---------- */

    public static PetState petState(UUID uuid) {
        return pets.get(uuid.toString());
    }

    /** Добавить питомца. false, если skin пуст или лимит MAX_PETS уже достигнут. */
    public static boolean addPet(UUID uuid, String skin, String name) {
        if (skin == null || skin.isBlank()) return false;
        // The player's state is created on the first add.
        PetState st = pets.computeIfAbsent(uuid.toString(), k -> new PetState());
        if (st.pets == null) st.pets = new ArrayList<>();
        // Checked before adding: with five entries, the sixth call returns false and nothing is
        // saved.
        if (st.pets.size() >= MAX_PETS) return false;
        st.pets.add(new PetEntry(skin, name));
        // Each successful add turns display back on, even if the player had switched it off.
        st.enabled = true;
        savePets();
        return true;
    }

    /** Убрать одного питомца по id 3D-модели. true, если удалили. */
    public static boolean removePet(UUID uuid, String skin) {
        PetState st = pets.get(uuid.toString());
        if (st == null || st.pets == null) return false;
        boolean removed = false;
        java.util.Iterator<PetEntry> it = st.pets.iterator();
        while (it.hasNext()) {
            // Only the first entry whose skin matches, ignoring case, is removed, even if
            // duplicates exist.
            if (it.next().skin.equalsIgnoreCase(skin)) { it.remove(); removed = true; break; }
        }
        if (removed) {
            // When the last pet goes, the whole state is dropped along with its enabled flag, and
            // petState then returns null for that player.
            if (st.pets.isEmpty()) pets.remove(uuid.toString());
            savePets();
        }
        return removed;
    }

    /** Убрать ВСЕХ питомцев разом. */
    public static void clearPets(UUID uuid) {
        // Saves only when the player had a state.
        if (pets.remove(uuid.toString()) != null) savePets();
    }

    /** Включить/выключить показ всех его питомцев (на записи не влияет). */
    public static void setPetsEnabled(UUID uuid, boolean enabled) {
        PetState st = pets.get(uuid.toString());
        // A player with no state is left untouched and nothing is saved.
        if (st != null) { st.enabled = enabled; savePets(); }
    }

    public static Map<String, PetState> petsAll() {
        return Map.copyOf(pets);
    }

    private static void savePets() {
        if (dir != null) JsonFile.writeAsync(dir.resolve("pets.json"), new LinkedHashMap<>(pets));
    }

    /* ---------- для импорта ---------- */

    static void addRaw(Punishment p) {
        // Unlike add and putJail, neither raw adder saves; load writes both files itself after the
        // import.
        punishments.add(p);
    }

    static void putJailRaw(Jail j) {
        jails.put(j.name.toLowerCase(Locale.ROOT), j);
    }
}
