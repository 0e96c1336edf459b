/*
 * isAppLink decides whether a link string is one of six fixed section names. open then starts the
 * matching screen and passes the profile only where the section needs one.
 */
package com.talbevan.meet4u;

import android.content.Context;

import com.talbevan.meet4u.server.Profile;

import java.util.Arrays;
import java.util.List;

/**
 * In-app links carried by newsfeed items ("gotoLink"). A link names an app section with the same
 * words as the push "target" (FlirtsActivity.openSection); sections about a person open for the
 * item's profile. Any other link is not an app link.
 */
final class LinkUtils {

    /**
     * Matching is exact and case-sensitive, so "Contacts" or " contacts" is not an app link.
     */
    private static final List<String> SECTIONS = Arrays.asList("contacts", "profile", "money", "gifts", "lookatme",
            "favourites");

    private LinkUtils() {
    }

    static boolean isAppLink(String link) {
        // A null link gives false here.
        return SECTIONS.contains(link);
    }

    static void open(Context context, String link, Profile profile) {
        // A null link throws NullPointerException in this switch, so open needs a link that
        // isAppLink accepts; any other string opens nothing.
        switch (link) {
            case "contacts":
                ChatsListActivity.start(context);
                break;
            case "profile":
                UiUtils.openProfile(context, profile);
                break;
            case "money":
                MoneyActivity.start(context, profile);
                break;
            case "gifts":
                ViewGiftsActivity.start(context, profile);
                break;
            case "lookatme":
                LookAtMeActivity.start(context);
                break;
            case "favourites":
                FavoritesActivity.open(context);
                break;
        }
    }
}
