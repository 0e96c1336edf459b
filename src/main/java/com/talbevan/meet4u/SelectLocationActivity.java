/*
 * Lets the user choose a city through three chained spinners of Tag items loaded from the server:
 * countries load in onCreate, choosing a country loads its states, and choosing a state loads its
 * cities. Each request hides the lower levels, and its response fills and shows its own level. Any
 * level whose list has more than one entry gets a prompt item at position 0, and picking that
 * prompt hides the levels below. A SavedLocation passed in the intent preselects matching entries
 * level by level. The done button either returns the three picks as a result, when started by
 * startForResult, or sends the city id to the server and opens the flirts screen.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.talbevan.meet4u.server.SavedLocation;
import com.talbevan.meet4u.server.Tag;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.LocationResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;
import com.talbevan.util.extras.SerializableExtra;

import java.util.List;

public class SelectLocationActivity extends MeetActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Put as true only by startForResult; start() sends no extras, and onClick reads this to
	 * choose between returning a result and updating the server.
	 */
	private static final BooleanExtra RETURN_MODE_KEY = new BooleanExtra(
			"return_mode");
	/**
	 * Used both ways: startForResult passes the current location under this key for preselection,
	 * and returnLocation puts the picked location under it in the result.
	 */
	public static final SerializableExtra<SavedLocation> LOCATION_KEY = new SerializableExtra<SavedLocation>(
			"location");

	ViewGroup countryGroup, stateGroup, cityGroup;
	Spinner countrySpinner, stateSpinner, citySpinner;
	ArrayAdapter<Tag> countryAdapter, stateAdapter, cityAdapter;
	SavedLocation savedLocation;
	private Button doneButton;

	/**
	 * Returns the position of the item with the given id, or -1
	 */
	private int findPosition(List<Tag> locations, long locationId) {
		// Linear scan by id returning the first match; each caller passes the same list its
		// adapter was built on, so the index matches the spinner position.
		for (int i = 0; i < locations.size(); i++) {
			Tag location = locations.get(i);
			if (location.getId() == locationId) {
				return i;
			}
		}
		return -1;
	}

	public static void start(Context context) {
		start(context, SelectLocationActivity.class);
	}

	public static void startForResult(Fragment fragment, int requestCode,
			SavedLocation currentLocation) {
		Intent intent = new Intent(fragment.getActivity(),
				SelectLocationActivity.class);
		RETURN_MODE_KEY.put(intent, true);
		LOCATION_KEY.put(intent, currentLocation);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Packs the ids and names of the three selected Tags into a SavedLocation, returns it with
	 * RESULT_OK and closes the screen.
	 */
	private void returnLocation(Tag country, Tag state, Tag city) {
		long countryId = country.getId();
		String countryName = country.getName();
		long stateId = state.getId();
		String stateName = state.getName();
		long cityId = city.getId();
		String cityName = city.getName();
		SavedLocation location = new SavedLocation(countryId, countryName,
				stateId, stateName, cityId, cityName);
		Intent intent = new Intent();
		LOCATION_KEY.put(intent, location);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Acts only once cities are shown and a city with an id other than -1 is selected;
		// otherwise the click does nothing.
		if (cityGroup.getVisibility() == View.VISIBLE) {
			Tag cityTag = (Tag) citySpinner.getSelectedItem();
			if (cityTag != null) {
				long cityId = cityTag.getId();
				if (cityId != -1) {
					if (RETURN_MODE_KEY.get(getIntent())) {
						Tag countryTag = (Tag) countrySpinner.getSelectedItem();
						Tag stateTag = (Tag) stateSpinner.getSelectedItem();
						returnLocation(countryTag, stateTag, cityTag);
					} else {
						serverApi.updateLocation(cityId,
								new ServerCallback(this) {
									@Override
									protected void onResponse(ApiTask task,
											ApiResponse x) {
										FlirtsActivity.open(
												SelectLocationActivity.this,
												true);
										finish();
									}
								});
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_location_activity);
		countryGroup = (ViewGroup) ViewFinder.find(this,
				R.id.country_group);
		stateGroup = (ViewGroup) ViewFinder.find(this,
				R.id.state_group);
		cityGroup = (ViewGroup) ViewFinder.find(this, R.id.city_group);

		countrySpinner = (Spinner) ViewFinder.find(this, R.id.country);
		countrySpinner.setOnItemSelectedListener(this);
		stateSpinner = (Spinner) ViewFinder.find(this, R.id.state);
		stateSpinner.setOnItemSelectedListener(this);
		citySpinner = (Spinner) ViewFinder.find(this, R.id.city);
		citySpinner.setOnItemSelectedListener(this);

		doneButton = (Button) ViewFinder.find(this, R.id.done_btn);
		doneButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// savedLocation stays null when the intent carries no extras, which turns off
			// preselection at every level.
			savedLocation = LOCATION_KEY.get(extras);
		}

		// The cities version from the session config names the country request and prefixes the
		// state and city channel names.
		String channelName = userSession.getConfig().getCitiesVersion();
		serverApi.getLocCountries(channelName, "json_countries",
				new ServerCallback(this) {
					@Override
					protected void onResponse(ApiTask task, ApiResponse x) {
						LocationResponse locationResponse = (LocationResponse) x;
						List<Tag> countries = locationResponse.getCountries();
						// Counted before the prompt is inserted, so this is the number of real
						// countries.
						int countriesCount = countries.size();
						countryAdapter = new ArrayAdapter<Tag>(
								SelectLocationActivity.this,
								R.layout.spinner_item, countries);
						countryAdapter
								.setDropDownViewResource(R.layout.spinner_dropdown_item);
						if (countriesCount > 1) {
							// ArrayAdapter inserts into the list it was given, so countries now
							// begins with the prompt and findPosition below yields spinner
							// positions: with three countries and the saved one at index 1, the
							// spinner holds four items and the saved one is at 2.
							countryAdapter.insert(
									Tag.create(getResources()
											.getString(R.string.choose_country)),
									0);
						}
						countrySpinner.setAdapter(countryAdapter);
						countryGroup.setVisibility(View.VISIBLE);
						// Preselection is skipped with a single country, since that country is the
						// only item and already selected.
						if (savedLocation != null && countriesCount > 1) {
							long countryId = savedLocation.getCountryId();
							if (countryId != -1) {
								int position = findPosition(countries, countryId);
								if (position != -1) {
									countrySpinner.setSelection(position);
								}
							}
						}
					}
				});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is the prompt only when the adapter holds more than one item, which happens
		// only after a prompt was inserted; a lone real item at position 0 falls through and loads
		// the next level, e.g. one country gives count 1 and its states load at once.
		if ((position == 0) && (parent.getAdapter().getCount() > 1)) {
			if (parent == countrySpinner) {
				stateGroup.setVisibility(View.INVISIBLE);
				cityGroup.setVisibility(View.INVISIBLE);
			} else if (parent == stateSpinner) {
				cityGroup.setVisibility(View.INVISIBLE);
			}
		} else {
			if (parent == countrySpinner) {
				long countryId = countryAdapter.getItem(position).getId();
				// The channel name is the cities version plus "_cid" and the country id, e.g.
				// version v and id 7 give "v_cid7".
				String channelName = userSession.getConfig().getCitiesVersion() + "_cid"
						+ countryId;
				serverApi.getStates(countryId, channelName,
						"json_states", new ServerCallback(this) {
							@Override
							protected void onResponse(ApiTask task,
									ApiResponse x) {
								LocationResponse locationResponse = (LocationResponse) x;
								List<Tag> states = locationResponse
										.getRegions();
								int stateCount = states.size();
								stateAdapter = new ArrayAdapter<Tag>(
										SelectLocationActivity.this,
										R.layout.spinner_item, states);
								stateAdapter
										.setDropDownViewResource(R.layout.spinner_dropdown_item);
								if (stateCount > 1) {
									stateAdapter.insert(Tag
											.create(getResources().getString(
													R.string.choose_state)), 0);
								}
								stateSpinner.setAdapter(stateAdapter);
								stateGroup.setVisibility(View.VISIBLE);
								if (savedLocation != null && stateCount > 1) {
									long stateId = savedLocation.getRegionId();
									if (stateId != -1) {
										int position = findPosition(states, stateId);
										if (position != -1) {
											stateSpinner.setSelection(position);
										}
									}
								}
							}
						});
				// Both lower levels are hidden until the states response arrives; its handler
				// shows the state group again, and a state choice then reveals the cities.
				stateGroup.setVisibility(View.INVISIBLE);
				cityGroup.setVisibility(View.INVISIBLE);
			} else if (parent == stateSpinner) {
				// Reads from stateAdapter, which the states response sets before the state spinner
				// can report a selection.
				long stateId = stateAdapter.getItem(position).getId();
				String channelName = userSession.getConfig().getCitiesVersion() + "_sid"
						+ stateId;
				serverApi.getCities(stateId, channelName,
						"json_cities", new ServerCallback(this) {
							@Override
							protected void onResponse(ApiTask task,
									ApiResponse x) {
								LocationResponse locationResponse = (LocationResponse) x;
								List<Tag> cities = locationResponse.getCities();
								int cityCount = cities.size();
								cityAdapter = new ArrayAdapter<Tag>(
										SelectLocationActivity.this,
										R.layout.spinner_item, cities);
								cityAdapter
										.setDropDownViewResource(R.layout.spinner_dropdown_item);
								if (cityCount > 1) {
									cityAdapter.insert(Tag.create(getResources()
											.getString(R.string.choose_city)),
											0);
								}
								citySpinner.setAdapter(cityAdapter);
								cityGroup.setVisibility(View.VISIBLE);
								if (savedLocation != null && cityCount > 1) {
									long cityId = savedLocation.getCityId();
									if (cityId != -1) {
										int position = findPosition(cities, cityId);
										if (position != -1) {
											citySpinner.setSelection(position);
										}
									}
								}
							}
						});
				// Only the city level is hidden here; the state spinner stays visible.
				cityGroup.setVisibility(View.INVISIBLE);
			} else if (parent == citySpinner) {

			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
