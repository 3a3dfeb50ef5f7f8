// Small working replacement for DataFixerUpper's Codec: decodes values through a DynamicOps (JSON here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Base<>() {
            @Override
            protected <T> DataResult<List<A>> read(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> element.parse(ops, item)
                            .ifSuccess(values::add)
                            .ifError(error -> errors.add(error.message())));
                    List<A> result = List.copyOf(values);
                    return errors.isEmpty() ? DataResult.success(result)
                            : DataResult.error(() -> String.join("; ", errors), result);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (ops.isEmpty(value)) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return codec.parse(ops, value).mapError(message -> name + ": " + message);
            }
        };
    }

    // A field that is present but does not decode is an error; an absent (or null) field is Optional.empty().
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (ops.isEmpty(value)) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
            }
        };
    }

    // The default is used when the field is absent.
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    /**
     * The from functions here and in xmap and comapFlatMap are never applied, since these codecs
     * only decode; DataFixerUpper uses them when encoding.
     */
    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Base<>() {
            @Override
            protected <T> DataResult<S> read(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(value -> (DataResult<S>) to.apply(value));
            }
        };
    }

    // Tries the first codec, then the second.
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Base<>() {
            @Override
            protected <T> DataResult<Either<F, S>> read(DynamicOps<T> ops, T input) {
                DataResult<F> left = first.parse(ops, input);
                if (left.isSuccess()) {
                    return left.map(Either::left);
                }
                DataResult<S> right = second.parse(ops, input);
                if (right.isSuccess()) {
                    return right.map(Either::right);
                }
                // A failed attempt's partial value is dropped, whereas DataFixerUpper returns a
                // failed attempt that carries a partial value before falling back to this joined
                // message.
                return DataResult.error(() -> "Failed to parse either. First: " + left.error().get().message()
                        + "; Second: " + right.error().get().message());
            }
        };
    }

    // Keys are strings, so the key codec must read strings.
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Base<>() {
            @Override
            protected <T> DataResult<Map<K, V>> read(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> result = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach((key, value) -> {
                        DataResult<K> decodedKey = keyCodec.parse(ops, ops.createString(key));
                        DataResult<V> decodedValue = valueCodec.parse(ops, value).mapError(message -> key + ": " + message);
                        decodedKey.ifError(error -> errors.add(error.message()));
                        decodedValue.ifError(error -> errors.add(error.message()));
                        if (decodedKey.isSuccess() && decodedValue.isSuccess()) {
                            result.put(decodedKey.getOrThrow(), decodedValue.getOrThrow());
                        }
                    });
                    // Map.copyOf has no defined iteration order, so the JSON key order is lost,
                    // unlike the insertion-ordered immutable map DataFixerUpper builds.
                    Map<K, V> copy = Map.copyOf(result);
                    return errors.isEmpty() ? DataResult.success(copy) : DataResult.error(() -> String.join("; ", errors), copy);
                });
            }
        };
    }

    Codec<String> STRING = new Base<>() {
        @Override
        protected <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Boolean> BOOL = new Base<>() {
        @Override
        protected <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Integer> INT = new Base<>() {
        @Override
        protected <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Base<>() {
        @Override
        protected <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<Float> FLOAT = new Base<>() {
        @Override
        protected <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Double> DOUBLE = new Base<>() {
        @Override
        protected <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    // Base for codecs that read a whole value.
    abstract class Base<A> implements Codec<A> {
        protected abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(value -> Pair.of(value, ops.empty()));
        }
    }
}
