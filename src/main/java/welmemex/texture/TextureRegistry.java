/*
 * Keeps one TrackedTexture per Identifier in a concurrent map and answers the queries the
 * residency policy runs over it. registerOrUpdate merges incoming metadata into the stored entry
 * in place, so holders of the existing object see the update. It then marks the entry critical or
 * atlas from its path and refreshes its byte estimate from its size. Counts and the hot-byte total
 * are recomputed by scanning the map on each call rather than kept as running totals.
 */
package welmemex.texture;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import welmemex.Welmemex;

public final class TextureRegistry {
    private static final TextureRegistry INSTANCE = new TextureRegistry();

    /**
     * Keyed by texture id. Entries are removed only in bulk, by clearForResourceReload.
     */
    private final ConcurrentHashMap<Identifier, TrackedTexture> textures = new ConcurrentHashMap<>();

    private TextureRegistry() {
    }

    public static TextureRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Standardizes metadata capture before a texture enters normal scheduler flow.
     */
    public void registerOrUpdate(TrackedTexture trackedTexture) {
        Objects.requireNonNull(trackedTexture, "trackedTexture");
        // compute runs the merge atomically for the key, so concurrent registrations of one id
        // cannot interleave their field copies. An existing instance is updated rather than
        // replaced.
        textures.compute(trackedTexture.getId(), (id, existing) -> {
            TrackedTexture target = existing != null ? existing : new TrackedTexture(id);
            copyInto(target, trackedTexture);
            classify(target);
            recalculateEstimatedBytes(target);
            logRegistration(target);
            return target;
        });
    }

    public TrackedTexture getOrCreate(Identifier id) {
        Objects.requireNonNull(id, "id");
        // Creates an empty entry for an unknown id without running classification or size
        // estimation.
        return textures.computeIfAbsent(id, TrackedTexture::new);
    }

    public TrackedTexture get(Identifier id) {
        return textures.get(id);
    }

    public Collection<TrackedTexture> all() {
        // Returns a snapshot copy, so callers can iterate while the map changes.
        return List.copyOf(textures.values());
    }

    public int count() {
        return textures.size();
    }

    public long countByState(ResidencyState state) {
        Objects.requireNonNull(state, "state");
        long count = 0L;
        for (TrackedTexture texture : textures.values()) {
            if (texture.getState() == state) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only entries labelled HOT at the moment of the scan count. State changes made during the
     * scan may or may not be seen.
     */
    public long getEstimatedHotBytes() {
        long totalBytes = 0L;
        for (TrackedTexture texture : textures.values()) {
            if (texture.getState() == ResidencyState.HOT) {
                totalBytes += texture.getEstimatedBytes();
            }
        }
        return totalBytes;
    }

    public void markUsed(Identifier id, long tick) {
        // Unknown ids are ignored rather than creating an entry.
        TrackedTexture texture = textures.get(id);
        if (texture != null) {
            texture.markUsed(tick);
        }
    }

    /**
     * Clears all tracked texture state on a resource reload.
     */
    public void clearForResourceReload() {
        textures.clear();
    }

    /**
     * Flags textures that look like on-screen UI so they are never demoted.
     */
    public static boolean isLikelyCritical(Identifier id) {
        // Matching is by substring on the lowercased path. For example, textures/gui/widgets.png
        // matches /gui/, and any path containing icons anywhere counts as critical.
        String path = normalizePath(id);
        return path.startsWith("gui/")
                || path.contains("/gui/")
                || path.startsWith("font/")
                || path.contains("/font/")
                || path.startsWith("hud/")
                || path.contains("/hud/")
                || path.equals("crosshair")
                || path.contains("crosshair")
                || path.equals("hotbar")
                || path.contains("hotbar")
                || path.equals("icons")
                || path.contains("icons")
                || path.equals("skin")
                || path.contains("skin");
    }

    public static boolean isLikelyAtlasTexture(Identifier id) {
        String path = normalizePath(id);
        // Also substring-based: textures/atlas/blocks.png matches, while textures/item/apple.png
        // does not, because it contains item but not items.
        return path.contains("atlas") || path.contains("blocks") || path.contains("items");
    }

    /**
     * Copies size, usage, flags, state and both image references. The placeholder and queue flags
     * are not copied, so an existing entry keeps its own.
     */
    private static void copyInto(TrackedTexture target, TrackedTexture source) {
        target.setWidth(source.getWidth());
        target.setHeight(source.getHeight());
        target.setEstimatedBytes(source.getEstimatedBytes());
        target.setLastUsedTick(source.getLastUsedTick());
        target.setCritical(source.isCritical());
        target.setAtlasTexture(source.isAtlasTexture());
        target.setState(source.getState());
        target.setCpuImage(source.getCpuImage());
        target.setGpuTexture(source.getGpuTexture());
    }

    private static void classify(TrackedTexture trackedTexture) {
        // Flags are only set here, never cleared: a caller's true is kept, and a path match can
        // add one.
        trackedTexture.setCritical(trackedTexture.isCritical() || isLikelyCritical(trackedTexture.getId()));
        trackedTexture.setAtlasTexture(trackedTexture.isAtlasTexture() || isLikelyAtlasTexture(trackedTexture.getId()));
    }

    private static void recalculateEstimatedBytes(TrackedTexture trackedTexture) {
        // A texture with no known size keeps the estimate copied from the source.
        if (trackedTexture.getWidth() > 0 && trackedTexture.getHeight() > 0) {
            trackedTexture.setEstimatedBytes(
                    TextureMemoryEstimator.estimateBytes(trackedTexture.getWidth(), trackedTexture.getHeight())
            );
        }
    }

    private static void logRegistration(TrackedTexture trackedTexture) {
        if (!Welmemex.LOGGER.isDebugEnabled()) {
            return;
        }

        Welmemex.LOGGER.debug(
                "Tracked texture {} [{}x{}, {}, critical={}, atlas={}, state={}]",
                trackedTexture.getId(),
                trackedTexture.getWidth(),
                trackedTexture.getHeight(),
                TextureMemoryEstimator.formatMegabytes(trackedTexture.getEstimatedBytes()),
                trackedTexture.isCritical(),
                trackedTexture.isAtlasTexture(),
                trackedTexture.getState()
        );
    }

    private static String normalizePath(Identifier id) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        return id.getPath().toLowerCase(Locale.ROOT);
    }
}
