/*
 * Application singleton that builds the process-wide services at startup and hands them out
 * through static getters that read the instance field. onCreate sizes the image cache from the
 * heap limit, creates the HTTP session and the server API on top of it, and sets up the location,
 * photo, long-poll and analytics helpers. Any code calling getInstance before onCreate has run
 * gets null. Login state lives in two places: small values (login, flags, tip counts, pending
 * orders) sit in SharedPreferences, while the user session, session state and cookies are
 * serialized files that saveSession writes and restoreSession reads back. The class also formats
 * distances and elapsed times for display and tracks which server account slot is in use.
 */
package com.talbevan.meet4u;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.util.plurals.compat.PluralFormatter;
import com.talbevan.DateFormatWrapper;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.OnlineStatus;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.Tag;
import com.talbevan.meet4u.server.response.LocationResponse;
import com.talbevan.meet4u.server.response.SeparatorItem;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.net.HttpSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeetApp extends Application {

	public static final String TAG = MeetApp.class.getSimpleName();
	/**
	 * Set in onCreate and cleared in onTerminate. It is volatile so that static getters called
	 * from other threads see the assigned app.
	 */
	private static volatile MeetApp instance;

	public static MeetApp getInstance() {
		return instance;
	}

    /**
     * Private files in the app's files directory that hold the serialized user session, session
     * state and cookie list.
     */
    private static final String APP_STATE_FILENAME = "APP_STATE.ser";
    private static final String SESSION_STATE_FILENAME = "SESSION_STATE.ser";
    private static final String COOKIES_FILENAME = "COOKIES.ser";
	
	/**
	 * Shared formats: one for plain year-month-day dates and one for timestamps with a numeric
	 * zone offset.
	 */
	public static final DateFormatWrapper DATE_FORMAT = new DateFormatWrapper("yyyy-MM-dd");
	public static final DateFormatWrapper DATE_TIME_FORMAT = new DateFormatWrapper("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Byte budget computed in onCreate and exposed by getCacheSize. It is separate from the memory
	 * limit passed to ImageCache.
	 */
	private long cacheSizeBytes;
    private FileStringCache fileStringCache;
	
	private static final int KEYS[] = new int[] {112578, 176552, 331776, 287654};
	
	/**
	 * Separator rows gathered by addSeparators. The list is null until the first add and becomes
	 * null again after clearSeparators.
	 */
	private List<SeparatorItem> separators;
	private int total;
	private int gridPosition;
	private int listPosition;
	private String packageName;
	private SharedPreferences prefs;

	private LongPollManager longPollManager;
	private String userAgent;
	private boolean cookiesRestored;
	private SessionState sessionState;
	
	private UserSession userSession;
	
    private HttpSession httpSession;
	private ServerApi serverApi;
	private List<Profile> profiles;
	private Location location;
	private ImageCache imageCache;
	private PhotoCapturer photoCapturer;
	private PhotoUploadManager photoUploadManager;
	private FacebookSession facebookSession;
	public boolean milesUnits;
	/**
	 * Formatted "time ago" strings for each unit, keyed by count, so formatTimeAgo does not
	 * rebuild the plural string on every call.
	 */
	private android.support.v4.util.LruCache<Integer, String> minuteCache = new android.support.v4.util.LruCache<Integer, String>(59);
	private android.support.v4.util.LruCache<Integer, String> hourCache = new android.support.v4.util.LruCache<Integer, String>(23);
	private android.support.v4.util.LruCache<Integer, String> dayCache = new android.support.v4.util.LruCache<Integer, String>(6);
	private android.support.v4.util.LruCache<Integer, String> weekCache = new android.support.v4.util.LruCache<Integer, String>(3);
	private int photoSwipeTipsCache;
	private int encountersTipsCache;
	private LocationTracker locationTracker;
	private UsersGalleryAdapter usersGalleryAdapter;
	private String versionName;
	private int userSwipeTipsCache;
    
    private String baseUrl;
    /** package access **/
    Resources resources;
	private String hashSecret;
	private AccountSlotStore accountSlots;
	private MeetActivity activity;
	private PluralFormatter pluralFormatter;
	private int serverSlot;
	private Tracker analyticsTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		initActivityNames();
        packageName = getPackageName();
        try {
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback version used in the user agent when the package lookup fails.
            versionName = "0.0.0";
        }
        userAgent = "AndroidMeet4U/" + versionName;
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // adjust application limit for ImageCache
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes. Converting it to bytes lets it cap maxMemory, so the
        // smaller of the VM heap limit and the device memory class wins. For example, a 48 MB
        // class on a 64 MiB heap gives 50331648 bytes.
        long memoryClass = am.getMemoryClass();
        memoryClass *= 1024 * 1024;
		if (memoryClass < maxMemory) {
            maxMemory = memoryClass;
        }
        // Whole megabytes divided by 16, times 1.2, then scaled by one million. A 64 MiB limit
        // gives 64 / 16 * 1.2 * 1000000 = 4,800,000. The megabyte step uses long division, so 63.5
        // MiB counts as 63.
        cacheSizeBytes = (long)(maxMemory / 1024L / 1024L / 16D * 1.2D * 1000000D);
        // From this point getInstance returns this app. Fields assigned after this line stay null
        // until onCreate reaches them.
        instance = this;
        httpSession = new HttpSession();
        serverApi = new ServerApi(httpSession);
        // The compound assignment casts back to long, so 40% of the limit goes to the in-memory
        // image cache. For example, 64 MiB becomes 26843545 bytes.
        maxMemory *= 0.4D;
        // Twice the processor count from API 15 on, and a fixed 2 threads below that.
        int threadCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? runtime.availableProcessors() * 2 : 2;
        imageCache = new ImageCache((int)maxMemory, threadCount);
        longPollManager = new LongPollManager();
        fileStringCache = new FileStringCache();
        // Preferences file named after the class. It holds the login, flags, tip counters, uid,
        // referrer and pending orders.
        prefs = getSharedPreferences(MeetApp.class.getSimpleName(), 0);
        locationTracker = new LocationTracker(this);
		imageCache.init();
		resources = getResources();
		// On either exception the stack trace is only printed and pluralFormatter stays null. The
		// plural-based format methods below depend on it being set.
		try {
			pluralFormatter = new PluralFormatter(resources);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Kept in a field so that restoreSession can apply it as the salt on restored AppSettings.
		hashSecret = resources.getString(R.string.hash_secret);
		// The Handler is created on the main thread here, so icon and drawable loading runs on the
		// main looper after onCreate returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				OnlineStatus.loadIcons(resources);
				Gender.loadDrawables(resources);
			}
		});
		// Push registration is attempted only while the "install" flag in prefs is unset.
		if (!MeetApp.this.isInstalled()) {
		    MeetApp.this.registerGcm();
		}
		String appName = resources.getString(R.string.app_name);
        photoCapturer = new PhotoCapturer(appName);
        try {
            // Loading AsyncTask here initializes that class on the main thread. A missing class is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException noAsyncTask) {
        }
        facebookSession = FacebookSession.getInstance();
		// Miles are used only for a US default locale. The choice is read once, so a locale change
		// later in the process keeps the old unit.
		if ("US".equals(Locale.getDefault().getCountry())) {
			milesUnits = true;
		} else {
			milesUnits = false;
		}
		// Slot bookkeeping lives in its own "domains" preferences file, separate from prefs.
		accountSlots = new AccountSlotStore(
				getSharedPreferences("domains", 0));
		resetServerSlot();
		photoUploadManager = new PhotoUploadManager();
		analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_tracker);
	}
	
	private void initActivityNames() {
		MeetActivity.registrationRequest = "RegistrationRequest";
		MeetActivity.loginRequest = "LoginRequest";
		MeetActivity.fbLoginRequest = "FBLoginRequest";
	}
	
	public Tracker getAnalyticsTracker() {
		return analyticsTracker;
	}

	public static String getUserAgent() {
	    return getInstance().userAgent;
	}

	private void setBaseUrl() {
		// A JVM system property can override the base URL. Otherwise the built-in default is used.
		baseUrl = System.getProperty("meet4u.baseUrl", "https://s0.dating.example");
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getHashSecret() {
		return hashSecret;
	}

	@Override
	public void onLowMemory() {
		// Only cached images are dropped. The time-ago string caches are kept.
		imageCache.clear();
	}

	@Override
	public void onTerminate() {
		// After this, getInstance returns null and every static getter here would throw a
		// NullPointerException.
		httpSession = null;
		instance = null;
		super.onTerminate();
	}
	
	protected final void restoreSession() {
        // Each part is loaded from file only while it is still null in memory, so a repeated call
        // never replaces live state.
        if (userSession == null) {
            userSession = loadSerializable(SESSION_STATE_FILENAME);
        }
		if (sessionState == null) {
		    sessionState = loadSerializable(APP_STATE_FILENAME);
		    if (sessionState != null) {
		        AppSettings settings = sessionState.getAppSettings();
		        if (settings != null) {
		            // The salt comes from resources rather than from the file, so it is set again
		            // on each restored AppSettings.
		            settings.setSalt(hashSecret);
		        }
		    }
		}
		// restore cookies only if login is done
		if (!cookiesRestored) {
	        if (userSession != null && userSession.isSessionValid()) {
                List cookies = (List)
	                loadObject(COOKIES_FILENAME);
	            if (cookies != null && cookies.size() > 0) {
	                httpSession.setCookies(cookies);
	            }
	        }
            // Marked done even when no valid session exists, so cookies are read at most once per
            // process. A login made later in the process does not reload them here.
            cookiesRestored = true;
		}
	}
	
	/**
	 * The first call generates and stores the id. Later calls return the stored "uid" value, which
	 * clear() does not touch.
	 */
	protected String getOrCreateUid() {
	    String uid = readStoredUid();
	    if (uid == null) {
	        uid = generateUid();
	        saveUid(uid);
	    }
	    return uid;
	}
	
	private String readStoredUid() {
	    return prefs.getString("uid", null);
	}
	
    /**
     * Builds "0." followed by the local year, month, day, hour, minute and second joined by
     * underscores, then the absolute value of a random int. Calendar.MONTH is zero-based, so March
     * appears as 2, and fields are not zero-padded, so minute 7 appears as "7".
     */
    private String generateUid() {
        String uid = "";
        Random random = new Random();
        Date currentTime = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        
        uid = uid + "0.";
        uid = uid + Integer.toString(c.get(Calendar.YEAR));
        uid = uid + "_";
        uid = uid + Integer.toString(c.get(Calendar.MONTH));
        uid = uid + "_";
        uid = uid + Integer.toString(c.get(Calendar.DAY_OF_MONTH));
        uid = uid + "_";
        uid = uid + Integer.toString(c.get(Calendar.HOUR_OF_DAY));
        uid = uid + "_";
        uid = uid + Integer.toString(c.get(Calendar.MINUTE));
        uid = uid + "_";
        uid = uid + Integer.toString(c.get(Calendar.SECOND));
        uid = uid + "_";
        
        uid = uid + Math.abs(random.nextInt());
        
        return uid;
    }
    
    private void saveUid(String uid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", uid);
        UiUtils.applyEdits(editor);
    }
	
	private void saveSerializable(Serializable obj, String name) {
	    saveObject(obj, name);
	}
	
	private <S extends Serializable> S loadSerializable(String name) {
	    // Unchecked cast. A file holding another type fails with ClassCastException where the
	    // caller assigns the result, not inside this method.
	    S obj = (S) loadObject(name);
	    return obj;
	}
	
	private void saveObject(Object obj, String name) {
	    // A null object deletes the file, so saving a cleared session removes the old copy instead
	    // of writing null.
	    if (obj == null) {
            File filesDir = getFilesDir();
            if (filesDir != null && filesDir.isDirectory()) {
                File file = new File(filesDir, name);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            ObjectOutputStream objStream = null;
            try {
                // MODE_PRIVATE replaces any earlier file. Null-pointer and IO errors are ignored
                // and the method returns normally.
                objStream = new ObjectOutputStream(new BufferedOutputStream(
                    openFileOutput(name, MODE_PRIVATE), 4096));
                objStream.writeObject(obj);
            } catch (NullPointerException e) {
                // IGNORE
            } catch (IOException e) {
                // IGNORE
            } finally {
                if (objStream != null) {
                    try {
                        objStream.close();
                    } catch (IOException e) {
                        // IGNORE
                    }
                }
            }
        }
    }
	
    /**
     * Returns null when the file is missing (FileNotFoundException is an IOException), unreadable,
     * or holds a class that can't be found. Callers treat null as nothing saved.
     */
    private Object loadObject(String name) {
        Object obj = null;
        ObjectInputStream objStream = null;
        try {
            objStream = new ObjectInputStream(new BufferedInputStream(openFileInput(
                    name), 4096));
            obj = objStream.readObject();
        } catch (ClassNotFoundException e) {
         // IGNORE
        } catch (IOException e) {
            // IGNORE
        } finally {
            if (objStream != null) {
                try {
                    objStream.close();
                } catch (IOException e) {
                    // IGNORE
                }
            }
        }
        return obj;
    }
	
	/**
	 * Only builds the path and does not create the file. Returns null when the files directory is
	 * unavailable.
	 */
	public File getFile(String name) {
	    File file = null;
        File filesDir = getFilesDir();
        if (filesDir != null && filesDir.isDirectory()) {
            file = new File(filesDir, name);
        }
        return file;
	}
	
    public static PhotoCapturer getPhotoCapturer() {
        return getInstance().photoCapturer;
    }
    
    public static ImageCache getImageCache() {
        return getInstance().imageCache;
    }
	
    public static FileStringCache getFileStringCache() {
        return getInstance().fileStringCache;
    }
    
	public static HttpSession getHttpSession() {
	    return getInstance().httpSession;
	}

	public static LocationTracker getLocationTracker() {
	    return getInstance().locationTracker;
	}
	
	public static PhotoUploadManager getPhotoUploadManager() {
	    return getInstance().photoUploadManager;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}

	protected String getLogin() {
		return prefs.getString("login", null);
	}

	protected String getPassword() {
		return prefs.getString("passw", null);
	}

	protected void setPassword(String passw) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("passw", passw);
		UiUtils.applyEdits(editor);
	}

	protected void setLogin(String login) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("login", login);
		UiUtils.applyEdits(editor);
	}

	public boolean isInstalled() {
		return prefs.getBoolean("install", false);
	}

	public void setInstalled() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("install", true);
		UiUtils.applyEdits(editor);
	}
	
	public String getImei() {
		TelephonyManager tm = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	public static ServerApi getServerApi() {
		return getInstance().serverApi;
	}

	public String getMcNumber() {
		return prefs.getString("mcNumber", null);
	}

	public void setMcNumber(String mcNumber) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mcNumber", mcNumber);
		UiUtils.applyEdits(editor);
	}

	public String getQiwiNumber() {
		return prefs.getString("qiwiNumber", null);
	}

	public void setQiwiNumber(String qiwiNumber) {
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putString("qiwiNumber", qiwiNumber);
		UiUtils.applyEdits(editor);
	}

	/**
	 * Returns the first account of type "com.google", in the order AccountManager lists them, or
	 * null when there is none.
	 */
	public String getGoogleAccountName() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			String name = account.name;
			if (account.type.equals("com.google")) {
				return name;
			}
		}
		return null;
	}
	
	public String getMarketReferrer() {
		return prefs.getString("marketReferrer", null);
	}

	public void setMarketReferrer(String installReferrer) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("marketReferrer", installReferrer);
		UiUtils.applyEdits(editor);
	}
	
	/**
	 * Each tip counter defaults to 0 when it has never been stored.
	 */
	public int getUserSwipeTips() {
		return prefs.getInt("numUserSwipeTips", 0);
	}
	public int getPhotoSwipeTips() {
		return prefs.getInt("numPhotoSwipeTips", 0);
	}
	public int getEncountersTips() {
		return prefs.getInt("numEncountersTips", 0);
	}
	
    public void setWmPurse(String wmPurse) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("wmPurse", wmPurse);
        UiUtils.applyEdits(editor);
    }
    
    public String getWmPurse() {
        return prefs.getString("wmPurse", null);
    }

	public void setUserSwipeTips(int numUserSwipeTips) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numUserSwipeTips", numUserSwipeTips);
		UiUtils.applyEdits(editor);
	}
	public void setPhotoSwipeTips(int numPhotoSwipeTips) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numPhotoSwipeTips", numPhotoSwipeTips);
		UiUtils.applyEdits(editor);
	}
	public void setEncountersTips(int numEncountersTips) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numEncountersTips", numEncountersTips);
		UiUtils.applyEdits(editor);
	}
	
    /**
     * Null session or state objects delete their files through saveObject. Cookies are written on
     * every call, whether or not a session is valid.
     */
    protected final void saveSession() {
        saveSerializable(userSession, SESSION_STATE_FILENAME);
        saveSerializable(sessionState, APP_STATE_FILENAME);
        // cookies
        saveObject(httpSession.getCookies(), COOKIES_FILENAME);
    }

    /**
     * Deletes only plain files at the top level. Subdirectories such as the permanent directory
     * survive, along with their contents.
     */
    public void clearFiles() {
		File filesDir = getFilesDir();
        if (filesDir != null && filesDir.isDirectory()) {
            File[] files = filesDir.listFiles();
            if (files != null) {
            	for (File f : files) {
            		if (f.isFile()) {
            			f.delete();
            		}
            	}
        	}
        }
	}

	public void setProfiles(List<Profile> profiles) {
		this.profiles = profiles;
	}
	
    public List<Profile> getProfiles() {
        return profiles;
    }

	public static Resources getAppResources() {
		return getInstance().resources;
	}
	
	public UserSession getUserSession() {
	    // Created on demand, so this method never returns null. Once it has run, restoreSession no
	    // longer loads the session from file.
	    if (userSession == null) {
	        userSession = new UserSession();
	    }
		return userSession;
	}
	
	public SessionState getSessionState() {
		if (sessionState == null) {
			sessionState = new SessionState();
		}
		return sessionState;
	}
	
	/**
	 * Name of the country with that id from the countries list that getLocCountries cached, or ""
	 * while that list is not cached or does not hold the id.
	 */
	public String getCountryName(long countryId) {
		// The "\\A" delimiter makes next() return the whole file as one token. Any read or JSON
		// error is logged and the method falls through to "".
		File cached = new File(getPermanentDir(), "json_countries");
		if (cached.exists()) {
			try (Scanner in = new Scanner(cached, "UTF-8")) {
				LocationResponse countries = new LocationResponse();
				countries.parse(new JSONObject(in.useDelimiter("\\A").next()));
				for (Tag country : countries.getCountries()) {
					if (country.getId() == countryId) {
						return country.getName();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "countries cache", e);
			}
		}
		return "";
	}

	/**
	 * Creates the "permanent" subdirectory on first use. Returns null when the files directory is
	 * unavailable.
	 */
	public File getPermanentDir() {
        File permanentDir = null;
        File filesDir = getFilesDir();
        if (filesDir != null && filesDir.isDirectory()) {
            File file = new File(filesDir, "permanent");
            if (!file.exists()) {
                file.mkdir();
            }
            permanentDir = file;
        }
        return permanentDir;
    }

	public static String getAppPackageName() {
		return getInstance().packageName;
	}
	public static long getCacheSize() {
        return getInstance().cacheSizeBytes;
    }
	
	/**
	 * Several languages map to "ru", and "es" and "tr" pass through. For example, "kk" gives "ru"
	 * and "de" gives "en".
	 */
	public static String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		if ("ru".equals(lang) || "uk".equals(lang)
				|| "be".equals(lang) || "uz".equals(lang)
				|| "kk".equals(lang) || "az".equals(lang)
				|| "hy".equals(lang) || "ka".equals(lang)
				|| "ky".equals(lang) || "tg".equals(lang)
				|| "tk".equals(lang) || "mo".equals(lang)) {
			lang = "ru";
		} else if ("es".equals(lang)) {
			lang = "es";
		} else if ("tr".equals(lang)) {
			lang = "tr";
		} else {
			lang = "en";
		}
		return lang;
	}

    public UsersGalleryAdapter getUsersGalleryAdapter() {
        return usersGalleryAdapter;
    }

	public void setUsersGalleryAdapter(UsersGalleryAdapter usersGalleryAdapter) {
		this.usersGalleryAdapter = usersGalleryAdapter;
	}
	
	public String formatDistance(long distanceMetres) {
		String distanceString;
		if (milesUnits) {
			// 1609.341 metres per mile, and every check is strict. 20000 m is about 12.43 mi,
			// which is over 10, so it is rounded half up to 12. 5000 m is about 3.11 mi and goes
			// to miles_1_format as a double. 150 m is about 0.093 mi and gives near_format.
			// Exactly 10 mi uses the second format.
			double distanceK = distanceMetres / 1609.341;
			if (distanceK > 10) {
				distanceString = resources.getString(
						R.string.miles_10_format, (int)(distanceK + .5));
			} else if (distanceK > 1) {
				distanceString = resources.getString(
						R.string.miles_1_format, distanceK);
			} else if (distanceK > .1) {
				distanceString = resources.getString(
						R.string.mile_format, distanceK);
			} else {
				distanceString = resources.getString(R.string.near_format);
			}
		} else {
			distanceString = formatDistanceMetric(distanceMetres);
		}
		return distanceString;
	}

	public String formatMinutesUntil(Date date) {
		// Measures time against the session's elapsed-time clock, so userSession must already be
		// set. Minutes truncate toward zero: 150000 ms left gives 2, and a date already past gives
		// a negative count.
		long elapsedTime = userSession.getElapsedTime();
		long mSecsUntil = date.getTime() - elapsedTime;
		int untilMin = (int)(mSecsUntil / 60000);
		String minString = pluralFormatter.getQuantityString(R.plurals.minute_unit_format,
				untilMin, untilMin);
		return minString;
	}

	/**
	 * Any unit string other than the five listed gives "".
	 */
	public String formatUnit(String unit, int timeAgo) {
		String unitString = "";
		if ("year".equals(unit)) {
			unitString = pluralFormatter.getQuantityString(R.plurals.year_unit_format, timeAgo, timeAgo);
		} else if ("month".equals(unit)) {
			unitString = pluralFormatter.getQuantityString(R.plurals.month_unit_format, timeAgo, timeAgo);
		} else if ("day".equals(unit)) {
			unitString = pluralFormatter.getQuantityString(R.plurals.day_unit_format, timeAgo, timeAgo);
		} else if ("hour".equals(unit)) {
			unitString = pluralFormatter.getQuantityString(R.plurals.hour_unit_format, timeAgo, timeAgo);
		} else if ("minute".equals(unit)) {
			unitString = pluralFormatter.getQuantityString(R.plurals.minute_unit_format, timeAgo, timeAgo);
		}
		return unitString;
	}
	
    public void restartLongPoll() {
        longPollManager.start();
    }
	
    public void resetLongPoll() {
        longPollManager.startDispatcher();
    }
    
    public void refreshLongPoll() {
        longPollManager.startIfIdle();
    }
	
    public void registerGcm() {
        // Nothing is registered below Froyo, or when checkDevice rejects the device with
        // UnsupportedOperationException.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            try {
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } catch (UnsupportedOperationException e) {
                // IGNORE
            }
        }
    }
    
    public List<SeparatorItem> getSeparators() {
        return separators;
    }

    /**
     * Appends to the list, so rows from several calls accumulate until clearSeparators. A null
     * argument throws.
     */
    public void addSeparators(List<SeparatorItem> separators) {
        if (this.separators == null) {
            this.separators = new ArrayList<SeparatorItem>();
        }
        this.separators.addAll(separators);
    }

    public void clearSeparators() {
        this.separators = null;
    }

    /**
     * The search results' total count and the scroll positions of their grid and list, kept with
     * the results so the main screen comes back where it was.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getGridPosition() {
        return gridPosition;
    }

    public void setGridPosition(int gridPosition) {
        this.gridPosition = gridPosition;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
    
    /**
     * Scans every preference key with the "order_" prefix. The order of the result follows the
     * map's iteration order.
     */
    public List<PurchaseData> getOrders() {
        List<PurchaseData> data = new ArrayList<PurchaseData>();
        Map<String, ?> prefsData = prefs.getAll();
        for (Map.Entry<String, ?> entrySet: prefsData.entrySet()) {
            String key = entrySet.getKey();
            if (key.startsWith("order_")) {
                // Every "order_" entry is cast to String, so a value of any other type would throw
                // ClassCastException.
                String value = (String)entrySet.getValue();
                PurchaseData purchaseData;
                try {
                    purchaseData = PurchaseData.fromJson(value);
                } catch (JSONException e) {
                    // A value that is not PurchaseData JSON is kept as the raw purchase JSON, with
                    // the id taken from the key: "order_abc" gives "abc".
                    String orderId = key.substring("order_".length());
                    purchaseData = new PurchaseData(orderId, value, null, null, null);
                }
                data.add(purchaseData);
            }
        }
        return data;
    }
    
    /**
     * Saving the same order id again replaces the entry. If toJson fails, the raw purchase JSON is
     * stored instead, and getOrders reads it back through its fallback.
     */
    public void saveOrder(PurchaseData data) {
        SharedPreferences.Editor editor = prefs.edit();
        String value;
        try {
            value = data.toJson().toString();
        } catch (JSONException e) {
            value = data.getIabJson();
        }
        String key = "order_" + data.getOrderId();
        editor.putString(key, value);
        UiUtils.applyEdits(editor);
    }
    
    /**
     * Removes the first key whose id matches, then stops. An unknown id leaves prefs unchanged.
     */
    public void deleteOrder(String orderId) {
        Map<String, ?> prefsData = prefs.getAll();
        for (Map.Entry<String, ?> entrySet: prefsData.entrySet()) {
            String key = entrySet.getKey();
            if (key.startsWith("order_")) {
                String curOrderId = key.substring("order_".length());
                if (orderId.equals(curOrderId)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(key);
                    UiUtils.applyEdits(editor);
                    break;
                }
            }
        }
    }

    /**
     * The current screen, used by hideLoader. Null means there are no dialogs to dismiss.
     */
    public void setActivity(MeetActivity activity) {
		this.activity = activity;
	}

    public MeetActivity getActivity() {
		return activity;
	}

    public int getPhotoSwipeTipsCache() {
        return photoSwipeTipsCache;
    }

    public void setPhotoSwipeTipsCache(int swipeTipsCache) {
        this.photoSwipeTipsCache = swipeTipsCache;
    }
    
    public int getEncountersTipsCache() {
        return encountersTipsCache;
    }

    public void setEncountersTipsCache(int encountersTipsCache) {
        this.encountersTipsCache = encountersTipsCache;
    }

    public int getUserSwipeTipsCache() {
        return userSwipeTipsCache;
    }

    public void setUserSwipeTipsCache(int userSwipeTipsCache) {
        this.userSwipeTipsCache = userSwipeTipsCache;
    }

    public FacebookSession getFacebookSession() {
		return facebookSession;
	}
	
	public static boolean isMilesUnits() {
        return getInstance().milesUnits;
    }

	/**
	 * Every check is strict. 15400 m gives 15 km, rounded half up. 3500 m goes to kms_1_format as
	 * 3.5. 500 m goes to metres_format as the raw 500. 100 m or less gives near_format.
	 */
	private String formatDistanceMetric(long distanceMetres) {
		String distanceString;
		double distanceK = distanceMetres / 1000.;
		if (distanceK > 10) {
			distanceString = resources.getString(
					R.string.kms_10_format, (int)(distanceK + .5));
		} else if (distanceK > 1) {
			distanceString = resources.getString(
					R.string.kms_1_format, distanceK);
		} else if (distanceK > .1) {
			distanceString = resources.getString(
					R.string.metres_format, distanceMetres);
		} else {
			distanceString = resources.getString(R.string.near_format);
		}
		return distanceString;
	}

	public String formatTimeAgo(Date createdAt) {
		final String timeAgo;
		// Relies on userSession being set. Buckets use strict >, 365-day years, 30-day months and
		// 7-day weeks, and counts truncate. A 10-day diff gives 1 week, exactly one hour gives 60
		// minutes, and 59 seconds or a future time gives the seconds text.
		long elapsedTime = userSession.getElapsedTime();
	   	long diff = elapsedTime - createdAt.getTime();
	   	if (diff > 365 * 24 * 3600000l) {
	   		int timePeriod = (int)(diff / (365 * 24 * 3600000l));
	   		timeAgo = pluralFormatter.getQuantityString(R.plurals.year_format, timePeriod, timePeriod);
	   	} else if (diff > 30 * 24 * 3600000l) {
	   		int timePeriod = (int)(diff / (30 * 24 * 3600000l));
	   		timeAgo = pluralFormatter.getQuantityString(R.plurals.month_format, timePeriod, timePeriod);
	   	} else if (diff > 7 * 24 * 3600000l) {
	   		int timePeriod = (int)(diff / (7 * 24 * 3600000l));
	   		timeAgo = formatCached(timePeriod, R.plurals.week_format, weekCache);
	   	} else if (diff > 24 * 3600000l){
	   		int timePeriod = (int)(diff / (24 * 3600000l));
	   		timeAgo = formatCached(timePeriod, R.plurals.day_format, dayCache);
	   	} else if (diff > 3600000l) {
	   		int timePeriod = (int)(diff / 3600000l);
	   		timeAgo = formatCached(timePeriod, R.plurals.hour_format, hourCache);
	   	} else if (diff > 60000l) {
	   		int timePeriod = (int)(diff / 60000l);
	   		timeAgo = formatCached(timePeriod, R.plurals.minute_format, minuteCache);
	   	} else {
	   		timeAgo = resources.getString(R.string.second_format);
	   	}
		return timeAgo;
	}
	
	/**
	 * Looks up the count in the unit's own cache and builds the string only on a miss. The same
	 * count in another unit needs its own cache because the text differs.
	 */
	private String formatCached(int time, int plural, android.support.v4.util.LruCache<Integer, String> cache) {
		Integer timePeriod = Integer.valueOf(time);
		String s = cache.get(timePeriod);
		if (s == null) {
			s = pluralFormatter.getQuantityString(plural, timePeriod.intValue(), timePeriod);
			cache.put(timePeriod, s);
		}
		return s;
	}

	/**
	 * serverSlot 0 means no slot is held. The first call takes a slot; later calls move on,
	 * starting again from 1 when the current slot is full.
	 */
	public void nextServerSlot() {
		if (serverSlot == 0) {
			serverSlot = accountSlots.loadCurrentSlot();
		} else {
			boolean slotFull = accountSlots.isSlotFull(serverSlot);
			if (slotFull) {
				serverSlot = accountSlots.nextFreeSlot(1);
			} else {
				serverSlot = accountSlots.nextFreeSlot(serverSlot);
			}
		} 
		// The base URL is recomputed after every slot change.
		setBaseUrl();
	}
	
	public void resetServerSlot() {
		serverSlot = 0;
		setBaseUrl();
	}

	public void saveServerSlot() {
		// Persists the slot only while one is held, so slot 0 never overwrites the stored current
		// slot.
		if (serverSlot > 0) {
			accountSlots.setCurrentSlot(serverSlot);
		}
	}

	public void markServerSlotUsed() {
		// Records use only for a held slot. Calls made while serverSlot is 0 are ignored.
		if (serverSlot > 0) {
			accountSlots.markUsedToday(serverSlot);
		}
	}

	public boolean isFbLogin() {
		return prefs.getBoolean("fbLogin", false);
	}

	public void setFbLogin(boolean fbLogin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fbLogin", fbLogin);
		UiUtils.applyEdits(editor);
	}

	/**
	 * Logout: drops the session and the session state, ends automatic login (the saved password
	 * and the Facebook flag) and deletes the stored files (the saved login and the permanent
	 * directory stay).
	 */
	public void clear() {
		userSession = null;
		sessionState = null;
		setPassword(null);
		setFbLogin(false);
		clearFiles();
	}

	/**
	 * Clears the session and the session flags in place before a new login is applied.
	 */
	public void resetSession() {
		getUserSession().reset();
		getSessionState().reset();
	}

	/**
	 * Closes the progress dialogs of the current screen.
	 */
	public void hideLoader() {
		if (activity != null) {
			activity.dismissTaskDialogs();
		}
	}

	public boolean isHolidaySeason() {
		// True from 20 December through 10 January inclusive, by the default calendar and time
		// zone.
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		boolean holidays = month == Calendar.DECEMBER && dayOfMonth >= 20
				|| month == Calendar.JANUARY && dayOfMonth <= 10;
		return holidays;
	}

	public static String getVersionName() {
		return getInstance().versionName;
	}

}
