// Small working replacement for DataFixerUpper's Codec: decodes and encodes values through a DynamicOps (JSON here).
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
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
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

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, List<A> value) {
                List<T> items = new ArrayList<>();
                for (A item : value) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    items.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(items.stream()));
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

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> builder) {
                return codec.encodeStart(ops, value).map(encoded -> {
                    builder.put(name, encoded);
                    return builder;
                });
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

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> builder) {
                if (value.isEmpty()) {
                    return DataResult.success(builder);
                }
                return codec.encodeStart(ops, value.get()).map(encoded -> {
                    builder.put(name, encoded);
                    return builder;
                });
            }
        };
    }

    // The default is used when the field is absent and is left out when encoding.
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

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Base<>() {
            @Override
            protected <T> DataResult<S> read(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(value -> (DataResult<S>) to.apply(value));
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, S value) {
                return ((DataResult<A>) from.apply(value)).flatMap(converted -> codec.encodeStart(ops, converted));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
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
                return DataResult.error(() -> "Failed to parse either. First: " + left.error().get().message()
                        + "; Second: " + right.error().get().message());
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, Either<F, S> value) {
                return value.map(left -> first.encodeStart(ops, left), right -> second.encodeStart(ops, right));
            }
        };
    }

    // Keys are written as strings, so the key codec must read and write strings.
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
                    Map<K, V> copy = Map.copyOf(result);
                    return errors.isEmpty() ? DataResult.success(copy) : DataResult.error(() -> String.join("; ", errors), copy);
                });
            }

            @Override
            protected <T> DataResult<T> write(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> entries = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : value.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> encoded = valueCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) {
                        return DataResult.error(() -> key.error().get().message());
                    }
                    if (encoded.isError()) {
                        return encoded;
                    }
                    entries.put(key.getOrThrow(), encoded.getOrThrow());
                }
                return DataResult.success(ops.createMap(entries));
            }
        };
    }

    Codec<String> STRING = new Base<>() {
        @Override
        protected <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    Codec<Boolean> BOOL = new Base<>() {
        @Override
        protected <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    Codec<Integer> INT = new Base<>() {
        @Override
        protected <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createInt(value));
        }
    };

    Codec<Long> LONG = new Base<>() {
        @Override
        protected <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Long value) {
            return DataResult.success(ops.createLong(value));
        }
    };

    Codec<Float> FLOAT = new Base<>() {
        @Override
        protected <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Float value) {
            return DataResult.success(ops.createFloat(value));
        }
    };

    Codec<Double> DOUBLE = new Base<>() {
        @Override
        protected <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, Double value) {
            return DataResult.success(ops.createDouble(value));
        }
    };

    // Base for codecs that read a whole value and write it fresh (the prefix is ignored unless empty).
    abstract class Base<A> implements Codec<A> {
        protected abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        protected abstract <T> DataResult<T> write(DynamicOps<T> ops, A value);

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(value -> Pair.of(value, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return write(ops, input);
        }
    }
}
