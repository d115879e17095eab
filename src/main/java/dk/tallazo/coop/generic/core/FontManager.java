/*
 * Each constant loads one typeface from its asset path when the enum class initializes, using the
 * application instance's assets, and returns that same object afterwards.
 */
package dk.tallazo.coop.generic.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public enum FontManager {

	COOP("fonts/coop_regular.ttf"), COOP_BOLD("fonts/coop_bold.ttf"), MAIN("fonts/main_regular.ttf"), MAIN_BOLD(
			"fonts/main_bold.ttf");

	private final Typeface typeface;

	private FontManager(final String path) {
		final AssetManager loadedAssets = CoopApplication.getInstance().getAssets();
		typeface = Typeface.createFromAsset(loadedAssets, path);
	}

	public Typeface getTypeface() {
		return this.typeface;
	}
}
