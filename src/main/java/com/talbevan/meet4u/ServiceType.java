package com.talbevan.meet4u;

/**
 * Describes each paid service: a numeric type id, a service id, and the title, icon and text
 * resources the payment dialogs show. ProductListAdapter.setItems() matches the service id,
 * ignoring case, against the service names of offers.
 */
public enum ServiceType {
    VIEW_GUESTS(1, "ViewGuests", R.string.view_guests_title, R.drawable.check_out_icon, R.string.view_guests_text),
    VIEW_FAV_ME(2, "ViewWhoFavMe", R.string.view_fav_me_title, R.drawable.favourites_icon, R.string.view_fav_me_text),
    LOOK_AT_ME(3, "LookAtMe", R.string.look_at_me_title, 0, R.string.look_at_me_text),
    WINK_BOMB(4, "WinkBomb", R.string.wink_bomb, R.drawable.wink_bomb_icon, R.string.wink_bomb),
    VIEW_LIKES_ME_WANT_DATE(5, "ViewWhoLikesMe", R.string.who_likes_me, R.drawable.favourites_icon, R.string.view_likes_me_empty_text),
    OPEN_WANT_DATE_MATCH(6, "EncounterOpenMatch", R.string.open_match_title, R.drawable.favourites_icon, R.string.open_match_text),
    /**
     * A resource value of 0 means the type has no resource for that slot; these three types set
     * none.
     */
    CHECK_MESSAGE_READ(7, "CheckMessageStatus", 0, 0, 0),
    ADMOB_TARIFF(8, "admobTariff", 0, 0, 0),
    FEATURE_ME(9, "FeatureMe", 0, 0, 0),
    /**
     * Shares all its resources with VIEW_LIKES_ME_WANT_DATE, but only that other type gets a
     * gender-specific title in ServiceDialogFragment.
     */
    VIEW_LIKERS(10, "ViewLikers", R.string.who_likes_me, R.drawable.favourites_icon, R.string.view_likes_me_empty_text);

    private final int typeId;
    private final String serviceId;
    private final int titleRes;
    private final int iconRes;
    private final int textRes;

    ServiceType(int typeId, String serviceId, int titleRes, int iconRes, int textRes) {
        this.typeId = typeId;
        this.serviceId = serviceId;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.textRes = textRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
