// Replacement for the app's server: turns stored records into the reply shapes the app parses.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class Views {
    private Views() {
    }

    enum Level { LIST, FULL, OWN }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String genderName(int code) {
        return code == Store.WOMAN ? "female" : code == Store.MAN ? "male" : "both";
    }

    static String mediaUrl(Store s, long id) {
        return s.base + "/app/media/" + id;
    }

    static Obj image(Store s, Store.Media m) {
        List<Store.Comment> c = s.comments.get(m.id);
        return new Obj().put("@id", m.id).put("@url", mediaUrl(s, m.id)).put("@previewUrl", mediaUrl(s, m.id) + "/preview")
                .put("@name", m.name).put("@commentsCount", c == null ? 0 : c.size()).put("@onModeration", false);
    }

    static Obj giftImage(Store s, Store.GiftItem g) {
        String url = s.base + "/app/static/gift/" + g.id;
        return new Obj().put("@id", g.id).put("@url", url + "/large").put("@previewUrl", url + "/small").put("@name", g.name)
                .put("@commentsCount", 0).put("@onModeration", false);
    }

    static Obj giftItem(Store s, Store.GiftItem g) {
        String url = s.base + "/app/static/gift/" + g.id;
        return new Obj().put("@id", g.id).put("@costInPoints", g.cost).put("@smallUrl", url + "/small").put("@largeUrl", url + "/large");
    }

    /** A received gift: sender, picture, date. */
    static Obj gift(Store s, Store.User viewer, Store.SentGift g) {
        Store.GiftItem item = s.gifts.get(g.giftId);
        return new Obj().put("@id", g.id).put("user", profile(s, viewer, s.user(g.from), Level.LIST, 0))
                .put("image", giftImage(s, item)).put("@sendDate", date(g.time));
    }

    static Obj balance(Store.User u) {
        return new Obj().put("@points", u.points).put("@unavailable", false);
    }

    /** The user's profile as seen by viewer (null viewer: anonymous). */
    static Obj profile(Store s, Store.User viewer, Store.User u, Level level, int lastGifts) {
        Obj p = new Obj().put("@userId", u.id).put("@name", u.name).put("@gender", u.gender)
                .put("@interestedIn", genderName(u.interestedIn));
        Store.Media avatar = u.photos.isEmpty() ? null : s.media.get(u.photos.get(0));
        p.put("@avatarUrl", avatar == null ? "" : mediaUrl(s, avatar.id) + "/preview")
                .put("@bigAvatarUrl", avatar == null ? "" : mediaUrl(s, avatar.id));
        Store.Geo city = s.geo.get(u.cityId);
        Store.Geo region = city == null ? null : s.geo.get(city.parent);
        p.put("@location", city == null ? "<N/A>" : city.name).put("@countryId", region == null ? -1 : region.parent);
        if (viewer != null && viewer != u) {
            long d = Store.distance(viewer, u);
            if (d >= 0) p.put("@distance", d);
        }
        p.put("@birthday", u.birthday).put("%height", u.height).put("%aboutMe", u.aboutMe)
                .put("@onlineStatus", s.onlineStatus(u)).put("@lastVisit", date(u.lastSeen)).put("@addTime", date(u.addTime));
        if (!u.statusText.isEmpty()) {
            p.put("status", new Obj().put("@date", date(u.statusDate)).put("$", u.statusText));
        }
        int rating = s.rating(u);
        p.put("@photosCount", u.photos.size()).put("@giftsCount", s.giftsTo(u.id).size()).put("@rating", rating)
                .put("@lookAtMeBadge", rating > 0 ? 1 : 0).put("@ethnicity", u.ethnicity);
        if (viewer != null) {
            p.put("@myFavourite", viewer.favourites.containsKey(u.id)).put("@inBlackList", viewer.blacklist.containsKey(u.id));
        }
        p.put("likes", new Obj().put("@count", s.likersOf(u.id).size())
                .put("@liked", viewer != null && viewer.likes.containsKey(u.id)));
        if (level == Level.LIST) return p;

        List<Obj> photos = new ArrayList<Obj>();
        for (long id : u.photos) photos.add(image(s, s.media.get(id)));
        p.put("photos", new Obj().list("photo", photos));
        if (lastGifts > 0) {
            List<Obj> gifts = new ArrayList<Obj>();
            for (Store.SentGift g : s.giftsTo(u.id)) {
                if (gifts.size() >= lastGifts) break;
                gifts.add(gift(s, viewer, g));
            }
            p.put("gifts", new Obj().list("gift", gifts));
        }
        p.put("extendedProfile", extended(s, u, level == Level.OWN));
        p.put("counters", new Obj().put("@guests", s.visitsTo(u.id).size()).put("@favsMe", s.favouritedBy(u.id).size())
                .put("@likers", s.likersOf(u.id).size()));
        if (level == Level.OWN) {
            p.put("@viewGuests", s.active(u, "ViewGuests")).put("@viewWhoFavMe", s.active(u, "ViewWhoFavMe"))
                    .put("@viewWhoLikesMe", s.active(u, "ViewWhoLikesMe")).put("@viewLikers", s.active(u, "ViewLikers"));
            if (u.services.containsKey("admobTariff")) {
                p.put("tariffPlan", new Obj().put("@name", "admobTariff").put("@active", s.active(u, "admobTariff")));
            }
        }
        return p;
    }

    /** Every option with its @on flag for the own profile (to edit); for another viewer, only the chosen ones. */
    static Obj extended(Store s, Store.User u, boolean own) {
        List<Obj> fields = new ArrayList<Obj>();
        for (Store.Field f : s.fields) {
            Set<String> picked = u.ext.get(f.id);
            boolean text = "text".equals(f.type) || "number".equals(f.type);
            List<Obj> values = new ArrayList<Obj>();
            boolean on = false;
            for (String[] o : f.options) {
                boolean sel;
                String label;
                if (text) {
                    label = u.extText.get(f.id);
                    sel = label != null && !label.isEmpty();
                    if (label == null) label = "";
                } else {
                    label = o[1];
                    sel = picked != null && picked.contains(o[0]);
                }
                on |= sel;
                if (own || sel) values.add(new Obj().put("@id", o[0]).put("@on", sel).put("@value", label));
            }
            fields.add(new Obj().put("@id", f.id).put("@on", on).put("@caption", f.caption).put("@type", f.type).list("value", values));
        }
        return new Obj().put("@version", s.props.getProperty("fieldsVersion", "1")).list("field", fields);
    }

    /** A chat message from the viewpoint of the user `me`. */
    static Obj message(Store s, long me, Store.Msg m) {
        Obj o = new Obj().put("@id", m.id).put("@direction", m.to == me ? "income" : "outcome").put("@type", m.type)
                .put("@date", date(m.date)).put("text", m.text == null ? "" : m.text)
                .put("@readStatus", m.to != me && !m.checked ? "" : m.readDate > 0 ? "read" : "unread");
        if (m.readDate > 0) o.put("@readDate", date(m.readDate));
        if (m.giftId >= 0 && s.gifts.containsKey(m.giftId)) {
            o.put("attachedFile", giftImage(s, s.gifts.get(m.giftId)));
        }
        Store.Media f = m.mediaId >= 0 ? s.media.get(m.mediaId) : null;
        if (f != null) {
            if ("audio".equals(m.type)) {
                o.put("attachedAudio", new Obj().put("@id", f.id).put("@url", mediaUrl(s, f.id)).put("@durationSec", f.durationSec)
                        .put("@sizeBytes", f.data.length));
            } else if ("video".equals(m.type)) {
                o.put("attachedVideo", new Obj().put("@id", f.id).put("@url", mediaUrl(s, f.id))
                        .put("@previewUrl", mediaUrl(s, f.id) + "/preview").put("@durationSec", f.durationSec)
                        .put("@sizeBytes", f.data.length));
            } else {
                o.put("attachedFile", image(s, f));
            }
        }
        return o;
    }

    static Obj comment(Store s, Store.User viewer, Store.Comment c) {
        return new Obj().put("@id", c.id).put("@time", date(c.time))
                .put("user", profile(s, viewer, s.users.get(c.author), Level.LIST, 0)).put("text", c.text);
    }

    static Obj option(Store.Option o) {
        Obj option = new Obj().put("@productId", o.productId).put("@plan", o.plan).put("@cost", o.cost).put("@points", o.points)
                .put("@smsNumber", o.smsNumber).put("@smsText", o.smsText);
        if (!o.bonus.isEmpty()) option.list("bonus", o.bonus);
        return option;
    }

    static List<Obj> options(List<Store.Option> list) {
        List<Obj> out = new ArrayList<Obj>();
        for (Store.Option o : list) out.add(option(o));
        return out;
    }

    static Obj price(Store.Price p) {
        Obj o = new Obj().put("@id", p.id).put("@serviceName", p.service).put("@durationUnits", p.units).put("@duration", p.duration)
                .put("@costInPoints", p.costInPoints).put("@sortKey", p.sortKey).put("@directProductId", p.directProductId);
        return o.put("@cost", p.cost).put("@costPerDay", p.costPerDay).put("@productId", p.productId);
    }

    static Obj match(Store s, Store.User me, Store.Match m, boolean withUser) {
        Store.User other = s.users.get(m.other(me.id));
        long open = me.id == m.a ? m.openA : m.openB;
        Obj o = new Obj().put("@date", date(m.date)).put("@gender", other.gender).put("@matchId", m.id);
        if (open > 0) o.put("@openDate", date(open));
        if (open > 0 || withUser) o.put("user", profile(s, me, other, Level.LIST, 0));
        return o;
    }
}
