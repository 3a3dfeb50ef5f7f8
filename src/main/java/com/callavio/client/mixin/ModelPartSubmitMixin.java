/*
 * Gives every model-part submit two extra fields holding its glint quality and cursed variant,
 * read and written through ArpgModelPartSubmitAccess.
 */
package com.callavio.client.mixin;

import com.callavio.client.render.ArpgModelPartSubmitAccess;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.client.renderer.SubmitNodeStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SubmitNodeStorage.ModelPartSubmit.class)
public abstract class ModelPartSubmitMixin implements ArpgModelPartSubmitAccess {
	/**
	 * These defaults remain on submits queued outside a special submission, since the storage
	 * mixin then sets nothing.
	 */
	@Unique
	private ArpgItemQuality callavio$glintQuality = ArpgItemQuality.COMMON;

	@Unique
	private ArpgCursedVariant callavio$cursedVariantGlint = ArpgCursedVariant.NORMAL;

	@Override
	public ArpgItemQuality callavio$getGlintQuality() {
		return this.callavio$glintQuality;
	}

	@Override
	public void callavio$setGlintQuality(ArpgItemQuality quality) {
		// Null maps to the default, so the getters never return null.
		this.callavio$glintQuality = quality == null ? ArpgItemQuality.COMMON : quality;
	}

	@Override
	public ArpgCursedVariant callavio$getCursedVariantGlint() {
		return this.callavio$cursedVariantGlint;
	}

	@Override
	public void callavio$setCursedVariantGlint(ArpgCursedVariant variant) {
		this.callavio$cursedVariantGlint = variant == null ? ArpgCursedVariant.NORMAL : variant;
	}
}
