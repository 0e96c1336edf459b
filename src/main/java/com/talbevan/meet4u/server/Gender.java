/*
 * Maps gender codes and text values to constants that also carry label and avatar resources.
 * loadDrawables must run once with app Resources before setSmallImage, setBigImage or
 * applyBackground on newer SDKs; until then the cached drawables are null.
 */
package com.talbevan.meet4u.server;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.talbevan.meet4u.R;

public enum Gender {

	WOMAN(0, "female", R.string.woman, R.drawable.ng_avatar_woman, R.drawable.ng_avatar_woman_big),
	MAN(1, "male", R.string.man, R.drawable.ng_avatar_man, R.drawable.ng_avatar_man_big),
	/**
	 * BOTH uses code 3, not 2, and reuses the woman avatars.
	 */
	BOTH(3, "both", R.string.both, R.drawable.ng_avatar_woman, R.drawable.ng_avatar_woman_big);

	private final int code;
	private final String value;
	private final int labelRes;
	private final int smallAvatarRes;
	private final int bigAvatarRes;

	/**
	 * Enum constants are singletons, so each of these Drawable objects is shared by every view
	 * that receives it.
	 */
	private Drawable smallDrawable;
	private Drawable bigDrawable;

	/**
	 * Only 0, 1 and 3 map to a constant. Any other code, such as 2, returns null.
	 */
	public static Gender fromCode(int code) {
		Gender gender = null;
		switch (code) {
		case 0:
			gender = WOMAN;
			break;
		case 1:
			gender = MAN;
			break;
		case 3:
			gender = BOTH;
			break;
		}
		return gender;
	}

	/**
	 * Matching ignores case, and null or unknown text returns null.
	 */
	public static Gender fromValue(String v) {

		return "female".equalsIgnoreCase(v) ? WOMAN : "male".equalsIgnoreCase(v) ? MAN : "both".equalsIgnoreCase(v) ? BOTH
				: null;
	}

	public static void loadDrawables(Resources resources) {
		for (Gender gender : values()) {
			gender.load(resources);
		}
	}

	private Gender(int code, String value, int labelRes, int smallAvatarRes, int bigAvatarRes) {
		this.code = code;
		this.value = value;
		this.labelRes = labelRes;
		this.smallAvatarRes = smallAvatarRes;
		this.bigAvatarRes = bigAvatarRes;
	}

	private void load(Resources resources) {
		smallDrawable = resources.getDrawable(smallAvatarRes);
		bigDrawable = resources.getDrawable(bigAvatarRes);
	}

	public int getCode() {
		return code;
	}

	public void setSmallImage(ImageView iv) {
		iv.setImageDrawable(smallDrawable);
	}

	public void setBigImage(ImageView iv) {
		iv.setImageDrawable(bigDrawable);
	}

	public String getValue() {
		return value;
	}

	public void applyBackground(ImageView iv) {

		// Setting a background can replace the view's padding with the drawable's own, so the
		// current padding is saved here and restored at the end.
		int left = iv.getPaddingLeft();
		int top = iv.getPaddingTop();
		int right = iv.getPaddingRight();
		int bottom = iv.getPaddingBottom();

		// setBackground(Drawable) exists only from JELLY_BEAN on. Older versions load by resource
		// id, which doesn't need the cached drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			iv.setBackground(smallDrawable);
		} else {
			iv.setBackgroundResource(smallAvatarRes);
		}
		iv.setImageDrawable(null);

		iv.setPadding(left, top, right, bottom);
	}
}
