// Stand-in for Minecraft's ItemEnchantments (host stand-in, stubs/): enchantment -> level, as a stack component.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /** Saved as {"minecraft:sharpness": 5, ...}. */
    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> {
        Map<String, Object> out = new LinkedHashMap<>();
        e.levels.forEach((h, lvl) -> out.put(h.unwrapKey().map(k -> k.location().toString()).orElse("?"), lvl));
        return out;
    }, form -> {
        if (!(form instanceof Map<?, ?> m)) throw new IllegalArgumentException("Not enchantments: " + form);
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        m.forEach((k, v) -> levels.put(holder(ResourceLocation.parse(String.valueOf(k))), ((Number) v).intValue()));
        return new ItemEnchantments(levels);
    });

    private final Map<Holder<Enchantment>, Integer> levels;

    /** Host-only: enchantments with their levels. */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        // Keeps any level it is given, where the game's ItemEnchantments throws for a level
        // outside 0 to 255; entries keep insertion order and cannot be changed afterwards.
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    /** Host-only: the holder for an enchantment id such as minecraft:sharpness. */
    public static Holder<Enchantment> holder(ResourceLocation id) {
        return new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, id), null);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public Set<Entry> entrySet() {
        Set<Entry> out = new LinkedHashSet<>();
        levels.forEach((h, lvl) -> out.add(new Entry(h, lvl)));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    /** One enchantment and its level (fastutil's Object2IntMap.Entry in the real game). */
    public static final class Entry {
        private final Holder<Enchantment> key;
        private final int level;

        Entry(Holder<Enchantment> key, int level) {
            this.key = key;
            this.level = level;
        }

        public Holder<Enchantment> getKey() {
            return key;
        }

        public int getIntValue() {
            return level;
        }
    }
}
