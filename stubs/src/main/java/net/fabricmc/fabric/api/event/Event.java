// Small working replacement for Fabric API's Event: listeners kept in registration order, one invoker that calls them.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    // A listener of the event's own type that calls every registered listener in order.
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
