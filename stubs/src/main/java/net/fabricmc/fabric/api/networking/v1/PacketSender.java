// Small working replacement for Fabric API's PacketSender: handed to connection events; there is no network here.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
    PacketSender NONE = new PacketSender() {
    };
}
