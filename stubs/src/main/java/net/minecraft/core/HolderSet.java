// Stand-in for the game's HolderSet: only the members this mod calls, plain state, no game rules.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    default Holder<T> get(int index) {
        return stream().skip(index).findFirst().orElseThrow(IndexOutOfBoundsException::new);
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    @SuppressWarnings("unchecked")
    static <T> HolderSet<T> empty() {
        return (HolderSet<T>) Direct.EMPTY;
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    // A fixed list of holders; equal by contents.
    final class Direct<T> implements HolderSet<T> {
        static final Direct<?> EMPTY = new Direct<>(List.of());

        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof Direct<?> other && contents.equals(other.contents));
        }

        @Override
        public int hashCode() {
            return contents.hashCode();
        }

        @Override
        public String toString() {
            return "DirectSet" + contents;
        }
    }

    // The members of a tag, read live from the owning registry.
    final class Named<T> implements HolderSet<T> {
        private final MappedRegistry<T> owner;
        private final TagKey<T> key;

        public Named(MappedRegistry<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return owner.listElements().filter(ref -> ref.is(key)).map(ref -> (Holder<T>) ref);
        }

        @Override
        public int size() {
            return (int) stream().count();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof Named<?> other && key.equals(other.key));
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")";
        }
    }
}
