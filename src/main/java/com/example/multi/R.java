package com.example.multi;

/**
 * Resource ids of this package's screens. Each value must match the packaged resource table.
 */
public final class R {

	private R() {
	}

	/**
	 * Drawable resource ids. Each value must match the packaged resource table.
	 */
	public static final class drawable {

		private drawable() {
		}

		public static final int ic_launcher = 2131230861;
	}

	/**
	 * View ids looked up with findViewById in MainActivity.
	 */
	public static final class id {

		private id() {
		}

		public static final int ed_path = 2131296411;

		public static final int pb = 2131296865;

		public static final int tv_info = 2131297009;

		public static final int tv_info_size = 2131297010;
	}

	/**
	 * Layout resource ids. activity_main is the one MainActivity inflates.
	 */
	public static final class layout {

		private layout() {
		}

		public static final int activity_main = 2131492893;

		public static final int updiglog = 2131493108;
	}

	/**
	 * Menu resource ids. main is the options menu of MainActivity.
	 */
	public static final class menu {

		private menu() {
		}

		public static final int main = 2131558400;
	}

	/**
	 * String resource ids. The values must match the packaged resource table.
	 */
	public static final class string {

		private string() {
		}

		public static final int app = 2131755055;
	}
}
