/*
 * Applies the residency policy to every registered texture once every 40 client ticks. Each pass
 * labels every texture with the state it actually has, and asks TexturePromoter to restore
 * placeholder-backed textures that were used recently. It also tries to demote placeholder
 * textures that hold a CPU copy to COLD once they pass the cold timeout. It then compares the HOT
 * byte total with the configured VRAM budget. If over budget, it demotes the least recently used
 * eligible HOT textures to WARM until the total fits or the candidates run out.
 */
package welmemex.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import welmemex.Welmemex;
import welmemex.config.WelmemexConfig;

public final class TextureResidencyManager {
    private static final long EVALUATION_INTERVAL_TICKS = 40L;
    private static final long BYTES_PER_MEGABYTE = 1_048_576L;

    private final WelmemexConfig config;
    private final TextureRegistry textureRegistry;
    private final TextureDemoter textureDemoter;
    private final TexturePromoter texturePromoter;

    /**
     * The promoter is the shared singleton, while each manager creates its own demoter.
     */
    public TextureResidencyManager(WelmemexConfig config, TextureRegistry textureRegistry) {
        this.config = Objects.requireNonNull(config, "config");
        this.textureRegistry = Objects.requireNonNull(textureRegistry, "textureRegistry");
        this.textureDemoter = new TextureDemoter();
        this.texturePromoter = TexturePromoter.getInstance();
    }

    /**
     * Runs the residency policy only once every {@link #EVALUATION_INTERVAL_TICKS} client ticks.
     */
    public void onClientTick(long currentTick) {
        // Tick 0 and negative ticks never run. With the 40-tick interval, ticks 40, 80 and 120
        // run, and tick 121 does not.
        if (currentTick <= 0L || currentTick % EVALUATION_INTERVAL_TICKS != 0L) {
            return;
        }

        evaluatePolicy(currentTick);
    }

    private void evaluatePolicy(long currentTick) {
        List<TrackedTexture> demotionCandidates = new ArrayList<>();
        int coldEvictedCount = 0;
        // Classification runs over a snapshot, filling demotionCandidates and counting COLD
        // evictions as it goes.
        for (TrackedTexture trackedTexture : textureRegistry.all()) {
            coldEvictedCount += classifyRealizedState(trackedTexture, currentTick, demotionCandidates);
        }

        // Budget in bytes: a vramBudgetMB of 512 gives 536,870,912.
        long hotBudgetBytes = config.vramBudgetMB * BYTES_PER_MEGABYTE;
        // Read after classification, because that pass may have relabelled textures.
        long hotBytes = textureRegistry.getEstimatedHotBytes();
        int demotedCount = 0;

        if (hotBytes > hotBudgetBytes) {
            // Oldest use comes first, and textures never used sort ahead of all others.
            demotionCandidates.sort(Comparator.comparingLong(TextureResidencyManager::sortKey));
            for (TrackedTexture candidate : demotionCandidates) {
                if (hotBytes <= hotBudgetBytes) {
                    break;
                }

                if (textureDemoter.demoteToWarm(candidate)) {
                    // The running total is lowered with each successful demotion instead of
                    // rescanning the registry. A failed demotion leaves it unchanged and the loop
                    // moves on. Example: 600 MB hot against a 512 MB budget; demoting two 50 MB
                    // textures brings it to 500 MB, and the loop stops.
                    hotBytes -= candidate.getEstimatedBytes();
                    demotedCount++;
                }
            }
        }

        logSummaryIfEnabled(currentTick, hotBudgetBytes, demotedCount, coldEvictedCount);
    }

    /**
     * Reflects real GPU state in state labels so later enforcement logic works on truthful residency.
     */
    private int classifyRealizedState(TrackedTexture trackedTexture, long currentTick, List<TrackedTexture> demotionCandidates) {
        // Returns 1 only when a placeholder texture was demoted to COLD, which lets the caller
        // count evictions. Branch order matters: critical beats placeholder, placeholder beats
        // atlas, and only non-atlas textures past the warm timeout can become candidates.
        ResidencyState intendedState = determineIntendedState(trackedTexture, currentTick);

        if (trackedTexture.isCritical()) {
            trackedTexture.setState(ResidencyState.HOT);
            return 0;
        }

        // A placeholder texture's label reflects what backs it: WARM when a CPU copy exists, COLD
        // when not, whatever the intended state.
        if (trackedTexture.isUsingPlaceholder()) {
            if (intendedState == ResidencyState.HOT) {
                // Promotion is only requested here and completes later, so the labels set below
                // still describe the texture as it is now.
                texturePromoter.requestPromotion(trackedTexture);
            }

            if (trackedTexture.hasCpuImage()) {
                if (intendedState == ResidencyState.COLD && textureDemoter.demoteToCold(trackedTexture)) {
                    return 1;
                }

                trackedTexture.setState(ResidencyState.WARM);
                return 0;
            }

            trackedTexture.setState(ResidencyState.COLD);
            return 0;
        }

        if (trackedTexture.isAtlasTexture()) {
            // Shared atlas GPU handles are never demoted.
            trackedTexture.setState(ResidencyState.HOT);
            return 0;
        }

        if (intendedState == ResidencyState.HOT) {
            trackedTexture.setState(ResidencyState.HOT);
            return 0;
        }

        // A texture past the warm timeout stays labelled HOT because it still holds GPU memory. It
        // is only offered for WARM demotion, and only if it is not the placeholder itself and
        // passes the safety check.
        trackedTexture.setState(ResidencyState.HOT);
        if (!PlaceholderTexture.getInstance().isPlaceholderIdentifier(trackedTexture.getId())
                && TextureInspectionUtil.canSafelyDemote(trackedTexture)) {
            demotionCandidates.add(trackedTexture);
        }
        return 0;
    }

    /**
     * With warmTimeoutTicks at 200 and coldTimeoutTicks at 1200, a texture last used 150 ticks ago
     * is HOT, one used 600 ticks ago is WARM, and one used 1500 ticks ago is COLD. Atlas textures
     * never reach COLD here.
     */
    private ResidencyState determineIntendedState(TrackedTexture trackedTexture, long currentTick) {
        if (trackedTexture.isCritical()) {
            return ResidencyState.HOT;
        }

        long ticksSinceLastUse = getTicksSinceLastUse(trackedTexture, currentTick);
        if (trackedTexture.isAtlasTexture()) {
            return ticksSinceLastUse <= config.warmTimeoutTicks
                    ? ResidencyState.HOT
                    : ResidencyState.WARM;
        }

        if (ticksSinceLastUse <= config.warmTimeoutTicks) {
            return ResidencyState.HOT;
        }

        if (ticksSinceLastUse <= config.coldTimeoutTicks) {
            return ResidencyState.WARM;
        }

        return ResidencyState.COLD;
    }

    private static long getTicksSinceLastUse(TrackedTexture trackedTexture, long currentTick) {
        long lastUsedTick = trackedTexture.getLastUsedTick();
        // A negative last-used tick means the texture was never used. It is treated as infinitely
        // old, so its intended state is COLD, or WARM for an atlas.
        if (lastUsedTick < 0L) {
            return Long.MAX_VALUE;
        }

        // Clamped at zero, so a last-used tick later than currentTick counts as just used.
        return Math.max(0L, currentTick - lastUsedTick);
    }

    private static long sortKey(TrackedTexture trackedTexture) {
        long lastUsedTick = trackedTexture.getLastUsedTick();
        return lastUsedTick < 0L ? Long.MIN_VALUE : lastUsedTick;
    }

    private void logSummaryIfEnabled(long currentTick, long hotBudgetBytes, int demotedCount, int coldEvictedCount) {
        // Nothing is computed unless the overlay or debug logging needs it, because the summary
        // scans the registry four more times.
        if (!config.debugOverlay && !Welmemex.LOGGER.isDebugEnabled()) {
            return;
        }

        String hotMemory = TextureMemoryEstimator.formatMegabytes(textureRegistry.getEstimatedHotBytes());
        String hotBudget = TextureMemoryEstimator.formatMegabytes(hotBudgetBytes);
        String message = "Residency policy tick {}: tracked={}, hot={}, warm={}, cold={}, hotMemory={}, budget={}, demotedWarm={}, coldEvicted={}";
        // With the debug overlay on, the summary is logged at info level so it appears without
        // debug logging; otherwise it goes to debug.
        if (config.debugOverlay) {
            Welmemex.LOGGER.info(
                    message,
                    currentTick,
                    textureRegistry.count(),
                    textureRegistry.countByState(ResidencyState.HOT),
                    textureRegistry.countByState(ResidencyState.WARM),
                    textureRegistry.countByState(ResidencyState.COLD),
                    hotMemory,
                    hotBudget,
                    demotedCount,
                    coldEvictedCount
            );
            return;
        }

        Welmemex.LOGGER.debug(
                message,
                currentTick,
                textureRegistry.count(),
                textureRegistry.countByState(ResidencyState.HOT),
                textureRegistry.countByState(ResidencyState.WARM),
                textureRegistry.countByState(ResidencyState.COLD),
                hotMemory,
                hotBudget,
                demotedCount,
                coldEvictedCount
        );
    }
}
