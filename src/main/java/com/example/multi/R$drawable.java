package com.example.multi;

/**
 * Drawable resource ids. Each value must match the packaged resource table.
 */
public final class R$drawable {

	private R$drawable() {
	}

	public static final int ic_launcher = 2131230861;
}
