/*
 * Residency levels: prepareTrackedTexture sets HOT, and the demoter sets WARM and COLD.
 */
package welmemex.texture;

public enum ResidencyState {
	HOT,
	WARM,
	COLD
}
