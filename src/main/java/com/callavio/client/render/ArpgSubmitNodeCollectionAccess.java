/*
 * Exposes the list of item submits held by a submit node collection.
 */
package com.callavio.client.render;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;

public interface ArpgSubmitNodeCollectionAccess {
	List<SubmitNodeStorage.ItemSubmit> callavio$getItemSubmits();
}
