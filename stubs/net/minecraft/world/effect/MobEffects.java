// Stand-in for Minecraft's MobEffects (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    private static final ResourceKey<Registry<MobEffect>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("mob_effect"));

    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect("effect.minecraft.glowing"));

    /**
     * Makes a holder without adding the effect to any registry, unlike vanilla, which registers it
     * in the mob effect registry.
     */
    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(id)), effect);
    }
}
