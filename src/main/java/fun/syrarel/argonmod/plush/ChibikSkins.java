package fun.syrarel.argonmod.plush;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Текстуры скинов чибиков (клиент): одна картинка на ключ скина.
 */
public final class ChibikSkins {
    /**
     * Drawn for a blank key, i.e. a chibik or pet without an owner's skin.
     */
    public static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("argonmod", "textures/chibik/default.png");

    private ChibikSkins() {}

    public static ResourceLocation get(String skinKey) {
        if (skinKey == null || skinKey.isBlank()) return DEFAULT;
        // Keys are lowercase hex, which is already a valid path. Anything else is lower-cased and
        // characters a resource path cannot hold become "_", so a bad key never throws here.
        String path = skinKey.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return ResourceLocation.fromNamespaceAndPath("argonmod", "textures/chibik/" + path + ".png");
    }
}
