/*
 * Static helpers shared by the app's screens. They measure the display, capture and blur the
 * screen with RenderScript, decode, save and recycle bitmaps, and load images into views with a
 * progress bar. They also pick between API levels and check for device features. Several helpers
 * start app flows such as login, profile opening, captcha and the low-balance prompt, and these
 * read global state through the MeetApp singleton. Image loading works in two steps:
 * loadWithProgress tags the target view with its progress bar, and setDrawable hides and clears
 * that tag when the drawable is set.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class UiUtils {
	/**
	 * Fully transparent first layer for crossFade, shared by every call.
	 */
	private static final Drawable transparent = new ColorDrawable(0);

	public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; e.g. 3 dp at density 1.5 gives 4.5
     * + 0.5 = 5, where plain truncation would give 4.
     */
    public static int dpToPx(Resources res, int dp) {
        final float scale = res.getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Renders the window's decor view into its drawing cache and returns a copy divided by
     * scaleDown on each side, e.g. 1080x1920 with 4 gives 270x480; null when no cache could be
     * built.
     */
    public static Bitmap captureScreen(Activity activity, int scaleDown) {
        View v = activity.getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap bmp = v.getDrawingCache();

        if (bmp == null) {
            return null;
        }

        // The scaled copy is taken before the cache is destroyed, since the cached bitmap is not
        // used after that.
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / scaleDown, bmp.getHeight() / scaleDown, true);
        v.destroyDrawingCache();

        return scaled;
    }

    /**
     * Recycles the intermediate capture once blurred; returns null when the capture fails.
     */
    public static Bitmap blurScreen(Activity activity, int scaleDown, float radius) {
        Bitmap blurred = null;

        Bitmap screen = captureScreen(activity, scaleDown);

        if (screen != null) {
        	blurred = blurBitmap(activity, screen, radius);
            screen.recycle();
        }
        return blurred;
    }

    /**
     * Blurs into a new copy of the input, leaving the input intact for the caller; radius must
     * fall in the range ScriptIntrinsicBlur accepts, above 0 and up to 25.
     */
    public static Bitmap blurBitmap(Context c, Bitmap screen, float radius) {
        Bitmap blurred;
        RenderScript rs = RenderScript.create(c);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation blurInput = Allocation.createFromBitmap(rs, screen);
        blurScript.setRadius(radius);
        blurScript.setInput(blurInput);
        // Same-sized copy that serves as the destination the output allocation is copied back
        // into.
        blurred = Bitmap.createBitmap(screen);
        Allocation blurOutput = Allocation.createFromBitmap(rs, blurred);
        blurScript.forEach(blurOutput);
        blurOutput.copyTo(blurred);
        // Destroying the context frees its script and allocations with it.
        rs.destroy();
        return blurred;
    }

    /**
     * @return null if IOException
     */
    public static Bitmap decodeSampledBitmap(Context c, Uri uri, int reqWidth, int reqHeight) {
        ContentResolver r = c.getContentResolver();
        Bitmap result = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            InputStream is = r.openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            result = BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;

            // Halves while both halved sides still exceed the request; e.g. 4000x3000 with
            // 1000x1000 requested gives sample size 2 (about 2000x1500), since 1000 is not greater
            // than 1000.
            while ((width / 2) > reqWidth && (height / 2) > reqHeight) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }

            is = r.openInputStream(uri);
            final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = inSampleSize;

            result = BitmapFactory.decodeStream(is, null, sampleOptions);
            is.close();
        }
        catch (IOException e) {
            Log.e("MeetApp", "Exception", e);
        }
        return result;
    }

    /**
     * The caller picks V, so a wrong type fails with ClassCastException where the result is used;
     * a missing id fails at setOnClickListener.
     */
    @SuppressWarnings("unchecked")
	public static <V extends View> V findViewAndSetClick(View parent, int id, View.OnClickListener clickListener) {
    	View view = parent.findViewById(id);
        view.setOnClickListener(clickListener);
    	return (V) view;
    }

    /**
     * Uses the app-named subfolder of the public Pictures directory; before FROYO it builds the
     * same path by hand under external storage.
     */
    protected static File getPicturesDirectory(String appName) {
        File root, result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            result = new File(root, appName);
            result.mkdirs();
        }
        else {
            result = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + appName);
            result.mkdirs();
        }
        return result;
    }

    /**
     * Does nothing when the session has no offer wall manager.
     */
    public static void showOfferWall(Activity a) {
        OfferWallManager offerWallManager = MeetApp.getInstance().getUserSession().getOfferWallManager();
        if (offerWallManager != null) {
            offerWallManager.showOffers(a);
        }
    }

    /**
     * Opens the own profile screen if the given profile is the current user's,
     * otherwise the user's gallery.
     */
    public static void openProfile(Context c, Profile profile) {
        UserSession session = MeetApp.getInstance().getUserSession();
        Profile myProfile = session.getProfile();
        // Compares ids rather than objects, so a separate Profile instance for the current user
        // still opens the own-profile screen.
        if (myProfile != null && myProfile.getProfileId() == profile.getProfileId()) {
            ProfileActivity.start(c);
        }
        else {
            UsersGalleryActivity.start(c, profile);
        }
    }

    /**
     * apply writes asynchronously from Gingerbread on; older versions fall back to the synchronous
     * commit.
     */
    public static void applyEdits(SharedPreferences.Editor e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        }
        else {
            e.commit();
        }
    }

    /**
     * Writes JPEG at quality 100 to path whatever its extension; the stream is closed in finally
     * and the caller gets no result either way.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        catch (IOException e) {

        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * From Ice Cream Sandwich on, tasks go to the thread pool so they run in parallel instead of
     * on the serial default executor.
     */
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
        else {
            task.execute(args);
        }
    }

    /**
     * Drops references that keep bitmaps alive: background callback, animation, image drawable,
     * and recursively the children of view groups.
     */
    public static void recycleView(View imageView) {
    	if (imageView != null) {
            Drawable d = imageView.getBackground();
            if (d != null) {
                d.setCallback(null);
            }
            imageView.clearAnimation();

            if (imageView instanceof ImageView) {
                ImageView iv = (ImageView)imageView;
                iv.setImageDrawable(null);
            }
            else if (imageView instanceof AdapterView) {
                // AdapterView does not support removeAllViews()
            }
            else if (imageView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)imageView;
                int count = vg.getChildCount();
                // Children are recycled before removeAllViews, because afterwards they can no
                // longer be reached through the group.
                for (int i = 0; i < count; i++) {
                    recycleView(vg.getChildAt(i));
                }
                vg.removeAllViews();
            }
        }
    }

    /**
     *
     * @param view view the image is loaded into
     * @param photo view containing the progress bar shown while the image loads
     */
    public static void loadWithProgress(View view, View photo, String url) {
        if (url != null && url.length() > 0) {
            ProgressBar pb = (ProgressBar) photo.findViewById(R.id.wait);
        	pb.setVisibility(View.VISIBLE);
            view.setTag(R.id.wait_tag, pb);
            MeetApp.getImageCache().load(url, view, false);
        }
        else {
        	((ProgressBar) photo.findViewById(R.id.wait)).setVisibility(View.INVISIBLE);
        }
    }

    public static void setDrawable(View view, RecyclingBitmapDrawable drawable) {
        setDrawable(view, drawable, false);
    }

    /**
     * Hides and clears any progress bar tagged by loadWithProgress first, even when drawable is
     * null. ImageViews get the drawable as their image, cross-faded if requested, and other views
     * get it as their background.
     */
    public static void setDrawable(View view, RecyclingBitmapDrawable drawable, boolean fade) {
        Object tag = view.getTag(R.id.wait_tag);
        if (tag instanceof ProgressBar) {
            ((ProgressBar) tag).setVisibility(View.INVISIBLE);
            view.setTag(R.id.wait_tag, null);
        }

        if (drawable != null) {
            if (view instanceof ImageView) {
            	ImageView iv = (ImageView) view;
            	if (fade) {
            		crossFade(iv, drawable);
            	}
            	else {
            		iv.setImageDrawable(drawable);
            	}
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    public static void loadImage(View view, String uri) {
        loadImage(view, uri, false);
    }

    /**
     * A null or empty uri leaves the view as it is.
     */
    public static void loadImage(View view, String uri, boolean crossFade) {
        if (uri != null && uri.length() > 0) {
            MeetApp.getImageCache().load(uri, view, crossFade);
        }
    }

    /**
     * Cross-fade mode fades the transparent layer out while the new drawable fades in over 600 ms.
     */
    private static void crossFade(ImageView imageView, Drawable toDrawable) {
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                transparent,
                toDrawable
        });

        td.setCrossFadeEnabled(true);

        imageView.setImageDrawable(td);
        td.startTransition(600);
    }

    /**
     * E.g. with maximum 99: 150 shows "99+", 5 shows "5", and 0 or less applies defaultVisibility
     * without changing the text.
     */
    public static void setCountText(TextView v, int count, int maximum, int defaultVisibility) {
        if (count > maximum) {
            v.setText(maximum + "+");
            v.setVisibility(View.VISIBLE);
        }
        else if (count > 0) {
            v.setText(Integer.toString(count));
            v.setVisibility(View.VISIBLE);
        }
        else {
            v.setVisibility(defaultVisibility);
        }
    }

    /**
     * Both overloads build a LoginController with the same flags; this one logs in with the given
     * credentials, the other calls start().
     */
    public static void startLogin(MeetActivity a, String email, String password,
            boolean finishActivity, boolean fromRegistration, boolean startLocation) {
    	LoginController controller = new LoginController(a, finishActivity, fromRegistration, startLocation);
        controller.loginWithPassword(email, password);
    }

    public static void startLogin(MeetActivity a,
                                  boolean finishActivity, boolean fromRegistration, boolean startLocation) {
        LoginController controller = new LoginController(a, finishActivity, fromRegistration, startLocation);
        controller.start();
    }

    public static boolean hasTelephony(Context c) {
    	PackageManager pm = c.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     *
     * @return true if points not enough.
     */
    public static boolean checkPoints(final Context context, int cost) {
        boolean result = true;

        final UserSession session = MeetApp.getInstance().getUserSession();
        int points = session.getBalance();
        if (cost > points) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.not_enough_points_title);
            String message = context.getResources().getString(R.string.not_enough_points_message_format,
                    cost, points);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MoneyActivity.start(context, session.getProfile());
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when the code maps to CAPTCHA_NEED and the JSON has a non-null captchaUrl,
     * after starting the Captcha screen; otherwise the caller handles the error.
     */
    public static boolean handleCaptcha(Context c, ApiResponse response) {
        boolean result = false;
        ErrorCode errorCode = ErrorCode.fromCode(response.getCode());
        if (errorCode == ErrorCode.CAPTCHA_NEED) {
            JSONObject json = response.getJson();
            if (!json.isNull("captchaUrl")) {
                String captchaUrl = json.optString("captchaUrl");
                Captcha.start(c, captchaUrl);
                result = true;
            }
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    public static boolean hasMicrophone(Context c) {
        boolean result = true;
        // Before FROYO the microphone is assumed present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            PackageManager pm = c.getPackageManager();
            result = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        return result;
    }

    public static File createImageFile(String appName) {
        // Only a path is built here, not the file itself; the timestamp has one-second resolution,
        // so calls within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + ".jpg";
        File storageDir = getPicturesDirectory(appName);
        File image = new File(storageDir, imageFileName);
        return image;
    }

    @SuppressLint("InlinedApi")
    public static boolean hasCamera(Context c) {
        PackageManager pm = c.getPackageManager();
        // From Jelly Bean MR1 on, any camera, front-only included, counts; older versions check
        // FEATURE_CAMERA.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
