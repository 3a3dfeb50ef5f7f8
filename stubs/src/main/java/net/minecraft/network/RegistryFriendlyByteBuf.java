// Stand-in for the game's RegistryFriendlyByteBuf: the plain value buffer.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
