/*
 * Maps a status string to one of three states, each tied to a drawable that loadIcons caches on
 * the constant itself. The cache is shared by everything that uses the enum. loadIcons must
 * therefore run with the app's Resources before setIcon or setCompoundIcon, or they pass a null
 * drawable.
 */
package com.talbevan.meet4u.server;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.R;

public enum OnlineStatus {
	ONLINE("online", R.drawable.ng_status_online),
	RECENTLY("recently", R.drawable.ng_status_recent),
	OFFLINE("offline", R.drawable.ng_status_offline);
	
	private final String value;
	private final int iconRes;
	private Drawable icon;

	private OnlineStatus(String value, int iconRes) {
		this.value = value;
		this.iconRes = iconRes;
	}

	/**
	 * Anything other than exactly "online" or "recently" maps to OFFLINE, including null, an empty
	 * string or a different casing such as "Online".
	 */
	public static OnlineStatus fromString(String status) {
		return ONLINE.value.equals(status)
				? ONLINE
				: RECENTLY.value.equals(status)
						? RECENTLY
						: OFFLINE;
	}

	public static void loadIcons(Resources resources) {
		for (OnlineStatus os : OnlineStatus.values()) {
			os.loadIcon(resources);
		}
	}

	private void loadIcon(Resources resources) {
		icon = resources.getDrawable(iconRes);
	}

	public void setIcon(ImageView imageView) {
		imageView.setImageDrawable(icon);
	}

	public void setCompoundIcon(TextView textView) {
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
}
