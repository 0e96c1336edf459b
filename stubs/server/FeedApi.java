// Replacement for the app's server: encounters (votes, matches) and the buzz feed.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import server.MeetServer.ApiError;
import server.MeetServer.Req;
import server.Views.Level;

final class FeedApi {
    private FeedApi() {
    }

    static void register(MeetServer m) {
        m.on("/app/rest/encounter/getVoteList", FeedApi::voteList);
        m.on("/app/rest/encounter/vote", FeedApi::vote);
        m.on("/app/rest/encounter/getMatchList", FeedApi::matchList);
        m.on("/app/rest/encounter/getWhoLikesMe", FeedApi::whoLikesMe);
        m.on("/app/rest/money/encounterOpenMatch", FeedApi::openMatch);
        m.on("/app/rest/flirtbuzz/getList", FeedApi::buzz);
    }

    private static Object voteList(Req r) {
        final Store s = r.store;
        Store.User me = r.user();
        LinkedHashMap<Long, Store.Vote> mine = s.votes.get(me.id);
        List<Store.User> candidates = new ArrayList<Store.User>();
        for (Store.User u : s.users.values()) {
            if (!PeopleApi.visible(me, u) || me.blacklist.containsKey(u.id) || !PeopleApi.fits(u, me.interestedIn, me.gender)) continue;
            if (mine != null && mine.containsKey(u.id)) continue;
            candidates.add(u);
        }
        Collections.sort(candidates, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                if (a.photos.isEmpty() != b.photos.isEmpty()) return a.photos.isEmpty() ? 1 : -1;
                return Long.compare(b.lastSeen, a.lastSeen);
            }
        });
        List<Obj> users = new ArrayList<Obj>();
        for (Store.User u : Req.slice(candidates, 0, 20)) users.add(Views.profile(s, me, u, Level.FULL, 0));
        return MeetServer.ok().put("voteList", new Obj().list("user", users));
    }

    private static Object vote(Req r) {
        Store s = r.store;
        Store.User me = r.user(), u = PeopleApi.other(r, "userId");
        String want = r.param("wantDate", "");
        if (u == me || !"yes".equals(want) && !"no".equals(want)) throw new ApiError(MeetServer.WRONG_PARAMS, "Vote yes or no");
        LinkedHashMap<Long, Store.Vote> mine = s.votes.get(me.id);
        if (mine == null) {
            mine = new LinkedHashMap<Long, Store.Vote>();
            s.votes.put(me.id, mine);
        }
        Store.Vote before = mine.get(u.id);
        Store.Vote v = new Store.Vote();
        v.yes = "yes".equals(want);
        v.time = Store.now();
        mine.put(u.id, v);
        Obj out = MeetServer.ok();
        if (!v.yes || before != null && before.yes) return out;
        u.encLikesNew++;
        LinkedHashMap<Long, Store.Vote> theirs = s.votes.get(u.id);
        Store.Vote back = theirs == null ? null : theirs.get(me.id);
        boolean matched = false;
        for (Store.Match m : s.matches) {
            if (m.a == me.id && m.b == u.id || m.a == u.id && m.b == me.id) matched = true;
        }
        if (back != null && back.yes && !matched) {
            Store.Match m = new Store.Match();
            m.id = s.id();
            m.a = me.id;
            m.b = u.id;
            m.date = Store.now();
            s.matches.add(m);
            me.encMatchesNew++;
            u.encMatchesNew++;
            for (Store.User side : new Store.User[]{me, u}) {
                Obj body = Views.match(s, side, m, false);
                Store.User other = s.users.get(m.other(side.id));
                body.put("avatar", new Obj().put("@avatarUrl", Views.profile(s, side, other, Level.LIST, 0).map.get("@avatarUrl")));
                s.push(side.id, "encounterMatch", body);
                s.pushCounters(side);
            }
            out.put("voteResult", new Obj().put("message", "It's a match! You and " + u.name + " want to meet."));
        } else {
            s.pushCounters(u);
        }
        return out;
    }

    private static Object matchList(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        List<Store.Match> all = s.matchesOf(me.id);
        int offset = r.intParam("offset", 0), count = r.intParam("count", 20);
        List<Obj> items = new ArrayList<Obj>();
        for (Store.Match m : Req.slice(all, offset, count)) items.add(Views.match(s, me, m, false));
        Obj list = new Obj().put("@hasNext", offset + count < all.size()).put("@newMatches", me.encMatchesNew).put("@offset", offset)
                .put("@newLikes", me.encLikesNew).put("@total", all.size()).list("match", items);
        me.encMatchesNew = 0;
        return MeetServer.ok().put("matchList", list);
    }

    private static Object whoLikesMe(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        if (!s.active(me, "ViewWhoLikesMe")) throw new ApiError(MeetServer.SERVICE_NOT_PAID, "Order the service to see who likes you");
        List<Long> voters = s.yesVotersFor(me.id);
        int offset = r.intParam("offset", 0), count = r.intParam("count", 20);
        List<Obj> items = new ArrayList<Obj>();
        for (long id : Req.slice(voters, offset, count)) {
            Store.User u = s.users.get(id);
            items.add(new Obj().put("@date", Views.date(s.votes.get(id).get(me.id).time))
                    .put("user", Views.profile(s, me, u, Level.LIST, 0)));
        }
        me.encLikesNew = 0;
        return MeetServer.ok().put("likesList", new Obj().put("@hasNext", offset + count < voters.size()).put("@offset", offset)
                .put("@total", voters.size()).list("like", items));
    }

    private static Object openMatch(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        long id = r.longParam("matchId");
        for (Store.Match m : s.matchesOf(me.id)) {
            if (m.id != id) continue;
            long open = me.id == m.a ? m.openA : m.openB;
            if (open == 0) {
                Store.Price price = s.priceOf("EncounterOpenMatch");
                if (price != null) MoneyApi.charge(me, price.costInPoints);
                if (me.id == m.a) m.openA = Store.now();
                else m.openB = Store.now();
            }
            return MeetServer.ok().put("matchUser", Views.match(s, me, m, true)).put("balance", Views.balance(me));
        }
        throw new ApiError(MeetServer.NOT_FOUND, "No such match");
    }

    // ---- buzz feed

    private static final class Item {
        String kind, status;
        Store.User user;
        long date;
        final List<Obj> parts = new ArrayList<Obj>();
        int size;
    }

    /** Everything that happened, newest first: registrations, photos, gifts, statuses, the look-at-me leader. */
    private static List<Item> items(Store s, Store.User viewer, int gender, int ageFrom, int ageTo, int groupSize) {
        List<Item> out = new ArrayList<Item>();
        Store.User leader = null;
        for (Store.User u : s.users.values()) {
            if (viewer != null && !PeopleApi.visible(viewer, u)) continue;
            if (!PeopleApi.fits(u, -1, gender)) continue;
            int age = Store.age(u);
            if (ageFrom > 0 && age < ageFrom || ageTo > 0 && age > ageTo) continue;
            out.add(item("buzzReg", u, u.addTime));
            if (!u.statusText.isEmpty()) item(out, "buzzChangeStatus", u, u.statusDate).status = u.statusText;
            Item group = null;
            for (long id : u.photos) {
                Store.Media m = s.media.get(id);
                if (group == null || group.size >= groupSize) group = item(out, "buzzAddPhoto", u, m.time);
                group.date = Math.max(group.date, m.time);
                group.parts.add(Views.image(s, m));
                group.size++;
            }
            group = null;
            for (Store.SentGift g : s.giftsTo(u.id)) {
                if (group == null || group.size >= groupSize) group = item(out, "buzzSentGift", u, g.time);
                group.parts.add(Views.gift(s, viewer, g));
                group.size++;
            }
            if (s.rating(u) > 0 && (leader == null || s.rating(u) > s.rating(leader))) leader = u;
        }
        if (leader != null) {
            long since = 0;
            for (long[] bid : leader.bids) {
                if (bid[1] > Store.now()) since = Math.max(since, bid[2]);
            }
            out.add(item("buzzLookAtMeLeader", leader, since));
        }
        Collections.sort(out, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(b.date, a.date);
            }
        });
        return out;
    }

    private static Item item(String kind, Store.User u, long date) {
        Item i = new Item();
        i.kind = kind;
        i.user = u;
        i.date = date;
        return i;
    }

    private static Item item(List<Item> out, String kind, Store.User u, long date) {
        Item i = item(kind, u, date);
        out.add(i);
        return i;
    }

    /** A new feed item of u: everyone who sees u is told through the poll. */
    static void pushBuzz(Store s, Store.User u) {
        for (Store.User v : s.users.values()) {
            if (!v.deleted && PeopleApi.visible(v, u)) s.push(v.id, "newBuzz", new Obj().put("@count", 1));
        }
    }

    /** Feed items newer than the user's last look at the feed. */
    static int unseen(Store s, Store.User u) {
        int n = 0;
        for (Item i : items(s, u, -1, 0, 0, 3)) {
            if (i.date > u.buzzSeen) n++;
        }
        return n;
    }

    /** XML list: one child per item named by its kind; the item's user comes first, then its photos or gifts. */
    private static Object buzz(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        int groupSize = r.boolParam("group") ? Math.max(1, r.intParam("groupSize", 3)) : 1;
        List<Item> all = items(s, me, AuthApi.gender(r.param("gender")), r.intParam("ageFrom", 0), r.intParam("ageTo", 0), groupSize);
        int offset = r.intParam("offset", 0), count = r.intParam("count", 20);
        Obj list = new Obj().put("@hasMore", offset + count < all.size()).put("@total", all.size());
        List<Item> page = Req.slice(all, offset, count);
        // children keep feed order: "#n#kind" keys are written as <kind> elements in key order
        int n = 0;
        for (Item i : page) {
            Obj o = new Obj().put("@date", Views.date(i.date));
            long d = Store.distance(me, i.user);
            if (d >= 0) o.put("@distance", d);
            o.put("@groupSize", Math.max(1, i.size)).put("@status", i.status);
            // the leader's item leads to the look-at-me section (the app's in-app link words)
            if ("buzzLookAtMeLeader".equals(i.kind)) o.put("@gotoLink", "lookatme");
            o.put("user", Views.profile(s, me, i.user, Level.LIST, 0));
            if ("buzzAddPhoto".equals(i.kind)) o.list("photo", i.parts);
            if ("buzzSentGift".equals(i.kind)) o.list("gift", i.parts);
            list.put("#" + (n++) + "#" + i.kind, o);
        }
        me.buzzSeen = Store.now();
        r.xml = true;
        return MeetServer.ok().put("buzzList", list);
    }
}
