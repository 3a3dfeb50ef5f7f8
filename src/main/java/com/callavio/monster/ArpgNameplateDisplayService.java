/*
 * Keeps a floating text display entity above each target that has a nameplate, and ties its
 * lifetime to the target. show and hide only queue requests keyed by target UUID. At the end of
 * each server tick, hides are applied, then shows, and then each active entry is dropped if its
 * target or display is gone or it has expired, or else repositioned every few ticks. While a
 * display is active, the target's own custom-name visibility is turned off and its earlier value
 * is kept. That value is restored on discard and written during saves. Loaded tagged displays that
 * are not tracked are removed, and a server stop discards everything.
 */
package com.callavio.monster;

import com.mojang.math.Transformation;
import com.callavio.mixin.DisplayAccessor;
import com.callavio.mixin.TextDisplayAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArpgNameplateDisplayService {
    /**
     * Every created display gets both tags. Together with tracking in ACTIVE, they decide whether
     * a display that is loaded again survives.
     */
    public static final String NAMEPLATE_TAG = "callavio_nameplate";
    public static final String NAMEPLATE_RUNTIME_TAG = "callavio_nameplate_runtime";
    private static final float VIEW_RANGE = 64.0F;
    private static final double HEIGHT_OFFSET = 0.38D;
    private static final int LINE_WIDTH = 480;
    /**
     * Sets both the repositioning period and the client interpolation duration, so movement is
     * smoothed across the gap between updates.
     */
    private static final int POSITION_UPDATE_INTERVAL_TICKS = 2;

    /**
     * One entry per target UUID in each collection; a UUID is never in both PENDING_SHOWS and
     * PENDING_HIDES, because show and hide each remove the other's entry.
     */
    private static final Map<UUID, ActiveNameplate> ACTIVE = new HashMap<>();
    private static final Map<UUID, PendingShow> PENDING_SHOWS = new HashMap<>();
    private static final Set<UUID> PENDING_HIDES = new HashSet<>();

    private ArpgNameplateDisplayService() {
    }

    /**
     * Requests queued by show and hide are only applied from the END_SERVER_TICK hook registered
     * here.
     */
    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, serverLevel) -> discardLegacyLoadedNameplate(entity));
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Discards from a snapshot, then empties all three collections so no state carries
            // over into a later server start in the same process.
            for (ActiveNameplate active : List.copyOf(ACTIVE.values())) {
                discard(active);
            }
            ACTIVE.clear();
            PENDING_SHOWS.clear();
            PENDING_HIDES.clear();
        });
    }

    /**
     * A repeat call for the same entity object replaces the text and keeps the later expiry. A
     * different object with the same UUID replaces the pending entry. Removing a pending hide
     * makes a show issued after a hide in the same tick win, while hide removes a pending show for
     * the reverse order.
     */
    public static void show(LivingEntity target, Component text, long expiresAtTick) {
        if (target == null || text == null || target.isRemoved() || !target.isAlive() || !(target.level() instanceof ServerLevel)) {
            return;
        }

        UUID targetId = target.getUUID();
        PendingShow pending = PENDING_SHOWS.get(targetId);
        if (pending == null || pending.target != target) {
            PENDING_SHOWS.put(targetId, new PendingShow(target, text, expiresAtTick));
        } else {
            pending.text = text;
            pending.expiresAtTick = Math.max(pending.expiresAtTick, expiresAtTick);
        }
        PENDING_HIDES.remove(targetId);
    }

    public static void hide(LivingEntity target) {
        if (target == null) {
            return;
        }

        UUID targetId = target.getUUID();
        PENDING_SHOWS.remove(targetId);
        PENDING_HIDES.add(targetId);
    }

    /**
     * Hides run before shows; the early return skips all work when nothing is active or queued.
     */
    private static void tick() {
        if (ACTIVE.isEmpty() && PENDING_SHOWS.isEmpty() && PENDING_HIDES.isEmpty()) {
            return;
        }

        processPendingHides();
        processPendingShows();

        Iterator<Map.Entry<UUID, ActiveNameplate>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveNameplate active = iterator.next().getValue();
            LivingEntity target = active.target;
            Display.TextDisplay display = active.display;
            // An entry is dropped, with its visibility restored by discard, when either entity is
            // missing or removed, the target dies, or the target is no longer in a server level.
            if (target == null || display == null || display.isRemoved() || target.isRemoved() || !target.isAlive() || !(target.level() instanceof ServerLevel level)) {
                discard(active);
                iterator.remove();
                continue;
            }
            // Expiry is inclusive: an entry with expiresAtTick 5100 is removed at game time 5100.
            if (level.getGameTime() >= active.expiresAtTick) {
                discard(active);
                iterator.remove();
                continue;
            }
            long gameTime = level.getGameTime();
            // Moves the display only every POSITION_UPDATE_INTERVAL_TICKS ticks; client
            // interpolation fills the ticks in between.
            if (gameTime >= active.nextPositionUpdateTick) {
                position(display, target);
                active.nextPositionUpdateTick = gameTime + POSITION_UPDATE_INTERVAL_TICKS;
            }
        }
    }

    private static void processPendingHides() {
        if (PENDING_HIDES.isEmpty()) {
            return;
        }
        for (UUID targetId : List.copyOf(PENDING_HIDES)) {
            ActiveNameplate active = ACTIVE.remove(targetId);
            if (active != null) {
                discard(active);
            }
        }
        PENDING_HIDES.clear();
    }

    private static void processPendingShows() {
        if (PENDING_SHOWS.isEmpty()) {
            return;
        }
        for (PendingShow pending : List.copyOf(PENDING_SHOWS.values())) {
            showNow(pending.target, pending.text, pending.expiresAtTick);
        }
        PENDING_SHOWS.clear();
    }

    /**
     * An existing entry for the same live display is updated in place, and its expiry only moves
     * later. A stale entry is discarded first, which restores the target's visibility before the
     * new entry captures it.
     */
    private static void showNow(LivingEntity target, Component text, long expiresAtTick) {
        if (target == null || text == null || target.isRemoved() || !target.isAlive() || !(target.level() instanceof ServerLevel level)) {
            return;
        }

        UUID targetId = target.getUUID();
        ActiveNameplate active = ACTIVE.get(targetId);
        if (active != null) {
            active.expiresAtTick = Math.max(active.expiresAtTick, expiresAtTick);
            if (active.target == target && active.display != null && !active.display.isRemoved()) {
                // Hidden again on each update, in case something made the target's name visible
                // meanwhile.
                target.setCustomNameVisible(false);
                TextDisplayAccessor display = (TextDisplayAccessor) active.display;
                display.callavio$setText(text);
            } else {
                discard(active);
                ACTIVE.remove(targetId);
                active = null;
            }
        }
        if (active == null) {
            // Captured only when the display is created; discard() restores this value and saves
            // write it. Reuse does not recapture it.
            boolean originalCustomNameVisible = target.isCustomNameVisible();
            target.setCustomNameVisible(false);
            Display.TextDisplay display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
            display.setNoGravity(true);
            display.setInvulnerable(true);
            display.addTag(NAMEPLATE_TAG);
            display.addTag(NAMEPLATE_RUNTIME_TAG);
            // Positioned before it is added to the level, so it appears above the target from its
            // first tick.
            position(display, target);

            TextDisplayAccessor textAccessor = (TextDisplayAccessor) display;
            textAccessor.callavio$setText(text);
            textAccessor.callavio$setLineWidth(LINE_WIDTH);
            // Uses an ARGB background of 0 (fully transparent) and a text opacity byte of -1,
            // which is 0xFF (fully opaque).
            textAccessor.callavio$setBackgroundColor(0);
            textAccessor.callavio$setTextOpacity((byte) -1);
            // shadow and see-through flags
            textAccessor.callavio$setFlags((byte) 3);

            DisplayAccessor displayAccessor = (DisplayAccessor) display;
            displayAccessor.callavio$setBillboardConstraints(Display.BillboardConstraints.CENTER);
            displayAccessor.callavio$setPosRotInterpolationDuration(POSITION_UPDATE_INTERVAL_TICKS);
            displayAccessor.callavio$setViewRange(VIEW_RANGE);
            displayAccessor.callavio$setShadowStrength(0.0F);
            displayAccessor.callavio$setTransformation(scaleOnly(1.0F));
            displayAccessor.callavio$setBrightnessOverride(Brightness.FULL_BRIGHT);

            // Put in ACTIVE before it is added to the level, so isActiveDisplay already finds it
            // if the load hook runs for this display.
            active = new ActiveNameplate(target, display, expiresAtTick, level.getGameTime(), originalCustomNameVisible);
            ACTIVE.put(targetId, active);
            level.addFreshEntity(display);
        }
    }

    /**
     * Runs around every save of an entity. A target with an active nameplate is saved with its
     * visibility as it was before the first show, then hidden again, so an unload or a server stop
     * keeps the original value.
     */
    public static void setCustomNameVisibleForSave(Entity entity, boolean saving) {
        ActiveNameplate active = ACTIVE.get(entity.getUUID());
        if (active != null && active.target == entity) {
            // Example: with an original value of true, the save pass sets it to true and the pass
            // after the save sets it to false, so the live label stays the only visible name.
            entity.setCustomNameVisible(saving && active.originalCustomNameVisible);
        }
    }

    private static void discardLegacyLoadedNameplate(Entity entity) {
        // Loaded nameplate displays without the runtime tag, or not tracked here, are removed.
        if (!(entity instanceof Display.TextDisplay) || entity.isRemoved()) {
            return;
        }

        // A tagged display is kept only if it also has the runtime tag and is one of the tracked
        // displays. A display read back from saved data after ACTIVE was cleared fails this check.
        if (entity.entityTags().contains(NAMEPLATE_TAG) && (!entity.entityTags().contains(NAMEPLATE_RUNTIME_TAG) || !isActiveDisplay(entity))) {
            entity.discard();
        }
    }

    /**
     * A linear scan over all active entries, run for each loaded text display that carries the
     * nameplate tag.
     */
    private static boolean isActiveDisplay(Entity entity) {
        for (ActiveNameplate active : ACTIVE.values()) {
            if (active.display == entity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides removing the display, this puts back the target's visibility as captured when the
     * display was created.
     */
    private static void discard(ActiveNameplate active) {
        if (active == null) {
            return;
        }
        if (active.display != null && !active.display.isRemoved()) {
            active.display.discard();
        }
        if (active.target != null) {
            active.target.setCustomNameVisible(active.originalCustomNameVisible);
        }
    }

    private static void position(Display.TextDisplay display, LivingEntity target) {
        double x = target.getX();
        // Example: a target at y = 64 that is 1.95 tall puts the label at 64 + 1.95 + 0.38 =
        // 66.33.
        double y = target.getY() + target.getBbHeight() + HEIGHT_OFFSET;
        double z = target.getZ();
        display.setPos(x, y, z);
    }

    private static Transformation scaleOnly(float scale) {
        // Clamps the scale to at least 0.01, so a zero or negative argument cannot collapse the
        // text.
        float safeScale = Math.max(0.01F, scale);
        return new Transformation(
                new Vector3f(),
                new Quaternionf(),
                new Vector3f(safeScale, safeScale, safeScale),
                new Quaternionf()
        );
    }

    /**
     * nextPositionUpdateTick starts one interval ahead because showNow has already positioned the
     * display.
     */
    private static final class ActiveNameplate {
        private final LivingEntity target;
        private final Display.TextDisplay display;
        private final boolean originalCustomNameVisible;
        private long expiresAtTick;
        private long nextPositionUpdateTick;

        private ActiveNameplate(LivingEntity target, Display.TextDisplay display, long expiresAtTick, long gameTime, boolean originalCustomNameVisible) {
            this.target = target;
            this.display = display;
            this.originalCustomNameVisible = originalCustomNameVisible;
            this.expiresAtTick = expiresAtTick;
            this.nextPositionUpdateTick = gameTime + POSITION_UPDATE_INTERVAL_TICKS;
        }
    }

    /**
     * Holds the target object so show can tell a re-queue for the same entity from a different
     * entity that has the same UUID.
     */
    private static final class PendingShow {
        private final LivingEntity target;
        private Component text;
        private long expiresAtTick;

        private PendingShow(LivingEntity target, Component text, long expiresAtTick) {
            this.target = target;
            this.text = text;
            this.expiresAtTick = expiresAtTick;
        }
    }
}
