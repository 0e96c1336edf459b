// Replacement for the app's server: chat between users and the long poll that delivers events.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.MeetServer.ApiError;
import server.MeetServer.Req;
import server.Views.Level;

final class ChatApi {
    private ChatApi() {
    }

    /**
     * The three upload paths share one handler, which differs only by kind.
     */
    static void register(MeetServer m) {
        m.on("/app/rest/contacts/getList", ChatApi::contacts);
        m.on("/app/rest/contacts/getMessagesDesc", ChatApi::messages);
        m.on("/app/rest/contacts/sendMessage", ChatApi::send);
        m.on("/app/rest/contacts/sendWink", ChatApi::wink);
        m.on("/app/rest/contacts/deleteContact", ChatApi::deleteContact);
        m.on("/app/rest/contacts/onReadChat", ChatApi::markRead);
        m.on("/app/rest/money/checkMessageStatus", ChatApi::checkStatus);
        m.on("/app/upload/attached", r -> upload(r, "attached"));
        m.on("/app/upload/audio", r -> upload(r, "audio"));
        m.on("/app/upload/video", r -> upload(r, "video"));
        m.on("/app/poll", ChatApi::poll);
    }

    /**
     * True for messages in either direction between a and b.
     */
    private static boolean between(Store.Msg m, long a, long b) {
        return m.from == a && m.to == b || m.from == b && m.to == a;
    }

    /**
     * Each side has its own delete flag, so deleting hides messages only for the one who deleted.
     */
    private static boolean visibleTo(Store.Msg m, long me) {
        return m.from == me ? !m.delFrom : !m.delTo;
    }

    /** The conversation with contact as `me` sees it, newest first. */
    private static List<Store.Msg> conversation(Store s, long me, long contact) {
        // deliver appends to s.messages, so walking from the end yields the newest messages first.
        List<Store.Msg> out = new ArrayList<Store.Msg>();
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Store.Msg m = s.messages.get(i);
            if (between(m, me, contact) && visibleTo(m, me)) out.add(m);
        }
        return out;
    }

    private static Object contacts(Req r) {
        final Store s = r.store;
        Store.User me = r.user();
        // A LinkedHashMap keeps first-seen order, but the sort below replaces it anyway.
        final Map<Long, long[]> stats = new LinkedHashMap<Long, long[]>(); // contact -> {last date, total, unread}
        for (Store.Msg m : s.messages) {
            if (m.from != me.id && m.to != me.id || !visibleTo(m, me.id)) continue;
            long other = m.from == me.id ? m.to : m.from;
            // Contacts whose user lookup gives null are left out even if messages remain.
            if (s.user(other) == null) continue;
            long[] st = stats.get(other);
            if (st == null) {
                st = new long[3];
                stats.put(other, st);
            }
            st[0] = Math.max(st[0], m.date);
            st[1]++;
            // Only incoming messages count as unread; my own unread messages to them don't.
            if (m.to == me.id && m.readDate == 0) st[2]++;
        }
        List<Long> ids = new ArrayList<Long>(stats.keySet());
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                // Sorts by latest message date, newest conversation first; b is compared before a
                // to get the descending order.
                return Long.compare(stats.get(b)[0], stats.get(a)[0]);
            }
        });
        List<Obj> items = new ArrayList<Obj>();
        // Only a page of 20 is built, but the total passed to list is the full count, so the
        // client knows how many pages exist.
        for (long id : r.page(ids, 20)) {
            long[] st = stats.get(id);
            items.add(Views.profile(s, me, s.user(id), Level.LIST, 0).put("@totalMessages", st[1])
                    .put("@newMessagesCount", st[2]).put("@lastMessage", Views.date(st[0])));
        }
        return MeetServer.ok().put("contacts", PeopleApi.list(ids.size(), "contact", items));
    }

    private static Object messages(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        long contact = r.longParam("contactId");
        List<Store.Msg> all = conversation(s, me.id, contact);
        List<Obj> items = new ArrayList<Obj>();
        boolean read = false;
        // The slice is taken over the newest-first list. For example, fromIndex 0 and count 20
        // gives the 20 most recent messages, and fromIndex 20 gives the next older ones.
        for (Store.Msg m : Req.slice(all, r.intParam("fromIndex", 0), r.intParam("count", 20))) {
            items.add(Views.message(s, me.id, m));
            if (m.to == me.id && m.readDate == 0) {
                // Only messages inside the returned slice are marked read; older unread ones stay
                // unread until paged to.
                m.readDate = Store.now(); // shown to the recipient: read
                read = true;
            }
        }
        // One contactReadChat event covers the whole batch, and only when something changed.
        if (read && s.user(contact) != null) s.push(contact, "contactReadChat", new Obj().put("@contactId", me.id));
        return MeetServer.ok().put("messages", PeopleApi.list(all.size(), "message", items))
                .put("unreadMessages", new Obj().put("@count", s.unreadFor(me.id)));
    }

    /** The recipient, if `me` may write to them. */
    private static Store.User recipient(Req r, Store.User me, int code) {
        Store.User to = PeopleApi.other(r, "contactId");
        if (to == me) throw new ApiError(MeetServer.WRONG_PARAMS, "You cannot write to yourself");
        // The recipient's blacklist is checked, not the sender's. The caller's code lets send and
        // wink report different errors.
        if (to.blacklist.containsKey(me.id)) throw new ApiError(code, "This user does not accept your messages");
        return to;
    }

    /**
     * The message is only built here; it is stored and announced only when deliver is called.
     */
    static Store.Msg newMessage(Store s, Store.User from, Store.User to, String type, String text) {
        Store.Msg m = new Store.Msg();
        m.id = s.id();
        m.from = from.id;
        m.to = to.id;
        m.type = type;
        m.text = text;
        m.date = Store.now();
        return m;
    }

    /** Stores the message and tells the recipient through the poll. */
    static void deliver(Store s, Store.Msg m) {
        s.messages.add(m);
        // users.get is used directly, so the recipient must exist; recipient() has already
        // resolved it.
        Store.User to = s.users.get(m.to), from = s.users.get(m.from);
        int fromContact = 0;
        for (Store.Msg x : s.messages) {
            // Counts unread messages from this sender that the recipient still sees, including the
            // new one. For example, two earlier unread messages plus this one gives 3.
            if (x.from == m.from && x.to == m.to && x.readDate == 0 && !x.delTo) fromContact++;
        }
        s.push(to.id, "newMessage", new Obj().put("contactId", from.id).put("message", Views.message(s, to.id, m))
                .put("contact", Views.profile(s, to, from, Level.LIST, 0).put("@newMessagesCount", fromContact))
                .put("unreadMessages", new Obj().put("@count", s.unreadFor(to.id)))
                .put("contactUnreadMessages", new Obj().put("@count", fromContact)));
    }

    private static Object send(Req r) {
        Store s = r.store;
        Store.User me = r.user(), to = recipient(r, me, MeetServer.CANT_SEND_MESSAGE);
        String text = r.param("message", "");
        // -1 means no attachment. An attached id must be one of the sender's own photos.
        long fileId = r.longParam("fileId", -1);
        if (fileId >= 0 && !me.photos.contains(fileId)) throw new ApiError(MeetServer.NOT_FOUND, "No such photo");
        // A message may have empty text when it carries a photo, but not when it has neither text
        // nor photo.
        if (text.isEmpty() && fileId < 0) throw new ApiError(MeetServer.CANT_SEND_MESSAGE, "The message is empty");
        Store.Msg m = newMessage(s, me, to, "text", text);
        m.mediaId = fileId;
        deliver(s, m);
        return MeetServer.ok().put("message", Views.message(s, me.id, m));
    }

    private static Object wink(Req r) {
        Store s = r.store;
        Store.User me = r.user(), to = recipient(r, me, MeetServer.CANT_SEND_WINK);
        Store.Msg m = newMessage(s, me, to, "wink", "");
        deliver(s, m);
        return MeetServer.ok().put("message", Views.message(s, me.id, m));
    }

    private static Object upload(Req r, String kind) {
        Store s = r.store;
        Store.User me = r.user(), to = recipient(r, me, MeetServer.CANT_SEND_MESSAGE);
        // The file is stored before the message is built, so a file is saved even if delivery then
        // fails.
        Store.Media f = Files.store(r, me, kind);
        // A generic attachment becomes a text message carrying media; audio and video keep their
        // own type.
        Store.Msg m = newMessage(s, me, to, "attached".equals(kind) ? "text" : kind, "");
        m.mediaId = f.id;
        deliver(s, m);
        return MeetServer.ok().put("message", Views.message(s, me.id, m));
    }

    private static Object deleteContact(Req r) {
        Store.User me = r.user();
        long contact = r.longParam("contactId");
        for (Store.Msg m : r.store.messages) {
            if (!between(m, me.id, contact)) continue;
            // Only my side is hidden: the other user still sees the conversation, and no event is
            // pushed.
            if (m.from == me.id) m.delFrom = true;
            else m.delTo = true;
        }
        return MeetServer.ok();
    }

    private static Object markRead(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        long contact = r.longParam("contactId");
        boolean changed = false;
        for (Store.Msg m : s.messages) {
            // Marks every unread message from the contact, whether or not it was ever shown.
            if (m.from == contact && m.to == me.id && m.readDate == 0) {
                m.readDate = Store.now();
                changed = true;
            }
        }
        if (changed && s.user(contact) != null) s.push(contact, "contactReadChat", new Obj().put("@contactId", me.id));
        return MeetServer.ok();
    }

    /** Paid read check: the read state of every message I sent to the contact. */
    private static Object checkStatus(Req r) {
        Store s = r.store;
        Store.User me = r.user();
        long contact = r.longParam("contactId");
        // The price is looked up by name. With no such entry the check is free.
        Store.Price price = s.priceOf("CheckMessageStatus");
        if (price != null) MoneyApi.charge(me, price.costInPoints);
        List<Obj> statuses = new ArrayList<Obj>();
        for (Store.Msg m : conversation(s, me.id, contact)) {
            if (m.from != me.id) continue;
            // Each of my messages in the visible conversation is flagged as checked, whether read
            // or not.
            m.checked = true;
            Obj o = new Obj().put("@messageId", m.id).put("@read", m.readDate > 0);
            if (m.readDate > 0) o.put("@readDate", Views.date(m.readDate));
            statuses.add(o);
        }
        return MeetServer.ok().put("checkStatusResponse", new Obj().list("status", statuses)).put("balance", Views.balance(me));
    }

    /**
     * Holds the request until an event is queued for the user, at most pollSeconds, then answers
     * the events keyed by type. A newer poll from the same session ends this one with anotherLongPoll.
     */
    private static Object poll(Req r) throws InterruptedException {
        Store s = r.store;
        r.xmlRoot = "events";
        Obj out = new Obj().put("@status", "ok");
        Store.Session ss = r.session;
        // A session without a resolvable user answers at once instead of waiting.
        if (ss == null || r.userOrNull() == null) return out.put("noSession", new Obj());
        long uid = ss.userId;
        // Each new poll claims a new generation number; only the poll holding the latest one keeps
        // waiting.
        int gen = ++ss.pollGen;
        s.notifyAll(); // an older poll of this session ends with anotherLongPoll
        // For example, pollSeconds 25 gives a deadline 25000 ms from now.
        long deadline = Store.now() + s.prop("pollSeconds") * 1000L;
        while (!r.server.stopped) {
            // These exits are checked on every wake-up, in this order, before any events are
            // delivered.
            if (r.server.underMaintenance) return out.put("serverUnderMaintenance", new Obj());
            if (ss.pollGen != gen) return out.put("anotherLongPoll", new Obj());
            if (ss.clientClosed) return out.put("clientClosed", new Obj());
            if (s.user(uid) == null) return out.put("throwUser", new Obj());
            if (!s.sessions.containsKey(ss.token)) return out.put("noSession", new Obj());
            List<Store.Event> q = s.events.get(uid);
            if (q != null && !q.isEmpty()) {
                Map<String, List<Obj>> byType = new LinkedHashMap<String, List<Obj>>();
                for (Store.Event e : q) {
                    List<Obj> l = byType.get(e.type);
                    if (l == null) {
                        l = new ArrayList<Obj>();
                        byType.put(e.type, l);
                    }
                    l.add(e.body);
                }
                // The queue is emptied in the same locked step, so each event is delivered once.
                // Events of one type keep their queue order under that type's key.
                q.clear();
                for (Map.Entry<String, List<Obj>> e : byType.entrySet()) out.list(e.getKey(), e.getValue());
                return out;
            }
            long left = deadline - Store.now();
            if (left <= 0) break;
            // wait releases the store's lock while sleeping, so other handlers can add events. It
            // returns on a notify or when the time left runs out.
            s.wait(left);
            // The waiting user counts as seen after each wake-up.
            s.users.get(uid).lastSeen = Store.now();
        }
        // A timeout or a server stop ends with a plain ok status and no events.
        return out;
    }
}
