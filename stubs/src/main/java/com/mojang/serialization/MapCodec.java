// Small working replacement for DataFixerUpper's MapCodec: reads some fields of a map (a JSON object here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Decode reads a plain Map of fields in this stub, where DataFixerUpper's MapCodec reads a
     * MapLike, and no encode side exists here.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    // The whole-value codec: reads from a map.
    public Codec<A> codec() {
        MapCodec<A> mapCodec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // The pair's remainder is ops.empty() in this stub, where DataFixerUpper's map
                // codec returns the input itself.
                return ops.getMap(input).flatMap(map -> mapCodec.decode(ops, map)).map(value -> Pair.of(value, ops.empty()));
            }

            @Override
            public String toString() {
                return "MapCodec[" + mapCodec + "]";
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> mapCodec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return mapCodec.decode(ops, input).map(to);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    // Reads no field: always the same value.
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }
        };
    }
}
