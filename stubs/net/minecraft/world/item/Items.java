// Stand-in for Minecraft's Items (host stand-in, stubs/): the vanilla items ArgonMod and the host's actions name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item GRAY_STAINED_GLASS_PANE = block(Blocks.GRAY_STAINED_GLASS_PANE);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * Minecraft gives this item durability and attack damage; here it is a plain Item that only
     * stacks to 1.
     */
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ARMOR_STAND = register("armor_stand", new ArmorStandItem(new Item.Properties().stacksTo(16)));
    /**
     * Minecraft's spawn egg is tied to the pig entity type; this stub's egg names no entity.
     */
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(new Item.Properties()));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item ITEM_FRAME = register("item_frame", new HangingEntityItem(new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
