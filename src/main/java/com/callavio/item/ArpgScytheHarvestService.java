/*
 * Harvests an area when a player holding a scythe breaks a harvestable plant on the server. It
 * also breaks every other harvestable block in a flat circle around the broken block, one layer
 * above and one below included. register must run once to attach afterBlockBreak to the
 * after-break event. afterBlockBreak checks the weapon and the plant, then hands off to
 * harvestNearby, which walks the area and calls breakHarvestTarget for each position. Harvestable
 * means a mature crop, ripe nether wart, a sweet berry bush with berries, or one of the listed
 * grasses, ferns and bushes.
 */
package com.callavio.item;

import com.callavio.combat.ArpgPlayerAttributeService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ArpgScytheHarvestService {

    // Players whose area harvest is currently running, so it is not re-entered.
    private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();

    private ArpgScytheHarvestService() {
    }

    public static void register() {
        PlayerBlockBreakEvents.AFTER.register(ArpgScytheHarvestService::afterBlockBreak);
    }

    /**
     * The state argument describes the block as it was before the break, so the first harvest
     * check looks at the plant the player actually broke.
     */
    private static void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        ItemStack weapon = player.getMainHandItem();
        if (!ArpgCustomWeapons.isScythe(weapon) || !isScytheHarvestTarget(state)) {
            return;
        }
        UUID playerId = player.getUUID();
        // Set.add returns false when the id is already present, so a nested run for the same
        // player returns here without harvesting again.
        if (!ACTIVE_PLAYERS.add(playerId)) {
            return;
        }
        try {
            harvestNearby(serverLevel, player, pos, weapon);
        } finally {
            ACTIVE_PLAYERS.remove(playerId);
        }
    }

    private static void harvestNearby(ServerLevel level, Player player, BlockPos origin, ItemStack weapon) {
        // Horizontal radius follows the interaction range; vertically one block up and down.
        int radius = Math.max(1, Mth.floor(ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon)));
        // One mutable position is reused for the whole sweep, and breakHarvestTarget reads it
        // before the next set call changes it.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The origin is skipped because the event already broke that block.
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    // This keeps a circle rather than a square: with radius 4, offset (3,3) gives
                    // 18 > 16 and is skipped, while (4,0) gives 16 and is kept.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    // Stop once the held scythe is gone (e.g. broken).
                    if (player.getMainHandItem().isEmpty()) {
                        return;
                    }
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    breakHarvestTarget(level, player, cursor);
                }
            }
        }
    }

    private static void breakHarvestTarget(ServerLevel level, Player player, BlockPos pos) {
        // The state is read fresh at each position, so blocks already broken earlier in the sweep
        // are now air and are rejected.
        BlockState state = level.getBlockState(pos);
        if (!isScytheHarvestTarget(state)) {
            return;
        }
        // Passing true drops the block's items, and the player is recorded as the entity that
        // broke it.
        level.destroyBlock(pos, true, player);
    }

    private static boolean isScytheHarvestTarget(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.getBlock() instanceof CropBlock cropBlock) {
            return cropBlock.isMaxAge(state);
        }
        if (state.getBlock() instanceof NetherWartBlock) {
            // Nether wart age runs from 0 to 3, so only the fully grown stage passes.
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (state.getBlock() instanceof SweetBerryBushBlock) {
            // Sweet berry bush age runs from 0 to 3, so ages 2 and 3, the stages that carry
            // berries, pass.
            return state.getValue(SweetBerryBushBlock.AGE) > 1;
        }
        return state.is(Blocks.SHORT_GRASS)
            || state.is(Blocks.TALL_GRASS)
            || state.is(Blocks.FERN)
            || state.is(Blocks.LARGE_FERN)
            || state.is(Blocks.DEAD_BUSH)
            || state.is(Blocks.SHORT_DRY_GRASS)
            || state.is(Blocks.TALL_DRY_GRASS);
    }
}
