// Small working replacement for Brigadier's ArgumentType: parses one word of a typed command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    // Throws a CommandSyntaxException (without position; the dispatcher adds it) when the word does not fit.
    T parse(String word) throws CommandSyntaxException;
}
