/*
 * Holds the bookkeeping for one texture tracked by identifier: its size, its estimated memory
 * cost, the tick it was last used, its residency state, and the CPU image and GPU texture it
 * currently holds. Every field is volatile, so a write on one thread is visible to later reads on
 * another. No method updates two fields together, so a combined change made by a caller is not
 * atomic as a whole. Callers set the flags, state and references; nothing in the class derives one
 * field from another.
 */
package welmemex.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Instances are keyed by an identifier that never changes, while every other field is freely
 * mutable.
 */
public final class TrackedTexture {
    private final Identifier id; // Identificador da textura
    private volatile int width; // Largura da textura
    private volatile int height; // Altura da textura
    /**
     * Width and height do not change this value; it changes only when set directly.
     */
    private volatile long estimatedBytes; // Tamanho estimado da textura em bytes
    private volatile long lastUsedTick = -1; // Último tick em que a textura foi usada (-1 = nunca)
    private volatile boolean critical; // Marca a textura como crítica
    private volatile boolean atlasTexture; // Indica se é uma textura de atlas
    private volatile boolean usingPlaceholder; // Indica se um placeholder está em uso no lugar da textura
    private volatile boolean promotionQueued; // Promoção já enfileirada
    private volatile boolean promotionFailureLogged; // Falha de promoção já registrada no log
    private volatile boolean loadQueued; // Carregamento já enfileirado
    private volatile boolean loadFailureLogged; // Falha de carregamento já registrada no log
    /**
     * Residency starts COLD and can never become null, because the setter rejects null.
     */
    private volatile ResidencyState state = ResidencyState.COLD; // Estado de residência
    private volatile NativeImage cpuImage; // Imagem na CPU
    private volatile AbstractTexture gpuTexture; // Textura na GPU

    public TrackedTexture(Identifier id) {
        // A null id fails at once with a NullPointerException whose message is "id", so getId
        // never returns null.
        this.id = Objects.requireNonNull(id, "id");
    }

    public Identifier getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getEstimatedBytes() {
        return estimatedBytes;
    }

    public void setEstimatedBytes(long estimatedBytes) {
        this.estimatedBytes = estimatedBytes;
    }

    public long getLastUsedTick() {
        return lastUsedTick;
    }

    public void setLastUsedTick(long lastUsedTick) {
        this.lastUsedTick = lastUsedTick;
    }

    /**
     * Has the same effect as setLastUsedTick; the tick simply overwrites the old value, even if it
     * is smaller.
     */
    public void markUsed(long tick) {
        this.lastUsedTick = tick;
    }

    public ResidencyState getState() {
        return state;
    }

    public void setState(ResidencyState state) {
        // Throws instead of storing null, which keeps getState non-null for its callers.
        this.state = Objects.requireNonNull(state, "state");
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isAtlasTexture() {
        return atlasTexture;
    }

    public void setAtlasTexture(boolean atlasTexture) {
        this.atlasTexture = atlasTexture;
    }

    public boolean isUsingPlaceholder() {
        return usingPlaceholder;
    }

    public void setUsingPlaceholder(boolean usingPlaceholder) {
        this.usingPlaceholder = usingPlaceholder;
    }

    public boolean isPromotionQueued() {
        return promotionQueued;
    }

    public void setPromotionQueued(boolean promotionQueued) {
        this.promotionQueued = promotionQueued;
    }

    public boolean isPromotionFailureLogged() {
        return promotionFailureLogged;
    }

    public void setPromotionFailureLogged(boolean promotionFailureLogged) {
        this.promotionFailureLogged = promotionFailureLogged;
    }

    public boolean isLoadQueued() {
        return loadQueued;
    }

    public void setLoadQueued(boolean loadQueued) {
        this.loadQueued = loadQueued;
    }

    public boolean isLoadFailureLogged() {
        return loadFailureLogged;
    }

    public void setLoadFailureLogged(boolean loadFailureLogged) {
        this.loadFailureLogged = loadFailureLogged;
    }

    public NativeImage getCpuImage() {
        return cpuImage;
    }

    public void setCpuImage(NativeImage cpuImage) {
        // Overwrites the reference without closing the previous NativeImage, so the caller must
        // close or keep any image it replaces.
        this.cpuImage = cpuImage;
    }

    /**
     * This is a single volatile read; a later getCpuImage call can see a different value if
     * another thread set it in between.
     */
    public boolean hasCpuImage() {
        return cpuImage != null;
    }

    public AbstractTexture getGpuTexture() {
        return gpuTexture;
    }

    public void setGpuTexture(AbstractTexture gpuTexture) {
        // Like the CPU image, the previous texture is only replaced here and not released.
        this.gpuTexture = gpuTexture;
    }

    public boolean hasGpuTexture() {
        return gpuTexture != null;
    }
}
