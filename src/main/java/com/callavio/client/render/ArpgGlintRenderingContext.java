/*
 * Stores glint quality and cursed variant per thread, so a value set by one call is seen only by
 * later reads on that same thread. Each setter normalizes its input through resolveState, and each
 * reader falls back to COMMON and NORMAL when its slot is empty. Values persist until removed, so
 * every push needs a matching pop and every set a matching clear on the same thread.
 */
package com.callavio.client.render;

import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Thread-local glint state: a push/pop stack, an override that takes
 * precedence over it, and a separate special-model submission slot.
 */
public final class ArpgGlintRenderingContext {
    /**
     * Holds one normalized pair, in which the variant is NORMAL unless the quality is CURSED.
     */
    private record GlintState(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
    }

    /**
     * withInitial gives each thread a new empty deque on first access, and again after pop has
     * removed it.
     */
    private static final ThreadLocal<Deque<GlintState>> QUALITY_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * A null value in either slot means nothing is set.
     */
    private static final ThreadLocal<GlintState> OVERRIDE_STATE = new ThreadLocal<>();
    private static final ThreadLocal<GlintState> SPECIAL_MODEL_SUBMISSION_STATE = new ThreadLocal<>();

    private ArpgGlintRenderingContext() {
    }

    public static void push(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        QUALITY_STACK.get().push(resolveState(quality, cursedVariant));
    }

    public static void pop() {
        Deque<GlintState> stack = QUALITY_STACK.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        // Dropping the empty deque leaves no per-thread entry behind, and extra pops on an empty
        // stack do nothing.
        if (stack.isEmpty()) {
            QUALITY_STACK.remove();
        }
    }

    /**
     * A second call replaces the first rather than nesting, so one clearOverride undoes any number
     * of sets.
     */
    public static void setOverride(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        OVERRIDE_STATE.set(resolveState(quality, cursedVariant));
    }

    public static void clearOverride() {
        OVERRIDE_STATE.remove();
    }

    public static void setSpecialModelSubmission(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        SPECIAL_MODEL_SUBMISSION_STATE.set(resolveState(quality, cursedVariant));
    }

    public static void clearSpecialModelSubmission() {
        SPECIAL_MODEL_SUBMISSION_STATE.remove();
    }

    public static boolean hasSpecialModelSubmission() {
        return SPECIAL_MODEL_SUBMISSION_STATE.get() != null;
    }

    public static ArpgItemQuality currentSubmissionQuality() {
        GlintState state = SPECIAL_MODEL_SUBMISSION_STATE.get();
        return state == null ? ArpgItemQuality.COMMON : state.quality();
    }

    public static ArpgCursedVariant currentSubmissionCursedVariant() {
        GlintState state = SPECIAL_MODEL_SUBMISSION_STATE.get();
        return state == null ? ArpgCursedVariant.NORMAL : state.cursedVariant();
    }

    /**
     * Example: push(RARE) then setOverride(LEGENDARY) yields LEGENDARY, and after clearOverride it
     * yields RARE from the top of the stack.
     */
    public static ArpgItemQuality currentQuality() {
        GlintState overrideState = OVERRIDE_STATE.get();
        if (overrideState != null) {
            return overrideState.quality();
        }

        Deque<GlintState> stack = QUALITY_STACK.get();
        return stack.isEmpty() ? ArpgItemQuality.COMMON : stack.peek().quality();
    }

    public static ArpgCursedVariant currentCursedVariant() {
        GlintState overrideState = OVERRIDE_STATE.get();
        if (overrideState != null) {
            return overrideState.cursedVariant();
        }

        Deque<GlintState> stack = QUALITY_STACK.get();
        return stack.isEmpty() ? ArpgCursedVariant.NORMAL : stack.peek().cursedVariant();
    }

    /**
     * Examples: (RARE, ALIEN) gives (RARE, NORMAL), (null, RUNE) gives (COMMON, NORMAL), and
     * (CURSED, null) gives (CURSED, NORMAL).
     */
    private static GlintState resolveState(ArpgItemQuality quality, ArpgCursedVariant cursedVariant) {
        ArpgItemQuality resolvedQuality = quality == null ? ArpgItemQuality.COMMON : quality;
        ArpgCursedVariant resolvedVariant = resolvedQuality == ArpgItemQuality.CURSED && cursedVariant != null
                ? cursedVariant
                : ArpgCursedVariant.NORMAL;
        return new GlintState(resolvedQuality, resolvedVariant);
    }
}
