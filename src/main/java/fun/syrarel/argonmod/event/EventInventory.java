package fun.syrarel.argonmod.event;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Переключает инвентарь игрока на время ивента: оригинал во временный файл, в инвентаре — набор. */
public final class EventInventory {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /**
     * A relative path, with one file per player UUID. This file is the only record of the original
     * inventory.
     */
    private static final Path DIR = Path.of("config", "argonmod", "event_inv");

    private EventInventory() {}

    private static Path file(UUID uuid) {
        return DIR.resolve(uuid + ".dat");
    }

    /** Есть ли активный подмен инвентаря (файл с оригиналом существует). */
    public static boolean swapped(UUID uuid) {
        return Files.exists(file(uuid));
    }

    /** Сохраняет оригинал (инвентарь + опыт) во временный файл и выдаёт набор.
     *  Возвращает false при ошибке записи — тогда инвентарь НЕ трогаем,
     *  чтобы не потерять вещи. */
    public static boolean enter(ServerPlayer p, ListTag kit) {
        // If a swap is already active, the saved original is kept and only the kit is reissued.
        // Otherwise the kit would overwrite the original.
        if (!swapped(p.getUUID())) {
            // Closing first hands the cursor stack and the crafting grid back to the inventory, so
            // they are saved with it.
            p.closeContainer();
            CompoundTag t = new CompoundTag();
            t.put("inv", p.getInventory().save(new ListTag()));
            t.putInt("level", p.experienceLevel);
            t.putFloat("progress", p.experienceProgress);
            t.putInt("total", p.totalExperience);
            try {
                Files.createDirectories(DIR);
                Path tmp = DIR.resolve(p.getUUID() + ".dat.tmp");
                NbtIo.writeCompressed(t, tmp);
                // Written to .tmp and then moved atomically, so a failed write never leaves a
                // partial original file behind.
                Files.move(tmp, file(p.getUUID()), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                LOGGER.error("[ArgonMod] Не удалось сохранить инвентарь {} перед ивентом: {}",
                        p.getGameProfile().getName(), e.getMessage());
                return false; // свопа не происходит — оригинал цел
            }
        }
        apply(p, kit, null);
        return true;
    }

    /** Докладывает стаки к уже отложенному инвентарю — вернутся одним скопом в leave().
     *  Без активного свопа или с пустым списком — no-op. Возвращает false, если сохранить не удалось. */
    public static boolean addExtras(ServerPlayer p, List<ItemStack> stacks) {
        Path path = file(p.getUUID());
        // Does nothing without an active swap or when there are no stacks to add.
        if (!Files.exists(path) || stacks.isEmpty()) return true;
        try {
            CompoundTag t = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            // If there are no extras yet, an empty list is created, so it is put back into the tag
            // explicitly below.
            ListTag extras = t.getList("extras", Tag.TAG_COMPOUND);
            for (ItemStack stack : stacks) {
                CompoundTag entry = new CompoundTag();
                entry.put("stack", stack.save(p.registryAccess()));
                extras.add(entry);
            }
            t.put("extras", extras);
            Path tmp = DIR.resolve(p.getUUID() + ".dat.tmp");
            NbtIo.writeCompressed(t, tmp);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Не удалось сохранить дополнительные предметы {}: {}",
                    p.getGameProfile().getName(), e.getMessage());
            return false;
        }
    }

    /** Заменяет текущий инвентарь набором (опыт обнуляется), не трогая файл оригинала. */
    public static void giveKit(ServerPlayer p, ListTag kit) {
        apply(p, kit, null);
    }

    /** Возвращает сохранённый инвентарь, файл удаляется в конце.
     *  Возвращает false, если файла нет или он повреждён: инвентарь тогда не трогаем,
     *  повреждённый файл переименовывается в .broken. */
    public static boolean leave(ServerPlayer p) {
        Path path = file(p.getUUID());
        if (!Files.exists(path)) return false;
        CompoundTag t;
        try {
            t = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            // Не возвращаем инвентарь из повреждённого файла — молча потерять вещи нельзя.
            try {
                Files.move(path, path.resolveSibling(p.getUUID() + ".dat.broken-" + System.currentTimeMillis()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            LOGGER.error("[ArgonMod] Инвентарь {} до ивента повреждён ({}); файл отложен как .broken",
                    p.getGameProfile().getName(), e.getMessage());
            return false;
        }
        // The original inventory is loaded first, so extras go into the free slots left after it.
        // Overflow is dropped.
        apply(p, null, t);
        for (Tag extra : t.getList("extras", Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.parse(p.registryAccess(), ((CompoundTag) extra).get("stack"))
                    .orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) continue;
            if (!p.getInventory().add(stack)) p.drop(stack, false);
        }
        try {
            // The file is deleted only after both the inventory and the extras have been handed
            // back.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOGGER.warn("[ArgonMod] Не удалось удалить {}: {}", path, e.getMessage());
        }
        return true;
    }

    private static void apply(ServerPlayer p, ListTag kit, CompoundTag original) {
        // Any open container is closed before its contents change.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        // The stack held on the cursor is discarded and is not saved anywhere.
        p.containerMenu.setCarried(ItemStack.EMPTY);
        // Clearing first ensures no items remain in slots that the loaded list doesn't cover.
        p.getInventory().clearContent();
        if (original != null) {
            p.getInventory().load(original.getList("inv", Tag.TAG_COMPOUND));
            p.experienceLevel = original.getInt("level");
            p.experienceProgress = original.getFloat("progress");
            p.totalExperience = original.getInt("total");
        } else {
            // A null kit leaves the inventory empty. In both non-original cases, experience is
            // reset to zero.
            if (kit != null) p.getInventory().load(kit);
            p.experienceLevel = 0;
            p.experienceProgress = 0f;
            p.totalExperience = 0;
        }
        // Поля изменены напрямую — отправляем клиенту опыт и инвентарь вручную.
        try {
            p.connection.send(new ClientboundSetExperiencePacket(p.experienceProgress, p.totalExperience,
                    p.experienceLevel));
            p.inventoryMenu.broadcastFullState();
        } catch (Throwable t) {
            LOGGER.warn("[ArgonMod] Не удалось обновить инвентарь {} у клиента: {}",
                    p.getGameProfile().getName(), t.toString());
        }
    }
}
