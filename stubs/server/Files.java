// Replacement for the app's server: stored uploads and the pictures it draws, served back by URL.
package server;

import org.eclipse.jetty.http.HttpStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import server.MeetServer.ApiError;
import server.MeetServer.Raw;
import server.MeetServer.Req;

final class Files {
    private Files() {
    }

    /**
     * GET paths outside the API: /app/media/{id}[/preview], /app/static/gift/{id}/{small|large},
     * /app/static/offer/{id}, /app/offerwall/go/{id}, /app/captcha/{token}. No cookie is needed.
     * Returns null for any other path.
     */
    static Object serve(Req r) {
        Store s = r.store;
        String[] p = r.path.split("/");
        try {
            if (r.path.startsWith("/app/media/") && p.length >= 4) {
                Store.Media m = s.media.get(Long.parseLong(p[3]));
                if (m == null) return notFound();
                if (p.length > 4 && "preview".equals(p[4])) {
                    if (m.preview == null) {
                        if ("video".equals(m.kind)) {
                            m.preview = Png.videoPreview(160, 120);
                        } else {
                            m.preview = Png.thumbnail(m.data, 200);
                        }
                        if (m.preview == null) {
                            m.preview = m.data;
                            m.previewMime = m.mime;
                        } else {
                            m.previewMime = "image/png";
                        }
                    }
                    return new Raw(HttpStatus.OK_200, m.previewMime, m.preview);
                }
                return new Raw(HttpStatus.OK_200, m.mime, m.data);
            }
            if (r.path.startsWith("/app/static/gift/") && p.length >= 6) {
                Store.GiftItem g = s.gifts.get(Long.parseLong(p[4]));
                if (g == null) return notFound();
                return new Raw(HttpStatus.OK_200, "image/png", Png.disc("large".equals(p[5]) ? 200 : 64, g.color));
            }
            if (r.path.startsWith("/app/static/offer/") && p.length >= 5) {
                for (Store.Offer o : s.offers) {
                    if (o.id == Long.parseLong(p[4])) return new Raw(HttpStatus.OK_200, "image/png", Png.disc(96, o.color));
                }
                return notFound();
            }
            if (r.path.startsWith("/app/offerwall/go/") && p.length >= 5) {
                for (Store.Offer o : s.offers) {
                    if (o.id == Long.parseLong(p[4])) {
                        String html = "<html><body><h1>" + o.name + "</h1><p>" + o.description + "</p><p>Reward: "
                                + o.reward + " points</p></body></html>";
                        return new Raw(HttpStatus.OK_200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                    }
                }
                return notFound();
            }
            if (r.path.startsWith("/app/captcha/") && p.length >= 4) {
                for (Store.Session ss : s.sessions.values()) {
                    if (p[3].equals(ss.captchaToken) && ss.captchaAnswer != null) {
                        return new Raw(HttpStatus.OK_200, "image/png", Png.captcha(ss.captchaAnswer, ss.captchaRound * 31L + ss.created));
                    }
                }
                return notFound();
            }
        } catch (NumberFormatException e) {
            return notFound();
        }
        return null;
    }

    private static Raw notFound() {
        return new Raw(HttpStatus.NOT_FOUND_404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the request's uploaded file as media of the given kind (photo, attached, audio, video). */
    static Store.Media store(Req r, Store.User owner, String kind) {
        if (r.file == null || r.file.length == 0) {
            throw new ApiError("photo".equals(kind) ? MeetServer.UPLOAD_NO_FILE : MeetServer.UPLOAD_ATTACHED_ERROR, "No file was sent");
        }
        Store.Media m = new Store.Media();
        m.kind = kind;
        if ("photo".equals(kind) || "attached".equals(kind)) {
            m.mime = Png.imageType(r.file);
            if (m.mime == null) {
                throw new ApiError("photo".equals(kind) ? MeetServer.UPLOAD_NOT_IMAGE : MeetServer.UPLOAD_ATTACHED_ERROR,
                        "The file is not an image");
            }
        } else {
            m.mime = r.fileMime == null || r.fileMime.isEmpty() ? ("audio".equals(kind) ? "audio/mp4" : "video/mp4") : r.fileMime;
            m.durationSec = Png.mp4Seconds(r.file);
        }
        if (r.file.length > r.store.prop("maxPhotoBytes") && !"audio".equals(kind) && !"video".equals(kind)) {
            throw new ApiError("photo".equals(kind) ? MeetServer.UPLOAD_TOO_BIG_FILE : MeetServer.UPLOAD_ATTACHED_ERROR,
                    "The file is too big");
        }
        m.hash = sha1(r.file);
        m.id = r.store.id();
        m.owner = owner.id;
        m.time = Store.now();
        m.name = r.fileName;
        m.data = r.file;
        r.store.media.put(m.id, m);
        return m;
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
