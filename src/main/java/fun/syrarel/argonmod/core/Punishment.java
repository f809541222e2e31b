/*
 * Holds one history record as a plain mutable object, with a Type enum carrying display strings,
 * and three checks that decide from expiresAt and the active flag whether the record still
 * applies.
 */
package fun.syrarel.argonmod.core;

import java.util.Locale;

/**
 * Одна запись истории наказаний.
 */
public final class Punishment {

    public enum Type {
        BAN("бан", "забанен"),
        MUTE("мут", "замучен"),
        JAIL("тюрьма", "посажен в тюрьму"),
        KICK("кик", "кикнут"),
        WARN("предупреждение", "предупреждён"),
        IPBAN("бан по IP", "забанен по IP");

        public final String title;
        public final String verb;

        Type(String title, String verb) {
            this.title = title;
            this.verb = verb;
        }

        /**
         * Lowercase enum name, so IPBAN gives "ipban".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public String id;
    public Type type;
    public String targetUuid;
    public String targetName;
    public String actorUuid;
    public String actorName;
    public String actorSource;
    public String actorDiscordId;
    public String reason;
    public long createdAt;
    public long expiresAt; // 0 = навсегда
    public boolean active;
    public long removedAt;
    public String removedBy;
    public String removedReason;
    public String jail; // JAIL
    public String ip; // IPBAN / альты
    public String server;
    public String importedFrom; // источник импорта

    public boolean isPermanent() {
        return expiresAt <= 0;
    }

    /**
     * Expiry is inclusive: with expiresAt 1000, a check at now 1000 already counts as expired.
     * Zero or negative values never expire.
     */
    public boolean expired(long now) {
        return expiresAt > 0 && expiresAt <= now;
    }

    /**
     * A record is in force only when the active flag is set and its time has not run out.
     */
    public boolean inForce(long now) {
        return active && !expired(now);
    }
}
