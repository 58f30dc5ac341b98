// Stand-in for the crypto library's URI (iaik.xml.crypto.utils): java.net.URI with escaped and unescaped parts and the same-document reference test.
package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

public class URI {
    private final java.net.URI uri;

    public URI(String uri) throws URIException {
        try {
            this.uri = new java.net.URI(uri);
        } catch (URISyntaxException e) {
            throw new URIException(e.getMessage(), e);
        }
    }

    /** Its caller (URIUtils.completeURI) catches nothing, so a malformed URI is reported unchecked. */
    public URI(String scheme, String authority, String path, String query, String fragment) {
        try {
            this.uri = new java.net.URI(scheme, authority, path, query, fragment);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getScheme() { return uri.getScheme(); }
    public String getAuthority() { return uri.getRawAuthority(); }
    public String getAuthorityUnescaped() { return uri.getAuthority(); }
    public String getPath() { return uri.getRawPath(); }
    public String getPathUnescaped() { return uri.getPath(); }
    public String getQuery() { return uri.getRawQuery(); }

    /** A same-document reference "#id". */
    public boolean isReference() {
        return uri.getScheme() == null && uri.getRawSchemeSpecificPart().isEmpty() && uri.getFragment() != null;
    }

    public boolean isEmpty() {
        return uri.toString().isEmpty();
    }

    public String getReference() {
        return uri.getFragment();
    }

    /** The URI with its escaped octets decoded. */
    public String toUnescapedString() {
        if (uri.isOpaque()) {
            return uri.getScheme() + ":" + uri.getSchemeSpecificPart() + (uri.getFragment() == null ? "" : "#" + uri.getFragment());
        }
        StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme()).append(':');
        }
        if (uri.getAuthority() != null) {
            sb.append("//").append(uri.getAuthority());
        }
        if (uri.getPath() != null) {
            sb.append(uri.getPath());
        }
        if (uri.getQuery() != null) {
            sb.append('?').append(uri.getQuery());
        }
        if (uri.getFragment() != null) {
            sb.append('#').append(uri.getFragment());
        }
        return sb.toString();
    }

    public String toString() {
        return uri.toString();
    }
}
