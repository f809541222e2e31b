// Stand-in for DataFixerUpper's Codec (host stand-in, stubs/): encodes a value to a plain Java form and back.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * The plain form is made of String, Number, Boolean, Map&lt;String, Object&gt; and List&lt;Object&gt;
 * (the host turns it into NBT with NbtOps). decode throws IllegalArgumentException on a bad form.
 */
public interface Codec<A> {
    Codec<String> STRING = of(s -> s, o -> {
        if (o instanceof String s) return s;
        throw new IllegalArgumentException("Not a string: " + o);
    });

    Object encode(A value);

    A decode(Object form);

    /** Host-only: a codec from two functions. */
    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object form) {
                return decoder.apply(form);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }
}
