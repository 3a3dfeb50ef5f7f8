// Stand-in for the game's LootTable: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage.loot;

// Loot tables are not rolled by the stand-ins; a table is only something a Holder can point at.
public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
