/*
 * Runs the sign-up screen. The form fields are read into plain fields and checked one by one on
 * submit. A passing submit builds an AppSettings account, stores it in sessionState and sends the
 * register request. The server's LoginResponse then goes to onLoggedIn, which fills userSession
 * with the response and the profile values typed here. It also copies the credentials from the
 * pending account into app, clears that account, starts price loading, and opens FlirtsActivity
 * when a location is known or SelectLocationActivity when not. While an account is pending,
 * onPause writes the current email and password into it.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.meet4u.server.response.BuyInfoResponse;
import com.talbevan.meet4u.server.response.LoginResponse;
import com.talbevan.meet4u.server.response.PriceListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * Registration screen. A submit validates the fields and keeps the new account in
 * sessionState while the request runs. On success it logs the user in with the profile data
 * entered here.
 */
public class RegistrationActivity extends MeetActivity {
	// BirthDate edit format
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set true in onCreate right after checkLocation; onResume runs its own location check only
	 * while this is false.
	 */
	private boolean locationDialogShown;

	// UI references.
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText nameEdit;
	TextView birthdayView;
	private RadioGroup genderGroup;

	// Values of fields
	String email;
	String password;
	String name;
	Date birthday;
	Gender gender;

	public RegistrationActivity() {
		super(false);
	}

	/**
	 * Checks the e-mail format
	 */
	final boolean isValidEmail(String email) {
		return email.matches("[^@]+@[^\\.]+\\..+");
	}

	/**
	 * Minimum 4 symbols in password
	 */
	final boolean isValidPassword(String password) {
		return password.length() > 3;
	}

	/**
	 * Minimum 4 symbols in name
	 */
	final boolean isValidName(String name) {
		return name.length() > 3;
	}

	/**
	 * Save entered data
	 */
	final void readFields() {
		email = emailEdit.getText().toString();
		password = passwordEdit.getText().toString();
		name = nameEdit.getText().toString();
		// getCheckedRadioButtonId returns -1 when nothing is checked; gender then keeps its
		// previous value, null until a button was chosen, which the submit check rejects.
		int sid = genderGroup.getCheckedRadioButtonId();
		if (sid == R.id.male) {
			gender = Gender.MAN;
		} else if (sid == R.id.female) {
			gender = Gender.WOMAN;
		}
	}

	public static void start(Context context) {
		start(context, RegistrationActivity.class);
	}

	private void register(AppSettings settings) {
		try {
			// The callback resets the app session and hands the response, cast to LoginResponse,
			// to onLoggedIn.
			serverApi.register(settings, new ServerCallback(this) {
				@Override
				protected void onResponse(ApiTask task, ApiResponse x) {
					app.resetSession();
					RegistrationActivity.this
							.onLoggedIn((LoginResponse) x);
				}
			});
		} catch (JSONException e) {
			// the request is not sent
		}
	}

	/**
	 * Loads point prices
	 */
	private void loadPointPrices(String json_name) {
		suppressDialog();
		serverApi.getPointsPrice(json_name, "json_pointPrices",
				new ServerCallback(this) {
					protected void onResponse(ApiTask task, ApiResponse x) {
						userSession.setPurchaseOptions(((BuyInfoResponse) x)
								.getOptions());
					}
				});
	}

	private void sendOfferWallInfo(String key, int code) {
		suppressDialog();
		serverApi.setNumOffers(key, code, new ServerCallback(
				this));
	}

	private void showMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private void loadServicePrices(String json_name) {
		suppressDialog();
		serverApi.getPaymentServicePrices(json_name, "json_servicePrices",
				new ServerCallback(this) {
					protected void onResponse(ApiTask task, ApiResponse x) {
						userSession.setPriceList((PriceListResponse) x);
					}
				});
	}

	/**
	 * Saving entered data on account
	 */
	private void saveEnteredData() {
		AppSettings account = sessionState.getAppSettings();
		// The account is set by a passing submit and cleared to null in onLoggedIn; when none is
		// pending there is nothing to update.
		if (account != null) {
			account.setUsername(email);
			account.setPassword(password);
		}
	}

	protected void onLoggedIn(LoginResponse response) {
		sessionState.reset();
		userSession.setLoginResponse(response);
		Profile user = response.getUser();
		// The profile returned by the server gets the name, gender and birthday from this form
		// before it is stored.
		user.setUserName(name);
		user.setGender(gender);
		user.setBirthday(birthday);
		userSession.setProfile(user);
		SearchPreferences filter = new SearchPreferences();
		filter.load(app, user);
		userSession.setSearchPreferences(filter);
		// Read before setAppSettings(null) below; the credentials saved into app come from this
		// account, which onPause may have updated after the submit.
		AppSettings account = sessionState
				.getAppSettings();
		app.setLogin(account.getLogin());
		app.setPassword(account.getPassword());
		app.setFbLogin(false);
		sessionState
				.setAppSettings((AppSettings) null);
		app.saveSession();
		app.restartLongPoll();
		AppConfig config = response.getConfig();
		// The price-list and products versions from the login config are passed as the names for
		// the two price requests.
		loadServicePrices(config.getPriceListVersion());
		loadPointPrices(config.getProductsVersion());
		sessionState.setNewUser(true);
		// With a known location it is sent to the server and the flirts screen opens; without one
		// the user picks a place by hand.
		Location lc = app.getLocation();
		if (lc != null) {
			sendLocation(new ServerCallback(this), lc.getLatitude(),
					lc.getLongitude());
			FlirtsActivity.open(this, true);
		} else {
			SelectLocationActivity.start(this);
		}
		OfferWallManager offers = userSession
				.getOfferWallManager();
		sendOfferWallInfo(offers.getProvider(), offers.getProviderFlag());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);
		emailEdit = (EditText) ViewFinder.find(this,
				R.id.email_edit);
		passwordEdit = (EditText) ViewFinder.find(this,
				R.id.passw_edit);
		nameEdit = (EditText) ViewFinder.find(this, R.id.name_edit);
		birthdayView = (TextView) ViewFinder.find(this,
				R.id.date_edit);
		birthdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BirthDatePickerFragment picker = new BirthDatePickerFragment();
				// The chosen date is kept in birthday and shown in the edit's format, e.g.
				// 2000-01-31.
				picker.setListener(new DateSelectionListener() {
					@Override
					public void onDateSelected(Date date) {
						birthday = date;
						birthdayView.setText(dateFormat.format(birthday));
					}
				});
				// Pre-selects the last picked date; this is null on the first open.
				picker.setSelectedDate(birthday);
				picker.show(getSupportFragmentManager(), "datePicker");
			}
		});
		genderGroup = (RadioGroup) ViewFinder.find(this,
				R.id.gender_group);

		TextView eula = (TextView) ViewFinder.find(this,
				R.id.eula_lbl);
		eula.setMovementMethod(LinkMovementMethod.getInstance());

		Button next = (Button) ViewFinder.find(this, R.id.next_btn);
		// Each failed check calls reset() so the button can be pressed again; a passing submit
		// does not unlock here.
		next.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				readFields();
				if (!isValidEmail(email)) {
					showMessage(R.string.not_email);
					reset();
					return;
				}
				if (!isValidPassword(password)) {
					showMessage(R.string.empty_passw);
					reset();
					return;
				}
				if (!isValidName(name)) {
					showMessage(R.string.not_valid_name);
					reset();
					return;
				}
				if (birthday == null) {
					showMessage(R.string.not_valid_birthday);
					reset();
					return;
				}
				if (gender == null) {
					showMessage(R.string.not_valid_gender);
					reset();
					return;
				}
				// Once all five checks pass, the user session is reset and an account carrying
				// name, birthday and gender is built.
				userSession.reset();
				AppSettings account = createAppSettings(
						true, email, password);
				account.setName(name);
				account.setBirthday(birthday);
				account.setGender(gender);
				// Stored before the request so that onLoggedIn can read the credentials from it
				// and onPause can update it while the request runs.
				sessionState.setAppSettings(account);
				register(account);
			}
		});

		// The assignment also seeds the email field from the stored login; the edit is filled only
		// when that login is non-null.
		if ((email = app.getLogin()) != null) {
			emailEdit.append(email);
		}

		checkLocation();
		locationDialogShown = true;

		// Posting to a Handler runs the hook on a later pass of this thread's message loop, after
		// onCreate has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ActivityHooks.afterCreate(RegistrationActivity.this);
			}
		});
	}

	@Override
	protected void onPause() {
		// Fields are read first so that saveEnteredData copies the text as it is now, not as of
		// the last submit.
		readFields();
		saveEnteredData();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!locationDialogShown) {
			locationDialogShown = true;
			if (!isLocationEnabled()) {
				showNoLocationDialog();
			} else {
				MeetApp.getLocationTracker().getLocation();
			}
		}
	}
}
