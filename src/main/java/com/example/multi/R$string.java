package com.example.multi;

/**
 * String resource ids. The values must match the packaged resource table.
 */
public final class R$string {

	private R$string() {
	}

	public static final int app = 2131755055;
}
