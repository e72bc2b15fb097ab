package com.example.multi;

/**
 * View ids looked up with findViewById in MainActivity.
 */
public final class R$id {

	private R$id() {
	}

	public static final int ed_path = 2131296411;

	public static final int pb = 2131296865;

	public static final int tv_info = 2131297009;

	public static final int tv_info_size = 2131297010;
}
