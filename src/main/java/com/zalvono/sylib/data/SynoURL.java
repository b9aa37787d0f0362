/*
 * Turns a typed server address into a java.net.URL and keeps it. Every public entry goes through
 * parse. parse trims the text and takes an explicit scheme or the default one. It then splits the
 * authority from the path, query and fragment, and wraps a bare IPv6 literal in brackets before
 * building the URL. composeValidURL then fills in a default port and drops a trailing slash, while
 * the three-argument constructor forces both protocol and port. convertIPv4MappingUrl stands apart
 * and works on any URL given to it.
 */
package com.zalvono.sylib.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server address as a user types it ("host", "host:port", "scheme://host:port/path", IPv6 with
 * or without brackets), parsed into a URL. Without a scheme, http is assumed.
 */
public class SynoURL {
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    /**
     * Needs "://" after the scheme, so "host:5000" does not match and is read later as host and
     * port, not as a scheme named "host".
     */
    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://(.*)$");
    /**
     * The optional brackets let both patterns match a host with or without them; each dotted part
     * is copied as typed, one to three digits, and the hex pattern below takes one to four hex
     * digits per group.
     */
    private static final Pattern IPV4_MAPPED_DOTTED =
            Pattern.compile("^\\[?::ffff:(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})]?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4_MAPPED_HEX =
            Pattern.compile("^\\[?::ffff:([0-9a-f]{1,4}):([0-9a-f]{1,4})]?$", Pattern.CASE_INSENSITIVE);

    private final URL mURL;

    public SynoURL(String address) throws MalformedURLException {
        mURL = parse(address, HTTP);
    }

    /**
     * The address's host and path with the given protocol and port; a scheme or port in the
     * address is replaced.
     */
    public SynoURL(String protocol, String address, int port) throws MalformedURLException {
        URL parsed = parse(address, protocol);
        // getFile keeps path and query only, so the scheme and port found by parse, and any
        // fragment, are dropped here.
        mURL = new URL(protocol.toLowerCase(Locale.ENGLISH), parsed.getHost(), port, parsed.getFile());
    }

    /**
     * Builds the URL to connect to: the typed scheme, else https or http as isHttps says; the typed
     * port, else httpsPort or httpPort for that scheme. Returns null when the address is not a valid
     * http or https address.
     */
    public static SynoURL composeValidURL(String address, boolean isHttps, int httpPort, int httpsPort) {
        try {
            // A typed scheme wins over isHttps, which only picks the default; a scheme
            // java.net.URL has no handler for throws and lands in the catch, while a handled one
            // such as ftp is turned away just below.
            URL url = parse(address, isHttps ? HTTPS : HTTP);
            String protocol = url.getProtocol().toLowerCase(Locale.ENGLISH);
            if (!HTTP.equals(protocol) && !HTTPS.equals(protocol)) {
                return null;
            }
            int port = url.getPort();
            if (port <= 0) {
                port = HTTPS.equals(protocol) ? httpsPort : httpPort;
            }
            String file = url.getFile();
            if (file.endsWith("/")) {
                file = file.substring(0, file.length() - 1);
            }
            return new SynoURL(new URL(protocol, url.getHost(), port, file));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Replaces an IPv4-mapped IPv6 host (::ffff:a.b.c.d or ::ffff:xxxx:xxxx) by the plain IPv4
     * address; any other URL is returned as it is.
     */
    public static URL convertIPv4MappingUrl(URL url) throws MalformedURLException {
        String host = url.getHost();
        String ipv4 = null;
        Matcher dotted = IPV4_MAPPED_DOTTED.matcher(host);
        Matcher hex = IPV4_MAPPED_HEX.matcher(host);
        if (dotted.matches()) {
            ipv4 = dotted.group(1);
        } else if (hex.matches()) {
            // Each four-hex-digit group holds two octets. Example: ::ffff:c0a8:101 gives high
            // 0xc0a8 and low 0x0101, so 192.168.1.1.
            int high = Integer.parseInt(hex.group(1), 16);
            int low = Integer.parseInt(hex.group(2), 16);
            ipv4 = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    high >> 8, high & 0xff, low >> 8, low & 0xff);
        }
        if (ipv4 == null) {
            return url;
        }
        // Protocol, port and file are carried over; a fragment is not, since getFile holds only
        // path and query.
        return new URL(url.getProtocol(), ipv4, url.getPort(), url.getFile());
    }

    private SynoURL(URL url) {
        mURL = url;
    }

    private static URL parse(String address, String defaultProtocol) throws MalformedURLException {
        if (address == null || address.trim().isEmpty()) {
            throw new MalformedURLException("empty address");
        }
        String rest = address.trim();
        String protocol = defaultProtocol;
        Matcher m = SCHEME.matcher(rest);
        if (m.matches()) {
            protocol = m.group(1);
            rest = m.group(2);
        }
        // The authority ends at whichever of '/', '?' or '#' comes first, or runs to the end when
        // there is none. Example: "nas:5000/web?x" gives authority "nas:5000" and tail "/web?x".
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String authority = rest.substring(0, end);
        String tail = rest.substring(end);
        // An IPv6 literal typed without brackets carries no port.
        if (authority.indexOf(':') != authority.lastIndexOf(':') && !authority.startsWith("[")
                && authority.indexOf('@') < 0) {
            // Two or more colons mean IPv6: "fe80::1" becomes "[fe80::1]". One colon ("nas:5000")
            // or none (both indexes are -1) is left alone, as are bracketed and user-info forms.
            authority = "[" + authority + "]";
        }
        URL url = new URL(protocol.toLowerCase(Locale.ENGLISH) + "://" + authority + tail);
        if (url.getHost() == null || url.getHost().isEmpty()) {
            throw new MalformedURLException("no host: " + address);
        }
        return url;
    }

    public URL getURL() {
        return mURL;
    }

    public String getHost() {
        return mURL.getHost();
    }

    /**
     * -1 when the address has no port.
     */
    public int getPort() {
        return mURL.getPort();
    }

    public boolean isHttps() {
        // Case is ignored here, though every URL built in this class already has a lowercased
        // protocol.
        return HTTPS.equalsIgnoreCase(mURL.getProtocol());
    }

    @Override
    public String toString() {
        return mURL.toExternalForm();
    }
}
