// Small working replacement for DataFixerUpper's DataResult: a decoded value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialValue) {
        return new DataResult<>(partialValue, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, Optional.ofNullable(value))) : Optional.empty();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionFactory) throws E {
        if (isError()) {
            throw exceptionFactory.apply(message.get());
        }
        return value;
    }

    public <R2> DataResult<R2> map(Function<? super R, ? extends R2> mapper) {
        // A null value passes through without calling mapper, even on success; in DataFixerUpper a
        // success applies mapper to a null value too.
        R2 mapped = value == null ? null : mapper.apply(value);
        return new DataResult<>(mapped, message);
    }

    // An error stays an error; its partial value (if any) is passed on and the messages are joined.
    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> mapper) {
        // A success holding null also stops here without calling mapper, unlike DataFixerUpper,
        // where a success always applies it.
        if (value == null) {
            return new DataResult<>(null, message);
        }
        DataResult<R2> next = mapper.apply(value);
        if (isSuccess()) {
            return next;
        }
        if (next.isSuccess()) {
            return new DataResult<>(next.value, message);
        }
        Supplier<String> first = message;
        return new DataResult<>(next.value, () -> first.get() + "; " + next.message.get());
    }

    public DataResult<R> mapError(UnaryOperator<String> mapper) {
        if (isSuccess()) {
            return this;
        }
        Supplier<String> original = message;
        return new DataResult<>(value, () -> mapper.apply(original.get()));
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (isSuccess()) {
            consumer.accept(value);
        }
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
