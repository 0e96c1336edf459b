package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Context;

import com.tapjoy.TapjoyConnect;
import com.talbevan.meet4u.server.AppConfig;

import java.io.Serializable;

/**
 * Picks one offer-wall provider from the server configuration and opens that provider's offers for
 * the logged-in user. selectProvider() must run before showOffers(). showOffers() dispatches on
 * the chosen name and does nothing while no provider was chosen or no profile is loaded.
 */
public class OfferWallManager implements Serializable {
    private String provider;
    private int providerFlag;

    public OfferWallManager() {
    }

    private void showTapjoy(Context context, long userId) {
        // The user id is set before the offers are requested, as the profile id in decimal text.
        TapjoyConnect.getTapjoyConnectInstance().setUserID(Long.toString(userId));
        try
        {
            //Tapjoy offerwall
            TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID("YOUR_TAPJOY_CURRENCY_ID", false);
        }
        catch(Exception e)
        {

        }
    }

    public String getProvider() {
        return provider;
    }

    public void showOffers(Activity activityWeakRef) {
        UserSession session = MeetApp.getInstance().getUserSession();
        com.talbevan.meet4u.server.Profile profile = session.getProfile();

        if (profile != null) {
            long userId = profile.getProfileId();
            // A null or unrecognized provider matches no branch, so the call has no effect.
            if ("Tapjoy".equals(provider)) {
                showTapjoy(activityWeakRef, userId);
            } else if ("Aarki".equals(provider)) {
                showAarki(activityWeakRef, userId);
            } else if ("Meet24".equals(provider)) {
                MeetOfferWall.start(activityWeakRef);
            }
        }
    }

    public void showAarki(Activity activity, long userId) {
        com.aarki.a.setUserId(Long.toString(userId));
        //Aarki offerwall
        try
        {
            com.aarki.a.showOffers(activity, "YOUR_AARKI_PLACEMENT_ID", null);
        }
        catch(Exception e)
        {

        }
    }

    public void selectProvider(AppConfig config) {
        String[] offerProviders = config.getOfferProviders();
        int flag = 0;
        String provider = null;

        // Takes the first recognized name in array order and stops there, skipping unrecognized
        // names. For ["X", "Tapjoy", "Aarki"] the result is Tapjoy with flag 1. With no recognized
        // name, provider stays null and the flag stays 0.
        for (String name : offerProviders) {
            if ("Tapjoy".equals(name)) {
                flag = 1;
                provider = name;
            } else if ("Aarki".equals(name)) {
                flag = 1;
                provider = name;
            } else if ("Meet24".equals(name)) {
                flag = 1;
                provider = name;
            }

            if (flag > 0) {
                break;
            }
        }

        this.provider = provider;
        this.providerFlag = flag;
    }

    public int getProviderFlag() {
        return providerFlag;
    }
}
