/*
 * Names the four actions a profile offers: chat, gift, photos, details.
 */
package com.talbevan.meet4u;

public enum ProfileAction {
	CHAT,
	GIVE_GIFT,
	PHOTOS,
	DETAILS
}
