/*
 * Immutable skin key plus optional display name stored on chibik stacks, with a codec for saved
 * data and a stream codec for network sync.
 */
package fun.syrarel.argonmod.plush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ChibikOwner(String skin, String name) {
    public static final Codec<ChibikOwner> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("skin").forGetter(ChibikOwner::skin),
            Codec.STRING.optionalFieldOf("name", "").forGetter(ChibikOwner::name)
    ).apply(instance, ChibikOwner::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChibikOwner> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ChibikOwner::skin,
            ByteBufCodecs.STRING_UTF8, ChibikOwner::name,
            ChibikOwner::new
    );

    /**
     * Nulls become empty strings, so skin() and name() never return null and the stream codec
     * always has a string to write.
     */
    public ChibikOwner {
        skin = skin == null ? "" : skin;
        name = name == null ? "" : name;
    }

    /**
     * A name made only of whitespace counts as having no name.
     */
    public boolean hasName() {
        return name != null && !name.isBlank();
    }
}
