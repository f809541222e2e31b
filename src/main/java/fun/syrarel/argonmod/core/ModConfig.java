/*
 * Holds all mod settings as public fields with built-in defaults and keeps one current instance
 * for the rest of the code. load reads the JSON file with Gson, repairs sections or lists left
 * null, clamps numbers into range, swaps in the result and passes the time zone on to Durations.
 * The repaired object is then written back unless the file could not be read. Nested classes group
 * settings per feature, and each falls back to its own defaults when absent.
 */
package fun.syrarel.argonmod.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fun.syrarel.argonmod.util.Durations;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Настройки ArgonMod. Файл config/argonmod.json создаётся с этими значениями и перезаписывается при загрузке. */
public final class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArgonMod");
    /**
     * Pretty printing keeps the written file readable, and disabling HTML escaping stores
     * characters such as < and = literally instead of as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String serverId = "main";
    public String apiUrl = "http://172.18.0.1:6065/panel/mc";
    public String apiKey = "";
    public int pollSeconds = 3;
    public String timeZone = "Europe/Moscow";
    public boolean broadcast = true;
    public String appealLink = "community.example/discord";
    public Mute mute = new Mute();
    public Jail jail = new Jail();
    public Watch watch = new Watch();
    public Creative creative = new Creative();
    public Staff staff = new Staff();
    public MobCap mobCap = new MobCap();
    public Modes modes = new Modes();
    public Events events = new Events();

    public static final class Events {
        public int defaultPrepSeconds = 300;
        public List<Integer> warnSeconds = new ArrayList<>(List.of(60, 10));
        public int offlineGraceSeconds = 300;
        public List<String> stripItems = new ArrayList<>(List.of("minecraft:elytra", "*jetpack*"));
        public boolean glowing = true;
        public boolean friendlyFire = false;
        public boolean titles = true;
        public boolean resumeAfterRestart = true;
        public int maxResumeMinutes = 720;
        public int maxParticipants = 0;
        public int reminderSeconds = 180;
        public boolean returnOnEnd = true;
        public boolean respawnToEvent = true;
        public boolean kitBlockPickup = true;
        public boolean keepInventoryNoKit = true;
        public double equalHealth = 20.0;
        public boolean betsEnabled = true;
        public long betMin = 1;
        public long betMax = 100_000;
        public int betFeePercent = 0;
        public boolean betParticipants = false;
    }

    public static final class Modes {
        public boolean enabled = true;
        public String staffItem = "simulated:creative_physics_staff";
        public boolean pinStaffItem = true;
        public boolean returnOnLogout = true;
        public boolean separateCoordinates = true;
        public boolean blockDrop = true;
        public boolean blockPickup = true;
        public boolean blockContainers = true;
        public boolean blockPlace = true;
        public boolean clientPermissionLevel = true;
    }

    public static final class Mute {
        public List<String> blockedCommands = new ArrayList<>(List.of(
                "msg", "tell", "w", "whisper", "me", "say", "r", "reply",
                "m", "pm", "dm", "mail", "teammsg", "tm", "broadcast", "bc",
                "nick", "helpop", "ac", "g", "global", "l", "local"));
    }

    public static final class Jail {
        public String defaultJail = "";
        public int defaultRadius = 6;
        public List<String> allowedCommands = new ArrayList<>(List.of("rules", "help", "verifycode", "msg", "tell", "r", "reply"));
    }

    public static final class Watch {
        public int flushSeconds = 15;
        public boolean blocks = true;
        public boolean containers = true;
        public boolean chat = true;
        public boolean commands = true;
        public boolean items = true;
        public boolean combat = true;
        public boolean movement = true;
    }

    public static final class Creative {
        public boolean enabled = true;
        public int flushSeconds = 4;
        public boolean staffTeleports = true;
    }

    public static final class Staff {
        public String mode = "off";
        public String scope = "";
    }

    public static final class MobCap {
        public boolean enabled = true;
        public int perChunk = 6;
        /** Проверка раз в N секунд. */
        public int checkSeconds = 5;
        /** ID сущностей, которые лимит не считает. */
        public List<String> exempt = new ArrayList<>(List.of("minecraft:ender_dragon"));
    }

    /**
     * Holds defaults until load first runs; load replaces the whole object instead of editing it.
     */
    private static ModConfig instance = new ModConfig();

    /**
     * Not synchronized: callers get whichever instance was assigned last, and a reference kept
     * across a reload keeps the old values.
     */
    public static ModConfig get() {
        return instance;
    }

    public static Path file() {
        // A relative path, so it resolves against the server's working directory.
        return Path.of("config", "argonmod.json");
    }

    public static synchronized void load() {
        Path path = file();
        // Starts from defaults, which stay in use when the file is missing, unreadable or holds
        // JSON null.
        ModConfig cfg = new ModConfig();
        boolean unreadable = false;
        try {
            if (Files.exists(path)) {
                // Gson builds the object through its no-argument constructor, so fields absent
                // from the file keep their initializer defaults; a field written as null in the
                // JSON becomes null, which the checks below repair.
                ModConfig read = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ModConfig.class);
                if (read != null) cfg = read;
            }
        } catch (Exception e) {
            // After a read error the defaults are used, but the file is left as it is for the user to fix.
            unreadable = true;
            LOGGER.error("[ArgonMod] Не удалось прочитать {}: {} — использую значения по умолчанию", path, e.getMessage());
        }
        if (cfg.mute == null) cfg.mute = new Mute();
        if (cfg.jail == null) cfg.jail = new Jail();
        if (cfg.watch == null) cfg.watch = new Watch();
        if (cfg.creative == null) cfg.creative = new Creative();
        if (cfg.staff == null) cfg.staff = new Staff();
        if (cfg.mobCap == null) cfg.mobCap = new MobCap();
        if (cfg.modes == null) cfg.modes = new Modes();
        if (cfg.events == null) cfg.events = new Events();
        // These lists need their own checks because a null list inside a present events section is
        // not caught by the section check.
        if (cfg.events.warnSeconds == null) cfg.events.warnSeconds = new ArrayList<>(List.of(60, 10));
        if (cfg.events.stripItems == null) cfg.events.stripItems = new ArrayList<>(List.of("minecraft:elytra", "*jetpack*"));
        // Negative prep and reminder times become 0 and maxResumeMinutes becomes at least 1; for
        // example -30 becomes 0.
        cfg.events.defaultPrepSeconds = Math.max(0, cfg.events.defaultPrepSeconds);
        cfg.events.maxResumeMinutes = Math.max(1, cfg.events.maxResumeMinutes);
        cfg.events.reminderSeconds = Math.max(0, cfg.events.reminderSeconds);
        // A blank item id, such as one made only of spaces, falls back to the default staff item.
        if (cfg.modes.staffItem == null || cfg.modes.staffItem.isBlank()) {
            cfg.modes.staffItem = "simulated:creative_physics_staff";
        }
        if (cfg.mobCap.exempt == null) cfg.mobCap.exempt = new ArrayList<>();
        // A perChunk of at least 1 keeps MobCap from culling chunks down to zero mobs, and a
        // checkSeconds of at least 1 keeps its tick divisor nonzero.
        cfg.mobCap.perChunk = Math.max(1, cfg.mobCap.perChunk);
        cfg.mobCap.checkSeconds = Math.max(1, cfg.mobCap.checkSeconds);
        // Strips every trailing slash, so a value ending in // ends with its last path segment; a
        // null apiUrl is left null.
        if (cfg.apiUrl != null) cfg.apiUrl = cfg.apiUrl.replaceAll("/+$", "");
        cfg.pollSeconds = Math.max(1, cfg.pollSeconds);
        // Watch flushes are floored at 3 seconds, so a configured 0 or 1 becomes 3, while creative
        // flushes may go down to 1.
        cfg.watch.flushSeconds = Math.max(3, cfg.watch.flushSeconds);
        cfg.creative.flushSeconds = Math.max(1, cfg.creative.flushSeconds);
        // The new instance is published before the write, so a failed write still leaves the
        // loaded values in use.
        instance = cfg;
        Durations.setZone(cfg.timeZone);
        try {
            // Creates the config folder if needed; any IOException here is only logged.
            Files.createDirectories(path.getParent());
            // Unless it could not be read, the file is rewritten on every load, so clamped values and
            // newly added fields appear in it.
            if (!unreadable) Files.writeString(path, GSON.toJson(cfg), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[ArgonMod] Не удалось записать {}: {}", path, e.getMessage());
        }
    }
}
