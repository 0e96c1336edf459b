// Replacement for the app's server: profiles, photos, comments, likes, favourites, blocks, guests, search, locations.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.MeetServer.ApiError;
import server.MeetServer.Req;
import server.Views.Level;

final class PeopleApi {
    private PeopleApi() {
    }

    static void register(MeetServer m) {
        m.on("/app/rest/users/getProfile", PeopleApi::getProfile);
        m.on("/app/rest/users/getMyProfile", r -> MeetServer.ok().put("user", Views.profile(r.store, r.user(), r.user(), Level.OWN, 6)));
        m.on("/app/rest/users/saveProfile", PeopleApi::saveProfile);
        m.on("/app/upload/image", PeopleApi::uploadPhoto);
        m.on("/app/rest/images/remove", PeopleApi::removePhoto);
        m.on("/app/rest/images/getCommentsDesc", PeopleApi::comments);
        m.on("/app/rest/images/writeComment", PeopleApi::writeComment);
        m.on("/app/rest/images/deleteComment", PeopleApi::deleteComment);
        m.on("/app/rest/userlike/like", r -> like(r, true));
        m.on("/app/rest/userlike/unlike", r -> like(r, false));
        m.on("/app/rest/userlike/getLikers", PeopleApi::likers);
        m.on("/app/rest/favourites/add", r -> favourite(r, true));
        m.on("/app/rest/favourites/remove", r -> favourite(r, false));
        m.on("/app/rest/favourites/getList", PeopleApi::favourites);
        m.on("/app/rest/favourites/getWhoFavMe", PeopleApi::whoFavMe);
        m.on("/app/rest/blacklist/add", r -> block(r, true));
        m.on("/app/rest/blacklist/remove", r -> block(r, false));
        m.on("/app/rest/misc/reportUser", PeopleApi::report);
        m.on("/app/rest/guests/getList", PeopleApi::guests);
        m.on("/app/rest/search", PeopleApi::search);
        m.on("/app/rest/lookatme/getList", r -> lookAtMe(r, false));
        m.on("/app/rest/lookatme/getMyBids", r -> lookAtMe(r, true));
        m.on("/app/rest/misc/loginPhotos", PeopleApi::loginPhotos);
        m.on("/app/rest/location/getCountries", r -> places(r, "country", 0, "countries"));
        m.on("/app/rest/location/getRegions", r -> places(r, "region", r.longParam("countryId"), "regions"));
        m.on("/app/rest/location/getCities", r -> places(r, "city", r.longParam("regionId"), "cities"));
        m.on("/app/rest/location/updateLocation", PeopleApi::updateLocation);
    }

    /** The other user named by a request param; USER_DELETED_OR_NOT_FOUND when there is none. */
    static Store.User other(Req r, String param) {
        Store.User u = r.store.user(r.longParam(param));
        if (u == null) throw new ApiError(MeetServer.USER_NOT_FOUND, "This user was deleted or does not exist");
        return u;
    }

    static List<Obj> profiles(Store s, Store.User viewer, List<Store.User> users) {
        List<Obj> out = new ArrayList<Obj>();
        for (Store.User u : users) out.add(Views.profile(s, viewer, u, Level.LIST, 0));
        return out;
    }

    static Obj list(int total, String key, List<Obj> items) {
        return new Obj().put("@total", total).list(key, items);
    }

    private static Object getProfile(Req r) {
        Store s = r.store;
        Store.User me = r.user(), u = other(r, "userId");
        if (u != me) {
            java.util.LinkedHashMap<Long, Store.Visit> visits = s.visits.get(u.id);
            if (visits == null) {
                visits = new java.util.LinkedHashMap<Long, Store.Visit>();
                s.visits.put(u.id, visits);
            }
            Store.Visit v = visits.get(me.id);
            if (v == null) {
                v = new Store.Visit();
                v.visitor = me.id;
                visits.put(me.id, v);
            }
            v.last = Store.now();
            v.count++;
            u.guestsNew++;
            s.push(u.id, "userWatchMe", notice(s, u, me));
            s.pushCounters(u);
        }
        return MeetServer.ok().put("user", Views.profile(s, me, u, u == me ? Level.OWN : Level.FULL, r.intParam("lastGifts", 0)));
    }

    /** Body of userWatchMe / userFavMe / userLikeMe sent to `to` about `from`. */
    static Obj notice(Store s, Store.User to, Store.User from) {
        Obj p = Views.profile(s, to, from, Level.LIST, 0);
        return new Obj().put("@date", Views.date(Store.now())).put("user", p)
                .put("avatar", new Obj().put("@avatarUrl", p.map.get("@avatarUrl")));
    }

    private static Object saveProfile(Req r) {
        Store s = r.store;
        Store.User u = r.user();
        String name = r.param("name");
        if (name != null) {
            if (name.isEmpty()) throw new ApiError(MeetServer.PROFILE_EMPTY_NAME, "Enter your name");
            if (!name.matches("[\\p{L}\\p{N} .'-]+")) throw new ApiError(MeetServer.PROFILE_NAME_WRONG_CHARS, "The name has characters not allowed");
        }
        String birthday = r.param("birthday");
        if (birthday != null && AuthApi.birthday(birthday) == null) throw new ApiError(MeetServer.WRONG_PARAMS, "Bad birthday");
        long imageId = r.longParam("defaultImageId", -1);
        if (imageId >= 0 && !u.photos.contains(imageId)) throw new ApiError(MeetServer.NOT_FOUND, "No such photo");
        String ext = r.param("extendedProfile");
        List<Object> fields = null;
        if (ext != null && !ext.isEmpty()) {
            try {
                Map<String, Object> o = MeetServer.cast(Obj.parse(ext));
                Object f = o == null ? null : o.get("fields");
                if (f instanceof List) fields = cast(f);
            } catch (RuntimeException e) {
                throw new ApiError(MeetServer.WRONG_PARAMS, "Bad extended profile");
            }
        }
        int height = r.intParam("height", u.height);
        // every value is checked before anything is changed
        if (name != null) u.name = name;
        if (birthday != null) u.birthday = AuthApi.birthday(birthday);
        u.height = height;
        String status = r.param("statusText");
        if (status != null && !status.equals(u.statusText)) {
            u.statusText = status;
            u.statusDate = Store.now();
            FeedApi.pushBuzz(r.store, u);
        }
        if (imageId >= 0) {
            u.photos.remove(imageId);
            u.photos.add(0, imageId);
        }
        if (fields != null) {
            for (Object f : fields) {
                Map<String, Object> change = MeetServer.cast(f);
                Store.Field field = s.field(AuthApi.str(change, "name"));
                if (field == null) continue;
                String option = AuthApi.str(change, "state");
                if ("text".equals(field.type) || "number".equals(field.type)) {
                    String value = AuthApi.str(change, "value");
                    if ("number".equals(field.type) && !value.isEmpty() && !value.matches("\\d{1,6}")) {
                        continue;
                    }
                    u.extText.put(field.id, value);
                } else if ("check".equals(field.type)) {
                    Object on = change.get("on");
                    if (Boolean.TRUE.equals(on) || "true".equals(String.valueOf(on))) s.ext(u, field.id).add(option);
                    else s.ext(u, field.id).remove(option);
                } else {
                    s.ext(u, field.id).clear();
                    s.ext(u, field.id).add(option);
                }
            }
        }
        return MeetServer.ok();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> cast(Object o) {
        return (List<Object>) o;
    }

    private static Object uploadPhoto(Req r) {
        Store s = r.store;
        Store.User u = r.user();
        if (u.photos.size() >= s.prop("maxPhotos")) throw new ApiError(MeetServer.UPLOAD_TOO_MANY_IMAGES, "You have too many photos");
        if (r.file != null && r.file.length > 0) {
            String hash = Files.sha1(r.file);
            for (long id : u.photos) {
                if (hash.equals(s.media.get(id).hash)) throw new ApiError(MeetServer.UPLOAD_IMAGE_DUPLICATE, "You already have this photo");
            }
        }
        Store.Media m = Files.store(r, u, "photo");
        u.photos.add(m.id);
        FeedApi.pushBuzz(s, u);
        return MeetServer.ok().put("photo", Views.image(s, m));
    }

    private static Object removePhoto(Req r) {
        Store.User u = r.user();
        long id = r.longParam("imageId");
        if (!u.photos.remove(id)) throw new ApiError(MeetServer.NOT_FOUND, "No such photo");
        r.store.media.remove(id);
        r.store.comments.remove(id);
        return MeetServer.ok();
    }

    /** A profile photo of the user named by userId; RESOURCE_NOT_FOUND when it is not theirs. */
    private static Store.Media photo(Req r, Store.User owner) {
        long id = r.longParam("imageId");
        Store.Media m = r.store.media.get(id);
        if (m == null || m.owner != owner.id || !owner.photos.contains(id)) throw new ApiError(MeetServer.NOT_FOUND, "No such photo");
        return m;
    }

    private static Object comments(Req r) {
        Store.User me = r.user();
        Store.Media m = photo(r, other(r, "userId"));
        List<Store.Comment> all = new ArrayList<Store.Comment>();
        List<Store.Comment> stored = r.store.comments.get(m.id);
        if (stored != null) {
            for (Store.Comment c : stored) {
                if (r.store.user(c.author) != null) all.add(0, c);
            }
        }
        List<Obj> items = new ArrayList<Obj>();
        for (Store.Comment c : Req.slice(all, r.intParam("fromIndex", 0), r.intParam("count", 20))) items.add(Views.comment(r.store, me, c));
        return MeetServer.ok().put("comments", list(all.size(), "comment", items));
    }

    private static Object writeComment(Req r) {
        Store.User me = r.user(), owner = other(r, "userId");
        Store.Media m = photo(r, owner);
        String text = r.param("text", "");
        if (text.isEmpty() || owner.blacklist.containsKey(me.id)) {
            throw new ApiError(MeetServer.CANT_SEND_COMMENT, text.isEmpty() ? "Write a comment first" : "You cannot comment on this photo");
        }
        Store.Comment c = new Store.Comment();
        c.id = r.store.id();
        c.photoId = m.id;
        c.author = me.id;
        c.text = text;
        c.time = Store.now();
        List<Store.Comment> list = r.store.comments.get(m.id);
        if (list == null) {
            list = new ArrayList<Store.Comment>();
            r.store.comments.put(m.id, list);
        }
        list.add(c);
        return MeetServer.ok().put("comment", Views.comment(r.store, me, c));
    }

    private static Object deleteComment(Req r) {
        Store.User me = r.user(), owner = other(r, "userId");
        Store.Media m = photo(r, owner);
        long id = r.longParam("commentId");
        List<Store.Comment> list = r.store.comments.get(m.id);
        if (list != null) {
            for (Store.Comment c : list) {
                if (c.id == id) {
                    if (c.author != me.id && owner != me) throw new ApiError(MeetServer.ACTION_NO_PERMISSION, "You cannot delete this comment");
                    list.remove(c);
                    return MeetServer.ok();
                }
            }
        }
        throw new ApiError(MeetServer.NOT_FOUND, "No such comment");
    }

    private static Object like(Req r, boolean on) {
        Store s = r.store;
        Store.User me = r.user(), u = other(r, "userId");
        if (u == me) throw new ApiError(MeetServer.WRONG_PARAMS, "You cannot like yourself");
        if (on && !me.likes.containsKey(u.id)) {
            me.likes.put(u.id, Store.now());
            u.likersNew++;
            s.push(u.id, "userLikeMe", notice(s, u, me));
            s.pushCounters(u);
        } else if (!on && me.likes.remove(u.id) != null) {
            u.likersNew = Math.max(0, Math.min(u.likersNew, s.likersOf(u.id).size()));
            s.pushCounters(u);
        }
        return MeetServer.ok();
    }

    /** A paid list: SERVICE_NOT_PAID unless the service runs. */
    private static void paid(Req r, Store.User u, String service) {
        if (!r.store.active(u, service)) throw new ApiError(MeetServer.SERVICE_NOT_PAID, "Order the service to see this list");
    }

    private static List<Store.User> newestFirst(List<Store.User> users, final Map<Long, Long> timeOf, final long target) {
        List<Store.User> out = new ArrayList<Store.User>(users);
        Collections.sort(out, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                Long ta = timeOf == null ? a.likes.get(target) : timeOf.get(a.id);
                Long tb = timeOf == null ? b.likes.get(target) : timeOf.get(b.id);
                return Long.compare(tb == null ? 0 : tb, ta == null ? 0 : ta);
            }
        });
        return out;
    }

    private static Object likers(Req r) {
        Store.User me = r.user();
        paid(r, me, "ViewLikers");
        List<Store.User> all = newestFirst(r.store.likersOf(me.id), null, me.id);
        me.likersNew = 0;
        return MeetServer.ok().put("likers", list(all.size(), "user", profiles(r.store, me, r.page(all, 20))));
    }

    private static Object favourite(Req r, boolean on) {
        Store s = r.store;
        Store.User me = r.user(), u = other(r, "userId");
        if (u == me) throw new ApiError(MeetServer.WRONG_PARAMS, "You cannot add yourself");
        if (on && !me.favourites.containsKey(u.id)) {
            if (me.favourites.size() >= s.prop("maxListSize")) throw new ApiError(MeetServer.TOO_BIG_FAV_LIST, "Your favourites list is full");
            me.favourites.put(u.id, Store.now());
            u.favsMeNew++;
            s.push(u.id, "userFavMe", notice(s, u, me));
            s.pushCounters(u);
        } else if (!on && me.favourites.remove(u.id) != null) {
            u.favsMeNew = Math.max(0, Math.min(u.favsMeNew, s.favouritedBy(u.id).size()));
            s.pushCounters(u);
        }
        return MeetServer.ok();
    }

    private static Object favourites(Req r) {
        Store.User me = r.user();
        List<Store.User> all = new ArrayList<Store.User>();
        for (long id : me.favourites.keySet()) {
            Store.User u = r.store.user(id);
            if (u != null) all.add(0, u);
        }
        return MeetServer.ok().put("favourites", list(all.size(), "user", profiles(r.store, me, r.page(all, 20))));
    }

    private static Object whoFavMe(Req r) {
        Store.User me = r.user();
        paid(r, me, "ViewWhoFavMe");
        List<Store.User> all = r.store.favouritedBy(me.id);
        java.util.Map<Long, Long> times = new java.util.HashMap<Long, Long>();
        for (Store.User u : all) times.put(u.id, u.favourites.get(me.id));
        all = newestFirst(all, times, me.id);
        me.favsMeNew = 0;
        return MeetServer.ok().put("favourites", list(all.size(), "user", profiles(r.store, me, r.page(all, 10))));
    }

    private static Object block(Req r, boolean on) {
        Store.User me = r.user(), u = other(r, "userId");
        if (u == me) throw new ApiError(MeetServer.WRONG_PARAMS, "You cannot block yourself");
        if (on && !me.blacklist.containsKey(u.id)) {
            if (me.blacklist.size() >= r.store.prop("maxListSize")) throw new ApiError(MeetServer.TOO_BIG_BLACK_LIST, "Your block list is full");
            me.blacklist.put(u.id, Store.now());
        } else if (!on) {
            me.blacklist.remove(u.id);
        }
        return MeetServer.ok();
    }

    private static Object report(Req r) {
        Store.User me = r.user(), u = other(r, "userId");
        r.store.log.add("report by " + me.id + " on " + u.id + ": " + r.param("cause", ""));
        return MeetServer.ok();
    }

    private static Object guests(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        paid(r, me, "ViewGuests");
        List<Store.Visit> all = s.visitsTo(me.id);
        List<Obj> items = new ArrayList<Obj>();
        for (Store.Visit v : r.page(all, 20)) {
            items.add(new Obj().put("user", Views.profile(s, me, s.users.get(v.visitor), Level.LIST, 0))
                    .put("date", Views.date(v.last)).put("count", v.count));
        }
        me.guestsNew = 0;
        return MeetServer.ok().put("guests", list(all.size(), "guest", items));
    }

    /** Whether u is someone `me` may see: alive, not me, and has not blocked me. */
    static boolean visible(Store.User me, Store.User u) {
        return !u.deleted && u != me && !u.blacklist.containsKey(me.id);
    }

    /** Gender filter: want is the gender sought (-1 or BOTH: any); mine is the searcher's gender (-1: not given). */
    static boolean fits(Store.User u, int want, int mine) {
        if (want == Store.WOMAN || want == Store.MAN) {
            if (u.gender != want) return false;
        }
        return mine < 0 || mine == Store.BOTH || u.interestedIn == Store.BOTH || u.interestedIn == mine;
    }

    private static Object search(Req r) {
        final Store s = r.store;
        final Store.User me = r.user();
        int want = AuthApi.gender(r.param("interestedIn")), mine = AuthApi.gender(r.param("gender"));
        int ageFrom = r.intParam("ageFrom", 0), ageTo = r.intParam("ageTo", 0);
        boolean online = r.boolParam("online"), withPhoto = r.boolParam("withPhoto");
        long cityId = r.longParam("cityId", -1);
        final String type = r.param("searchType", "default");
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : s.users.values()) {
            if (!visible(me, u) || !fits(u, want, mine)) continue;
            int age = Store.age(u);
            if (ageFrom > 0 && age < ageFrom || ageTo > 0 && age > ageTo) continue;
            if (online && !"online".equals(s.onlineStatus(u))) continue;
            if (withPhoto && u.photos.isEmpty()) continue;
            if (cityId >= 0 && u.cityId != cityId) continue;
            found.add(u);
        }
        Collections.sort(found, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                if ("new".equals(type)) return Long.compare(b.addTime, a.addTime);
                if ("topLiked".equals(type)) {
                    int c = s.likersOf(b.id).size() - s.likersOf(a.id).size();
                    return c != 0 ? c : Long.compare(b.addTime, a.addTime);
                }
                boolean oa = "online".equals(s.onlineStatus(a)), ob = "online".equals(s.onlineStatus(b));
                if (oa != ob) return oa ? -1 : 1;
                long da = Store.distance(me, a), db = Store.distance(me, b);
                if (da >= 0 && db >= 0 && da != db) return Long.compare(da, db);
                if ((da >= 0) != (db >= 0)) return da >= 0 ? -1 : 1;
                return Long.compare(b.lastSeen, a.lastSeen);
            }
        });
        Obj out = MeetServer.ok().put("users", list(found.size(), "user", profiles(s, me, r.page(found, 30))));
        if ("default".equals(type)) {
            // the default order puts online users first: a separator heads each of the two groups on this page
            int per = Math.max(1, r.intParam("perPage", 30)), from = (Math.max(1, r.intParam("page", 1)) - 1) * per;
            List<Obj> separators = new ArrayList<Obj>();
            for (int i = from; i < Math.min(found.size(), from + per); i++) {
                boolean on = "online".equals(s.onlineStatus(found.get(i)));
                if (i == 0 || on != "online".equals(s.onlineStatus(found.get(i - 1)))) {
                    separators.add(new Obj().put("@globalIndex", i).put("@text", on ? "Online now" : "Not online"));
                }
            }
            if (!separators.isEmpty()) out.put("separators", new Obj().list("separator", separators));
        }
        List<Store.User> leaders = new ArrayList<Store.User>();
        for (Store.User u : found) {
            if (s.rating(u) > 0) leaders.add(u);
        }
        if (!leaders.isEmpty() && r.intParam("page", 1) == 1) {
            sortByRating(s, leaders);
            leaders = Req.slice(leaders, 0, 3);
            out.put("ratingList", new Obj().put("@firstPlacePoints", s.rating(leaders.get(0))).list("user", profiles(s, me, leaders)));
        }
        return out;
    }

    static void sortByRating(final Store s, List<Store.User> users) {
        Collections.sort(users, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return s.rating(b) - s.rating(a);
            }
        });
    }

    private static Object lookAtMe(Req r, boolean mineOnly) {
        Store s = r.store;
        Store.User me = r.user();
        List<Store.User> all = new ArrayList<Store.User>();
        for (Store.User u : s.users.values()) {
            if (s.rating(u) <= 0) continue;
            if (u == me || !mineOnly && visible(me, u) && fits(u, me.interestedIn, -1)) all.add(u);
        }
        sortByRating(s, all);
        List<Store.User> page = Req.slice(all, r.intParam("fromIndex", 0), r.intParam("count", 15));
        return MeetServer.ok().put("ratingList", new Obj().put("@firstPlacePoints", all.isEmpty() ? 0 : s.rating(all.get(0)))
                .put("@myBidsSum", s.rating(me)).put("@total", all.size()).list("user", profiles(s, me, page)));
    }

    private static Object loginPhotos(Req r) {
        Store s = r.store;
        List<Obj> photos = new ArrayList<Obj>();
        List<Store.User> users = new ArrayList<Store.User>(s.users.values());
        Collections.reverse(users);
        for (Store.User u : users) {
            if (photos.size() >= 6) break;
            if (!u.deleted && !u.photos.isEmpty()) photos.add(Views.image(s, s.media.get(u.photos.get(0))));
        }
        return MeetServer.ok().put("photos", new Obj().list("profileImage", photos));
    }

    private static Object places(Req r, String kind, long parent, String container) {
        List<Obj> items = new ArrayList<Obj>();
        for (Store.Geo g : r.store.geo.values()) {
            if (g.kind.equals(kind) && g.parent == parent) items.add(new Obj().put("@id", g.id).put("@name", g.name));
        }
        return MeetServer.ok().put(container, new Obj().list(kind, items));
    }

    private static Object updateLocation(Req r) {
        Store s = r.store;
        Store.User u = r.user();
        String lat = r.param("latitude", r.param("lat")), lon = r.param("longitude", r.param("lon"));
        long cityId = r.longParam("cityId", -1);
        if (cityId >= 0) {
            Store.Geo city = s.geo.get(cityId);
            if (city == null || !"city".equals(city.kind)) throw new ApiError(MeetServer.NOT_FOUND, "No such city");
            u.cityId = city.id;
            u.lat = city.lat;
            u.lon = city.lon;
        } else if (lat != null && lon != null) {
            try {
                u.lat = Double.parseDouble(lat);
                u.lon = Double.parseDouble(lon);
            } catch (NumberFormatException e) {
                throw new ApiError(MeetServer.WRONG_PARAMS, "Bad coordinates");
            }
            // the nearest known city within 100 km names the place
            Store.User probe = new Store.User();
            long best = 100000;
            for (Store.Geo g : s.geo.values()) {
                if (!"city".equals(g.kind)) continue;
                probe.lat = g.lat;
                probe.lon = g.lon;
                long d = Store.distance(u, probe);
                if (d <= best) {
                    best = d;
                    u.cityId = g.id;
                }
            }
        } else {
            throw new ApiError(MeetServer.WRONG_PARAMS, "Send a city or coordinates");
        }
        Store.Geo city = s.geo.get(u.cityId);
        return MeetServer.ok().put("location", new Obj().put("@cityId", u.cityId).put("@name", city == null ? "" : city.name));
    }
}
