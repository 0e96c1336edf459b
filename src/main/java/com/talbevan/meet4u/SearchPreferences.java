/*
 * Holds one user's search filters and stores them in a private SharedPreferences file named from
 * the profile id. load fills the fields from that file. It falls back to defaults derived from the
 * profile's gender, interest and age, to online-only and with-photo on, and to list layout off.
 * save writes the same keys back. The near location is stored as a flag plus country, region and
 * city ids, names and version, and is read back only when the flag is set. searchTag is neither
 * written by save nor read by load.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.GeoLevel;
import com.talbevan.meet4u.server.Profile;

public class SearchPreferences implements Serializable {
	private int ageFrom;

	private int ageTo;

	private Gender gender;

	private Gender interested;

	private boolean onlyOnline;

	private String searchTag = "default";

	private boolean showAsList;

	private boolean withPhoto;

	private GeoLevel locationType;

	/**
	 * Null means no near-location search; saveNearLocation stores this as the searchNearLocation
	 * flag.
	 */
	private com.talbevan.meet4u.server.SavedLocation savedLocation;

	private void saveNearLocation(SharedPreferences.Editor editor) {
		final boolean nearLocationPrefEnabled = savedLocation != null;
		editor.putBoolean("searchNearLocation", nearLocationPrefEnabled);
		if(nearLocationPrefEnabled) {
			editor.putLong("snlCountryId", savedLocation.getCountryId());
			editor.putString("snlCountryName", savedLocation.getCountryName());

			editor.putLong("snlStateId", savedLocation.getRegionId());
			editor.putString("snlStateName", savedLocation.getRegionName());

			editor.putLong("snlCityId", savedLocation.getCityId());
			editor.putString("snlCityName", savedLocation.getCityName());
			editor.putString("snlVersion", savedLocation.getVersion());
		}			
	}

	private void loadNearLocation(SharedPreferences preferences) {
		if(preferences.getBoolean("searchNearLocation", false)) {
			long countryId = preferences.getLong("snlCountryId", -1);
			String countryName = preferences.getString("snlCountryName", null);

			long stateId = preferences.getLong("snlStateId", -1);
			String stateName = preferences.getString("snlStateName", null);

			long cityId = preferences.getLong("snlCityId", -1);
			String cityName = preferences.getString("snlCityName", null);
			// Missing ids default to -1 and names to null. The version is set after construction
			// because the constructor does not take one.
			String version = preferences.getString("snlVersion", null);
			
			savedLocation = new com.talbevan.meet4u.server.SavedLocation(countryId, countryName, 
					stateId, stateName, cityId, cityName);
			savedLocation.setVersion(version);
		}					
	}

	private SharedPreferences prefsFor(Context context, Profile profile) {
		// Example: profile id 123 gives the file Search_123, so each profile has its own filters.
		return context.getSharedPreferences("Search_" + profile.getProfileId(), Context.MODE_PRIVATE);
	}	
	
	public int getAgeFrom() {
		return ageFrom;
	}

	public int getAgeTo() {
		return ageTo;
	}

	public Gender getGender() {
		return gender;
	}

	public Gender getInterested() {
		return interested;
	}

	public com.talbevan.meet4u.server.SavedLocation getSavedLocation() {
		return savedLocation;
	}

	public String getSearchTag() {
		return searchTag;
	}
	
	public boolean isOnlineOnly() {
		return onlyOnline;
	}

	public boolean isShowAsList() {
		return showAsList;
	}

	public boolean isWithPhoto() {
		return withPhoto;
	}
	
	public void load(Context context, Profile profile) {
		SharedPreferences preferences = prefsFor(context, profile);

		// Stored codes win; the profile's own gender and interest are only the defaults used when
		// nothing is stored.
		gender = Gender.fromCode(preferences.getInt("gender", profile.getGender().getCode()));
		interested = Gender.fromCode(preferences.getInt("interested", profile.getInterestedIn().getCode()));
		final String locationTypeValue = preferences.getString("location", GeoLevel.CITY.getValue());
		locationType = GeoLevel.fromValue(locationTypeValue);

		// default age range: eight years around the user's age, kept within 16..60
		int temp = Math.max(profile.getAge() - 8, 16);
		// Example: age 70 gives max(62, 16) = 62, which is >= 60, so ageFrom defaults to 52. Age
		// 20 gives 16.
		if(temp >= 60) {
			temp = 52;
		}
		ageFrom = preferences.getInt("ageFrom",  temp);
		// Example: age 5 gives min(13, 60) = 13, which is <= 16, so ageTo defaults to 24. Age 30
		// gives 38.
		temp = Math.min(profile.getAge() + 8, 60);
		if(temp <= 16) {
			temp = 24;
		}
		ageTo = preferences.getInt("ageTo", temp);
		onlyOnline = preferences.getBoolean("onlyOnline", true);
		withPhoto = preferences.getBoolean("withPhoto", true);
		showAsList = preferences.getBoolean("showAsList", false);
		loadNearLocation(preferences);
	}

	public void save(Context context, Profile profile) {
		SharedPreferences.Editor editor = prefsFor(context, profile).edit();

		// gender and interested come from load or their setters, but locationType only from load;
		// all three are dereferenced here.
		editor.putInt("gender", gender.getCode());
		editor.putInt("interested", interested.getCode());
		editor.putString("location", locationType.getValue());

		editor.putInt("ageFrom", ageFrom);
		editor.putInt("ageTo", ageTo);
		editor.putBoolean("onlyOnline", onlyOnline);
		editor.putBoolean("withPhoto", withPhoto);
		editor.putBoolean("showAsList", showAsList);
		saveNearLocation(editor);
		// None of these puts takes effect until the editor is applied or committed, and that
		// editor is handed to UiUtils.applyEdits.
		UiUtils.applyEdits(editor);
	}

	public void setAgeFrom(int ageFrom) {
		this.ageFrom = ageFrom;
	}

	public void setAgeTo(int ageTo) {
		this.ageTo = ageTo;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setInterested(Gender interested) {
		this.interested = interested;
	}

	public void setSavedLocation(com.talbevan.meet4u.server.SavedLocation savedLocation) {
		this.savedLocation = savedLocation;
	}

	public void setSearchTag(String searchTag) {
		this.searchTag = searchTag;
	}

	public void setOnlyOnline(boolean onlyOnline) {
		this.onlyOnline = onlyOnline;
	}

	public void setShowAsList(boolean showAsList) {
		this.showAsList = showAsList;
	}

	public void setWithPhoto(boolean withPhoto) {
		this.withPhoto = withPhoto;
	}	
}
