// Stand-in for Minecraft's MenuType (host stand-in, stubs/): the vanilla menu types, registered in BuiltInRegistries.MENU.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6");
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting");

    /**
     * Unlike Minecraft's MenuType, this one holds no menu supplier, so it cannot create menus.
     */
    private MenuType() {
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name) {
        return BuiltInRegistries.MENU.register(ResourceLocation.withDefaultNamespace(name), new MenuType<>());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.MENU.getKey(this));
    }
}
