/*
 * Takes items whose registry id matches exact ids or "*" patterns out of a player's inventory and
 * keeps them in a per-UUID compressed NBT file until they are restored. strip appends newly taken
 * stacks to whatever the file already holds, using read and then write. restore reads every stored
 * stack, hands it back or drops it, and deletes the file. Writes go to a temporary file that is
 * atomically moved into place. A file that cannot be read is renamed aside with a ".broken-"
 * timestamp suffix and treated as empty.
 */
package fun.syrarel.argonmod.event;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Снимает с игрока предметы по шаблонам id и хранит их в файле до возврата. */
public final class EventGear {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /**
     * A relative path, resolved against the server's working directory.
     */
    private static final Path DIR = Path.of("config", "argonmod", "event_gear");

    private EventGear() {}

    private static Path file(UUID uuid) {
        return DIR.resolve(uuid + ".dat");
    }

    public static boolean has(UUID uuid) {
        // Only checks that the file exists; its contents may still be unreadable.
        return Files.exists(file(uuid));
    }

    /** Совпадение id предмета с паттернами: точное или по шаблону с «*» ("minecraft:*"). */
    static boolean matches(String id, List<String> patterns) {
        // The first matching pattern wins. Null or blank entries are skipped.
        for (String pattern : patterns) {
            if (pattern == null || pattern.isBlank()) continue;
            if (pattern.indexOf('*') < 0) {
                // Only the pattern is trimmed; the id is compared as given.
                if (id.equals(pattern.trim())) return true;
                continue;
            }
            StringBuilder regex = new StringBuilder();
            // A limit of -1 keeps trailing empty parts. Example: "minecraft:*" splits into
            // "minecraft:" and "", giving \Qminecraft:\E.*\Q\E.* before the tail is cut.
            for (String part : pattern.trim().split("\\*", -1))
                regex.append(Pattern.quote(part)).append(".*");
            regex.setLength(regex.length() - 2); // убираем лишний хвостовой ".*"
            // String.matches needs the whole id to match, so "*_sword" matches
            // "minecraft:iron_sword" but not "minecraft:iron_swords".
            if (id.matches(regex.toString())) return true;
        }
        return false;
    }

    /** Снимает из инвентаря предметы с id из списка (паттерны с «*»), сохраняя в файл. Возвращает число снятых. */
    public static int strip(ServerPlayer player, List<String> patterns) {
        Inventory inv = player.getInventory();
        ListTag taken = new ListTag();
        // Covers every slot the inventory reports, which in vanilla includes armor and offhand.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            if (matches(id, patterns)) {
                CompoundTag entry = new CompoundTag();
                // Each stack is wrapped under "stack" and encoded with the player's registry
                // access, so its components survive.
                entry.put("stack", stack.save(player.registryAccess()));
                taken.add(entry);
                // The slot is emptied at once; until the write succeeds, the stack exists only in
                // taken.
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // With no match, the file is neither read nor written.
        if (taken.isEmpty()) return 0;
        // Дописываем к уже отложенным вещам: всё вернёт одна restore().
        ListTag all = read(player.getUUID());
        all.addAll(taken);
        try {
            write(player.getUUID(), all);
        } catch (IOException e) {
            LOGGER.error("[ArgonMod] Не удалось сохранить снятые вещи {}: {}",
                    player.getGameProfile().getName(), e.getMessage());
            // Запись не удалась — возвращаем снятые вещи игроку.
            for (Tag t : taken)
                ItemStack.parse(player.registryAccess(), ((CompoundTag) t).get("stack"))
                        .ifPresent(st -> {
                            // A stack that does not fit back into the inventory is dropped at the
                            // player instead.
                            if (!inv.add(st)) player.drop(st, false);
                        });
            // Returns 0 because the items were handed back, even though the slots may have
            // changed.
            return 0;
        }
        LOGGER.info("[ArgonMod] Ивент: у {} снято предметов: {}",
                player.getGameProfile().getName(), taken.size());
        return taken.size();
    }

    /** Возвращает отложенные вещи, файл удаляется в конце.
     *  Кладёт в инвентарь, что влезет, остальное выбрасывает рядом. Возвращает число возвращённых. */
    public static int restore(ServerPlayer player) {
        // A missing or broken file yields an empty list, so there is nothing to return.
        ListTag all = read(player.getUUID());
        if (all.isEmpty()) return 0;
        int n = 0;
        for (Tag t : all) {
            ItemStack stack = ItemStack.parse(player.registryAccess(), ((CompoundTag) t).get("stack"))
                    .orElse(ItemStack.EMPTY);
            // Entries that fail to parse are skipped and not counted.
            if (stack.isEmpty()) continue;
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            // n counts stacks, not items: two stacks of 64 give 2.
            n++;
        }
        try {
            // The file is deleted only after every stack has been handed out. If deletion fails,
            // has() keeps reporting true.
            Files.deleteIfExists(file(player.getUUID()));
        } catch (IOException e) {
            LOGGER.warn("[ArgonMod] Не удалось удалить файл вещей ивента {}: {}",
                    player.getUUID(), e.getMessage());
        }
        LOGGER.info("[ArgonMod] Ивент: игроку {} возвращено предметов: {}",
                player.getGameProfile().getName(), n);
        return n;
    }

    private static ListTag read(UUID uuid) {
        Path path = file(uuid);
        if (!Files.exists(path)) return new ListTag();
        try {
            // A missing "items" key gives an empty list rather than an error.
            return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap())
                    .getList("items", Tag.TAG_COMPOUND);
        } catch (Exception e) {
            try {
                // The millisecond suffix keeps separate broken copies apart. After the move, later
                // reads see no file.
                Files.move(path, path.resolveSibling(uuid + ".dat.broken-" + System.currentTimeMillis()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            LOGGER.error("[ArgonMod] Файл вещей ивента {} повреждён и отложен: {}", uuid, e.getMessage());
            return new ListTag();
        }
    }

    private static void write(UUID uuid, ListTag items) throws IOException {
        Files.createDirectories(DIR);
        CompoundTag root = new CompoundTag();
        root.put("items", items);
        // Writing to a temporary file first means a failed write leaves the previous file intact
        // until the atomic move replaces it.
        Path tmp = DIR.resolve(uuid + ".dat.tmp");
        NbtIo.writeCompressed(root, tmp);
        Files.move(tmp, file(uuid), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
