/*
 * Wraps each server endpoint of the app in one method that builds a request task, adds named
 * parameters and starts it. Each task gets the caller's ApiListener and a response object of the
 * type expected for that call. Plain calls use ApiTask on the HttpSession held from construction.
 * Location and price lists use CachedResponseTask with a cache key and file name, and file sends
 * use UploadTask, with content URIs first resolved to a path and MIME type in attachFile. Only
 * searchProfiles and uploadPhoto return the task they create; the other methods return nothing.
 */
package com.talbevan.meet4u.server;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.net.HttpSession;
import com.talbevan.net.UploadTask;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.CachedResponseTask;
import com.talbevan.meet4u.ApiUrl;
import com.talbevan.meet4u.ImageLoadException;
import com.talbevan.meet4u.SearchPreferences;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.meet4u.server.response.BalanceResponse;
import com.talbevan.meet4u.server.response.BuyInfoResponse;
import com.talbevan.meet4u.server.response.CheckStatusResponse;
import com.talbevan.meet4u.server.response.CommentListResponse;
import com.talbevan.meet4u.server.response.CommentResponse;
import com.talbevan.meet4u.server.response.FavouritesListResponse;
import com.talbevan.meet4u.server.response.GiftItemListResponse;
import com.talbevan.meet4u.server.response.GuestListResponse;
import com.talbevan.meet4u.server.response.LikerListResponse;
import com.talbevan.meet4u.server.response.LocationResponse;
import com.talbevan.meet4u.server.response.LoginResponse;
import com.talbevan.meet4u.server.response.MessageListResponse;
import com.talbevan.meet4u.server.response.MessageResponse;
import com.talbevan.meet4u.server.response.PaymentOptionsResponse;
import com.talbevan.meet4u.server.response.PaymentResultResponse;
import com.talbevan.meet4u.server.response.PhotoListResponse;
import com.talbevan.meet4u.server.response.PhotoResponse;
import com.talbevan.meet4u.server.response.PriceListResponse;
import com.talbevan.meet4u.server.response.QiwiPaymentResponse;
import com.talbevan.meet4u.server.response.RatingListResponse;
import com.talbevan.meet4u.server.response.LookAtMeListResponse;
import com.talbevan.meet4u.server.response.SmsPaymentResponse;
import com.talbevan.meet4u.server.response.VoteListResponse;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.meet4u.server.response.GiftListResponse;
import com.talbevan.meet4u.server.response.LikesListResponse;
import com.talbevan.meet4u.server.response.MatchListResponse;
import com.talbevan.meet4u.server.response.MatchUserResponse;
import com.talbevan.meet4u.server.response.VoteResultResponse;
import com.talbevan.meet4u.server.response.WinkBombResponse;
import com.talbevan.meet4u.server.response.WebMoneyPaymentResponse;

import java.io.File;
import java.util.Date;

import org.json.JSONException;

public class ServerApi {

	/**
	 * Set once in the constructor and used by every request that does not name
	 * MeetApp.getHttpSession() explicitly.
	 */
	private final HttpSession session;

	public ServerApi(HttpSession session) {
		this.session = session;
	}

	/**
	 * Resolves a content URI to a file path and MIME type and starts the upload, so callers must
	 * add any parameters to the task before calling this. The MIME type stays image/jpeg unless a
	 * resolver row supplies one.
	 */
	private void attachFile(UploadTask task, Uri uri, String url, ContentResolver resolver) throws ImageLoadException {
		String mimeType = "image/jpeg";
		String filePath;

		// The projection order fixes the column indexes read below: 0 is the file path, 1 is the
		// MIME type.
		Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE}, null, null, null);
		// Without a resolver row the raw URI path is used as a JPEG
		if (cursor == null) {
			filePath = uri.getPath();
		} else {
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(0);
				// The MIME type from the row replaces the JPEG default only on this branch; the
				// fallback paths keep image/jpeg.
				mimeType = cursor.getString(1);
			} else {
				filePath = uri.getPath();
			}
			// The cursor is closed on both the row and no-row branches, before the null check can
			// throw.
			cursor.close();
		}

		// A URI with no resolvable path fails here, before start is called, so no upload begins.
		if (filePath == null) throw new ImageLoadException();

		// Uploads pass "application/json" as the last argument, as sendChatAudio and sendChatVideo
		// do.
		task.start(url, filePath, mimeType, "application/json");
	}

	/**
	 * Sends a phone number and product id and reads a PaymentResultResponse, the same response
	 * type used by purchaseMc, purchaseSms and purchaseWm.
	 */
	public void purchaseQiwi(String phone, String productId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new PaymentResultResponse());
		apiTask.addParam("phone", phone);
		apiTask.addParam("productId", productId);
		apiTask.execute(session, ApiUrl.QIWI_PURCHASE_URL.toString());
	}

	/**
	 * The page number is passed through unchanged, unlike searchProfiles and getGifts, which
	 * derive it from an item offset.
	 */
	public void getLikers(int page, int perPage, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new LikerListResponse());
		apiTask.addParam("page", page);
		apiTask.addParam("perPage", perPage);
		apiTask.execute(session, ApiUrl.LIKERS_URL.toString());
	}

	public void purchaseMc(String phone, String productId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new PaymentResultResponse());
		apiTask.addParam("phone", phone);
		apiTask.addParam("productId", productId);
		apiTask.execute(session, ApiUrl.MC_PURCHASE_URL.toString());
	}

	/**
	 * Only a plain ApiResponse is expected back; the contact id is the sole parameter.
	 */
	public void deleteChatContact(long contactId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new ApiResponse());
		apiTask.addParam("contactId", contactId);
		apiTask.execute(session, ApiUrl.CHAT_DELETE_CONTACT_URL.toString());
	}

	/**
	 * Unlike the other purchase calls, this one sends message text instead of a product id.
	 */
	public void purchaseSms(String phone, String text, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new PaymentResultResponse());
		apiTask.addParam("phone", phone);
		apiTask.addParam("text", text);
		// This call, getSmsPrice, orderWinkBomb and c2dmInstall run on MeetApp.getHttpSession(), not
		// on the session given to the constructor.
		apiTask.execute(MeetApp.getHttpSession(), ApiUrl.SMS_PURCHASE_URL.toString());
	}

	public void markChatRead(long contactId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new ApiResponse());
		apiTask.addParam("contactId", contactId);
		apiTask.execute(session, ApiUrl.CHAT_READED_URL.toString());
	}

	public void updateLocation(long cityId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new ApiResponse());
		apiTask.addParam("cityId", cityId);
		apiTask.execute(session, ApiUrl.LOC_UPDATE_URL.toString());
	}

	/**
	 * Turns the saved search preferences into request parameters and returns the started task so
	 * the caller can keep a handle on it.
	 */
	public ApiTask searchProfiles(SearchPreferences params, int offset, int perPage, ApiListener listener) {
		int gender = params.getGender().getCode();
		int interestedIn = params.getInterested().getCode();
		int ageFrom = params.getAgeFrom();
		int ageTo = params.getAgeTo();
		boolean onlineOnly = params.isOnlineOnly();
		boolean withPhotoOnly = params.isWithPhoto();
		SavedLocation location = params.getSavedLocation();
		final ApiTask task;
		task = new ApiTask(listener, new RatingListResponse());
		// The gender filter is left out entirely when BOTH is chosen; otherwise it is sent as the
		// numeric code.
		if (gender != Gender.BOTH.getCode()) {
			task.addParam("gender", gender);
		}

		if (interestedIn != Gender.BOTH.getCode()) {
			// Unlike gender, interestedIn is sent as the Gender value looked up from the code, not
			// as the code itself.
			task.addParam("interestedIn", Gender.fromCode(interestedIn).getValue());
		}

		task.addParam("ageFrom", ageFrom);
		task.addParam("ageTo", ageTo);
		// Both flags go out as the strings "true" or "false".
		task.addParam("online", Boolean.toString(onlineOnly));
		task.addParam("withPhoto", Boolean.toString(withPhotoOnly));
		// The item offset is turned into a 1-based page number. Offset 40 with
		// perPage 20 gives page 3, and offsets 40 to 59 all give page 3. perPage must not be zero.
		task.addParam("page", offset/perPage + 1);
		task.addParam("perPage", perPage);

		// cityId is sent only when the saved location's city name equals the current profile's
		// location. For example, a saved city "Riga" with profile location "Riga" adds cityId, and
		// profile location "Oslo" leaves it out.
		if (location != null) {
			MeetApp app = MeetApp.getInstance();
			String cityName = app.getUserSession().getProfile().getLocation();
			if (cityName != null && cityName.equals(location.getCityName())) {
				task.addParam("cityId", location.getCityId());
			}
		}
		task.addParam("searchType", params.getSearchTag());
		// The unit follows the app-wide MeetApp setting, not the search preferences.
		task.addParam("distanceUnit", MeetApp.isMilesUnits() ? "miles" : "km");

		task.execute(session, ApiUrl.SEARCH_URL.toString());
		return task;
	}

	/**
	 * Uses the application's ContentResolver to find the file. An ImageLoadException reaches the
	 * caller before any upload starts; otherwise the started task is returned.
	 */
	public UploadTask uploadPhoto(Uri uri, ApiListener listener) throws ImageLoadException {
		MeetApp app = MeetApp.getInstance();
		UploadTask task;
		task = new UploadTask(listener, new PhotoResponse());
		ContentResolver resolver = app.getContentResolver();
		attachFile(task, uri, ApiUrl.UPLOAD_PHOTO.toString(), resolver);
		return task;
	}

	public void getChatMessages(long contactId, int startIndex, int length, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new MessageListResponse());
		task.addParam("contactId", contactId);
		task.addParam("fromIndex", startIndex);
		task.addParam("count", length);
		task.execute(session, ApiUrl.CHAT_MESSAGES_URL.toString());
	}

	/**
	 * Pages by start index with a fixed batch of 20 comments per request.
	 */
	public void getPhotoComments(long userId, long imageId, int from, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new CommentListResponse());
		task.addParam("userId", userId);
		task.addParam("imageId", imageId);
		task.addParam("fromIndex", from);
		task.addParam("count", 20);
		task.execute(session, ApiUrl.PHOTO_COMMENTS_URL.toString());
	}

	/**
	 * The Comment object goes into the CommentResponse while only its text is sent.
	 */
	public void addPhotoComment(long userId, long imageId, Comment comment, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new CommentResponse(comment));
		task.addParam("userId", userId);
		task.addParam("imageId", imageId);
		task.addParam("text", comment.getText());
		task.execute(session, ApiUrl.ADD_PHOTO_COMMENT_URL.toString());
	}

	/**
	 * contactId is added before attachFile because attachFile starts the upload. Unlike
	 * uploadPhoto, the task is not returned.
	 */
	public void attachPhoto(long id, Uri uri, ChatMessage message, ApiListener listener) throws ImageLoadException {
		MeetApp app = MeetApp.getInstance();
		UploadTask task;
		task = new UploadTask(listener, new MessageResponse(message));
		task.addParam("contactId", id);
		ContentResolver resolver = app.getContentResolver();
		attachFile(task, uri, ApiUrl.ATTACH_PHOTO.toString(), resolver);
	}

	public void sendChatMessage(long id, ChatMessage message, long imageId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new MessageResponse(message));
		task.addParam("contactId", id);
		task.addParam("message", message.getText());
		// A negative imageId means no attachment. For example, -1 omits fileId, while 0 or any
		// larger value is sent.
		if (imageId > -1) {
			task.addParam("fileId", imageId);
		}
		task.execute(session, ApiUrl.CHAT_SEND_URL.toString());
	}

	/**
	 * Uploads a local file directly, without a resolver lookup; the MIME type is always audio/mp4
	 * whatever the file holds. The file type is set before start.
	 */
	public void sendChatAudio(long contactId, ChatMessage message, File file, ApiListener listener) {
		final UploadTask task = new UploadTask(listener, new MessageResponse(message));
		task.setFileType("audio");
		task.addParam("contactId", contactId);
		String mime = "audio/mp4";
		task.start(ApiUrl.CHAT_SEND_AUDIO_URL.toString(), file.getAbsolutePath(),
				mime, "application/json");
	}
	
	/**
	 * Same flow as sendChatAudio, with file type "video" and MIME type video/mp4.
	 */
	public void sendChatVideo(long contactId, ChatMessage message, File file, ApiListener listener) {
		final UploadTask task = new UploadTask(listener, new MessageResponse(message));
		task.setFileType("video");
		task.addParam("contactId", contactId);
		String mime = "video/mp4";
		task.start(ApiUrl.CHAT_SEND_VIDEO_URL.toString(), file.getAbsolutePath(), mime, "application/json");
	}


	/**
	 * The cause string is sent as given.
	 */
	public void reportUser(long userId, String cause, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.addParam("cause", cause);
		task.execute(session, ApiUrl.REPORT_URL.toString());
	}

	public void getOwnProfile(ApiListener listener) {
		final ApiTask task = new ApiTask(listener, new UserResponse());
		task.execute(session, ApiUrl.OWN_PROFILE_URL.toString());
	}

	/**
	 * The settings are serialized to JSON and sent as the request body rather than as parameters.
	 * A JSONException from toJson propagates to the caller before any task is started.
	 */
	public void register(AppSettings settings, ApiListener listener) throws JSONException{
		final ApiTask task = new ApiTask(listener, new LoginResponse());
		String content = settings.toJson().toString();
		task.executeWithBody(session, ApiUrl.REGISTRATION_URL.toString(), content);
	}

	/**
	 * The list is cached in the file cacheFileName and read from there while the server's version
	 * of it is still cacheKey.
	 */
	public void getCities(long regionId, String cacheKey, String cacheFileName, ApiListener listener) {
		CachedResponseTask task;
		task = new CachedResponseTask(listener, new LocationResponse());
		task.setCacheKey(cacheKey);
		task.setCacheFileName(cacheFileName);
		task.addParam("regionId", regionId);
		task.execute(this.session, ApiUrl.LOC_CITIES_URL.toString());
	}

	/**
	 * Sends the settings as a JSON body, like register.
	 */
	public void restorePassword(AppSettings settings, ApiListener listener) {
		try {
			// If toJson throws, the catch below ends the method without creating a task, so the
			// listener is never handed to a request.
			String content = settings.toJson().toString();
			final ApiTask task = new ApiTask(listener, new ApiResponse());
			task.executeWithBody(session, ApiUrl.RESTORE_PASSW_URL.toString(), content);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Same caching flow as getCities, keyed by country instead of region.
	 */
	public void getStates(long countryId, String cacheKey, String cacheFileName, ApiListener listener) {
		CachedResponseTask task;
		task = new CachedResponseTask(listener, new LocationResponse());
		task.setCacheKey(cacheKey);
		task.setCacheFileName(cacheFileName);
		task.addParam("countryId", countryId);
		task.execute(this.session, ApiUrl.LOC_STATES_URL.toString());
	}

	/**
	 * The passed Profile supplies the user id and is also handed to UserResponse. lastGifts asks
	 * for that many recent gifts.
	 */
	public void getProfile(Profile requestProfile, int gifts, ApiListener listener) {
		final ApiTask task;
		long userId = requestProfile.getProfileId();

		task = new ApiTask(listener, new UserResponse(requestProfile));
		task.addParam("userId", userId);
		task.addParam("lastGifts", gifts);
		// The extended profile is requested on every call.
		task.addParam("extendedProfile", true);

		task.execute(session, ApiUrl.PROFILE_URL.toString());
	}

	public void addFavourite(long userId, ApiListener listener) {
		final ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.FAVOURITES_ADD_URL.toString());
	}

	/**
	 * like and unlike differ only in URL; both send the user id alone.
	 */
	public void like(long userId, ApiListener listener) {
		final ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.LIKE_URL.toString());
	}

	public void unlike(long userId, ApiListener listener) {
		final ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.UNLIKE_URL.toString());
	}

	public void removeFavourite(long userId, ApiListener listener) {
		final ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.FAVOURITES_DEL_URL.toString());
	}

	/**
	 * The notification id is a string, unlike the numeric ids used elsewhere.
	 */
	public void confirmNotification(String id, ApiListener listener) {
		final ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("id", id);
		task.execute(session, ApiUrl.NOTIFICATION_CONFIRM_URL.toString());
	}

	public void checkChatRead(long contactId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new CheckStatusResponse());
		task.addParam("contactId", contactId);
		task.execute(session, ApiUrl.CHAT_CHECK_READ.toString());
	}

	/**
	 * The match object supplies matchId and is also passed into MatchUserResponse.
	 */
	public void openMatch(EncounterMatch match, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new MatchUserResponse(match));
		task.addParam("matchId", match.getMatchId());
		task.execute(session, ApiUrl.OPEN_MATCH_URL.toString());
	}

	public void getWantDateList(ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new VoteListResponse());
		task.execute(session, ApiUrl.WANT_DATE_LIST_URL.toString());
	}

	/**
	 * Takes no parameters; only the listener and URL vary.
	 */
	public void getLoginPhotos(ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new PhotoListResponse());
		task.execute(session, ApiUrl.LOGIN_PHOTOS_URL.toString());
	}

	public void removeAccount(ApiListener listener) {
        ApiTask task;
        task = new ApiTask(listener, new ApiResponse());
        task.execute(session, ApiUrl.REMOVE_ACCOUNT_URL.toString());
    }

	/**
	 * Converts an item offset to a 1-based page, as searchProfiles does.
	 */
	public void getGifts(int offset, int count, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new GiftItemListResponse());
		// For example, offset 45 with count 20 gives 45/20 = 2, then page 3. A count of 0 throws
		// ArithmeticException before the request is built.
		task.addParam("page", offset / count + 1);
		task.addParam("perPage", count);
		task.execute(session, ApiUrl.GIFTS_URL.toString());
	}

	public void getUserGifts(long userId, int page, int perPage, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new GiftListResponse());
		task.addParam("userId", userId);
		task.addParam("page", page);
		task.addParam("perPage", perPage);
		task.execute(session, ApiUrl.USER_GIFTS_URL.toString());
	}


	/**
	 * Answered with a BalanceResponse, as orderPaymentService is.
	 */
	public void orderGift(long userId, long giftId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new BalanceResponse());
		task.addParam("userId", userId);
		task.addParam("giftId", giftId);
		task.execute(session, ApiUrl.ORDER_GIFT_URL.toString());
	}

	public void removePhotoComment(long userId, long imageId, long commentId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.addParam("imageId", imageId);
		task.addParam("commentId", commentId);
		task.execute(session, ApiUrl.REMOVE_PHOTO_COMMENT_URL.toString());
	}

	/**
	 * Price lookup tied to a specific user, answered with BuyInfoResponse like getPointsPrice.
	 */
	public void getGivePointsPrice(long userId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new BuyInfoResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.GIVE_POINTS_PRICE_URL.toString());
	}

	/**
	 * Identified by image id only; no user id is sent.
	 */
	public void removePhoto(long imageId, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		task.addParam("imageId", imageId);
		task.execute(session, ApiUrl.REMOVE_PHOTO.toString());
	}

	public void getGuests(int page, int perPage, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new GuestListResponse());
		task.addParam("page", page);
		task.addParam("perPage", perPage);
		task.execute(session, ApiUrl.GUESTS_URL.toString());
	}

	public void getFavourites(int page, int perPage, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new FavouritesListResponse());
		task.addParam("page", page);
		task.addParam("perPage", perPage);
		task.execute(session, ApiUrl.FAVOURITES_URL.toString());
	}

	/**
	 * Uses the same response type and paging as getFavourites, with a different URL.
	 */
	public void getFavouritesWhoMe(int page, int perPage, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new FavouritesListResponse());
		task.addParam("page", page);
		task.addParam("perPage", perPage);
		task.execute(session, ApiUrl.FAVOURITES_WHO_ME.toString());
	}

	/**
	 * Each argument that is null is left out of the request, so a call can send any subset of the
	 * fields.
	 */
	public void saveProfile(String name, Date birthday, Integer height, String status,
	                        String extendedParams, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new ApiResponse());
		if (name != null) {
			task.addParam("name", name);
		}
		if (birthday != null) {
			// Birthday is sent as text in MeetApp.DATE_FORMAT, not as a timestamp.
			task.addParam("birthday", MeetApp.DATE_FORMAT.format(birthday));
		}
		if (height != null) {
			// The boxed height is unboxed only after the null check.
			task.addParam("height", height.intValue());
		}
		if (status != null) {
			task.addParam("statusText", status);
		}
		// extendedParams is passed as one string parameter, in whatever form the caller prepared.
		if (extendedParams != null){
			task.addParam("extendedProfile", extendedParams);
		}
		task.execute(session, ApiUrl.SAVE_PROFILE_URL.toString());
	}

	/**
	 * Chained form of the usual build-and-execute steps.
	 */
	public void getSmsPrice(ApiListener listener) {
		new ApiTask(listener, new SmsPaymentResponse())
				.execute(MeetApp.getHttpSession(), ApiUrl.SMS_PRICE_URL.toString());
	}

	/**
	 * getWmPrice, getMcPrice and getQiwiPrice each read a different response type from their own
	 * URL and send no parameters.
	 */
	public void getWmPrice(ApiListener listener) {
		ApiTask task = new ApiTask(listener, new WebMoneyPaymentResponse());
		task.execute(session, ApiUrl.WM_PRICE_URL.toString());
	}

	public void getMcPrice(ApiListener listener) {
		ApiTask task = new ApiTask(listener, new PaymentOptionsResponse());
		task.execute(session, ApiUrl.MC_PRICE_URL.toString());
	}

    public void getQiwiPrice(ApiListener listener) {
        ApiTask task = new ApiTask(listener, new QiwiPaymentResponse());
        task.execute(session, ApiUrl.QIWI_PRICE_URL.toString());
    }

	/**
	 * The count parameter carries the number of bombs to order.
	 */
	public void orderWinkBomb(int bombCount, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new WinkBombResponse());
		task.addParam("count", bombCount);
		task.execute(MeetApp.getHttpSession(), ApiUrl.ORDER_WINK_BOMB_URL.toString());
	}

	/**
	 * Cached like the location lists; no parameters are sent.
	 */
	public void getPointsPrice(String cacheKey, String cacheFileName, ApiListener listener) {
		CachedResponseTask task;
		task = new CachedResponseTask(listener, new BuyInfoResponse());
		task.setCacheKey(cacheKey);
		task.setCacheFileName(cacheFileName);
		task.execute(this.session, ApiUrl.POINTS_PRICE_URL.toString());
	}

	/**
	 * wantDate is sent as the caller's string.
	 */
	public void voteWantDate(long userId, String wantDate, ApiListener listener) {
		ApiTask task;
		task = new ApiTask(listener, new VoteResultResponse());
		task.addParam("userId", userId);
		task.addParam("wantDate", wantDate);
		task.execute(session, ApiUrl.WANT_DATE_VOTE_URL.toString());
	}

	/**
	 * Paged by offset and count rather than by page, and answered as "application/xml" (the Accept
	 * type). getWantDateMatches works the same way.
	 */
	public void getWantDateLikes(int offset, int length, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new LikesListResponse());
		task.addParam("offset", offset);
		task.addParam("count", length);
		task.executeWithAcceptType(session, ApiUrl.WANT_DATE_LIKES_URL.toString(), "application/xml");
	}

	/**
	 * Takes no parent id, unlike getStates (country) and getCities (region).
	 */
	public void getLocCountries(String cacheKey, String cacheFileName, ApiListener listener) {
		CachedResponseTask task;
		task = new CachedResponseTask(listener, new LocationResponse());
		task.setCacheKey(cacheKey);
		task.setCacheFileName(cacheFileName);
		task.execute(this.session, ApiUrl.LOC_COUNTRIES_URL.toString());
	}

	public void getWantDateMatches(int offset, int length, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new MatchListResponse());
		task.addParam("offset", offset);
		task.addParam("count", length);
		task.executeWithAcceptType(session, ApiUrl.WANT_DATE_MATCHES_URL.toString(), "application/xml");
	}

	public void blockUser(long userId, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.BLOCK_URL.toString());
	}

	/**
	 * The service id is sent under the generic name "id".
	 */
	public void orderPaymentService(long serviceId, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new BalanceResponse());
		task.addParam("id", serviceId);
		task.execute(session, ApiUrl.PAYMENT_ORDER_SERVICE_URL.toString());
	}

	public void unblockUser(long userId, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new ApiResponse());
		task.addParam("userId", userId);
		task.execute(session, ApiUrl.UNBLOCK_URL.toString());
	}

	/**
	 * Price list cached under the given key and file, answered with PriceListResponse.
	 */
	public void getPaymentServicePrices(String cacheKey, String cacheFileName, ApiListener listener) {
		CachedResponseTask task = new CachedResponseTask(listener, new PriceListResponse());
		task.setCacheKey(cacheKey);
		task.setCacheFileName(cacheFileName);
		task.execute(this.session, ApiUrl.PAYMENT_SERVICE_PRICES_URL.toString());
	}

	/**
	 * Uses a purse identifier where the other purchase calls use a phone number.
	 */
	public void purchaseWm(String purse, String productId, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new PaymentResultResponse());
		apiTask.addParam("purse", purse);
		apiTask.addParam("productId", productId);
		apiTask.execute(session, ApiUrl.WM_PURCHASE_URL.toString());
	}

	/**
	 * Paged by start index and count, like getChatMessages.
	 */
	public void getLookAtMe(int fromIndex, int count, ApiListener listener) {
		ApiTask apiTask = new ApiTask(listener, new LookAtMeListResponse());
		apiTask.addParam("fromIndex", fromIndex);
		apiTask.addParam("count", count);
		apiTask.execute(session, ApiUrl.LOOK_AT_ME_URL.toString());
	}

    /**
     * Posts to the same URL as saveProfile, carrying only defaultImageId.
     */
    public void setDefaultImage(long imageId, ApiListener listener) {
        ApiTask apiTask = new ApiTask(listener, new ApiResponse());
        apiTask.addParam("defaultImageId", imageId);
        apiTask.execute(session, ApiUrl.SAVE_PROFILE_URL.toString());
    }

	/**
	 * Registers the device for push messages with its identifiers, locale, package and user agent.
	 */
	public void c2dmInstall(String token, String deviceId, String imei, String uid, String partner, String appLocale,
	                        String pack, String useragent, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new ApiResponse());
		// Only the token is checked for null; the remaining values are added as given.
		if (token != null) {
			task.addParam("id", token);
		}
		task.addParam("imei", imei);
		task.addParam("uid", uid);
		task.addParam("deviceId", deviceId);
		task.addParam("partner", partner);
		task.addParam("appLocale", appLocale);
		// The gcm flag is always sent as "true".
		task.addParam("gcm", "true");
		task.addParam("appPackage", pack);
		task.addParam("userAgent", useragent);
		task.execute(MeetApp.getHttpSession(), ApiUrl.C2DM_INSTALL_URL.toString());
	}
	
	/**
	 * Reports an offer count for the named provider.
	 */
	public void setNumOffers(String provider, int numOffers, ApiListener listener) {
		ApiTask task = new ApiTask(listener, new ApiResponse());
		task.addParam("provider", provider);
		task.addParam("count", numOffers);
		task.execute(session, ApiUrl.SET_NUM_OFFERS_URL.toString());
	}
}
