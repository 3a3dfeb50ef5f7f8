// Stand-in for the game's Display: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    /**
     * Null until set, while the game's display starts from an identity transformation.
     */
    private Transformation transformation;
    private Brightness brightnessOverride;
    private int posRotInterpolationDuration;
    private float viewRange = 1.0F;
    private float shadowStrength = 1.0F;
    private float width;
    private float height;
    private int glowColorOverride = -1;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    // The setters are private as in the game; the mod reaches them through invoker mixins.
    private void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        // Every setter here only stores a plain field; the game's setters write synced entity data
        // that clients read.
        this.billboardConstraints = billboardConstraints;
    }

    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    private void setBrightnessOverride(Brightness brightness) {
        this.brightnessOverride = brightness;
    }

    private void setPosRotInterpolationDuration(int interpolationDuration) {
        this.posRotInterpolationDuration = interpolationDuration;
    }

    private void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    private void setShadowStrength(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    private void setWidth(float width) {
        this.width = width;
    }

    private void setHeight(float height) {
        this.height = height;
    }

    private void setGlowColorOverride(int glowColor) {
        this.glowColorOverride = glowColor;
    }

    public enum BillboardConstraints {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    public static class TextDisplay extends Display {
        private Component text = Component.literal("");
        private int lineWidth = 200;
        private byte textOpacity = -1;
        /**
         * Starts at zero here, while the game's text display starts with a translucent black
         * background.
         */
        private int backgroundColor;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setText(Component text) {
            this.text = text;
        }

        private void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        private void setTextOpacity(byte opacity) {
            this.textOpacity = opacity;
        }

        private void setBackgroundColor(int color) {
            this.backgroundColor = color;
        }

        private void setFlags(byte flags) {
            this.flags = flags;
        }

        public Component getText() {
            return this.text;
        }
    }
}
