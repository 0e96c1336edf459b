// Replacement for the app's server: points, prices, paid services, gifts, payment requests and offers.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import server.MeetServer.ApiError;
import server.MeetServer.Req;

final class MoneyApi {
    private MoneyApi() {
    }

    static void register(MeetServer m) {
        m.on("/app/rest/money/getPriceList", MoneyApi::priceList);
        m.on("/app/rest/money/getAndroidProducts", MoneyApi::products);
        m.on("/app/rest/money/getGrantAndroidProducts", r -> {
            PeopleApi.other(r, "userId");
            return products(r);
        });
        m.on("/app/rest/money/addAndroidV3", MoneyApi::storePurchase);
        m.on("/app/rest/money/getBalance", r -> MeetServer.ok().put("balance", Views.balance(r.user())));
        m.on("/app/rest/money/order", MoneyApi::orderService);
        m.on("/app/rest/money/orderGift", MoneyApi::orderGift);
        m.on("/app/rest/money/orderWinkBomb", MoneyApi::winkBomb);
        m.on("/app/rest/gifts/getList", MoneyApi::catalogue);
        m.on("/app/rest/gifts/getUserGifts", MoneyApi::userGifts);
        m.on("/app/rest/money/payments/getQiwiInfo", r -> MeetServer.ok().put("qiwiPaymentInfo",
                new Obj().list("BuyPoints", Views.options(r.store.qiwi))));
        m.on("/app/rest/money/payments/getMcInfo", r -> MeetServer.ok().put("mobileCommercePaymentInfo",
                new Obj().list("BuyPoints", Views.options(r.store.mc))));
        m.on("/app/rest/money/payments/getSmsInfo", MoneyApi::smsInfo);
        m.on("/app/rest/money/payments/getWebMoneyInfo", MoneyApi::webMoneyInfo);
        m.on("/app/rest/money/payments/addQiwi", r -> request(r, "qiwi", r.store.qiwi, r.param("phone", "")));
        m.on("/app/rest/money/payments/addMc", r -> request(r, "mc", r.store.mc, r.param("phone", "")));
        m.on("/app/rest/money/payments/addWebMoney", MoneyApi::requestWebMoney);
        m.on("/app/rest/money/payments/onSmsSent", MoneyApi::requestSms);
        m.on("/app/rest/misc/onInvitationsSent", MoneyApi::invitationsSent);
        m.on("/app/rest/misc/offersCount", MoneyApi::offersCount);
        m.on("/app/offerwall", MoneyApi::offerWall);
    }

    /** Takes cost points from the user; PAYMENT_NO_MONEY when the balance is short. */
    static void charge(Store.User u, int cost) {
        if (u.points < cost) throw new ApiError(MeetServer.PAYMENT_NO_MONEY, "Not enough points");
        u.points -= cost;
    }

    private static Object priceList(Req r) {
        Store s = r.store;
        List<Obj> prices = new ArrayList<Obj>(), subs = new ArrayList<Obj>();
        for (Store.Price p : s.prices) prices.add(Views.price(p));
        for (Store.Price p : s.subscriptions) subs.add(Views.price(p));
        return MeetServer.ok()
                .put("priceList", new Obj().put("@version", s.pricesVersion).list("price", prices).put("lookAtMeRules", s.rules))
                .put("subscriptions", new Obj().list("subscription", subs)).put("currency", new Obj().put("@code", s.currency));
    }

    private static Object products(Req r) {
        return MeetServer.ok().put("Buy", new Obj().put("@version", r.store.productsVersion).list("BuyPoints", Views.options(r.store.products)));
    }

    private static Store.Payment payment(Req r, Store.User u, String method, String productId, String account) {
        Store.Payment p = new Store.Payment();
        p.id = r.store.id();
        p.userId = u == null ? -1 : u.id;
        p.time = Store.now();
        p.method = method;
        p.productId = productId;
        p.account = account;
        p.status = "pending";
        r.store.payments.add(p);
        r.store.log.add("payment #" + p.id + " " + method + " " + productId + " " + account + " by user " + p.userId + ": " + p.status);
        return p;
    }

    private static Store.Option find(List<Store.Option> list, String productId) {
        for (Store.Option o : list) {
            if (o.productId.equals(productId)) return o;
        }
        throw new ApiError(MeetServer.WRONG_PARAMS, "Unknown product");
    }

    /** A store purchase cannot be verified here: it is recorded and stays pending. */
    private static Object storePurchase(Req r) {
        Store.User u = r.userOrNull();
        String productId = r.param("productId", ""), order = r.param("orderNumber", "");
        if (order.isEmpty()) throw new ApiError(MeetServer.WRONG_PARAMS, "No order number");
        find(r.store.products, productId);
        Store.Payment known = null;
        for (Store.Payment p : r.store.payments) {
            if ("android".equals(p.method) && order.equals(p.account)) known = p;
        }
        if (known == null) known = payment(r, u, "android", productId, order);
        return MeetServer.ok().put("@status", known.status);
    }

    private static Object request(Req r, String method, List<Store.Option> options, String account) {
        Store.User u = r.user();
        Store.Option o = find(options, r.param("productId", ""));
        if (account.isEmpty()) throw new ApiError(MeetServer.WRONG_PARAMS, "Enter the phone number or purse");
        Store.Payment p = payment(r, u, method, o.productId, account);
        return MeetServer.ok().put("paymentResult", new Obj().put("@message",
                "Payment request #" + p.id + " for " + o.points + " points (" + o.cost + ") is waiting for confirmation"));
    }

    private static Object requestWebMoney(Req r) {
        List<Store.Option> all = new ArrayList<Store.Option>();
        for (Store.Purse p : r.store.purses) all.addAll(p.options);
        return request(r, "webmoney", all, r.param("purse", ""));
    }

    private static Object requestSms(Req r) {
        Store.User u = r.user();
        String number = r.param("phone", ""), text = r.param("text", "");
        for (Store.SmsCountry c : r.store.smsCountries) {
            for (Store.Option o : c.sms) {
                if (o.smsNumber.equals(number) && o.smsText.equalsIgnoreCase(text)) {
                    Store.Payment p = payment(r, u, "sms", o.productId, number + " " + text);
                    return MeetServer.ok().put("paymentResult", new Obj().put("@message",
                            "SMS payment #" + p.id + " for " + o.points + " points is waiting for the operator's confirmation"));
                }
            }
        }
        throw new ApiError(MeetServer.WRONG_PARAMS, "Unknown SMS number or text");
    }

    private static Object smsInfo(Req r) {
        List<Obj> countries = new ArrayList<Obj>();
        for (Store.SmsCountry c : r.store.smsCountries) {
            countries.add(new Obj().put("@name", c.name).put("@default", c.isDefault).list("sms", Views.options(c.sms)));
        }
        return MeetServer.ok().put("smsPaymentInfo", new Obj().list("country", countries));
    }

    private static Object webMoneyInfo(Req r) {
        List<Obj> purses = new ArrayList<Obj>();
        for (Store.Purse p : r.store.purses) purses.add(new Obj().put("@prefix", p.prefix).list("BuyPoints", Views.options(p.options)));
        return MeetServer.ok().put("webMoneyPaymentInfo", new Obj().list("purse", purses));
    }

    /** Orders a timed service from the price list and tells the user's poll it runs. */
    private static Object orderService(Req r) {
        Store s = r.store;
        Store.User u = r.user();
        Store.Price p = s.price(r.longParam("id"));
        if (p == null) throw new ApiError(MeetServer.NOT_FOUND, "No such service");
        if (s.subscriptions.contains(p)) throw new ApiError(MeetServer.PAYMENT_UNAVAILABLE, "Subscriptions are sold through the store");
        long unit = "hour".equals(p.units) ? Store.HOUR : "day".equals(p.units) ? Store.DAY : "month".equals(p.units) ? 30 * Store.DAY : 0;
        if (unit == 0) throw new ApiError(MeetServer.WRONG_PARAMS, p.service + " is ordered through its own action");
        charge(u, p.costInPoints);
        long now = Store.now();
        if ("LookAtMe".equals(p.service)) {
            u.bids.add(new long[]{p.costInPoints, now + p.duration * unit, now});
        }
        Long until = u.services.get(p.service);
        u.services.put(p.service, Math.max(until == null ? 0 : until, now) + p.duration * unit);
        s.push(u.id, "serviceOrdered", new Obj().put("@serviceName", p.service));
        return MeetServer.ok().put("balance", Views.balance(u));
    }

    private static Object orderGift(Req r) {
        Store s = r.store;
        Store.User me = r.user(), to = PeopleApi.other(r, "userId");
        Store.GiftItem item = s.gifts.get(r.longParam("giftId"));
        if (item == null) throw new ApiError(MeetServer.NOT_FOUND, "No such gift");
        if (to == me) throw new ApiError(MeetServer.WRONG_PARAMS, "You cannot give yourself a gift");
        if (to.blacklist.containsKey(me.id)) throw new ApiError(MeetServer.CANT_SEND_MESSAGE, "This user does not accept your gifts");
        charge(me, item.cost);
        Store.SentGift g = new Store.SentGift();
        g.id = s.id();
        g.from = me.id;
        g.to = to.id;
        g.giftId = item.id;
        g.time = Store.now();
        s.sentGifts.add(g);
        to.presentsNew++;
        Store.Msg m = ChatApi.newMessage(s, me, to, "gift", item.name);
        m.giftId = item.id;
        ChatApi.deliver(s, m);
        s.push(to.id, "sentGift", new Obj().put("@date", Views.date(g.time)).put("gift", Views.gift(s, to, g)));
        s.pushCounters(to);
        return MeetServer.ok().put("balance", Views.balance(me));
    }

    private static Object catalogue(Req r) {
        List<Store.GiftItem> all = new ArrayList<Store.GiftItem>(r.store.gifts.values());
        List<Obj> items = new ArrayList<Obj>();
        r.user();
        for (Store.GiftItem g : r.page(all, 30)) items.add(Views.giftItem(r.store, g));
        return MeetServer.ok().put("gifts", PeopleApi.list(all.size(), "gift", items));
    }

    private static Object userGifts(Req r) {
        Store s = r.store;
        Store.User me = r.user(), u = PeopleApi.other(r, "userId");
        List<Store.SentGift> all = s.giftsTo(u.id);
        List<Obj> items = new ArrayList<Obj>();
        for (Store.SentGift g : r.page(all, 20)) items.add(Views.gift(s, me, g));
        if (u == me) me.presentsNew = 0;
        return MeetServer.ok().put("userGifts", PeopleApi.list(all.size(), "gift", items));
    }

    /** Winks to up to count matching users not winked at in the last day, each paid at the WinkBomb price. */
    private static Object winkBomb(Req r) {
        final Store s = r.store;
        Store.User me = r.user();
        int count = r.intParam("count", 0);
        if (count < 1 || count > 500) throw new ApiError(MeetServer.WRONG_PARAMS, "Choose between 1 and 500 winks");
        Store.Price price = s.priceOf("WinkBomb");
        int each = price == null ? 0 : price.costInPoints;
        List<Store.User> targets = new ArrayList<Store.User>();
        long since = Store.now() - Store.DAY;
        for (Store.User u : s.users.values()) {
            if (!PeopleApi.visible(me, u) || !PeopleApi.fits(u, me.interestedIn, me.gender)) continue;
            boolean recent = false;
            for (Store.Msg m : s.messages) {
                if (m.from == me.id && m.to == u.id && "wink".equals(m.type) && m.date > since) recent = true;
            }
            if (!recent) targets.add(u);
        }
        Collections.sort(targets, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return Long.compare(b.lastSeen, a.lastSeen);
            }
        });
        targets = Req.slice(targets, 0, count);
        charge(me, each * targets.size());
        for (Store.User u : targets) ChatApi.deliver(s, ChatApi.newMessage(s, me, u, "wink", ""));
        return MeetServer.ok().put("winkBombResult", new Obj().put("@count", targets.size()).put("@points", me.points));
    }

    private static Object invitationsSent(Req r) {
        Store s = r.store;
        Store.User u = r.user();
        int count = r.intParam("count", 0);
        if (count < 0) throw new ApiError(MeetServer.WRONG_PARAMS, "Bad count");
        int points = count * s.prop("pointsPerInvite");
        if (points > 0) {
            u.points += points;
            s.push(u.id, "purchasePoints", new Obj().put("@date", Views.date(Store.now())).put("points", points)
                    .put("@message", "You got " + points + " points for inviting " + count + " friends").put("@href", ""));
        }
        return MeetServer.ok().put("balance", Views.balance(u));
    }

    private static Object offersCount(Req r) {
        Store.User u = r.user();
        u.offersCount.put(r.param("provider", ""), r.intParam("count", 0));
        return MeetServer.ok();
    }

    private static Object offerWall(Req r) {
        List<Obj> ads = new ArrayList<Obj>();
        for (Store.Offer o : r.store.offers) {
            ads.add(new Obj().put("@name", o.name).put("@description", o.description).put("@reward", o.reward)
                    .put("@url", r.store.base + "/app/offerwall/go/" + o.id).put("@imageUrl", r.store.base + "/app/static/offer/" + o.id));
        }
        return MeetServer.ok().put("offerWall", new Obj().list("ad", ads));
    }
}
