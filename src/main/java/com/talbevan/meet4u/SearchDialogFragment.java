/*
 * Shows a search-filter dialog for gender interest, age range, online and photo filters, an
 * optional city, and list or grid layout. onCreateDialog binds the views and copies the session's
 * SearchPreferences into fields. applyValuesToViews then pushes those fields into the widgets, and
 * listeners keep the fields in step with the spinners and the location picker. The search button
 * reads the boxes, saves the preferences for the current profile and opens the flirts screen. The
 * change-location button starts a picker whose result returns through onActivityResult with
 * request code 1.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbevan.VisibilityAnimationListener;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

public class SearchDialogFragment extends ThemedDialogFragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Working copy of the layout choice; it is refreshed from listRadio only when Search is
	 * pressed.
	 */
	private boolean asListFlag;
	
	/**
	 * Ages are held as values, not spinner positions; position = age - 16.
	 */
	private int ageFrom;
	
	private int ageTo;
	
	private Button changeLocationButton;
	
	private CheckBox interestedManBox;
	
	private CheckBox interestedWomanBox;
	
	private ViewGroup locationContainer;
	
	private TextView locationText;
	
	private boolean onlineFlag;
	
	private CheckBox onlineBox;
	
	private boolean withPhotoFlag;
	
	private CheckBox withPhotoBox;
	
	private CheckBox searchInCityBox;
	
	private RadioButton listRadio;
	
	private RadioButton gridRadio;
	
	private Spinner fromSpinner;
	
	private Spinner toSpinner;
	
	private Button searchButton;
	
	/**
	 * The chosen city stays here even while the in-city box is unchecked, but it is saved only
	 * when the box is checked.
	 */
	private com.talbevan.meet4u.server.SavedLocation location;
	
	private Gender genderFilter;
	
	private void applyValuesToViews() {
		// A null filter, or any value other than MAN or WOMAN, checks both boxes.
		if(genderFilter == Gender.MAN) {
			interestedManBox.setChecked(true);
		} else if(genderFilter == Gender.WOMAN) {
			interestedWomanBox.setChecked(true);
		} else {
			interestedWomanBox.setChecked(true);
			interestedManBox.setChecked(true);
		}
		// The guard is attached after the initial checks, so those setChecked calls do not pass
		// through it.
		interestedManBox.setOnCheckedChangeListener(checkListener);
		interestedWomanBox.setOnCheckedChangeListener(checkListener);
		
		// ages 16 to 60
		final Integer[] numbers = new Integer[45];
		for(int i = 0; i < numbers.length; i++) {
			numbers[i] = i + 16;
		}
		final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_item, numbers);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        
        fromSpinner.setOnItemSelectedListener(this);
        fromSpinner.setAdapter(adapter);
        // Example: ageFrom 25 selects position 9. Both spinners share one adapter.
        fromSpinner.setSelection(ageFrom - 16);

		toSpinner.setOnItemSelectedListener(this);
        toSpinner.setAdapter(adapter);
        toSpinner.setSelection(ageTo - 16);
        
        onlineBox.setChecked(onlineFlag);
        withPhotoBox.setChecked(withPhotoFlag);
        
        // A stored location means city search is on. Otherwise the session's saved location only
        // prefills the text while the container stays hidden, so checking the box later shows a
        // city.
        boolean locationInCity = location != null;
        searchInCityBox.setChecked(locationInCity);
        if(locationInCity) {
        	locationText.setText(location.getCityName());
        	locationContainer.setVisibility(View.VISIBLE);
        } else {
        	location = MeetApp.getInstance().getUserSession().getSavedLocation();
        	if(location != null) {
        		locationText.setText(location.getCityName());
        	}        	
        	locationContainer.setVisibility(View.GONE);
        }
        
        if(asListFlag) {
        	listRadio.setChecked(true);
        } else {
        	gridRadio.setChecked(true);
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createDialog(savedInstanceState, R.layout.search_dialog);
		
		interestedManBox = (CheckBox) ViewFinder.find(dialog, R.id.interested_man_btn);
		interestedWomanBox = (CheckBox) ViewFinder.find(dialog, R.id.interested_woman_btn);
		onlineBox = (CheckBox) ViewFinder.find(dialog, R.id.online);
		withPhotoBox = (CheckBox) ViewFinder.find(dialog, R.id.with_photo);
		searchInCityBox = (CheckBox) ViewFinder.find(dialog, R.id.search_in_city);
		searchInCityBox.setOnCheckedChangeListener(this);
		locationContainer = (ViewGroup) ViewFinder.find(dialog, R.id.location_container);
		locationText = (TextView) ViewFinder.find(dialog, R.id.location);
		changeLocationButton = (Button) ViewFinder.find(dialog, R.id.change_location);
		changeLocationButton.setOnClickListener(this);
		fromSpinner = (Spinner) ViewFinder.find(dialog, R.id.from);
		toSpinner = (Spinner) ViewFinder.find(dialog, R.id.to);
		listRadio = (RadioButton) ViewFinder.find(dialog, R.id.list_btn);
		gridRadio = (RadioButton) ViewFinder.find(dialog, R.id.grid_btn);
		searchButton = (Button) ViewFinder.find(dialog, R.id.search_btn);
		searchButton.setOnClickListener(this);
		
		final MeetApp app = MeetApp.getInstance();
		final UserSession session = app.getUserSession();
		final SearchPreferences preferences = session.getSearchPreferences();
		// These fields are a working copy; the preferences object changes only when Search is
		// pressed.
		genderFilter = preferences.getInterested();
		ageFrom = preferences.getAgeFrom();
		ageTo = preferences.getAgeTo();
		onlineFlag = preferences.isOnlineOnly();
		withPhotoFlag = preferences.isWithPhoto();
		asListFlag = preferences.isShowAsList();
		location = preferences.getSavedLocation();
		
		// This must run after every view is found and every field is set, since it reads both.
		applyValuesToViews();
		
		return dialog;
	}

	// keeps at least one of the gender boxes checked
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!interestedManBox.isChecked() && !interestedWomanBox.isChecked()) {
				// setChecked fires this listener again, but with one box now checked the condition
				// fails and the re-entry stops.
				buttonView.setChecked(true);
			}			
		}
	};	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 is the request code that onClick passes to SelectLocationActivity.startForResult.
		if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK) {
				location = SelectLocationActivity.LOCATION_KEY.get(data);
				final UserSession session = MeetApp.getInstance().getUserSession();			
				// The chosen location takes the cities version of the session's config.
				location.setVersion(session.getConfig().getCitiesVersion());
				locationText.setText(location.getCityName());
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		// Checking makes the container visible before a 500 ms fade-in. Unchecking runs a 300 ms
		// fade-out and hands the container and View.GONE to a VisibilityAnimationListener.
		if(buttonView == searchInCityBox) {			
			if(isChecked) {				
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				animation.setDuration(500);
				locationContainer.setVisibility(View.VISIBLE);
				locationContainer.startAnimation(animation);				
			} else {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				animation.setDuration(300);
				animation.setAnimationListener(new VisibilityAnimationListener(locationContainer, View.GONE));
				locationContainer.startAnimation(animation);
			}
		}		
	}

	@Override
	public void onClick(View v) {	
		if(v == searchButton) {
			final UserSession session = MeetApp.getInstance().getUserSession();
			final Profile profile = session.getProfile();
			// The gender guard keeps at least one box checked, so the final else means only the
			// man box is checked.
			if(interestedWomanBox.isChecked() && interestedManBox.isChecked()) {
				genderFilter = Gender.BOTH;
			} else if(interestedWomanBox.isChecked()) {
				genderFilter = Gender.WOMAN;
			} else {
				genderFilter = Gender.MAN;
			}

			onlineFlag = onlineBox.isChecked();
			withPhotoFlag = withPhotoBox.isChecked();
			final boolean inCity = searchInCityBox.isChecked();
			asListFlag = listRadio.isChecked();			
			
			final SearchPreferences preferences = session.getSearchPreferences();
			// The user's own gender comes from the profile, not from the dialog.
			preferences.setGender(profile.getGender());
			preferences.setInterested(genderFilter);			
			preferences.setAgeFrom(ageFrom);
			preferences.setAgeTo(ageTo);
			preferences.setOnlyOnline(onlineFlag);
			preferences.setWithPhoto(withPhotoFlag);
			preferences.setShowAsList(asListFlag);
			// An unchecked in-city box clears the stored location, while the field keeps the city
			// for this dialog.
			if(inCity) {
				preferences.setSavedLocation(location);
			} else {
				preferences.setSavedLocation(null);
			}
			// Written to the preference file of the current profile before the flirts screen
			// opens.
			preferences.save(MeetApp.getInstance(), profile);
			FlirtsActivity.open(getActivity(), true);
		} else if(v == changeLocationButton) {
			SelectLocationActivity.startForResult(this, 1, location);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent == fromSpinner) {
			// Example: with "to" at 30, picking "from" 35 sets ageFrom to 35 and moves the "to"
			// spinner to position 19 (age 35), keeping from <= to.
			ageFrom = position + 16;
			if(ageFrom > ageTo) {
				ageTo = ageFrom;
				toSpinner.setSelection(position);
			}
		} else if(parent == toSpinner) {
			ageTo = position + 16;
			// Lowering "to" below "from" drags "from" down to the same age and position.
			if(ageTo < ageFrom) {
				ageFrom = ageTo;
				fromSpinner.setSelection(position);
			}
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Each call adds a new instance under the tag "search", and that instance reloads the
	 * session's preferences in onCreateDialog.
	 */
	public static void show(FragmentActivity activity) {
		SearchDialogFragment dialog = new SearchDialogFragment();
		dialog.show(activity.getSupportFragmentManager(), "search");		
	}	
}
