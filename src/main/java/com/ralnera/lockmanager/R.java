package com.ralnera.lockmanager;

public final class R
{
	public final static class string
	{
		public final static int app_name = 0x7f030000;
	}

	public final static class mipmap
	{
		public final static int icon = 0x7f020000;
	}

	public final static class dimen
	{
		public final static int activity_horizontal_margin = 0x7f010000;
	}

	public final static class style
	{
		public final static int AppTheme = 0x7f040000;
	}
}
