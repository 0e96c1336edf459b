// Replacement for the app's server: the state it keeps in memory and the seed data it ships.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;

/** All server state. Every access happens while holding this object's monitor. */
final class Store {
    static final int WOMAN = 0, MAN = 1, BOTH = 3;
    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    static final class User {
        long id;
        String login, password, name, birthday;
        int gender, interestedIn, height, ethnicity, points;
        String aboutMe = "", statusText = "";
        long statusDate, addTime, lastSeen, buzzSeen, cityId = -1;
        double lat = Double.NaN, lon = Double.NaN;
        boolean deleted;
        final List<Long> photos = new ArrayList<Long>();
        final LinkedHashMap<Long, Long> favourites = new LinkedHashMap<Long, Long>();
        final LinkedHashMap<Long, Long> blacklist = new LinkedHashMap<Long, Long>();
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<Long, Long>();
        final Map<String, Long> services = new HashMap<String, Long>();
        final List<long[]> bids = new ArrayList<long[]>();
        final Map<String, Set<String>> ext = new HashMap<String, Set<String>>();
        final Map<String, String> extText = new HashMap<String, String>();
        final Map<String, Integer> offersCount = new HashMap<String, Integer>();
        int guestsNew, favsMeNew, presentsNew, likersNew, encMatchesNew, encLikesNew;
    }

    /** A stored upload: profile photo, chat picture, audio or video. */
    static final class Media {
        long id, owner, time;
        String kind, mime, name, hash;
        byte[] data, preview;
        String previewMime;
        int durationSec;
    }

    static final class Msg {
        long id, from, to, date, readDate, mediaId = -1, giftId = -1;
        String type, text;
        boolean delFrom, delTo;
        boolean checked; // the sender paid a read check: the sender sees the read state from then on
    }

    static final class Comment {
        long id, photoId, author, time;
        String text;
    }

    static final class SentGift {
        long id, from, to, giftId, time;
    }

    static final class Visit {
        long visitor, last;
        int count;
    }

    static final class Vote {
        boolean yes;
        long time;
    }

    static final class Match {
        long id, a, b, date, openA, openB;

        long other(long me) {
            return me == a ? b : a;
        }
    }

    static final class Session {
        String token, captchaToken, captchaAnswer;
        long userId, created;
        boolean captchaSolved, clientClosed;
        int captchaRound, pollGen;
    }

    static final class Event {
        final String type;
        final Obj body;

        Event(String type, Obj body) {
            this.type = type;
            this.body = body;
        }
    }

    static final class Payment {
        long id, userId, time;
        String method, productId, account, status;
    }

    // ---- seed types

    static final class Geo {
        long id, parent;
        String kind, name;
        double lat, lon;
    }

    static final class GiftItem {
        long id;
        int cost, color;
        String name;
    }

    static final class Price {
        long id;
        String service, units, directProductId, cost, costPerDay, productId;
        int duration, costInPoints, sortKey;
    }

    static final class Option {
        String productId, plan, cost, smsNumber, smsText;
        int points;
        final List<String> bonus = new ArrayList<String>();
    }

    static final class SmsCountry {
        String name;
        boolean isDefault;
        final List<Option> sms = new ArrayList<Option>();
    }

    static final class Purse {
        String prefix;
        final List<Option> options = new ArrayList<Option>();
    }

    static final class Offer {
        long id;
        String name, description;
        int reward, color;
    }

    static final class Field {
        String id, caption, type;
        final List<String[]> options = new ArrayList<String[]>();
    }

    // ---- state

    String base = "";
    private long nextId = 1000;
    private long nextUserId = 1;
    final Properties props = new Properties();
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<Long, Media> media = new HashMap<Long, Media>();
    final List<Msg> messages = new ArrayList<Msg>();
    final Map<Long, List<Comment>> comments = new HashMap<Long, List<Comment>>();
    final List<SentGift> sentGifts = new ArrayList<SentGift>();
    final Map<Long, LinkedHashMap<Long, Visit>> visits = new HashMap<Long, LinkedHashMap<Long, Visit>>();
    final Map<Long, LinkedHashMap<Long, Vote>> votes = new HashMap<Long, LinkedHashMap<Long, Vote>>();
    final List<Match> matches = new ArrayList<Match>();
    final Map<Long, List<Event>> events = new HashMap<Long, List<Event>>();
    final Map<String, Integer> failedLogins = new HashMap<String, Integer>();
    /** Facebook's side (not rebuilt here): the account each access token belongs to; only a test fills it. */
    final Map<String, Long> facebookAccounts = new HashMap<String, Long>();
    final List<Payment> payments = new ArrayList<Payment>();
    final List<String> log = new ArrayList<String>();

    final Map<Long, Geo> geo = new LinkedHashMap<Long, Geo>();
    final Map<Long, GiftItem> gifts = new LinkedHashMap<Long, GiftItem>();
    final List<Price> prices = new ArrayList<Price>();
    final List<Price> subscriptions = new ArrayList<Price>();
    final List<Option> products = new ArrayList<Option>();
    final List<Option> qiwi = new ArrayList<Option>();
    final List<Option> mc = new ArrayList<Option>();
    final List<SmsCountry> smsCountries = new ArrayList<SmsCountry>();
    final List<Purse> purses = new ArrayList<Purse>();
    final List<Offer> offers = new ArrayList<Offer>();
    final List<Field> fields = new ArrayList<Field>();
    String rules = "", currency = "", pricesVersion, productsVersion, citiesVersion;

    Store() {
        try {
            InputStream in = seed("server.properties");
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            in.close();
            citiesVersion = load("geo.txt");
            load("gifts.txt");
            pricesVersion = load("prices.txt");
            productsVersion = pricesVersion;
            load("payments.txt");
            load("offers.txt");
            load("fields.txt");
        } catch (IOException e) {
            throw new IllegalStateException("seed data missing", e);
        }
    }

    private static InputStream seed(String file) throws IOException {
        InputStream in = Store.class.getResourceAsStream("/server/" + file);
        if (in == null) throw new IOException("no /server/" + file + " on the class path");
        return in;
    }

    /** Reads one seed file line by line into the seed tables; returns a version (CRC of its text). */
    private String load(String file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(seed(file), StandardCharsets.UTF_8));
        CRC32 crc = new CRC32();
        String line;
        SmsCountry country = null;
        Purse purse = null;
        while ((line = r.readLine()) != null) {
            crc.update(line.getBytes(StandardCharsets.UTF_8));
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String k = f[0];
            if ("gifts.txt".equals(file)) {
                GiftItem g = new GiftItem();
                g.id = Long.parseLong(f[0]);
                g.cost = Integer.parseInt(f[1]);
                g.name = f[2];
                g.color = Integer.parseInt(f[3], 16);
                gifts.put(g.id, g);
            } else if ("offers.txt".equals(file)) {
                Offer o = new Offer();
                o.id = Long.parseLong(f[0]);
                o.name = f[1];
                o.description = f[2];
                o.reward = Integer.parseInt(f[3]);
                o.color = Integer.parseInt(f[4], 16);
                offers.add(o);
            } else if ("country".equals(k) || "region".equals(k) || "city".equals(k)) {
                Geo g = new Geo();
                g.kind = k;
                g.id = Long.parseLong(f[1]);
                boolean isCountry = "country".equals(k);
                g.parent = isCountry ? 0 : Long.parseLong(f[2]);
                g.name = isCountry ? f[2] : f[3];
                if ("city".equals(k)) {
                    g.lat = Double.parseDouble(f[4]);
                    g.lon = Double.parseDouble(f[5]);
                }
                geo.put(g.id, g);
            } else if ("price".equals(k) || "subscription".equals(k)) {
                Price p = new Price();
                p.id = Long.parseLong(f[1]);
                p.service = f[2];
                p.units = f[3];
                p.duration = Integer.parseInt(f[4]);
                p.costInPoints = Integer.parseInt(f[5]);
                p.sortKey = Integer.parseInt(f[6]);
                p.directProductId = f[7];
                if ("subscription".equals(k)) {
                    p.cost = f[8];
                    p.costPerDay = f[9];
                    p.productId = f[10];
                    subscriptions.add(p);
                } else {
                    prices.add(p);
                }
            } else if ("product".equals(k)) {
                products.add(option(f, 1));
            } else if ("rules".equals(k)) {
                rules = f[1];
            } else if ("currency".equals(k)) {
                currency = f[1];
            } else if ("qiwi".equals(k)) {
                qiwi.add(option(f, 1));
            } else if ("mc".equals(k)) {
                mc.add(option(f, 1));
            } else if ("smsCountry".equals(k)) {
                country = new SmsCountry();
                country.name = f[1];
                country.isDefault = Boolean.parseBoolean(f[2]);
                smsCountries.add(country);
            } else if ("sms".equals(k) && country != null && country.name.equals(f[1])) {
                Option o = option(f, 4);
                o.smsNumber = f[2];
                o.smsText = f[3];
                country.sms.add(o);
            } else if ("purse".equals(k)) {
                purse = new Purse();
                purse.prefix = f[1];
                purses.add(purse);
            } else if ("wm".equals(k) && purse != null && purse.prefix.equals(f[1])) {
                purse.options.add(option(f, 2));
            } else if ("field".equals(k)) {
                Field fd = new Field();
                fd.id = f[1];
                fd.caption = f[2];
                fd.type = f[3];
                fields.add(fd);
            } else if ("option".equals(k)) {
                for (Field fd : fields) {
                    if (fd.id.equals(f[1])) fd.options.add(new String[]{f[2], f[3]});
                }
            }
        }
        r.close();
        return Long.toHexString(crc.getValue());
    }

    /** productId|plan|cost|points|bonus;bonus starting at column at. */
    private static Option option(String[] f, int at) {
        Option o = new Option();
        o.productId = f[at];
        o.plan = f[at + 1];
        o.cost = f[at + 2];
        o.points = Integer.parseInt(f[at + 3]);
        if (f.length > at + 4 && !f[at + 4].isEmpty()) {
            for (String b : f[at + 4].split(";")) o.bonus.add(b);
        }
        return o;
    }

    int prop(String name) {
        return Integer.parseInt(props.getProperty(name).trim());
    }

    long id() {
        return nextId++;
    }

    User newUser() {
        User u = new User();
        u.id = nextUserId++;
        users.put(u.id, u);
        return u;
    }

    /** A live (not deleted) user, or null. */
    User user(long id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    User byLogin(String login) {
        for (User u : users.values()) {
            if (!u.deleted && u.login.equalsIgnoreCase(login)) return u;
        }
        return null;
    }

    // ---- derived values

    static long now() {
        return System.currentTimeMillis();
    }

    String onlineStatus(User u) {
        long idle = now() - u.lastSeen;
        return idle < 5 * MINUTE ? "online" : idle < DAY ? "recently" : "offline";
    }

    /** Completed years at today's date, or -1 without a birthday. */
    static int age(User u) {
        if (u.birthday == null) return -1;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int y = Integer.parseInt(u.birthday.substring(0, 4));
        int m = Integer.parseInt(u.birthday.substring(5, 7));
        int d = Integer.parseInt(u.birthday.substring(8, 10));
        int age = now.get(Calendar.YEAR) - y;
        int nm = now.get(Calendar.MONTH) + 1;
        if (nm < m || nm == m && now.get(Calendar.DAY_OF_MONTH) < d) age--;
        return age;
    }

    /** Great-circle distance in metres, or -1 when either side has no coordinates. */
    static long distance(User a, User b) {
        if (Double.isNaN(a.lat) || Double.isNaN(b.lat)) return -1;
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double dp = p2 - p1, dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    boolean active(User u, String service) {
        Long until = u.services.get(service);
        return until != null && until > now();
    }

    /** Sum of the user's look-at-me bids that have not run out. */
    int rating(User u) {
        int sum = 0;
        for (long[] bid : u.bids) {
            if (bid[1] > now()) sum += (int) bid[0];
        }
        return sum;
    }

    /** Ends the user's services whose time is up, telling the user through the poll. */
    void expire(User u) {
        for (Iterator<Map.Entry<String, Long>> it = u.services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (e.getValue() <= now()) {
                it.remove();
                push(u.id, "serviceExpired", new Obj().put("@serviceName", e.getKey()));
            }
        }
    }

    boolean blocked(User owner, long other) {
        return owner.blacklist.containsKey(other);
    }

    List<User> likersOf(long id) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (!u.deleted && u.likes.containsKey(id)) list.add(u);
        }
        return list;
    }

    List<User> favouritedBy(long id) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (!u.deleted && u.favourites.containsKey(id)) list.add(u);
        }
        return list;
    }

    List<SentGift> giftsTo(long id) {
        List<SentGift> list = new ArrayList<SentGift>();
        for (int i = sentGifts.size() - 1; i >= 0; i--) {
            SentGift g = sentGifts.get(i);
            if (g.to == id && user(g.from) != null) list.add(g);
        }
        return list;
    }

    List<Match> matchesOf(long id) {
        List<Match> list = new ArrayList<Match>();
        for (int i = matches.size() - 1; i >= 0; i--) {
            Match m = matches.get(i);
            if ((m.a == id || m.b == id) && user(m.other(id)) != null) list.add(m);
        }
        return list;
    }

    /** Voters who said yes to the user, newest first. */
    List<Long> yesVotersFor(long id) {
        List<Long> voters = new ArrayList<Long>();
        List<Long> times = new ArrayList<Long>();
        for (Map.Entry<Long, LinkedHashMap<Long, Vote>> e : votes.entrySet()) {
            Vote v = e.getValue().get(id);
            if (v != null && v.yes && user(e.getKey()) != null) {
                int at = 0;
                while (at < times.size() && times.get(at) >= v.time) at++;
                voters.add(at, e.getKey());
                times.add(at, v.time);
            }
        }
        return voters;
    }

    List<Visit> visitsTo(long id) {
        List<Visit> list = new ArrayList<Visit>();
        LinkedHashMap<Long, Visit> m = visits.get(id);
        if (m != null) {
            for (Visit v : m.values()) {
                if (user(v.visitor) != null) list.add(v);
            }
        }
        java.util.Collections.sort(list, (x, y) -> Long.compare(y.last, x.last));
        return list;
    }

    int unreadFor(long id) {
        int n = 0;
        for (Msg m : messages) {
            if (m.to == id && m.readDate == 0 && !m.delTo && user(m.from) != null) n++;
        }
        return n;
    }

    /** NotificationCounters of the user: totals computed from what is stored, plus the "new" marks. */
    Obj counters(User u) {
        int newSum = u.guestsNew + u.favsMeNew + u.presentsNew + u.likersNew + u.encMatchesNew + u.encLikesNew;
        return new Obj().put("@ts", now())
                .put("@notifications", newSum).put("@notificationsNew", newSum)
                .put("@guests", visitsTo(u.id).size()).put("@guestsNew", u.guestsNew)
                .put("@favsMe", favouritedBy(u.id).size()).put("@favsMeNew", u.favsMeNew)
                .put("@presents", giftsTo(u.id).size()).put("@presentsNew", u.presentsNew)
                .put("@likers", likersOf(u.id).size()).put("@likersNew", u.likersNew)
                .put("@encMatches", matchesOf(u.id).size()).put("@encMatchesNew", u.encMatchesNew)
                .put("@encLikes", yesVotersFor(u.id).size()).put("@encLikesNew", u.encLikesNew);
    }

    // ---- events for the long poll

    void push(long userId, String type, Obj body) {
        List<Event> q = events.get(userId);
        if (q == null) {
            q = new ArrayList<Event>();
            events.put(userId, q);
        }
        if (q.size() >= 500) q.remove(0);
        q.add(new Event(type, body));
        notifyAll();
    }

    void pushCounters(User u) {
        push(u.id, "counters", counters(u));
    }

    /** The set a user picked for one check or combo field. */
    Set<String> ext(User u, String field) {
        Set<String> s = u.ext.get(field);
        if (s == null) {
            s = new LinkedHashSet<String>();
            u.ext.put(field, s);
        }
        return s;
    }

    Field field(String id) {
        for (Field f : fields) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    Price price(long id) {
        for (Price p : prices) {
            if (p.id == id) return p;
        }
        for (Price p : subscriptions) {
            if (p.id == id) return p;
        }
        return null;
    }

    /** The cheapest price of a service, or null when the catalogue has none. */
    Price priceOf(String service) {
        Price best = null;
        for (Price p : prices) {
            if (p.service.equals(service) && (best == null || p.costInPoints < best.costInPoints)) best = p;
        }
        return best;
    }
}
