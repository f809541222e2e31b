// Stand-in for DataFixerUpper's RecordCodecBuilder (host stand-in, stubs/): record codecs as ArgonMod builds them.
package com.mojang.serialization.codecs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** A part of a record: reads F from the record's map form and writes it from O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<Map<String, Object>, F> decoder;
    private final Encoder<O> encoder;

    private interface Encoder<O> {
        void write(O value, Map<String, Object> out);
    }

    private RecordCodecBuilder(Function<Map<String, Object>, F> decoder, Encoder<O> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** Used by MapCodec.forGetter. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        return new RecordCodecBuilder<>(field::decode, (o, out) -> field.encode(getter.apply(o), out));
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return Codec.of(value -> {
            Map<String, Object> out = new LinkedHashMap<>();
            record.encoder.write(value, out);
            return out;
        }, form -> {
            // A form that is not a map throws IllegalArgumentException here, while
            // DataFixerUpper's record codecs report such a failure as an error DataResult.
            if (!(form instanceof Map<?, ?> map)) throw new IllegalArgumentException("Not a map: " + form);
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) map;
            return record.decoder.apply(m);
        });
    }

    public static final class Instance<O> {
        /**
         * Groups only two fields, while DataFixerUpper's Instance.group takes up to sixteen.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return new RecordCodecBuilder<>(
                    in -> constructor.apply(f1.decoder.apply(in), f2.decoder.apply(in)),
                    (o, out) -> {
                        f1.encoder.write(o, out);
                        f2.encoder.write(o, out);
                    });
        }
    }
}
