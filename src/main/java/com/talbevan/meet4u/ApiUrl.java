/*
 * Lists every server endpoint the app calls as a relative path and turns each into a full address
 * on demand. Each constant stores only its path, and toString() joins it to the base URL that
 * MeetApp reports at the moment of the call. So concatenating a constant into a string, or passing
 * it where text is expected, yields the complete address, while name() still returns the constant
 * name.
 */
package com.talbevan.meet4u;

public enum ApiUrl {
    /**
     * Most paths follow /app/rest/<area>/<action>, so the area segment groups the constants:
     * users, guests, contacts, favourites, money and so on.
     */
    LOGIN_URL("/app/rest/users/login"),
    LOGOUT_URL("/app/rest/users/logout"),
    REGISTRATION_URL("/app/rest/users/registration"),
    PROFILE_URL("/app/rest/users/getProfile"),
    OWN_PROFILE_URL("/app/rest/users/getMyProfile"),
    LOGIN_FB_URL("/app/rest/users/loginWithFacebook"),
    GUESTS_URL("/app/rest/guests/getList"),
    SEARCH_URL("/app/rest/search"),
    CHAT_CONTACTS_URL("/app/rest/contacts/getList"),
    CHAT_MESSAGES_URL("/app/rest/contacts/getMessagesDesc"),
    CHAT_SEND_URL("/app/rest/contacts/sendMessage"),
    WINK_URL("/app/rest/contacts/sendWink"),
    CHAT_DELETE_CONTACT_URL("/app/rest/contacts/deleteContact"),
    SUBMIT_CAPTCHA_URL("/app/rest/captcha/submit"),
    CHAT_READED_URL("/app/rest/contacts/onReadChat"),
    /**
     * Upload endpoints sit under /app/upload rather than /app/rest, as do UPLOAD_PHOTO and
     * ATTACH_PHOTO below.
     */
    CHAT_SEND_AUDIO_URL("/app/upload/audio"),
    CHAT_SEND_VIDEO_URL("/app/upload/video"),
    /**
     * Unlike the other chat entries, this one sits under the money area of the API.
     */
    CHAT_CHECK_READ("/app/rest/money/checkMessageStatus"),
    FAVOURITES_URL("/app/rest/favourites/getList"),
    FAVOURITES_ADD_URL("/app/rest/favourites/add"),
    FAVOURITES_DEL_URL("/app/rest/favourites/remove"),
    FAVOURITES_WHO_ME("/app/rest/favourites/getWhoFavMe"),
    BLOCK_URL("/app/rest/blacklist/add"),
    UNBLOCK_URL("/app/rest/blacklist/remove"),
    PHOTO_COMMENTS_URL("/app/rest/images/getCommentsDesc"),
    ADD_PHOTO_COMMENT_URL("/app/rest/images/writeComment"),
    REMOVE_PHOTO_COMMENT_URL("/app/rest/images/deleteComment"),
    USER_GIFTS_URL("/app/rest/gifts/getUserGifts"),
    REMOVE_ACCOUNT_URL("/app/rest/users/removeAccount"),
    PAYMENT_SERVICE_PRICES_URL("/app/rest/money/getPriceList"),
    PAYMENT_ORDER_SERVICE_URL("/app/rest/money/order"),
    GIFTS_URL("/app/rest/gifts/getList"),
    ORDER_GIFT_URL("/app/rest/money/orderGift"),
    ORDER_WINK_BOMB_URL("/app/rest/money/orderWinkBomb"),
    POINTS_PRICE_URL("/app/rest/money/getAndroidProducts"),
    GIVE_POINTS_PRICE_URL("/app/rest/money/getGrantAndroidProducts"),
    ADD_POINTS_PURCHASED_URL("/app/rest/money/addandroid"),
    ADD_POINTS_PURCHASED_V3_URL("/app/rest/money/addAndroidV3"),
    LOOK_AT_ME_URL("/app/rest/lookatme/getList"),
    SAVE_PROFILE_URL("/app/rest/users/saveProfile"),
    LOC_COUNTRIES_URL("/app/rest/location/getCountries"),
    LOC_STATES_URL("/app/rest/location/getRegions"),
    LOC_CITIES_URL("/app/rest/location/getCities"),
    LOC_UPDATE_URL("/app/rest/location/updateLocation"),
    /**
     * This path and MEET_OFFER_WALL_URL are the only ones outside both /app/rest and /app/upload.
     */
    LONG_POLL_URL("/app/poll"),
    NOTIFICATIONS_URL("/app/rest/notifications/getList"),
    NOTIFICATIONS_READED_URL("/app/rest/notifications/onRead"),
    UPLOAD_PHOTO("/app/upload/image"),
    ATTACH_PHOTO("/app/upload/attached"),
    REMOVE_PHOTO("/app/rest/images/remove"),
    C2DM_INSTALL_URL("/app/rest/pushid/installAndroid"),
    C2DM_UPDATE_URL("/app/rest/pushid/updateAndroid"),
    DIALOG_CONFIRM_URL("/app/rest/misc/onDialogConfirm"),
    NOTIFICATION_CONFIRM_URL("/app/rest/misc/onNotificationConfirm"),
    SMS_CONFIRM_URL("/app/rest/misc/onInvitationsSent"),
    BALANCE_URL("/app/rest/money/getBalance"),
    SET_NUM_OFFERS_URL("/app/rest/misc/offersCount"),
    FLIRTBUZZ_URL("/app/rest/flirtbuzz/getList"),
    RESTORE_PASSW_URL("/app/rest/users/recoveryPassword2"),
    LOG_ERROR_URL("/app/rest/misc/logError"),
    WANT_DATE_LIST_URL("/app/rest/encounter/getVoteList"),
    WANT_DATE_VOTE_URL("/app/rest/encounter/vote"),
    WANT_DATE_MATCHES_URL("/app/rest/encounter/getMatchList"),
    WANT_DATE_LIKES_URL("/app/rest/encounter/getWhoLikesMe"),
    REPORT_URL("/app/rest/misc/reportUser"),
    BIDS_URL("/app/rest/lookatme/getMyBids"),
    OPEN_MATCH_URL("/app/rest/money/encounterOpenMatch"),
    /**
     * Payment-method endpoints under /app/rest/money/payments come in pairs: a get...Info path and
     * an add... path, except SMS, whose second path is onSmsSent.
     */
    QIWI_PRICE_URL("/app/rest/money/payments/getQiwiInfo"),
    MC_PRICE_URL("/app/rest/money/payments/getMcInfo"),
    SMS_PRICE_URL("/app/rest/money/payments/getSmsInfo"),
    WM_PRICE_URL("/app/rest/money/payments/getWebMoneyInfo"),
    QIWI_PURCHASE_URL("/app/rest/money/payments/addQiwi"),
    MC_PURCHASE_URL("/app/rest/money/payments/addMc"),
    WM_PURCHASE_URL("/app/rest/money/payments/addWebMoney"),
    SMS_PURCHASE_URL("/app/rest/money/payments/onSmsSent"),
    VOTE_RATING_URL("/app/rest/userrating/vote"),
    MEET_OFFER_WALL_URL("/app/offerwall"),
    LIKE_URL("/app/rest/userlike/like"),
    UNLIKE_URL("/app/rest/userlike/unlike"),
    LIKERS_URL("/app/rest/userlike/getLikers"),
    LOGIN_PHOTOS_URL("/app/rest/misc/loginPhotos")
    ;

    /**
     * Relative path beginning with a slash; it is appended to the base URL with no separator
     * added, so a base that ends in a slash would give a doubled slash.
     */
    private final String url;

    ApiUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // The base URL is read on every call rather than in the constructor, because enum
        // constants are built once when the class loads; a base URL changed later is still picked
        // up. For LONG_POLL_URL the result is the base URL followed by /app/poll.
        return MeetApp.getInstance().getBaseUrl() + url;
    }
}
