// Stand-in for Minecraft's Attributes (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    private static final ResourceKey<Registry<Attribute>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("attribute"));

    public static final Holder<Attribute> FLYING_SPEED = register("generic.flying_speed", new Attribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0));
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));

    /**
     * The holder is entered in no registry, whereas Minecraft registers each attribute in its
     * built-in attribute registry.
     */
    private static Holder<Attribute> register(String id, Attribute attribute) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(id)), attribute);
    }
}
