package fun.syrarel.argonmod.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-файлы данных мода: чтение с запасным значением и запись в фоне.
 * Все записи идут через один поток, по порядку, поэтому последняя запись в файл побеждает.
 */
public final class JsonFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /**
     * Pretty output like config/argonmod.json, so the files stay readable by hand. HTML escaping is
     * off so text such as "<" or Cyrillic reasons is stored as typed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * One daemon thread runs the writes in the order they were queued. Being a daemon, it never keeps
     * the JVM alive; flush() is what makes sure the data reached the disk.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ArgonMod-JsonWriter");
        t.setDaemon(true);
        return t;
    });

    private JsonFile() {}

    /**
     * Returns the fallback when the file is missing, empty, unreadable or holds JSON null. Never
     * throws; a broken file is logged and left in place.
     */
    public static <T> T read(Path file, Type type, T fallback) {
        try {
            if (!Files.isRegularFile(file)) return fallback;
            String text = Files.readString(file, StandardCharsets.UTF_8);
            if (text.isBlank()) return fallback;
            T value = GSON.fromJson(text, type);
            return value == null ? fallback : value;
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Не удалось прочитать {}: {}", file, e.toString());
            return fallback;
        }
    }

    /**
     * The value is turned into text here, on the calling thread, so the caller may keep changing it
     * afterwards. Only the disk write happens in the background. A null value is written as "null",
     * which read() gives back as its fallback.
     */
    public static void writeAsync(Path file, Object value) {
        String json = GSON.toJson(value);
        WRITER.execute(() -> write(file, json));
    }

    /**
     * Blocks until every write queued before this call is on disk. The writer keeps running, so it
     * may be called any number of times.
     */
    public static void flush() {
        try {
            // The queue is first-in first-out, so when this empty task has run, all earlier ones have too.
            WRITER.submit(() -> {}).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Ожидание записи файлов прервано: {}", e.toString());
        }
    }

    private static void write(Path file, String json) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            // Written to .tmp and then moved over the old file, so a failed write never leaves a
            // half-written file behind.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LOGGER.error("[ArgonMod] Не удалось записать {}: {}", file, e.toString());
        }
    }
}
