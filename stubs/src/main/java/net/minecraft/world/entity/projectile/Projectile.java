// Stand-in for the game's Projectile: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return this.owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    // Sets the flight velocity along the given direction; inaccuracy is left out.
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        this.setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    // Aims along the shooter's pitch and yaw (degrees) and adds the shooter's own motion.
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = yRot * ((float) Math.PI / 180.0F);
        double x = -Math.sin(yaw) * Math.cos(pitch);
        double y = -Math.sin((xRot + zRot) * ((float) Math.PI / 180.0F));
        double z = Math.cos(yaw) * Math.cos(pitch);
        this.shoot(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.getDeltaMovement();
        this.setDeltaMovement(this.getDeltaMovement().add(shooterMotion.x, shooter.onGround() ? 0.0D : shooterMotion.y, shooterMotion.z));
    }

    // Called when the projectile reaches an entity; the stand-in host calls this directly.
    public void hitEntity(EntityHitResult result) {
        this.onHitEntity(result);
    }

    protected void onHitEntity(EntityHitResult result) {
    }
}
