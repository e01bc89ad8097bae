package com.zenretix.NSBUnityAndroidPlugin;

public final class R {
	private R() {}

	public static final class style {
		public static final int AppTheme = 2131230720;
		private style() {}
	}

	public static final class string {
		public static final int action_settings = 2131165184;
		public static final int app_name = 2131165185;
		public static final int hello_world = 2131165187;
		public static final int loadSetSVMATTSV = 2131165188;
		public static final int loadSetSVMAttAlpha = 2131165189;
		public static final int loadSetSVMMentalAlpha = 2131165190;
		public static final int loadSetSVMMentalSV = 2131165191;
		public static final int loadSetSVMRelaxAlpha = 2131165192;
		public static final int loadSetSVMRelaxSV = 2131165193;
		private string() {}
	}

	public static final class mipmap {
		public static final int ic_launcher = 2131099650;
		private mipmap() {}
	}

	public static final class menu {
		public static final int menu_main = 2131034112;
		private menu() {}
	}

	public static final class layout {
		public static final int activity_main = 2130968576;
		private layout() {}
	}

	public static final class id {
		public static final int action_settings = 2130903040;
		private id() {}
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2130771968;
		public static final int activity_vertical_margin = 2130771969;
		private dimen() {}
	}

}
