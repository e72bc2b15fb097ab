package com.example.multi;

/**
 * Layout resource ids. activity_main is the one MainActivity inflates.
 */
public final class R$layout {

	private R$layout() {
	}

	public static final int activity_main = 2131492893;

	public static final int updiglog = 2131493108;
}
