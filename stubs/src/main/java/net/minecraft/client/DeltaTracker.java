package net.minecraft.client;

/**
 * Stand-in for Minecraft's DeltaTracker: the frame's partial tick, which the mod does not read.
 */
public interface DeltaTracker {
}
