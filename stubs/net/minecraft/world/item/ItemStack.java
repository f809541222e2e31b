// Stand-in for Minecraft's ItemStack (host stand-in, stubs/): item, count and data components, with saving to NBT.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Takes up to n off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.putAll(components);
        return c;
    }

    // --- data components (values are immutable, so copies share them) ---

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Host-only use: sets every component of the map (e.g. from a broken block entity). */
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) components.put(type, map.get(type));
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(components);
    }

    /** The custom name when set, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() && b.isEmpty()) return true;
        return isSameItem(a, b) && a.components.equals(b.components);
    }

    // --- saving: {id, count, components: {type id: value}}; only components with a codec are saved ---

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    /** Writes id, count and components into out (a CompoundTag) and returns it. */
    public Tag save(HolderLookup.Provider registries, Tag out) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) out;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (key == null || e.getKey().codec() == null) continue;
            comps.put(key.toString(), NbtOps.toTag(encode(e.getKey(), e.getValue())));
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Object encode(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    /** The stack saved in tag, or empty when it is not a valid stack (unknown item or component, bad data). */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id", Tag.TAG_STRING)) return Optional.empty();
        try {
            ResourceLocation id = ResourceLocation.parse(c.getString("id"));
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty() || item.get() == Items.AIR) return Optional.empty();
            int count = c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : 1;
            if (count <= 0) return Optional.empty();
            ItemStack stack = new ItemStack(item.get(), count);
            CompoundTag comps = c.getCompound("components");
            for (String key : comps.getAllKeys()) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(ResourceLocation.parse(key))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown component " + key));
                if (type.codec() == null) throw new IllegalArgumentException("Component not saved: " + key);
                stack.components.put(type, type.codec().decode(NbtOps.fromTag(comps.get(key))));
            }
            return Optional.of(stack);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** An empty compound gives EMPTY; otherwise as parse, EMPTY when it fails. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }
}
