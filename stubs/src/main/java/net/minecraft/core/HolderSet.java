// Stand-in for the game's HolderSet: only the members this mod calls, plain state, no game rules.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    @SuppressWarnings("unchecked")
    static <T> HolderSet<T> empty() {
        return (HolderSet<T>) Direct.EMPTY;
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
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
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

        @Override
        public Stream<Holder<T>> stream() {
            return owner.listElements().filter(ref -> ref.is(key)).map(ref -> (Holder<T>) ref);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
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
