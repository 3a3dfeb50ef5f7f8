/*
 * Declares getter and setter pairs for two boolean layer flags, emissive and submit-after-glint.
 */
package com.callavio.client.render;

public interface ArpgLayerRenderStateAccess {
    boolean callavio$isEmissive();

    void callavio$setEmissive(boolean emissive);

    boolean callavio$shouldSubmitAfterGlint();

    void callavio$setSubmitAfterGlint(boolean submitAfterGlint);
}
