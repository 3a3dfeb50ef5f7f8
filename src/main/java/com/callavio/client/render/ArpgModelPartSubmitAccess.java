/*
 * Lets code read and write the glint quality and cursed variant that ModelPartSubmitMixin adds to
 * model-part submits.
 */
package com.callavio.client.render;

import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

public interface ArpgModelPartSubmitAccess {
	ArpgItemQuality callavio$getGlintQuality();

	void callavio$setGlintQuality(ArpgItemQuality quality);

	ArpgCursedVariant callavio$getCursedVariantGlint();

	void callavio$setCursedVariantGlint(ArpgCursedVariant variant);
}
