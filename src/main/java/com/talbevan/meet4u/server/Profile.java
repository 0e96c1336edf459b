/*
 * Holds one member's profile as read from a server response in either JSON or XML form. Both parse
 * methods fill the same fields from matching names, and most JSON keys carry an "@" where the XML
 * side reads an attribute. Nested parts for status, photos, tariff plan, extended fields, likes
 * and counters are read only when present, so earlier values survive a later parse that lacks
 * them. Most members are plain accessors. A few derive values lazily (age, the name-and-age label,
 * the photo count) or change local state after user actions, such as the liked and blacklist
 * toggles and the gift and bid counters.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Profile implements JsonParsable, XmlParsable, Serializable {

    private long profileId;
    private String userName;
    private Gender gender;
    private Gender interestedIn;
    private Date birthday;
    private String avatarUrl;
    private String bigAvatarUrl;
    private String location;
    private int height;
    /**
     * -1 marks the age as not yet computed. getAge fills it from birthday on first use and keeps
     * it afterwards, even if birthday changes later.
     */
    private int age = -1;
    private int rating;
    private String aboutMe;
    private Date statusDate;
    private String statusText;
    private int totalMessages;
    private long countryId;
    private int newMessagesCount;
    private Date lastMessageDate;
    private boolean highlighted;
    private OnlineStatus onlineStatus;

    private Date lastVisit;
    private boolean viewGuests;
    private boolean viewWhoFavMe;
    private boolean viewWhoLikesMe;
    private boolean viewLikers;
    private boolean myFavourite;
    private boolean liked;
    private Ethnicity ethnicity;
    private Date addTime;
    /**
     * Count reported by the server. getPhotoCount uses it only when the photo list is null or
     * empty.
     */
    private int photosCount;
    private int giftsCount;
    private int likersCount;
    private int guestsCount;
    private int favsMe;
    /**
     * Any positive value counts as having the badge; see hasLookAtMeBadge.
     */
    private int lookAtMeBadge;
    private boolean inBlackList;
    private long distance;
    private Tariff tariffPlan;

    private float voteRating;
    private int voteCount;
    private int currentVote;
    
    /**
     * Filled by parse only when the response carries photos. getPhotos and addPhoto create it on
     * demand, so those two never see null.
     */
    private List<Image> photos;
    /**
     * Stays null unless the JSON response includes a gift array; the XML parse does not touch it.
     */
    private List<Gift> gifts;
    private List<ProfileField> extendedFields;
    private String extendedProfileVersion;
    private int likesCount;
    /**
     * Cache for getNameAndAge, built on its first call and never cleared.
     */
    private String nameAndAge;

    /**
     * Transient, so Java serialization drops it and a deserialized Profile starts with 0 bids.
     * Only addLookAtMeBids and setLookAtMeBids change it, never parse.
     */
    private transient int lookAtMeBids;
    
    /**
     * Maps a numeric gender code. A missing key reads as 0 through optInt before Gender.fromCode
     * sees it.
     */
    private Gender readGender(JSONObject o, String key) {
        return Gender.fromCode(o.optInt(key));
    }
    
    private Gender readGender(Element xml, String key) {
        return Gender.fromCode(XmlUtils.getIntAttribute(xml, key));   
    }

    /**
     * Unlike readGender, this matches the gender by its text value rather than by a numeric code.
     */
    private Gender readGenderByName(JSONObject o, String key) {
        return Gender.fromValue(o.optString(key));
    }
    
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setMyFavourite(boolean myFavourite) {
        this.myFavourite = myFavourite;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void incrementGiftsCount() {
        giftsCount++;
    }

    public boolean hasLookAtMeBadge() {
        return lookAtMeBadge > 0;
    }
    
    public void toggleBlackList() {
        this.inBlackList = !this.inBlackList;
    }
    
    public void toggleLiked() {
        this.liked = !this.liked;
    }

    /**
     * Joins name and age once, e.g. "Anna, 34", and returns the same string afterwards. Later
     * changes to userName or birthday are not reflected.
     */
    public String getNameAndAge() {
        if (nameAndAge == null) {
            nameAndAge = userName + ", " + getAge();
        }
        return nameAndAge;
    }
    
    /**
     * Adds to the running bid total; negative points lower it.
     */
    public void addLookAtMeBids(int points) {
        this.lookAtMeBids += points;
    }

    public void setViewLikers(boolean viewLikers) {
        this.viewLikers = viewLikers;
    }
    
    public Gender getGender() {
        return gender;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isViewGuests() {
        return viewGuests;
    }
    
    public void resetNewMessages() {
        newMessagesCount = 0;
    }

    public List<Gift> getGifts() {
        return gifts;
    }

    /**
     * Raises the badge to at least 1 so hasLookAtMeBadge turns true, while keeping a larger value:
     * 0 becomes 1, and 3 stays 3.
     */
    public void ensureLookAtMeBadge() {
        lookAtMeBadge = Math.max(1, lookAtMeBadge);
    }

    public float getVoteRating() {
        return voteRating;
    }

    public String getExtendedProfileVersion() {
        return extendedProfileVersion;
    }

    public Gender getInterestedIn() {
        return interestedIn;
    }
    
    public long getDistance() {
        return distance;
    }

    public boolean isViewWhoFavMe() {
        return viewWhoFavMe;
    }

    public int getFavsMe() {
        return favsMe;
    }

    public String getBigAvatarUrl() {
        return bigAvatarUrl;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Creates an empty list on first access, so callers get a list both before parse and when the
     * response had no photos.
     */
    public List<Image> getPhotos() {
        if (photos == null) {
            photos = new ArrayList<Image>();
        }
        return photos;
    }

    public String getLocation() {
    	return location;
    }

    public boolean isMyFavourite() {
        return myFavourite;
    }

    public int getLookAtMeBids() {
        return lookAtMeBids;
    }

    public Tariff getTariffPlan() {
        return tariffPlan;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public long getCountryId() {
        return countryId;
    }

    public int getGuestsCount() {
        return guestsCount;
    }
    
    public Chainable createInstance() {
        return newInstance();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addPhoto(Image photo) {
        if (photos == null) {
            photos = new ArrayList<Image>();
        }
        photos.add(photo);
    }
    
    public void setGender(Gender gender) {
        this.gender = gender;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    @Override
    public void parse(JSONObject json) {
        this.profileId = json.optLong("@userId");
        this.userName = json.optString("@name");
        this.gender = readGender(json, "@gender");
        
        // The interest is looked up first under "@interestedIn", then under the plain
        // "interestedIn" key. If neither yields a gender, it is derived from the profile's own
        // gender: MAN gives WOMAN, WOMAN gives MAN, and any other value, including none, gives
        // BOTH.
        this.interestedIn = readGenderByName(json, "@interestedIn");
        if (this.interestedIn == null) {
            this.interestedIn = readGenderByName(json, "interestedIn");
        }
        
        if (this.interestedIn == null) {
            if (this.gender == Gender.MAN) {
                this.interestedIn = Gender.WOMAN;
            } else if (this.gender == Gender.WOMAN) {
                this.interestedIn = Gender.MAN;
            } else {
                this.interestedIn = Gender.BOTH;
            }
        }
        
        this.avatarUrl = json.optString("@avatarUrl");
        this.bigAvatarUrl = json.optString("@bigAvatarUrl");
        this.location = json.optString("@location");
        // optDouble yields NaN for a missing or non-numeric value, and the cast turns NaN into 0.
        // Real values are truncated toward zero, so 12.7 becomes 12.
        this.distance = (long) json.optDouble("@distance");
        this.birthday = JsonUtils.getDate(json, "@birthday", MeetApp.DATE_FORMAT);
        // height and aboutMe are read without the "@" prefix, unlike the keys around them.
        this.height = json.optInt("height");
        this.aboutMe = json.optString("aboutMe");
        this.onlineStatus = OnlineStatus.fromString(json.optString("@onlineStatus"));
        this.lastVisit = JsonUtils.getDate(json, "@lastVisit", MeetApp.DATE_TIME_FORMAT);
        this.viewGuests = json.optBoolean("@viewGuests");
        this.viewWhoFavMe = json.optBoolean("@viewWhoFavMe");
        this.viewWhoLikesMe = json.optBoolean("@viewWhoLikesMe");
        this.viewLikers = json.optBoolean("@viewLikers");
        this.myFavourite = json.optBoolean("@myFavourite");
        this.addTime = JsonUtils.getDate(json, "@addTime", MeetApp.DATE_TIME_FORMAT);

        this.totalMessages = json.optInt("@totalMessages");
        this.countryId = json.optLong("@countryId");
        this.newMessagesCount = json.optInt("@newMessagesCount");
        // A zero under "@newMessagesCount", whether explicit or from a missing key, falls back to
        // "@newMessages". If that key is also absent, the count stays 0.
        if (this.newMessagesCount == 0) {
            this.newMessagesCount = json.optInt("@newMessages");
        }
        this.lastMessageDate = JsonUtils.getDate(json, "@lastMessage", MeetApp.DATE_TIME_FORMAT);
        
        // When the status object is absent, status text and date keep their values from any
        // earlier parse. The text sits under the "$" key.
        final JSONObject status = json.optJSONObject("status");
        if (status != null) {
            this.statusText = status.optString("$");
            this.statusDate = JsonUtils.getDate(status, "@date", MeetApp.DATE_TIME_FORMAT);
        }
        
        // A fresh list replaces the old one only when a photo array is found; otherwise the
        // previous list, or null, stays.
        final JSONArray photos = JsonUtils.getJsonArray(json, "photos", "photo");
        if (photos != null) {
            this.photos = new ArrayList<Image>();
            JsonUtils.parseList(photos, this.photos, new Image());
        }

        final JSONArray gifts = JsonUtils.getJsonArray(json, "gifts", "gift");
        if (gifts != null) {
            this.gifts = new ArrayList<Gift>();
            JsonUtils.parseList(gifts, this.gifts, new Gift());
        }

        this.photosCount = json.optInt("@photosCount");
        this.giftsCount = json.optInt("@giftsCount");
        this.rating = json.optInt("@rating");

        this.inBlackList = json.optBoolean("@inBlackList");
        this.ethnicity = Ethnicity.fromCode(json.optInt("@ethnicity"));

        this.lookAtMeBadge = json.optInt("@lookAtMeBadge");

        // The null default lets a missing key skip the assignment. Text that Float.parseFloat
        // rejects is also ignored, so voteRating keeps its previous value, which is 0 on a new
        // object.
        final String ratingValue = json.optString("@voteRating", null);
        if (ratingValue != null) {
            try {
                this.voteRating = Float.parseFloat(ratingValue);
            } catch (NumberFormatException e) {
            }
        }
        this.voteCount = json.optInt("@voteCount");
        this.currentVote = json.optInt("@currentVote");

        // A new Tariff is built on every parse that carries a tariffPlan object, so nothing
        // carries over from an older plan.
        final JSONObject tariff = json.optJSONObject("tariffPlan");
        if (tariff != null) {
            this.tariffPlan = new Tariff();
            this.tariffPlan.parse(tariff);
        }

        // The version is read whenever extendedProfile is present, but the field list is rebuilt
        // only if a field array exists inside it.
        final JSONObject extendedProfile = json.optJSONObject("extendedProfile");
        if (extendedProfile != null) {
            this.extendedProfileVersion = extendedProfile.optString("@version");
            final JSONArray extendedFields = JsonUtils.getArray(extendedProfile, "field");
            if (extendedFields != null) {
                this.extendedFields = new ArrayList<ProfileField>();
                JsonUtils.parseList(extendedFields, this.extendedFields, new ProfileField());
            }
        }

        // likesCount and liked change only when the likes object is present. Otherwise values from
        // earlier parses, or from setLiked and toggleLiked, stay.
        final JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            this.likesCount = likes.optInt("@count");
            this.liked = likes.optBoolean("@liked");
        }

        // The three counters are kept from earlier parses when the counters object is missing.
        final JSONObject counters = json.optJSONObject("counters");
        if (counters != null) {
            this.guestsCount = counters.optInt("@guests");
            this.favsMe = counters.optInt("@favsMe");
            this.likersCount = counters.optInt("@likers");
        }
    }

    @Override
    public void parse(Element xml) {
        // Mirrors parse(JSONObject) for XML, reading attributes without the "@" prefix. DOM
        // getAttribute returns an empty string, not null, for an absent attribute, so the length
        // checks below carry the missing-value cases.
        this.profileId = XmlUtils.getLongAttribute(xml, "userId");
        this.userName = xml.getAttribute("name");
        this.gender = readGender(xml, "gender");

        String interestedInValue = xml.getAttribute("interestedIn");
        if (interestedInValue == null || interestedInValue.length() == 0) {
            interestedInValue = xml.getAttribute("interestedIn");
        }
        // A non-empty attribute is mapped by its text value. Otherwise the interest is derived
        // from gender with the same MAN, WOMAN and BOTH rule as the JSON parse.
        if (interestedInValue != null && interestedInValue.length() > 0) {
            this.interestedIn = Gender.fromValue(interestedInValue);
        } else {
            this.interestedIn = gender == Gender.MAN ? Gender.WOMAN : gender == Gender.WOMAN ? Gender.MAN : Gender.BOTH;
        }

        this.avatarUrl = xml.getAttribute("avatarUrl");
        this.bigAvatarUrl = xml.getAttribute("bigAvatarUrl");
        this.location = xml.getAttribute("location");
        this.distance = (long) XmlUtils.getDoubleAttribute(xml, "distance");
        this.birthday = XmlUtils.getDate(xml, "birthday", MeetApp.DATE_FORMAT);
        this.height = XmlUtils.getIntAttribute(xml, "height");
        this.aboutMe = xml.getAttribute("aboutMe");
        this.onlineStatus = OnlineStatus.fromString(xml.getAttribute("onlineStatus"));
        this.lastVisit = XmlUtils.getDate(xml, "lastVisit", MeetApp.DATE_TIME_FORMAT);
        this.viewGuests = XmlUtils.getBooleanAttribute(xml, "viewGuests");
        this.viewWhoFavMe = XmlUtils.getBooleanAttribute(xml, "viewWhoFavMe");
        this.viewWhoLikesMe = XmlUtils.getBooleanAttribute(xml, "viewWhoLikesMe");
        this.viewLikers = XmlUtils.getBooleanAttribute(xml, "viewLikers");
        this.myFavourite = XmlUtils.getBooleanAttribute(xml, "myFavourite");
        this.addTime = XmlUtils.getDate(xml, "addTime", MeetApp.DATE_TIME_FORMAT);

        this.totalMessages = XmlUtils.getIntAttribute(xml, "totalMessages");
        this.countryId = XmlUtils.getLongAttribute(xml, "countryId");
        this.newMessagesCount = XmlUtils.getIntAttribute(xml, "newMessagesCount");
        if (this.newMessagesCount == 0) {
            this.newMessagesCount = XmlUtils.getIntAttribute(xml, "newMessages");
        }
        this.lastMessageDate = XmlUtils.getDate(xml, "lastMessage", MeetApp.DATE_TIME_FORMAT);
        
        final Element status = XmlUtils.getChild(xml, "status");
        // hasChildNodes guards getFirstChild, which is null for an empty status element. The text
        // is that first child node's value.
        if (status != null && status.hasChildNodes()) {
            this.statusText = status.getFirstChild().getNodeValue();
            this.statusDate = XmlUtils.getDate(status, "date", MeetApp.DATE_TIME_FORMAT);
        }
        
        final Element photos = XmlUtils.getChild(xml, "photos");
        if (photos != null) {
            this.photos = new ArrayList<Image>();
            final NodeList list = photos.getChildNodes();
            // Only element children become Image objects, so whitespace text nodes between photo
            // elements are skipped.
            for (int i=0; i<list.getLength(); i++) {
                final Node child = list.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    final Element xPhoto = (Element) child;
                    final Image photo = new Image();
                    photo.parse(xPhoto);
                    this.photos.add(photo);
                }
            }
        }
        
        this.photosCount = XmlUtils.getIntAttribute(xml, "photosCount");
        this.giftsCount = XmlUtils.getIntAttribute(xml, "giftsCount");
        this.rating = XmlUtils.getIntAttribute(xml, "rating");

        this.inBlackList = XmlUtils.getBooleanAttribute(xml, "inBlackList");
        this.ethnicity = Ethnicity.fromCode(XmlUtils.getIntAttribute(xml, "ethnicity"));

        this.lookAtMeBadge = XmlUtils.getIntAttribute(xml, "lookAtMeBadge");

        // An absent attribute comes back as an empty string, which Float.parseFloat rejects, so
        // voteRating then keeps its previous value.
        final String ratingValue = xml.getAttribute("voteRating");
        if (ratingValue != null) {
            try {
                this.voteRating = Float.parseFloat(ratingValue);
            } catch (NumberFormatException e) {
            }
        }
        this.voteCount = XmlUtils.getIntAttribute(xml, "voteCount");
        this.currentVote = XmlUtils.getIntAttribute(xml, "currentVote");

        final Element tariff = XmlUtils.getChild(xml, "tariffPlan");
        if (tariff != null) {
            this.tariffPlan = new Tariff();
            this.tariffPlan.parse(tariff);
        }

        final Element extendedProfile = XmlUtils.getChild(xml, "extendedProfile");
        if (extendedProfile != null) {
            this.extendedProfileVersion = extendedProfile.getAttribute("version");

            // Unlike the JSON parse, the list is created whenever extendedProfile exists, so it
            // may be empty rather than null.
            this.extendedFields = new ArrayList<ProfileField>();
            XmlUtils.parseList(extendedProfile, "field", this.extendedFields, new ProfileField());
        }

        final Element likes = XmlUtils.getChild(xml, "likes");
        if (likes != null) {
            this.likesCount = XmlUtils.getIntAttribute(likes, "count");
            this.liked = XmlUtils.getBooleanAttribute(likes, "liked");
        }

        final Element counters = XmlUtils.getChild(xml, "counters");
        if (counters != null) {
            this.guestsCount = XmlUtils.getIntAttribute(counters, "guests");
            this.favsMe = XmlUtils.getIntAttribute(counters, "favsMe");
            this.likersCount = XmlUtils.getIntAttribute(counters, "likers");
        }
    }

    public void setViewGuests(boolean viewGuests) {
        this.viewGuests = viewGuests;
    }
    
    public boolean isMan() {
        return gender == Gender.MAN; 
    }
    
    public boolean isNameUnavailable() {
        return location == null || "<N/A>".equals(location);
    }
    
    public Date getLastVisit() {
        return lastVisit;
    }

    public boolean isViewWhoLikesMe() {
        return viewWhoLikesMe;
    }

    /**
     * Prefers the size of the parsed photo list when it has entries, and falls back to photosCount
     * otherwise. Three parsed photos give 3, while a null or empty list with photosCount 7 gives
     * 7.
     */
    public int getPhotoCount() {
        if (photos != null) {
            final int count = photos.size();
            if (count > 0) {
                return count;
            }
        }
        return photosCount;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getUserName() {
        return userName;
    }

    public void setLookAtMeBids(int lookAtMeBids) {
        this.lookAtMeBids = lookAtMeBids;
    }

    public void setViewWhoLikesMe(boolean viewWhoLikesMe) {
        this.viewWhoLikesMe = viewWhoLikesMe;
    }

    public List<ProfileField> getExtendedFields() {
        return extendedFields;
    }
    
    public int getLikersCount() {
        return likersCount;
    }

    public Date getBirthday() {
        return birthday;
    }

    public boolean isViewLikers() {
        return viewLikers;
    }

    public int getGiftsCount() {
        return giftsCount;
    }

    public int getRating() {
        return rating;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    public boolean isLiked() {
        return liked;
    }

    public Profile newInstance() {
        return new Profile();
    }
    
    public long getProfileId() {
        return profileId;
    }
    
    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }
    
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setViewWhoFavMe(boolean viewWhoFavMe) {
        this.viewWhoFavMe = viewWhoFavMe;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Computes the age once from birthday against the current clock and caches it in age. With no
     * birthday it returns -1 and tries again on the next call.
     */
    public int getAge() {
        if (age == -1 && birthday != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(birthday);
            final int day = cal.get(Calendar.DAY_OF_MONTH);
            final int month = cal.get(Calendar.MONTH);
            final int year = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(System.currentTimeMillis());
            // Subtracting the birth day less one, the month index and the year from today leaves
            // the completed years in YEAR. For someone born 15 March 1990, on 10 June 2024: minus
            // 14 days gives 27 May, minus 2 months gives 27 March, and minus 1990 years leaves 34.
            // Born 20 December, the same steps leave 33. On the birthday itself the first step
            // stays in the same month, so that year counts.
            cal.add(Calendar.DAY_OF_MONTH, 1 - day);
            cal.add(Calendar.MONTH, -month);
            cal.add(Calendar.YEAR, -year);
            age = cal.get(Calendar.YEAR);
        }
        return age;
    }
}
