// Stand-in for the game's CommandSource: only the members this mod calls, plain state, no game rules.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

// Where a command's messages go.
public interface CommandSource {
    void sendSystemMessage(Component message);
}
