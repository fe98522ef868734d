package com.ixtazo.twpublishing.ui.phone;

/**
 * One row of the TWPhoneHomeActivity drawer: a title and an icon.
 */
public class TWPhoneMenuItem {

	private final String title;
	private final int iconResId;

	public TWPhoneMenuItem(String title, int iconResId) {
		this.title = title;
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}
}
