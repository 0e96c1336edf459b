/*
 * Parses a photo from JSON or XML into plain fields and answers the urls that image loading needs.
 * A server photo has url and previewUrl. A device photo built from a Uri has only localUri, and
 * setLocal(true) makes getUrl answer that instead. getPreviewUrl, getCacheKey and getPlaceholder
 * all build on url, so a device photo with no server url gets null from each of them.
 * changeCommentCount adjusts the count by a signed delta.
 */
package com.talbevan.meet4u.server;

import android.net.Uri;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A photo record laid out like Video. The JSON keys carry an "@" prefix; the XML attributes use
 * the same names without it. A photo picked on the device keeps its local Uri as a String, since
 * Uri is not Serializable.
 */
public class Image implements JsonParsable, XmlParsable, Serializable {

    private long id;
    private String name;
    private String url;
    private String previewUrl;
    private int commentsCount;
    private boolean moderated;
    private String localUri;
    /**
     * False by default, even for an Image built from a Uri, so getUrl keeps answering url until
     * setLocal(true) is called.
     */
    private boolean local;

    public Image() {
    }

    public Image(Uri uri) {
        // Only the local Uri is set; id stays 0 and url stays null.
        this.localUri = uri.toString();
    }

    @Override
    public Chainable newInstance() {
        return new Image();
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // Missing keys fall back to org.json's defaults (0, false or an empty string) instead of
        // throwing, so a partial record still parses.
        this.id = jsonObject.optLong("@id");
        this.name = jsonObject.optString("@name");
        this.url = jsonObject.optString("@url");
        this.previewUrl = jsonObject.optString("@previewUrl");
        this.commentsCount = jsonObject.optInt("@commentsCount");
        this.moderated = jsonObject.optBoolean("@moderated");
    }

    @Override
    public void parse(Element xml) {
        this.id = XmlUtils.getLongAttribute(xml, "id");
        // DOM getAttribute answers an empty string, not null, for a missing attribute.
        this.name = xml.getAttribute("name");
        this.url = xml.getAttribute("url");
        this.previewUrl = xml.getAttribute("previewUrl");
        this.commentsCount = XmlUtils.getIntAttribute(xml, "commentsCount");
        this.moderated = XmlUtils.getBooleanAttribute(xml, "moderated");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A photo of this device that is not on the server yet (marked local) answers its local Uri,
     * which ImageCache loads as it does a link.
     */
    public String getUrl() {
        return local ? localUri : url;
    }

    /**
     * The small copy shown in lists and chat bubbles; falls back to the full url when the server
     * sends none.
     */
    public String getPreviewUrl() {
        // An empty previewUrl counts as missing: with previewUrl empty and url set, the url is
        // returned.
        return previewUrl != null && previewUrl.length() > 0 ? previewUrl : url;
    }

    /**
     * The key under which ImageCache may already hold a copy: the preview, shown while the full
     * image loads.
     */
    public String getCacheKey() {
        return getPreviewUrl();
    }

    /**
     * The image to load into the view once any cached copy is shown.
     */
    public String getPlaceholder() {
        // Ignores local, so a device photo still answers url here after setLocal(true).
        return url;
    }

    public Uri getLocalUri() {
        return localUri == null ? null : Uri.parse(localUri);
    }

    /**
     * The path of the local Uri, as ServerApi uses it when the resolver has no row for it.
     */
    public String getLocalPath() {
        // The string is parsed again on each call; a Uri without a path gives null.
        return localUri == null ? null : Uri.parse(localUri).getPath();
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    /**
     * The count is not clamped: at 0, a delta of -1 gives -1, for which hasNoComments answers
     * false.
     */
    public void changeCommentCount(int delta) {
        commentsCount += delta;
    }

    public boolean hasNoComments() {
        return commentsCount == 0;
    }

    public boolean isModerated() {
        return moderated;
    }
}
