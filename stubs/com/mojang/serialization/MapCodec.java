// Stand-in for DataFixerUpper's MapCodec (host stand-in, stubs/): one named field of a record codec.
package com.mojang.serialization;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean optional;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, boolean optional, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** Writes the field; an optional field equal to its default is left out. */
    public void encode(A value, Map<String, Object> out) {
        if (optional && Objects.equals(value, defaultValue)) return;
        out.put(name, codec.encode(value));
    }

    public A decode(Map<String, Object> in) {
        Object form = in.get(name);
        if (form == null) {
            if (optional) return defaultValue;
            throw new IllegalArgumentException("No key " + name);
        }
        return codec.decode(form);
    }
}
