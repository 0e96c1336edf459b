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
        return new Obj().a("@id", m.id).a("@url", mediaUrl(s, m.id)).a("@previewUrl", mediaUrl(s, m.id) + "/preview")
                .a("@name", m.name).a("@commentsCount", c == null ? 0 : c.size()).a("@onModeration", false);
    }

    static Obj giftImage(Store s, Store.GiftItem g) {
        String url = s.base + "/app/static/gift/" + g.id;
        return new Obj().a("@id", g.id).a("@url", url + "/large").a("@previewUrl", url + "/small").a("@name", g.name)
                .a("@commentsCount", 0).a("@onModeration", false);
    }

    static Obj giftItem(Store s, Store.GiftItem g) {
        String url = s.base + "/app/static/gift/" + g.id;
        return new Obj().a("@id", g.id).a("@costInPoints", g.cost).a("@smallUrl", url + "/small").a("@largeUrl", url + "/large");
    }

    /** A received gift: sender, picture, date. */
    static Obj gift(Store s, Store.User viewer, Store.SentGift g) {
        Store.GiftItem item = s.gifts.get(g.giftId);
        return new Obj().a("@id", g.id).a("user", profile(s, viewer, s.user(g.from), Level.LIST, 0))
                .a("image", giftImage(s, item)).a("@sendDate", date(g.time));
    }

    static Obj balance(Store.User u) {
        return new Obj().a("@points", u.points).a("@unavailable", false);
    }

    /** The user's profile as seen by viewer (null viewer: anonymous). */
    static Obj profile(Store s, Store.User viewer, Store.User u, Level level, int lastGifts) {
        Obj p = new Obj().a("@userId", u.id).a("@name", u.name).a("@gender", u.gender)
                .a("@interestedIn", genderName(u.interestedIn));
        Store.Media avatar = u.photos.isEmpty() ? null : s.media.get(u.photos.get(0));
        p.a("@avatarUrl", avatar == null ? "" : mediaUrl(s, avatar.id) + "/preview")
                .a("@bigAvatarUrl", avatar == null ? "" : mediaUrl(s, avatar.id));
        Store.Geo city = s.geo.get(u.cityId);
        Store.Geo region = city == null ? null : s.geo.get(city.parent);
        p.a("@location", city == null ? "<N/A>" : city.name).a("@countryId", region == null ? -1 : region.parent);
        if (viewer != null && viewer != u) {
            long d = Store.distance(viewer, u);
            if (d >= 0) p.a("@distance", d);
        }
        p.a("@birthday", u.birthday).a("%height", u.height).a("%aboutMe", u.aboutMe)
                .a("@onlineStatus", s.onlineStatus(u)).a("@lastVisit", date(u.lastSeen)).a("@addTime", date(u.addTime));
        if (!u.statusText.isEmpty()) {
            p.a("status", new Obj().a("@date", date(u.statusDate)).a("$", u.statusText));
        }
        int rating = s.rating(u);
        p.a("@photosCount", u.photos.size()).a("@giftsCount", s.giftsTo(u.id).size()).a("@rating", rating)
                .a("@lookAtMeBadge", rating > 0 ? 1 : 0).a("@ethnicity", u.ethnicity);
        if (viewer != null) {
            p.a("@myFavourite", viewer.favourites.containsKey(u.id)).a("@inBlackList", viewer.blacklist.containsKey(u.id));
        }
        p.a("likes", new Obj().a("@count", s.likersOf(u.id).size())
                .a("@liked", viewer != null && viewer.likes.containsKey(u.id)));
        if (level == Level.LIST) return p;

        List<Obj> photos = new ArrayList<Obj>();
        for (long id : u.photos) photos.add(image(s, s.media.get(id)));
        p.a("photos", new Obj().list("photo", photos));
        if (lastGifts > 0) {
            List<Obj> gifts = new ArrayList<Obj>();
            for (Store.SentGift g : s.giftsTo(u.id)) {
                if (gifts.size() >= lastGifts) break;
                gifts.add(gift(s, viewer, g));
            }
            p.a("gifts", new Obj().list("gift", gifts));
        }
        p.a("extendedProfile", extended(s, u, level == Level.OWN));
        p.a("counters", new Obj().a("@guests", s.visitsTo(u.id).size()).a("@favsMe", s.favouritedBy(u.id).size())
                .a("@likers", s.likersOf(u.id).size()));
        if (level == Level.OWN) {
            p.a("@viewGuests", s.active(u, "ViewGuests")).a("@viewWhoFavMe", s.active(u, "ViewWhoFavMe"))
                    .a("@viewWhoLikesMe", s.active(u, "ViewWhoLikesMe")).a("@viewLikers", s.active(u, "ViewLikers"));
            if (u.services.containsKey("admobTariff")) {
                p.a("tariffPlan", new Obj().a("@name", "admobTariff").a("@active", s.active(u, "admobTariff")));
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
                if (own || sel) values.add(new Obj().a("@id", o[0]).a("@on", sel).a("@value", label));
            }
            fields.add(new Obj().a("@id", f.id).a("@on", on).a("@caption", f.caption).a("@type", f.type).list("value", values));
        }
        return new Obj().a("@version", s.props.getProperty("fieldsVersion", "1")).list("field", fields);
    }

    /** A chat message from the viewpoint of the user `me`. */
    static Obj message(Store s, long me, Store.Msg m) {
        Obj o = new Obj().a("@id", m.id).a("@direction", m.to == me ? "income" : "outcome").a("@type", m.type)
                .a("@date", date(m.date)).a("text", m.text == null ? "" : m.text)
                .a("@readStatus", m.to != me && !m.checked ? "" : m.readDate > 0 ? "read" : "unread");
        if (m.readDate > 0) o.a("@readDate", date(m.readDate));
        if (m.giftId >= 0 && s.gifts.containsKey(m.giftId)) {
            o.a("attachedFile", giftImage(s, s.gifts.get(m.giftId)));
        }
        Store.Media f = m.mediaId >= 0 ? s.media.get(m.mediaId) : null;
        if (f != null) {
            if ("audio".equals(m.type)) {
                o.a("attachedAudio", new Obj().a("@id", f.id).a("@url", mediaUrl(s, f.id)).a("@durationSec", f.durationSec)
                        .a("@sizeBytes", f.data.length));
            } else if ("video".equals(m.type)) {
                o.a("attachedVideo", new Obj().a("@id", f.id).a("@url", mediaUrl(s, f.id))
                        .a("@previewUrl", mediaUrl(s, f.id) + "/preview").a("@durationSec", f.durationSec)
                        .a("@sizeBytes", f.data.length));
            } else {
                o.a("attachedFile", image(s, f));
            }
        }
        return o;
    }

    static Obj comment(Store s, Store.User viewer, Store.Comment c) {
        return new Obj().a("@id", c.id).a("@time", date(c.time))
                .a("user", profile(s, viewer, s.users.get(c.author), Level.LIST, 0)).a("text", c.text);
    }

    static Obj option(Store.Option o) {
        Obj j = new Obj().a("@productId", o.productId).a("@plan", o.plan).a("@cost", o.cost).a("@points", o.points)
                .a("@smsNumber", o.smsNumber).a("@smsText", o.smsText);
        if (!o.bonus.isEmpty()) j.list("bonus", o.bonus);
        return j;
    }

    static List<Obj> options(List<Store.Option> list) {
        List<Obj> out = new ArrayList<Obj>();
        for (Store.Option o : list) out.add(option(o));
        return out;
    }

    static Obj price(Store.Price p) {
        Obj o = new Obj().a("@id", p.id).a("@serviceName", p.service).a("@durationUnits", p.units).a("@duration", p.duration)
                .a("@costInPoints", p.costInPoints).a("@sortKey", p.sortKey).a("@directProductId", p.directProductId);
        return o.a("@cost", p.cost).a("@costPerDay", p.costPerDay).a("@productId", p.productId);
    }

    static Obj match(Store s, Store.User me, Store.Match m, boolean withUser) {
        Store.User other = s.users.get(m.other(me.id));
        long open = me.id == m.a ? m.openA : m.openB;
        Obj o = new Obj().a("@date", date(m.date)).a("@gender", other.gender).a("@matchId", m.id);
        if (open > 0) o.a("@openDate", date(open));
        if (open > 0 || withUser) o.a("user", profile(s, me, other, Level.LIST, 0));
        return o;
    }
}
