package org.brarotro.mobile.messaging.resources;

public final class R {

	private R() {}

	public static final class drawable {

		public static final int mm_ic_button_accept = 2131230890;
		public static final int mm_ic_button_decline = 2131230891;

		private drawable() {}
	}

	public static final class string {

		public static final int mm_button_accept = 2131755162;
		public static final int mm_button_cancel = 2131755163;
		public static final int mm_button_decline = 2131755164;
		public static final int mm_button_open = 2131755165;

		private string() {}
	}
}
