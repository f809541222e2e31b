/*
 * Keeps two per-player profiles, survival and creative, each with its own inventory, experience
 * and last map position, and swaps between them when the game mode changes. onModeChange, onLogin,
 * onLogout, onDeath, onRespawn and tick are entry points that share one cached State per UUID; the
 * cache is filled lazily from a compressed NBT file and written back after each change. The login
 * and logout paths return a player left in creative back to survival, and tick keeps the staff
 * item in hotbar slot 0 and adjusts the permission level the client is told.
 */
package fun.syrarel.argonmod.core;

import fun.syrarel.argonmod.util.Texts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Два раздельных профиля для стаффа: <b>выживание</b> и <b>создание</b>.
 *
 * <p>Каждый профиль хранит свой инвентарь и опыт, а также свою последнюю
 * точку на карте. Смена режима игры сохраняет текущий профиль и загружает
 * другой. Состояние хранится в {@code config/argonmod/modes/<uuid>.dat}.</p>
 */
public final class StaffModes {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");

    public static final String SURVIVAL = "survival";
    public static final String CREATIVE = "creative";

    /** Позиция режима — куда вернуть игрока. */
    private static final class Origin {
        /**
         * The dimension is kept as the text of its resource location and is parsed back only when
         * teleporting.
         */
        String dim;
        double x, y, z;
        float yRot, xRot;
    }

    /**
     * current names the active profile; the inactive profile's snapshot is kept in survival or
     * creative, and returnPending means the player still has to be moved to survivalPos at the
     * next login.
     */
    private static final class State {
        String current = SURVIVAL;
        CompoundTag survival;
        CompoundTag creative;
        Origin survivalPos;
        Origin creativePos;
        boolean returnPending;
    }

    /** Кэш состояний в памяти: диск читается один раз до выхода игрока. */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** Игроки, чей режим игры сейчас меняет сам мод. */
    private static final Set<UUID> BYPASS = ConcurrentHashMap.newKeySet();

    /** Выданные режимы (sandbox) — берутся однократно. */
    private static final Map<UUID, Boolean> GRANTS = new ConcurrentHashMap<>();

    /**
     * Set after the first failed lookup so that a missing staff item, which is looked up on every
     * tick, is not logged again.
     */
    private static boolean warnedItem;

    private StaffModes() {
    }

    private static Path file(UUID uuid) {
        // The relative path is resolved against the server's working directory.
        return Path.of("config", "argonmod", "modes", uuid + ".dat");
    }

    private static State state(UUID uuid) {
        // computeIfAbsent reads the file only on the first access for a UUID; later calls get the
        // same mutable State until onLogout removes it.
        return STATES.computeIfAbsent(uuid, StaffModes::read);
    }

    private static State read(UUID uuid) {
        State s = new State();
        Path path = file(uuid);
        // With no file the player starts in the survival profile with no snapshots and no
        // positions.
        if (!Files.exists(path)) {
            return s;
        }
        try {
            CompoundTag t = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            // Any value other than "creative", including a missing tag, maps to SURVIVAL.
            s.current = CREATIVE.equals(t.getString("current")) ? CREATIVE : SURVIVAL;
            if (t.contains("survival", Tag.TAG_COMPOUND)) {
                s.survival = t.getCompound("survival");
            }
            if (t.contains("creative", Tag.TAG_COMPOUND)) {
                s.creative = t.getCompound("creative");
            }
            // When survivalPos is absent, a compound stored under "origin" is used as the survival
            // position instead.
            s.survivalPos = readPos(t.contains("survivalPos", Tag.TAG_COMPOUND)
                ? t.getCompound("survivalPos")
                : t.contains("origin", Tag.TAG_COMPOUND) ? t.getCompound("origin") : null);
            s.creativePos = readPos(t.contains("creativePos", Tag.TAG_COMPOUND)
                ? t.getCompound("creativePos") : null);
            s.returnPending = t.getBoolean("returnPending");
        } catch (IOException | RuntimeException e) {
            // Fields already copied before the failure stay set in the returned State; the
            // unreadable file is moved aside under a timestamped name so the next write starts a
            // fresh file.
            LOGGER.error("[ArgonMod] Режимы: не удалось прочитать {} — файл сохранён как .broken", path, e);
            try {
                Files.move(path, path.resolveSibling(uuid + ".dat.broken-" + System.currentTimeMillis()));
            } catch (IOException ignored) {
            }
        }
        return s;
    }

    @Nullable
    private static Origin readPos(@Nullable CompoundTag o) {
        // A missing tag reads as an empty string, so a position without a dimension counts as no
        // position at all.
        if (o == null || o.getString("dim").isEmpty()) {
            return null;
        }
        Origin p = new Origin();
        p.dim = o.getString("dim");
        p.x = o.getDouble("x");
        p.y = o.getDouble("y");
        p.z = o.getDouble("z");
        p.yRot = o.getFloat("yRot");
        p.xRot = o.getFloat("xRot");
        return p;
    }

    private static CompoundTag writePos(Origin p) {
        CompoundTag o = new CompoundTag();
        o.putString("dim", p.dim);
        o.putDouble("x", p.x);
        o.putDouble("y", p.y);
        o.putDouble("z", p.z);
        o.putFloat("yRot", p.yRot);
        o.putFloat("xRot", p.xRot);
        return o;
    }

    private static void write(UUID uuid, State s) {
        CompoundTag t = new CompoundTag();
        t.putString("current", s.current);
        if (s.survival != null) {
            t.put("survival", s.survival);
        }
        if (s.creative != null) {
            t.put("creative", s.creative);
        }
        if (s.survivalPos != null) {
            t.put("survivalPos", writePos(s.survivalPos));
        }
        if (s.creativePos != null) {
            t.put("creativePos", writePos(s.creativePos));
        }
        // The data is written to a temporary file and then moved over the real one, so the .dat
        // file is replaced only after a complete write succeeds; on failure the in-memory State is
        // still kept.
        t.putBoolean("returnPending", s.returnPending);
        Path path = file(uuid);
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(uuid + ".dat.tmp");
            NbtIo.writeCompressed(t, tmp);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("[ArgonMod] Режимы: не удалось сохранить {}", path, e);
        }
    }

    // === условия ===

    public static boolean enabled() {
        return ModConfig.get().modes.enabled;
    }

    /** Игрок в творческом режиме игры и в творческом профиле. */
    public static boolean sandbox(ServerPlayer p) {
        // True only when all three hold: the feature is on, the player is in creative mode, and
        // the creative profile is active.
        return enabled() && p.isCreative() && CREATIVE.equals(state(p.getUUID()).current);
    }

    /** OP или право {@code argonmod.mode.bypass}. */
    public static boolean hasBypass(ServerPlayer p) {
        // Permission level 2 is the server's operator level for game-mode commands; either
        // condition is enough.
        return p.hasPermissions(2) || Perms.has(p, Perms.MODE_BYPASS);
    }

    /**
     * Активен ли творческий профиль инвентаря.
     */
    public static boolean inCreativeProfile(ServerPlayer p) {
        return CREATIVE.equals(state(p.getUUID()).current);
    }

    // === выданные режимы ===

    public static void grant(UUID uuid, boolean sandbox) {
        // Only one grant per player is kept; a new call overwrites the previous value.
        GRANTS.put(uuid, sandbox);
    }

    /**
     * Map.remove returns null when nothing was granted, and a second call returns null because the
     * first call consumed the grant.
     */
    public static Boolean takeGrant(UUID uuid) {
        return GRANTS.remove(uuid);
    }

    public static boolean bypassing(ServerPlayer p) {
        // True only while setMode is inside setGameMode for this player.
        return BYPASS.contains(p.getUUID());
    }

    // === снимок содержимого игрока (инвентарь + опыт) ===

    private static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        // The inventory list is stored together with all three experience fields so that load can
        // restore the level, the bar progress and the total together.
        t.put("inv", p.getInventory().save(new ListTag()));
        t.putInt("level", p.experienceLevel);
        t.putFloat("progress", p.experienceProgress);
        t.putInt("total", p.totalExperience);
        return t;
    }

    private static void load(ServerPlayer p, @Nullable CompoundTag t) {
        // The cursor stack and the inventory are cleared first, so slots missing from the saved
        // list end up empty and nothing from the previous profile stays behind.
        p.containerMenu.setCarried(ItemStack.EMPTY);
        p.getInventory().clearContent();
        if (t != null) {
            p.getInventory().load(t.getList("inv", Tag.TAG_COMPOUND));
            p.experienceLevel = t.getInt("level");
            p.experienceProgress = t.getFloat("progress");
            p.totalExperience = t.getInt("total");
        } else {
            p.experienceLevel = 0;
            p.experienceProgress = 0;
            p.totalExperience = 0;
        }
        // The experience packet and the full menu broadcast make the client show the replaced
        // values straight away.
        p.connection.send(new ClientboundSetExperiencePacket(p.experienceProgress, p.totalExperience, p.experienceLevel));
        p.inventoryMenu.broadcastFullState();
    }

    /**
     * Сохранить текущий инвентарь в «свой» профиль и загрузить другой. Здоровье,
     * голод, эффекты профилю не принадлежат.
     */
    private static void swap(ServerPlayer p, State s, String target) {
        // Closing any open container first leaves the player on the inventory menu, so the carried
        // stack cleared next belongs to that menu.
        if (p.containerMenu != p.inventoryMenu) {
            p.closeContainer();
        }
        p.containerMenu.setCarried(ItemStack.EMPTY); // ничего не переедет как дюп
        if (CREATIVE.equals(target)) {
            // The survival snapshot is taken fresh on every switch into creative, overwriting any
            // earlier one.
            s.survival = snapshot(p);
            load(p, s.creative); // null — чистый старт в режиме создания
            s.current = CREATIVE;
            ensureStaffItem(p);
        } else {
            if (s.survival == null) {
                // Без сохранённого инвентаря выживания загрузка стёрла бы текущий инвентарь — оставляем как есть.
                LOGGER.warn("[ArgonMod] Режимы: у {} нет сохранённого инвентаря выживания — "
                    + "инвентарь не тронут", p.getGameProfile().getName());
                s.current = SURVIVAL;
                return;
            }
            // The creative snapshot is saved only when there is a survival snapshot to load;
            // otherwise the live inventory stays as it is.
            s.creative = snapshot(p);
            load(p, s.survival);
            s.survival = null; // одноразовый снимок
            s.current = SURVIVAL;
        }
    }

    // === предмет стаффа ===

    private static Item staffItem() {
        // tryParse returns null for a malformed id and getOptional is empty for an unknown one;
        // both cases give a null item.
        ResourceLocation id = ResourceLocation.tryParse(ModConfig.get().modes.staffItem);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null && !warnedItem) {
            warnedItem = true;
            LOGGER.warn("[ArgonMod] Режимы: предмета {} нет на сервере — "
                + "слот 1 творческого инвентаря не заполняется", ModConfig.get().modes.staffItem);
        }
        return item;
    }

    /**
     * Предмет стаффа встаёт в 1-й слот творческого инвентаря (хотбар-0) и пинится
     * {@link #tick}.
     */
    public static void ensureStaffItem(ServerPlayer p) {
        Item item = staffItem();
        if (item == null) {
            return;
        }
        Inventory inv = p.getInventory();
        ItemStack first = inv.getItem(0);
        // Cases: slot 0 already holds the item, so nothing changes; the item is in slot 5, so
        // slots 0 and 5 trade places; the item is nowhere, so the slot 0 stack moves to a free
        // slot and a new single item goes into slot 0.
        if (first.is(item)) {
            return;
        }
        // The search covers the main item list from slot 1 upward and does not check armour or the
        // offhand.
        for (int i = 1; i < inv.items.size(); i++) {
            if (inv.getItem(i).is(item)) {
                inv.setItem(0, inv.getItem(i));
                inv.setItem(i, first);
                return;
            }
        }
        if (!first.isEmpty()) {
            int free = inv.getFreeSlot();
            // getFreeSlot returns -1 when nothing is free; slot 0 then keeps its item until a later
            // tick finds room. Slot 0 is occupied here, so a found slot is always above 0.
            if (free < 0) return;
            inv.setItem(free, first);
        }
        // When slot 0 was empty the new item goes straight in without looking for a free slot.
        inv.setItem(0, new ItemStack(item));
    }

    // === точки на карте ===

    private static Origin originOf(ServerPlayer p) {
        Origin o = new Origin();
        // The dimension is stored as a string so it can be written to NBT and matched by name in
        // onLogout.
        o.dim = p.level().dimension().location().toString();
        o.x = p.getX();
        o.y = p.getY();
        o.z = p.getZ();
        o.yRot = p.getYRot();
        o.xRot = p.getXRot();
        return o;
    }

    private static boolean isSurvivalLike(GameType t) {
        return t == GameType.SURVIVAL || t == GameType.ADVENTURE;
    }

    /** Смена режима — сохранить позицию прежнего и подняться в запомненной для нового. */
    public static void onModeChange(ServerPlayer p, GameType from, GameType to) {
        State s = state(p.getUUID());
        // Only CREATIVE maps to the creative profile; survival, adventure and spectator all use
        // the survival profile, so going from creative to spectator also swaps back.
        String target = to == GameType.CREATIVE ? CREATIVE : SURVIVAL;

        // The position is recorded for the mode being left before any swap or teleport moves the
        // player; leaving spectator records nothing.
        if (from == GameType.CREATIVE) {
            s.creativePos = originOf(p);
        } else if (isSurvivalLike(from)) {
            s.survivalPos = originOf(p);
        }

        if (!s.current.equals(target)) {
            swap(p, s, target);
        }

        // Спектатора не телепортируем.
        if (to != GameType.SPECTATOR && ModConfig.get().modes.separateCoordinates) {
            // Adventure and survival both go to survivalPos. If the dimension cannot be resolved,
            // the false result is ignored and the player stays where they are.
            Origin dest = to == GameType.CREATIVE ? s.creativePos : s.survivalPos;
            if (dest != null) {
                teleportToOrigin(p, dest);
            }
        }

        // Reaching survival or adventure here completes any return that was put off at logout.
        if (isSurvivalLike(to)) {
            s.returnPending = false;
        }
        write(p.getUUID(), s);
        LOGGER.info("[ArgonMod] Режим {}: {} → {} (инвентарь: {})",
            p.getGameProfile().getName(), from.getName(), to.getName(), s.current);
    }

    /** Телепорт в сохранённое измерение. @return false, если его нет на сервере. */
    private static boolean teleportToOrigin(ServerPlayer p, Origin o) {
        MinecraftServer server = p.server;
        ResourceLocation id = ResourceLocation.tryParse(o.dim);
        // Gives false when the stored dimension text does not parse or no such level is loaded on
        // this server.
        ServerLevel level = id == null ? null
            : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            return false;
        }
        p.teleportTo(level, o.x, o.y, o.z, o.yRot, o.xRot);
        return true;
    }

    /**
     * Сменить режим игры, помечая смену как внутреннюю ({@link #bypassing}).
     */
    private static void setMode(ServerPlayer p, GameType type) {
        // The flag is removed in finally, so an exception from setGameMode cannot leave it set.
        BYPASS.add(p.getUUID());
        try {
            p.setGameMode(type);
        } finally {
            BYPASS.remove(p.getUUID());
        }
    }

    // === вход / выход ===

    /** После сбоя вернуть игрока из творческого профиля в выживание и на его точку. */
    public static void onLogin(ServerPlayer p) {
        if (!enabled()) {
            return;
        }
        State s = state(p.getUUID());
        boolean changed = false;
        // A creative profile still active at login means the previous session did not reach the
        // return logic in onLogout, so the survival profile and mode are restored here.
        if (CREATIVE.equals(s.current)) {
            swap(p, s, SURVIVAL);
            setMode(p, GameType.SURVIVAL);
            changed = true;
            LOGGER.warn("[ArgonMod] Режимы: {} вошёл с творческим инвентарём после сбоя — "
                + "инвентарь выживания восстановлен", p.getGameProfile().getName());
        }
        // The player is teleported when the logout handler left a return pending or when the
        // profile was just swapped back here.
        if (s.survivalPos != null && (s.returnPending || changed)) {
            if (!teleportToOrigin(p, s.survivalPos)) {
                LOGGER.warn("[ArgonMod] Режимы: не удалось вернуть {} — измерения {} нет",
                    p.getGameProfile().getName(), s.survivalPos.dim);
            }
            // The pending flag is cleared even when the dimension is missing, so the return is not
            // retried at later logins.
            s.returnPending = false;
            changed = true;
        }
        if (changed) {
            write(p.getUUID(), s);
            p.sendSystemMessage(Texts.info(
                "Режим возвращён в выживание: инвентарь и место восстановлены."));
        }
    }

    /**
     * При выходе вернуть игрока в выживание, если включено {@code returnOnLogout}.
     */
    public static void onLogout(ServerPlayer p) {
        if (!enabled()) {
            return;
        }
        State s = state(p.getUUID());
        GameType current = p.gameMode.getGameModeForPlayer();
        // Example: a player in spectator with the survival profile active is still special,
        // because spectator is not survival-like, and is set to survival mode without any swap.
        boolean inSpecial = CREATIVE.equals(s.current) || !isSurvivalLike(current);
        if (inSpecial && ModConfig.get().modes.returnOnLogout) {
            if (current == GameType.CREATIVE) {
                s.creativePos = originOf(p);
            }
            if (CREATIVE.equals(s.current)) {
                swap(p, s, SURVIVAL);
            }
            setMode(p, GameType.SURVIVAL);
            // В другом измерении — вернём при следующем входе.
            if (s.survivalPos != null) {
                if (s.survivalPos.dim.equals(p.level().dimension().location().toString())) {
                    p.moveTo(s.survivalPos.x, s.survivalPos.y, s.survivalPos.z,
                        s.survivalPos.yRot, s.survivalPos.xRot);
                    s.returnPending = false;
                } else {
                    s.returnPending = true;
                }
            }
            write(p.getUUID(), s);
            LOGGER.info("[ArgonMod] Режимы: {} вышел — возвращён в выживание",
                p.getGameProfile().getName());
        }
        // Dropping the cache entry makes the next login read the saved file again; when the
        // feature is disabled the method returns before this line.
        STATES.remove(p.getUUID());
    }

    /** Вернуть всех онлайн-игроков при остановке сервера. */
    public static void onServerStopping(MinecraftServer server) {
        // The loop runs over a copy of the player list, and each player's failure is caught so the
        // remaining players are still processed.
        for (ServerPlayer p : new HashSet<>(server.getPlayerList().getPlayers())) {
            try {
                onLogout(p);
            } catch (RuntimeException e) {
                LOGGER.error("[ArgonMod] Режимы: не удалось вернуть {} в выживание при остановке",
                    p.getGameProfile().getName(), e);
            }
        }
    }

    // === смерть ===

    public static void onDeath(ServerPlayer p) {
        if (!sandbox(p)) {
            return;
        }
        State s = state(p.getUUID());
        // The snapshot is taken before clearing so the creative profile keeps its items; clearing
        // the live inventory and experience then leaves none of them on the player.
        s.creative = snapshot(p); // снимок до очистки

        p.getInventory().clearContent();
        p.experienceLevel = 0;
        p.experienceProgress = 0;
        p.totalExperience = 0;
        write(p.getUUID(), s);
    }

    public static void onRespawn(ServerPlayer p) {
        State s = state(p.getUUID());
        // The creative snapshot is restored only when the creative profile is active and the
        // player respawned in creative mode.
        if (CREATIVE.equals(s.current) && p.isCreative()) {
            load(p, s.creative);
            ensureStaffItem(p);
        }
    }

    // === уровень прав на клиенте ===

    /**
     * Игроки, которым клиенту сообщён уровень прав 2 (статус 26). Когда показ
     * снимается, клиенту отправляется настоящий уровень (статус 24 + уровень).
     */
    private static final Set<UUID> FAKE_LEVEL = ConcurrentHashMap.newKeySet();

    private static void syncClientLevels(MinecraftServer server) {
        // Status 26 is sent again on every call while it applies. When it stops applying, the real
        // level is sent as 24 plus that level, capped at 4, so level 0 sends 24 and level 4 or
        // higher sends 28.
        boolean on = enabled() && ModConfig.get().modes.clientPermissionLevel;
        for (ServerPlayer p : new HashSet<>(server.getPlayerList().getPlayers())) {
            int real = server.getProfilePermissions(p.getGameProfile());
            // Real operators with level 2 or higher are never given the shown level, and for them
            // nothing is sent unless they were in FAKE_LEVEL before.
            boolean show = on && real < 2
                && (Perms.has(p, "argonmod.mode.creative")
                || Perms.has(p, "argonmod.mode.spectator")
                || Perms.has(p, "argonmod.mode.give"));
            if (show) {
                FAKE_LEVEL.add(p.getUUID());
                p.connection.send(new ClientboundEntityEventPacket(p, (byte) 26));
            } else if (FAKE_LEVEL.remove(p.getUUID())) {
                p.connection.send(new ClientboundEntityEventPacket(p, (byte) (24 + Math.min(real, 4))));
            }
        }
    }

    // === тик ===

    public static void tick(MinecraftServer server) {
        try {
            // A failure here is only logged, so it cannot stop the staff item pinning below.
            syncClientLevels(server);
        } catch (RuntimeException e) {
            LOGGER.warn("[ArgonMod] Режимы: не удалось обновить уровень прав клиента", e);
        }
        if (!enabled() || !ModConfig.get().modes.pinStaffItem) {
            return;
        }
        // Pinning runs on every tick for each player for whom sandbox holds, so the item returns
        // to slot 0 whenever it is moved or removed.
        Set<ServerPlayer> targets = new HashSet<>(server.getPlayerList().getPlayers());
        for (ServerPlayer p : targets) {
            if (sandbox(p)) {
                ensureStaffItem(p);
            }
        }
    }
}
