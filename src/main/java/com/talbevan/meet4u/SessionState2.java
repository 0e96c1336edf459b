package com.talbevan.meet4u;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.talbevan.meet4u.server.Profile;

/**
 * Serializable holder of session flags, app settings and a profile cache keyed by user id.
 */
public class SessionState2 implements Serializable {
	
	private boolean idFlag;
	
	private boolean abstractFlag;
	
	private boolean contactFlag;
	
	private boolean idFlagValue;
	
	private boolean continueFlag;
	
	private boolean forFlag;
	
	private boolean giftFlag;
	
	private boolean imageFlag;
	
	private boolean newFlag;
	
	private String switchValue;
	
	private com.talbevan.meet4u.server.auth.AppSettings appSettings;
	
	private final Map<Long, Profile> profilesById = new HashMap<Long, Profile>();
	
	private int contactIdValue;
	
	private boolean userIdFlag;
	
	/**
	 * Set when something that changes what the lists show happened elsewhere (a service ordered
	 * or expired, a captcha solved), so the lists reload.
	 */
	private boolean stale;
	
	/** The open chat reloads its messages. */
	private boolean reloadMessages;
	
	/** The open chat's contact changed elsewhere (e.g. a gift was sent), so the chat redraws. */
	private boolean chatDirty;
	
	public Profile getProfileById(long userId) {
		// Returns null for a user id that was never added.
		return profilesById.get(userId);
	}
	
	public void setAbstractFlag(boolean abstractFlag) {
		this.abstractFlag = abstractFlag;
	}
	
	public void setAppSettings(com.talbevan.meet4u.server.auth.AppSettings settings) {
		this.appSettings = settings;
	}
	
	public com.talbevan.meet4u.server.auth.AppSettings getAppSettings() {
		return appSettings;
	}
	
	public void setContactFlag(boolean contactFlag) {
		this.contactFlag = contactFlag;
	}
	
	public void addProfile(Profile profile) {
		// A second profile with the same user id replaces the first.
		profilesById.put(profile.getProfileId(), profile);
	}
	
	public void setUserIdFlag(boolean userIdFlag) {
		this.userIdFlag = userIdFlag;
	}
	
	public boolean isContactFlag() {
		return contactFlag;
	}
	
	public boolean isUserIdFlag() {
		return userIdFlag;
	}
	
	public void setSwitchValue(String installed) {
		this.switchValue = installed;
	}
	
	public String getSwitchValue() {
		return switchValue;
	}
	
	public void setContactId(int contactId) {
		this.contactIdValue = contactId;
	}
	
	public int getContactId() {
		return contactIdValue;
	}
	
	public void setIdFlag(boolean authorized) {
		this.idFlag = authorized;
	}

	public boolean isIdFlag() {
		return idFlag;
	}

	public void setIdFlagValue(boolean idFlagValue) {
		this.idFlagValue = idFlagValue;
	}

	public boolean getIdFlagValue() {
		return idFlagValue;
	}

	public void setContinueInternal(boolean continueFlag) {
		this.continueFlag = continueFlag;
	}

	public boolean isContinueFlag() {
		return continueFlag;
	}

	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	public void setForFlag(boolean showAll) {
		this.forFlag = showAll;
	}

	public boolean isForFlag() {
		return forFlag;
	}

	public void setGiftFlag(boolean showGiftsOnly) {
		this.giftFlag = showGiftsOnly;
	}

	public boolean isGiftFlag() {
		return giftFlag;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public boolean isStale() {
		return stale;
	}

	public void setReloadMessages(boolean reloadMessages) {
		this.reloadMessages = reloadMessages;
	}

	public boolean isReloadMessages() {
		return reloadMessages;
	}

	public void setChatDirty(boolean chatDirty) {
		this.chatDirty = chatDirty;
	}

	public boolean isChatDirty() {
		return chatDirty;
	}

	/**
	 * Clears only the listed flags. giftFlag, userIdFlag, switchValue, contactId, app settings and
	 * cached profiles keep their values.
	 */
	public void reset() {
		abstractFlag = false;
		contactFlag = false;
		idFlag = false;
		idFlagValue = false;
		continueFlag = false;
		forFlag = false;
		imageFlag = false;
		newFlag = false;
	}	
}
