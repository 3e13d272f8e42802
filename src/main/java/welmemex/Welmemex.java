package welmemex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared metadata and logger for the Welmemex Fabric entrypoints.
 */
public final class Welmemex {
	/**
	 * MOD_ID is both the logger name and the namespace of the debug overlay's HUD identifier.
	 */
	public static final String MOD_ID = "welmemex";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private Welmemex() {
	}
}
