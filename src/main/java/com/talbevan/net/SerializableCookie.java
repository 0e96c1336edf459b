/*
 * Copies a cookie's name, value, version, domain and path into plain fields so they can be
 * serialized, and rebuilds a client cookie from them. Other cookie data, such as expiry, is not
 * carried over.
 */
package com.talbevan.net;

import java.io.Serializable;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable {

	private String name;
	private String value;
	private int version;
	private String domain;
	private String path;
	
	public static SerializableCookie fromCookie(Cookie cookie) {
		SerializableCookie sc = new SerializableCookie();
		sc.name = cookie.getName();
		sc.value = cookie.getValue();
		sc.version = cookie.getVersion();
		sc.domain = cookie.getDomain();
		sc.path = cookie.getPath();
		return sc;
	}
	
	public Cookie toCookie() {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setVersion(version);
		cookie.setDomain(domain);
		cookie.setPath(path);
		// Version, domain and path are also stored as explicit attributes, so code that checks a
		// ClientCookie's attributes finds them, not only the getters.
		cookie.setAttribute(ClientCookie.VERSION_ATTR, Integer.toString(version));
		cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
		cookie.setAttribute(ClientCookie.PATH_ATTR, path);
		return cookie;
	}
}
