// Small working replacement for the Fabric loader's ClientModInitializer: the `client` entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
