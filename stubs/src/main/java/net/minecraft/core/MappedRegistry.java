// Stand-in for the game's MappedRegistry: a plain working registry (ids, holders, aliases, tags), no game rules.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.registry.FabricRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Unlike the game, which keeps a separate defaulted registry class and freezes registries after
 * startup, this one class covers both: a non-null defaultId makes it defaulted, and nothing is
 * ever frozen, so register works at any time instead of throwing on a frozen registry.
 */
public class MappedRegistry<T> implements Registry<T>, FabricRegistry {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<Identifier, Identifier> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<Identifier>> tagMembers = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<TagKey<T>>> tagIncludes = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    // defaultId: the entry getValue/getKey fall back to for unknown ids/values (like air for items), if registered
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration in " + key.identifier() + ": " + id);
        }
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) {
            ref = new Holder.Reference<>(this, entryKey, value);
            byValue.put(value, ref);
        } else if (ref.isBound()) {
            throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id);
        } else {
            ref.bind(entryKey, value);
        }
        byId.put(id, ref);
        byIndex.add(ref);
        return ref;
    }

    // A holder for a value before it is registered (items, entity types); bound on register.
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        // Works on every registry here, whereas the game throws when the registry was not built
        // for intrusive holders.
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(this, null, v));
    }

    // Old id -> current id; lookups by the old id find the current entry.
    @Override
    public void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) {
            aliases.put(from, to);
        }
    }

    private Holder.Reference<T> resolve(Identifier id) {
        Identifier current = id;
        for (int hops = 0; current != null && hops < 16; hops++) {
            Holder.Reference<T> ref = byId.get(current);
            if (ref != null) {
                return ref;
            }
            current = aliases.get(current);
        }
        return null;
    }

    // ---- tags: tag -> member ids plus included tags; the launcher fills them from data/<ns>/tags

    public void addToTag(TagKey<T> tag, Identifier id) {
        tagMembers.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(id);
    }

    public void includeTag(TagKey<T> tag, TagKey<T> included) {
        tagMembers.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        tagIncludes.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(included);
    }

    // Entries as written in a tag file: "ns:id" or "#ns:tag".
    public void bindTagEntries(TagKey<T> tag, Collection<String> entries) {
        tagMembers.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                includeTag(tag, TagKey.create(key, Identifier.parse(entry.substring(1))));
            } else {
                addToTag(tag, Identifier.parse(entry));
            }
        }
    }

    // Same, by tag id (handy when the caller holds a MappedRegistry<?>).
    public void bindTagEntries(Identifier tagId, Collection<String> entries) {
        bindTagEntries(TagKey.create(key, tagId), entries);
    }

    public boolean isInTag(Identifier id, TagKey<T> tag) {
        return isInTag(id, tag, new HashSet<>());
    }

    private boolean isInTag(Identifier id, TagKey<T> tag, Set<TagKey<T>> visited) {
        if (!visited.add(tag)) {
            return false;
        }
        Set<Identifier> members = tagMembers.get(tag);
        if (members == null) {
            return false;
        }
        for (Identifier member : members) {
            Holder.Reference<T> ref = resolve(member);
            if (member.equals(id) || (ref != null && ref.key().identifier().equals(id))) {
                return true;
            }
        }
        for (TagKey<T> included : tagIncludes.getOrDefault(tag, Set.of())) {
            if (isInTag(id, included, visited)) {
                return true;
            }
        }
        return false;
    }

    // ---- Registry

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref != null && ref.isBound()) {
            return ref.key().identifier();
        }
        return defaultId != null && byId.containsKey(defaultId) ? defaultId : null;
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byIndex.indexOf(ref);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : resolve(id);
        if (ref == null && defaultId != null) {
            ref = byId.get(defaultId);
        }
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : resolve(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getOptional(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : resolve(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : get(entryKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return tagMembers.containsKey(tag) ? Optional.of(new HolderSet.Named<>(this, tag)) : Optional.empty();
    }

    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // Never throws here: an unknown tag still gives a named set, where the game throws
        // IllegalStateException for a missing tag.
        return new HolderSet.Named<>(this, tag);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byIndex.stream();
    }

    @Override
    public Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Stream<T> stream() {
        return byIndex.stream().map(Holder.Reference::value);
    }

    @Override
    // Always a Reference: the registered one, or an unbound one that binds if the value is registered later.
    public Holder.Reference<T> wrapAsHolder(T value) {
        // For an unregistered value the game returns a direct holder; here the value gets a cached
        // unbound Reference instead.
        return createIntrusiveHolder(value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
