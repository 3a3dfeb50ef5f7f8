// Small working replacement for DataFixerUpper's DynamicOps: how a codec reads one data format (maps keyed by strings).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default boolean isEmpty(T input) {
        return input == null || input.equals(empty());
    }
}
