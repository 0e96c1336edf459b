// Replacement for the app's server: accounts, sessions, captcha and the small misc calls.
package server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Pattern;

import server.MeetServer.ApiError;
import server.MeetServer.Req;

final class AuthApi {
    private AuthApi() {
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * Allows letters, digits, spaces, dots, apostrophes and hyphens in any script. For example,
     * "Anne-Marie O'Neil" passes and "Bob!" fails.
     */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N} .'-]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Binds each REST path to its handler. The push-id and misc paths do no work beyond logging
     * the call through logged and answering ok.
     */
    static void register(MeetServer m) {
        m.on("/app/rest/users/login", AuthApi::login);
        m.on("/app/rest/users/loginWithFacebook", AuthApi::loginWithFacebook);
        m.on("/app/rest/users/registration", AuthApi::registration);
        m.on("/app/rest/users/logout", AuthApi::logout);
        m.on("/app/rest/users/removeAccount", AuthApi::removeAccount);
        m.on("/app/rest/users/recoveryPassword2", AuthApi::recoverPassword);
        m.on("/app/rest/captcha/submit", AuthApi::submitCaptcha);
        m.on("/app/rest/pushid/installAndroid", r -> logged(r, "push install"));
        m.on("/app/rest/pushid/updateAndroid", r -> logged(r, "push update"));
        m.on("/app/rest/misc/logError", r -> logged(r, "client error"));
        m.on("/app/rest/misc/onDialogConfirm", r -> logged(r, "dialog confirmed by " + r.user().id));
        m.on("/app/rest/misc/onNotificationConfirm", r -> logged(r, "notification confirmed by " + r.user().id));
    }

    /**
     * A null map or a missing key gives "" rather than null, and values are trimmed. Callers can
     * therefore test isEmpty alone, and a login of only spaces counts as absent.
     */
    static String str(Map<String, Object> o, String key) {
        Object v = o == null ? null : o.get(key);
        return v == null ? "" : v.toString().trim();
    }

    /** Notes the call (never the uid, which may hold a password) and answers ok. */
    private static Object logged(Req r, String what) {
        StringBuilder sb = new StringBuilder(what);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!"uid".equals(e.getKey())) sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        // Only the store's log keeps the note, so these calls change no other state.
        r.store.log.add(sb.toString());
        return MeetServer.ok();
    }

    /**
     * Checks run in this order: captcha gate, then lookup, then password. A wrong login or
     * password throws before any session is opened, so a failed attempt never logs anyone in.
     */
    private static Object login(Req r) {
        Store s = r.store;
        Map<String, Object> cred = MeetServer.cast(r.body == null ? null : r.body.get("user"));
        String login = str(cred, "login"), password = str(cred, "password");
        if (login.isEmpty() && password.isEmpty()) {
            // no credentials: the session cookie alone logs in again
            return loginReply(r, r.user());
        }
        if (login.isEmpty()) throw new ApiError(MeetServer.EMPTY_LOGIN_DATA, "Enter your e-mail");
        String key = login.toLowerCase();
        Integer failed = s.failedLogins.get(key);
        int fails = failed == null ? 0 : failed;
        // With loginFailuresBeforeCaptcha at 3, three failed tries make the fourth throw the
        // captcha error unless this session has already solved a code.
        if (fails >= s.prop("loginFailuresBeforeCaptcha") && (r.session == null || !r.session.captchaSolved)) {
            throw captcha(r);
        }
        // The solved flag is spent here, so one solved captcha buys exactly one further attempt.
        if (r.session != null) r.session.captchaSolved = false;
        Store.User u = s.byLogin(login);
        // An unknown login also raises the counter. The two error codes still tell the client
        // which part was wrong.
        if (u == null || !u.password.equals(password)) {
            s.failedLogins.put(key, fails + 1);
            if (u == null) throw new ApiError(MeetServer.AUTH_NO_LOGIN, "No user with this e-mail");
            throw new ApiError(MeetServer.AUTH_PASSWORD_FAIL, "Wrong password");
        }
        // A successful login resets the count, so the next failure starts again from zero.
        s.failedLogins.remove(key);
        startSession(r, u);
        return loginReply(r, u);
    }

    /** Reuses an anonymous (captcha) session of the same client, else opens a new one. */
    private static void startSession(Req r, Store.User u) {
        // An anonymous session opened for a captcha, or the user's own session, is taken over. A
        // session held by another user is left alone, and a new one is made.
        if (r.session != null && (r.session.userId == 0 || r.session.userId == u.id)) {
            r.session.userId = u.id;
            r.setCookie = MeetServer.COOKIE + "=" + r.session.token + "; Path=/";
        } else {
            r.server.newSession(r, u.id);
        }
        // lastSeen is updated by every path that logs in: password, Facebook and registration.
        u.lastSeen = Store.now();
    }

    /** A new captcha for this client (an anonymous session carries it when there is none). */
    private static ApiError captcha(Req r) {
        // ss is read from r.session right after this call, so newSession must leave the new
        // session in r.session.
        if (r.session == null) r.server.newSession(r, 0);
        Store.Session ss = r.session;
        // The token is made only once per session, so captchaUrl stays the same across rounds
        // while newAnswer changes the code behind it.
        if (ss.captchaToken == null) ss.captchaToken = r.server.token();
        newAnswer(ss);
        ApiError e = new ApiError(MeetServer.CAPTCHA_NEED, "Enter the code from the picture");
        e.extra.put("captchaUrl", r.store.base + "/app/captcha/" + ss.captchaToken).put("captchaChanged", true);
        return e;
    }

    private static void newAnswer(Store.Session ss) {
        StringBuilder sb = new StringBuilder();
        // Builds five random decimal digits, for example "04719". The answer is kept as a string,
        // so leading zeros count.
        for (int i = 0; i < 5; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
        ss.captchaAnswer = sb.toString();
        // The round counter goes up on every new code, both from login and after a wrong guess.
        ss.captchaRound++;
    }

    private static Object submitCaptcha(Req r) {
        Store.Session ss = r.session;
        if (ss == null || ss.captchaAnswer == null) throw new ApiError(MeetServer.WRONG_PARAMS, "No code was asked for");
        // A missing text is compared as "", which never equals a five-digit answer.
        if (!ss.captchaAnswer.equals(r.param("text", ""))) {
            // A wrong guess draws a fresh code, so the same code can't be guessed twice.
            newAnswer(ss);
            throw new ApiError(MeetServer.WRONG_PARAMS, "Wrong code, try again");
        }
        // Clearing the answer makes a second submit fail with "No code was asked for".
        // captchaSolved stays true until login spends it.
        ss.captchaAnswer = null;
        ss.captchaSolved = true;
        return MeetServer.ok();
    }

    private static Object loginWithFacebook(Req r) {
        if (r.body == null || (str(r.body, "fbAccessToken").isEmpty() && str(r.body, "fbCode").isEmpty())) {
            throw new ApiError(MeetServer.EMPTY_FB_DATA, "No Facebook data");
        }
        // Only an access token already present in facebookAccounts logs in. A mapped id whose user
        // lookup gives null fails the same way with WRONG_FB_DATA.
        Long id = r.store.facebookAccounts.get(str(r.body, "fbAccessToken"));
        Store.User u = id == null ? null : r.store.user(id);
        if (u == null) {
            throw new ApiError(MeetServer.WRONG_FB_DATA, "This server cannot verify Facebook sign-in; log in with e-mail");
        }
        startSession(r, u);
        return loginReply(r, u);
    }

    /**
     * Accepts a word in any case or a numeric code: "female"/"0", "male"/"1", "both"/"3". Anything
     * else gives -1, including null, "" and "2"; registration turns -1 into REG_NO_GENDER.
     */
    static int gender(String v) {
        if (v == null) return -1;
        v = v.trim();
        if ("female".equalsIgnoreCase(v) || "0".equals(v)) return Store.WOMAN;
        if ("male".equalsIgnoreCase(v) || "1".equals(v)) return Store.MAN;
        if ("both".equalsIgnoreCase(v) || "3".equals(v)) return Store.BOTH;
        return -1;
    }

    /** yyyy-MM-dd from a date or datetime text, or null when it is not a real date. */
    static String birthday(String v) {
        // Only the first ten characters are checked and kept. For example, "1990-05-17T08:00"
        // yields "1990-05-17", while "17.05.1990" gives null.
        if (v == null || v.length() < 10 || !v.substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects dates that only look valid. For example, "1990-02-30" throws
        // ParseException and gives null, where lenient parsing would roll it to March 2.
        f.setLenient(false);
        try {
            f.parse(v.substring(0, 10));
        } catch (java.text.ParseException e) {
            return null;
        }
        return v.substring(0, 10);
    }

    /**
     * The field checks run in a fixed order, so the client sees the first failing one. The
     * duplicate-login check comes last, after all formats have passed.
     */
    private static Object registration(Req r) {
        Store s = r.store;
        Map<String, Object> reg = MeetServer.cast(r.body == null ? null : r.body.get("reg"));
        if (reg == null) throw new ApiError(MeetServer.EMPTY_REG_DATA, "No registration data");
        String login = str(reg, "login"), password = str(reg, "password"), name = str(reg, "name");
        if (login.isEmpty()) throw new ApiError(MeetServer.REG_NO_LOGIN, "Enter your e-mail");
        if (!EMAIL.matcher(login).matches()) throw new ApiError(MeetServer.REG_LOGIN_FORMAT, "This is not an e-mail address");
        if (password.isEmpty()) throw new ApiError(MeetServer.REG_NO_PASSWORD, "Enter a password");
        if (name.isEmpty()) throw new ApiError(MeetServer.REG_NO_NAME, "Enter your name");
        if (!NAME.matcher(name).matches()) throw new ApiError(MeetServer.REG_NAME_WRONG_CHARS, "The name has characters not allowed");
        int gender = gender(str(reg, "gender"));
        if (gender < 0) throw new ApiError(MeetServer.REG_NO_GENDER, "Choose your gender");
        String birthday = birthday(str(reg, "birthday"));
        if (birthday == null) throw new ApiError(MeetServer.REG_EMPTY_FIELD, "Enter your birthday");
        if (s.byLogin(login) != null) throw new ApiError(MeetServer.REG_LOGIN_EXISTS, "This e-mail is already registered");
        Store.User u = s.newUser();
        u.login = login;
        u.password = password;
        u.name = name;
        u.gender = gender;
        // The opposite gender is set as the default interest: MAN gets WOMAN, WOMAN gets MAN, and
        // BOTH stays BOTH.
        u.interestedIn = gender == Store.MAN ? Store.WOMAN : gender == Store.WOMAN ? Store.MAN : Store.BOTH;
        u.birthday = birthday;
        u.points = s.prop("startPoints");
        u.addTime = u.lastSeen = Store.now();
        // Registration logs the new user in at once and returns the same reply as login.
        startSession(r, u);
        return loginReply(r, u);
    }

    /**
     * r.session.token is read unchecked. Callers reach this after startSession, or after r.user()
     * on the cookie-only login path.
     */
    static Obj loginReply(Req r, Store.User u) {
        Store s = r.store;
        Obj o = MeetServer.ok()
                .put("session", new Obj().put("@id", r.session.token).put("@durationMillis", s.prop("sessionDays") * Store.DAY))
                .put("user", Views.profile(s, u, u, Views.Level.OWN, 6))
                .put("balance", Views.balance(u))
                .put("unreadMessages", new Obj().put("@count", s.unreadFor(u.id)))
                .put("unreadFlirtBuzz", new Obj().put("@count", FeedApi.unseen(s, u)))
                .put("serverTime", new Obj().put("@time", Views.date(Store.now())))
                .put("inviteFriends", new Obj().put("@defaultContactsCount", s.prop("defaultContactsCount"))
                        .put("@smsText", s.props.getProperty("smsText")).put("@pointsPerInvite", s.prop("pointsPerInvite")))
                .put("downloadApps", new Obj().put("@pointsPerInstall", s.prop("pointsPerInstall")))
                .put("config", new Obj().put("@showEthnicity", true).put("@productsVersion", s.productsVersion)
                        .put("@priceListVersion", s.pricesVersion).put("@freeGiftsPresent", false)
                        .put("@maxAudioDurationSec", s.prop("maxAudioDurationSec")).put("@recordAudioEnabled", true)
                        .put("@recordVideoEnabled", true).put("@citiesVersion", s.citiesVersion).put("@encountersEnabled", true)
                        .put("@offerProviders", s.props.getProperty("offerProviders"))
                        .put("@alternatePaymentMethods", s.props.getProperty("alternatePaymentMethods")).put("@adHidden", true));
        // The location is resolved upward through parent links: city, then region, then country. A
        // missing region or country is sent as id -1 and name "", and searchLocation is left out
        // entirely when the city is unknown.
        Store.Geo city = s.geo.get(u.cityId);
        if (city != null) {
            Store.Geo region = s.geo.get(city.parent);
            Store.Geo country = region == null ? null : s.geo.get(region.parent);
            o.put("searchLocation", new Obj().put("@countryId", country == null ? -1 : country.id)
                    .put("@countryName", country == null ? "" : country.name).put("@regionId", region == null ? -1 : region.id)
                    .put("@regionName", region == null ? "" : region.name).put("@cityId", city.id).put("@cityName", city.name));
        }
        return o.put("counters", s.counters(u));
    }

    private static Object logout(Req r) {
        if (r.session != null) {
            // Dropping the token makes later requests with this cookie session-less.
            r.store.sessions.remove(r.session.token);
            // Waiting polls of this session wake, find the token gone and answer noSession.
            // notifyAll throws IllegalMonitorStateException unless the thread holds r.store's
            // lock.
            r.store.notifyAll();
        }
        return MeetServer.ok();
    }

    private static Object removeAccount(Req r) {
        Store.User u = r.user();
        // The user is only flagged as deleted, not removed from the store.
        u.deleted = true;
        // Every session of the user is dropped, not just the current one, so all devices are
        // signed out.
        r.store.sessions.values().removeIf(ss -> ss.userId == u.id);
        r.store.notifyAll();
        return MeetServer.ok();
    }

    private static Object recoverPassword(Req r) {
        Map<String, Object> cred = MeetServer.cast(r.body == null ? null : r.body.get("user"));
        String login = str(cred, "login");
        if (login.isEmpty()) throw new ApiError(MeetServer.EMPTY_LOGIN_DATA, "Enter your e-mail");
        Store.User u = r.store.byLogin(login);
        if (u == null) throw new ApiError(MeetServer.AUTH_NO_LOGIN, "No user with this e-mail");
        // The request is only written to the log; nothing here sends a mail or changes the
        // password.
        r.store.log.add("password recovery requested for user " + u.id);
        return MeetServer.ok().put("message", "Password recovery has been requested for " + u.login);
    }
}
