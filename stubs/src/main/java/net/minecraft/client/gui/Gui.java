package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's Gui: whether the HUD is hidden (F1).
 */
public class Gui {
	public final Hud hud = new Hud();

	public static class Hud {
		private boolean hidden;

		public boolean isHidden() {
			return this.hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}
	}
}
