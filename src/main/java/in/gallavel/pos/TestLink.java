package in.gallavel.pos;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The TEST counter link: parsing the pasted text and recognising gate pages and cookies. */
final class TestLink {

    private TestLink() {}

    /** Result of parse: a link to open, or plain words for the counter. */
    static final class Parsed {
        /** The link to open, or null when there is a message. */
        final String link;
        /** Plain words for the counter when there is no link to use, otherwise null. */
        final String message;

        Parsed(String link, String message) {
            this.link = link;
            this.message = message;
        }
    }

    static final String COUNTER_PATH = "/staff/counter";
    static final String GATE_COOKIE = "fzt";
    static final String LINK_HOST = "counter.gate-link.example";

    static final String CHANGE = "in.gallavel.pos.CHANGE_TEST_LINK";
    static final String KEY = "link";
    static final String ONE_TAP_PATH = "/api/test-enter";
    static final String PREFS = "mcz_test_link";

    // Words the counter sees.
    static final String EMPTY = "Paste the TEST link first.";
    static final String NOT_LINK = "This is not the TEST link. Paste the link that starts with https://counter.gate-link.example/k/";
    static final String NOTHING_TO_PASTE = "Nothing to paste. Copy the TEST link first.";
    static final String CUT_SHORT = "This TEST link is cut short. Copy the whole link and paste it again.";
    static final String REFUSED = "This TEST link did not open. It may be old or cut short. Copy the whole newest TEST link and paste it again.";
    static final String AGAIN_NOTE = "The TEST counter asked for the TEST link again. Paste the newest TEST link.";
    static final String CHANGE_NOTE = "Paste the new TEST link.";
    static final String OPENING = "Opening the TEST link\u2026";
    static final String OFFLINE = "The TEST server did not answer. Check the internet connection, then press Open TEST counter again.";

    /**
     * The match stops at whitespace, quotes, angle brackets and parentheses, so a link wrapped in
     * (...) or <...> ends before the closing mark. Only the first match in the text is used.
     */
    private static final Pattern FIND = Pattern.compile("https?://[^\\s<>\"'()]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATH = Pattern.compile("^/k/([^/]*)/?$");
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");
    private static final Pattern LANDING = Pattern.compile("^/k/[A-Za-z0-9_-]+/?$");

    /** Finds an <origin>/k/<token> link in the pasted text; anything else gets a message. */
    static Parsed parse(String raw, String testBase, String posOrigin) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return new Parsed(null, EMPTY);
        Matcher found = FIND.matcher(text);
        if (!found.find()) return new Parsed(null, NOT_LINK);
        String candidate = found.group().replaceAll("[.,;:!?]+$", "");
        URI uri;
        try {
            uri = new URI(candidate);
        } catch (Exception e) {
            return new Parsed(null, NOT_LINK);
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());

        // The exact origin this build talks to is accepted as is.
        boolean exactHost = posOrigin != null && posOrigin.equals(origin(uri));
        // Otherwise: https or http, standard port, no embedded credentials, and the host is
        // LINK_HOST, testBase or a subdomain of testBase.
        boolean trustedHost = (scheme.equals("https") || scheme.equals("http"))
                && (uri.getPort() == -1 || uri.getPort() == (scheme.equals("https") ? 443 : 80))
                && uri.getRawUserInfo() == null
                && !testBase.isEmpty()
                && (host.equals(LINK_HOST) || host.equals(testBase) || host.endsWith("." + testBase));
        if (!exactHost && !trustedHost) return new Parsed(null, NOT_LINK);

        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        Matcher m = PATH.matcher(path);
        if (!m.matches()) return new Parsed(null, NOT_LINK);
        // The path has the /k/ shape but the token is empty, shorter than 16, longer than 128 or
        // has other characters, so the paste is taken as truncated rather than not a link.
        if (!TOKEN.matcher(m.group(1)).matches()) return new Parsed(null, CUT_SHORT);
        // Rebuild the link on the accepted origin.
        if (exactHost) return new Parsed(posOrigin + "/k/" + m.group(1), null);
        String tokenPath = "/k/" + m.group(1);
        if (host.equals(LINK_HOST))
            return new Parsed("https://" + LINK_HOST + tokenPath, null);
        // An accepted http link is sent out as https.
        return new Parsed("https://" + testBase + tokenPath, null);
    }

    /** True for a /k/<token> page on the expected origin. */
    static boolean isGateLanding(String url, String testBase, String posOrigin) {
        URI uri = uri(url);
        if (uri == null || uri.getRawPath() == null || !LANDING.matcher(uri.getRawPath()).matches()) return false;
        // With posOrigin set, testBase is not consulted.
        if (posOrigin != null) return posOrigin.equals(origin(uri));
        return "https".equals(lower(uri.getScheme()))
                && !testBase.isEmpty()
                && testBase.equals(lower(uri.getHost()))
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /** True for the gate sign-in hop (/k/...). */
    static boolean isGateHop(String url, String testBase, String posOrigin) {
        URI uri = uri(url);
        if (uri == null || uri.getRawPath() == null || !uri.getRawPath().startsWith("/k/")) return false;
        // Any path under /k/ counts here, and LINK_HOST is accepted as well as testBase.
        if (posOrigin != null && posOrigin.equals(origin(uri))) return true;
        String host = lower(uri.getHost());
        return "https".equals(lower(uri.getScheme()))
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && !testBase.isEmpty()
                && (host.equals(LINK_HOST) || testBase.equals(host));
    }

    /** True when the cookie string carries a non-empty gate cookie. */
    static boolean hasGateCookie(String cookies) {
        if (cookies == null) return false;
        for (String part : cookies.split(";")) {
            String trimmed = part.trim();
            // A bare "fzt=" has no value and does not count; the "=" also keeps "fztx=" from
            // matching.
            if (trimmed.startsWith(GATE_COOKIE + "=") && trimmed.length() > GATE_COOKIE.length() + 1) return true;
        }
        return false;
    }

    private static URI uri(String url) {
        if (url == null) return null;
        try {
            return new URI(url);
        } catch (Exception e) {
            return null;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** scheme://host[:port], leaving an off-default port on. */
    static String origin(URI uri) {
        String scheme = lower(uri.getScheme());
        int port = uri.getPort();
        boolean defaultPort = port == -1 || port == ("https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -2);
        return scheme + "://" + lower(uri.getHost()) + (defaultPort ? "" : ":" + port);
    }
}
