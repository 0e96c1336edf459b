/*
 * Holds per-session state as plain fields with paired getters and setters: flags that tell screens
 * to reload or redraw, the pending main-screen section, the Look at Me top rating, the current
 * AppSettings and a map of profiles by id. Nothing here is synchronized. Callers set a flag in one
 * place and read and clear it in another. reset clears one group of flags and leaves the others.
 * Serializing this object also serializes the cached profiles and the app settings it holds.
 */
package com.talbevan.meet4u;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.talbevan.meet4u.server.Profile;

/**
 * Serializable holder of session flags, app settings and a profile cache keyed by user id.
 */
public class SessionState implements Serializable {
	
	private boolean lookAtMeStale;
	
	private boolean abstractFlag;
	
	private boolean chatListStale;
	
	private boolean idFlagValue;
	
	private boolean continueFlag;
	
	private boolean forFlag;
	
	private boolean giftFlag;
	
	private boolean imageFlag;
	
	private boolean newUser;
	
	/** The main screen's section to open next (the splash screen's target), or null. */
	private String pendingSection;
	
	/**
	 * Null until setAppSettings is first called.
	 */
	private com.talbevan.meet4u.server.auth.AppSettings appSettings;
	
	/**
	 * Created once and never replaced. No method here removes entries, so profiles stay cached as
	 * long as this object lives.
	 */
	private final Map<Long, Profile> profilesById = new HashMap<Long, Profile>();
	
	/** Rating of the first user in Look at Me, shown in the Look at Me offer. */
	private int lookAtMeTopRating;
	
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
	
	public void setChatListStale(boolean chatListStale) {
		this.chatListStale = chatListStale;
	}
	
	/**
	 * profile must not be null, since its id is read to build the key.
	 */
	public void addProfile(Profile profile) {
		// A second profile with the same user id replaces the first.
		profilesById.put(profile.getProfileId(), profile);
	}
	
	public void setUserIdFlag(boolean userIdFlag) {
		this.userIdFlag = userIdFlag;
	}
	
	public boolean isChatListStale() {
		return chatListStale;
	}
	
	public boolean isUserIdFlag() {
		return userIdFlag;
	}
	
	public void setPendingSection(String pendingSection) {
		this.pendingSection = pendingSection;
	}
	
	public String getPendingSection() {
		return pendingSection;
	}
	
	public void setLookAtMeTopRating(int lookAtMeTopRating) {
		this.lookAtMeTopRating = lookAtMeTopRating;
	}
	
	public int getLookAtMeTopRating() {
		return lookAtMeTopRating;
	}
	
	public void setLookAtMeStale(boolean lookAtMeStale) {
		this.lookAtMeStale = lookAtMeStale;
	}

	public boolean isLookAtMeStale() {
		return lookAtMeStale;
	}

	public void setIdFlagValue(boolean idFlagValue) {
		this.idFlagValue = idFlagValue;
	}

	public boolean getIdFlagValue() {
		return idFlagValue;
	}

	/**
	 * Named unlike its getter isContinueFlag, but both work on continueFlag.
	 */
	public void setContinueInternal(boolean continueFlag) {
		this.continueFlag = continueFlag;
	}

	public boolean isContinueFlag() {
		return continueFlag;
	}

	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}

	public boolean isNewUser() {
		return newUser;
	}

	/**
	 * The value is stored as given, whatever the parameter is called.
	 */
	public void setForFlag(boolean showAll) {
		this.forFlag = showAll;
	}

	public boolean isForFlag() {
		return forFlag;
	}

	/**
	 * Stored as given, and reset leaves it as it is.
	 */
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
	 * Clears only the listed flags. giftFlag, userIdFlag, pendingSection, the top rating, app settings and
	 * cached profiles keep their values.
	 */
	public void reset() {
		// stale, reloadMessages and chatDirty are not touched here either, so they stay set until
		// their own setters clear them.
		abstractFlag = false;
		chatListStale = false;
		lookAtMeStale = false;
		idFlagValue = false;
		continueFlag = false;
		forFlag = false;
		imageFlag = false;
		newUser = false;
	}	
}
