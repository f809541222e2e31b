/*
 * Stores named inventory kits as compressed NBT files under config/argonmod/event_kits, one file
 * per lowercased name, each holding a compound whose "items" list is the kit. Every method that
 * takes a name first checks it against NAME, so only matching names ever reach DIR.resolve. load
 * goes through exists, and save writes a temporary file and renames it over the target. names
 * lists the stems of the .dat files present, which are the lowercased forms of the saved names.
 */
package fun.syrarel.argonmod.event;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Наборы инвентаря (киты) ивентов: dat-файл на имя набора.
 *  Хранят содержимое инвентаря в точности так, как выстроил администратор.
 *  Лежат в config/argonmod/event_kits. */
public final class EventKit {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /**
     * The path is relative, so it resolves against the server's working directory.
     */
    private static final Path DIR = Path.of("config", "argonmod", "event_kits");
    /** Безопасное имя: кириллица/латиница/цифры/_/-, до 24 символов. */
    private static final Pattern NAME = Pattern.compile("[a-zA-Z0-9_а-яА-ЯёЁ-]{1,24}");

    private EventKit() {}

    public static boolean validName(String name) {
        // A null name fails here instead of throwing. The match must cover the whole string, so
        // "a/b", "a.b" or an empty name is rejected.
        return name != null && NAME.matcher(name).matches();
    }

    private static Path file(String name) {
        // Lowercasing with Locale.ROOT folds Latin and Cyrillic alike, so "Арена" and "арена"
        // share one file, "арена.dat".
        return DIR.resolve(name.toLowerCase(Locale.ROOT) + ".dat");
    }

    public static boolean exists(String name) {
        return validName(name) && Files.exists(file(name));
    }

    /** Содержимое набора, либо {@code null} если набора нет или он не читается. */
    public static ListTag load(String name) {
        // Because this goes through exists, an invalid name yields null rather than an exception.
        if (!exists(name)) return null;
        try {
            // Any failure while reading or decompressing is caught below and also reported as
            // null, so callers cannot tell a missing kit from an unreadable one.
            return NbtIo.readCompressed(file(name), NbtAccounter.unlimitedHeap()).getList("items", Tag.TAG_COMPOUND);
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Набор ивента «{}» не читается: {}", name, e.getMessage());
            return null;
        }
    }

    /** Сохранить набор (перезаписывает). {@code false} — имя негодное или диск не принял. */
    public static boolean save(String name, ListTag items) {
        if (!validName(name)) return false;
        try {
            Files.createDirectories(DIR);
            CompoundTag root = new CompoundTag();
            root.put("items", items);
            // The kit is written to a ".dat.tmp" sibling first, so a failed write leaves the
            // previous kit file untouched.
            Path tmp = DIR.resolve(name.toLowerCase(Locale.ROOT) + ".dat.tmp");
            NbtIo.writeCompressed(root, tmp);
            // The rename replaces the old file in one step. If the file system cannot move
            // atomically, Files.move throws an IOException and save returns false.
            Files.move(tmp, file(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            LOGGER.error("[ArgonMod] Не удалось сохранить набор «{}»: {}", name, e.getMessage());
            return false;
        }
    }

    public static boolean delete(String name) {
        try {
            // Short-circuit: an invalid name returns false without touching the disk. A false
            // result also means there was no file to delete.
            return validName(name) && Files.deleteIfExists(file(name));
        } catch (IOException e) {
            return false;
        }
    }

    /** Имена сохранённых наборов. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        // Without the directory the list is simply empty.
        if (!Files.isDirectory(DIR)) return out;
        try (Stream<Path> s = Files.list(DIR)) {
            // Only names ending in ".dat" count, so ".dat.tmp" files are not listed. The 4
            // stripped characters are ".dat", so "арена.dat" gives "арена". Results come back
            // lowercased as stored and in String order.
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".dat"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .sorted()
                    .forEach(out::add);
        } catch (IOException ignored) {
        }
        // An IOException from opening the listing is swallowed, and the empty list is returned.
        return out;
    }
}
