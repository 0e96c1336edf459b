/*
 * Holds the state of the logged-in user: the session token and validity window, profile, point
 * balance, server config, price list and notification counters. setLoginResponse fills most fields
 * from a login reply, setPriceList fills the catalogue, and reset clears the login data. The class
 * is Serializable, but loadState is transient and returns as 0 after deserialization.
 */
package com.talbevan.meet4u;

import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.InvitationSettings;
import com.talbevan.meet4u.server.NotificationCounters;
import com.talbevan.meet4u.server.Product;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.SavedLocation;
import com.talbevan.meet4u.server.response.BalanceResponse;
import com.talbevan.meet4u.server.response.LoginResponse;
import com.talbevan.meet4u.server.response.PriceListResponse;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserSession implements Serializable {
	private long loginTimestamp;
	/**
	 * The session counts as valid from loginTimestamp for this many milliseconds. setLoginResponse
	 * sets only the duration, so setLoginTimestamp has to be called separately.
	 */
	private long sessionDurationMillis;
	/**
	 * Despite the name, this stores the local clock minus the server time at login. If the device
	 * reads 10000 and the server reports 9000, it holds 1000.
	 */
	private long startTime;
	private String sessionToken;
	private SearchPreferences searchPreferences;
	private Profile profile;
	/**
	 * Set to 1 by reset, 2 by setProfile and 3 by setLoginResponse.
	 */
	private transient int loadState = 0;
	private boolean balanceLoaded;
	private int balance;
	private AppConfig config;
	private OfferWallManager offerWallManager;
	private List<BaseItem> baseItems;
	private List<Product> products;
	private List<PurchaseOption> options;
	private int unreadMessages;
	private int notificationCount;
	private SavedLocation savedLocation;
	private String currency;
	private List<PurchaseOption> purchaseOptions;
	/**
	 * Starts non-null so the counter getters work before any login. setLoginResponse replaces it
	 * with the counters from the reply.
	 */
	private NotificationCounters notificationCounters = new NotificationCounters();
	private InvitationSettings invitationSettings;
	
	private void setStartTime(Date date) {
		long ts = new Date().getTime() - date.getTime(); 
		this.startTime = ts; 
	}
	
	public List<PurchaseOption> getOptions() {
		return options;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public int getLikers() {
		return notificationCounters.getLikers();
	}
	
	public List<Product> getProducts() {
		return products;
	}
	
	public void addNotificationCount(int newValue) {
		this.notificationCount += newValue;
	}
	
	public SavedLocation getSavedLocation() {
		return savedLocation;
	}
	
	public List<PurchaseOption> getPurchaseOptions() {
		return purchaseOptions;
	}
	
	public int getUnreadMessages() {
		return unreadMessages;
	}

	/**
	 * Needs a profile and a current time before the end of the window. For example, a timestamp of
	 * 1000 with a duration of 600000 stays valid up to 600999. After reset both values are 0, so
	 * the session is invalid.
	 */
	public boolean isSessionValid() {
		long current = System.currentTimeMillis();
		return profile != null 
				&& current < loginTimestamp + sessionDurationMillis;
	}

	public OfferWallManager getOfferWallManager() {
		return offerWallManager;
	}

	public AppConfig getConfig() {
		return config;
	}
	
	public int getNewFavs() {
		return notificationCounters.getFavsMe();
	}
	
	public int getNotificationCount() {
		return notificationCount;
	}
	
	/**
	 * Keeps searchPreferences, products, currency, purchaseOptions, notificationCounters and
	 * offerWallManager; only login data and counts are cleared.
	 */
	public void reset() {
		loginTimestamp = 0L;
		sessionDurationMillis = 0L;
		sessionToken = null;
		startTime = 0;
		profile = null;
		loadState = 1;
		balanceLoaded = false;
		balance = 0;
		baseItems = null;
		options = null;
		config = null;
		savedLocation = null;
		invitationSettings = null;
		unreadMessages = 0;
		notificationCount = 0;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setLoginTimestamp(long loginTimestamp) {
		this.loginTimestamp = loginTimestamp;
	}
	
	public void setSearchPreferences(SearchPreferences preferences) {
		this.searchPreferences = preferences;
	}

	public void setProfile(Profile userProfile) {
		this.profile = userProfile;
		loadState = 2;
	}
	
	public void setLoginResponse(LoginResponse response) {
		this.profile = response.getUser();
		loadState = 3;
		// If the reply has no balance, the previous balance and its loaded flag stay as they were.
		if(response.isBalanceAvailable()) {
			balanceLoaded = true;
			this.balance = response.getPoints();
		}
		unreadMessages = response.getUnreadMessages();
		notificationCount = response.getFlirtBuzzCount();
		Date date = response.getServerTime();
		// Without a server time, the clock offset from any earlier login stays.
		if (date != null) {
			setStartTime(date);
		}
		sessionDurationMillis = response.getSessionDurationMillis();
		sessionToken = response.getSessionId();
		invitationSettings = response.getInvitationSettings();
		config = response.getConfig();
		savedLocation = response.getSearchLocation();
		if(savedLocation != null) {
			// Uses config, so a reply that includes a search location has to include a config as
			// well.
			savedLocation.setVersion(config.getCitiesVersion());
		}
		notificationCounters = response.getCounters();
		// Each login creates a new offer wall manager whose provider is chosen from the new
		// config.
		offerWallManager = new OfferWallManager();
		offerWallManager.selectProvider(config);
	}

	public void setBalanceResponse(BalanceResponse response) {
		if(response.isAvailable()) {
			balanceLoaded = true;
			this.balance = response.getPoints();
		}		
	}

	public void setPriceList(PriceListResponse response) {
		// Replaces base items, products and currency together. TariffDialog reads the products
		// from here.
		this.baseItems = response.getPrices();
		this.products = response.getSubscriptions();
		this.currency = response.getCurrency();
	}

	public void setInvitationSettings(InvitationSettings invitationSettings) {
		this.invitationSettings = invitationSettings;
	}

	public void setOptions(List<PurchaseOption> options) {
		this.options = options;
	}

	public int getBalance() {
		return balance;
	}

	public long getElapsedTime() {
		// Current local time minus the stored offset, which gives an estimate of the server clock.
		// With an offset of 1000 and a local time of 15000, the result is 14000.
		return System.currentTimeMillis() - startTime;
	}

	public SearchPreferences getSearchPreferences() {
		return searchPreferences;
	}
	
	public int getGuests() {
		return notificationCounters.getGuests();
	}
	
	public NotificationCounters getNotificationCounters() {
		return notificationCounters;
	}
	
	public List<BaseItem> getBaseItems() {
		return baseItems;
	}

	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
	}
	
	public String getSessionToken() {
		return sessionToken;
	}
	
	public int getFavsMe() {
		return notificationCounters.getFavsMe();
	}

	public Profile getProfile() {
		return profile;
	}
	
	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}
	
	public void setPurchaseOptions(List<PurchaseOption> purchaseOptions) {
		this.purchaseOptions = purchaseOptions;
	}

	public InvitationSettings getInvitationSettings() {
		return invitationSettings;
	}
	
	public int getEncLikesNew() {
		return notificationCounters.getEncLikesNew();
	}
}
