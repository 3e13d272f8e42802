/*
 * Checks that the budget pass leaves everything HOT while under budget. Once over budget, it
 * spares critical (textures/gui) and atlas (textures/atlas) paths and demotes the plain texture.
 */
package welmemex.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;

class TextureResidencyRulesTest {
	@TempDir
	Path gameDir;

	@Test
	void nothingIsDemotedUnderBudgetAndCriticalAndAtlasTexturesNever() throws Exception {
		Minecraft client = TestGame.start(this.gameDir, 128, 4, 20, 40, false);
		Identifier plainId = TestGame.id("textures/entity/plain.png");
		TestGame.register(client, plainId, 4096, 2048);
		// One 4096 × 2048 texture is about 42.7 MB, which is under the 128 MB budget.
		TestGame.tickTo(client, 40);
		assertEquals(ResidencyState.HOT, TestGame.tracked(plainId).getState());

		Identifier criticalId = TestGame.id("textures/gui/menu.png");
		TestGame.register(client, criticalId, 4096, 4096);
		Identifier atlasId = TestGame.id("textures/atlas/sheet.png");
		TestGame.register(client, atlasId, 4096, 4096);
		// The two 4096 × 4096 textures add about 170.7 MB, bringing the total to about 213 MB.
		TestGame.tickTo(client, 80);
		assertEquals(ResidencyState.WARM, TestGame.tracked(plainId).getState());
		assertEquals(ResidencyState.HOT, TestGame.tracked(criticalId).getState());
		assertEquals(ResidencyState.HOT, TestGame.tracked(atlasId).getState());
	}
}
