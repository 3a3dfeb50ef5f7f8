// Stand-in for the game's Creeper: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    private int swell;
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public int getSwellDir() {
        return this.swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public boolean isPowered() {
        return this.powered;
    }

    // A creeper struck by lightning becomes powered.
    public void thunderHit(ServerLevel level, LightningBolt lightningBolt) {
        this.powered = true;
    }

    @Override
    public void tick() {
        super.tick();
        // The fuse counts with the swell direction and never drops below zero.
        this.swell = Math.max(0, this.swell + this.swellDir);
    }
}
