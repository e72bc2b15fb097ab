package com.example.multi;

/**
 * Menu resource ids. main is the options menu of MainActivity.
 */
public final class R$menu {

	private R$menu() {
	}

	public static final int main = 2131558400;
}
