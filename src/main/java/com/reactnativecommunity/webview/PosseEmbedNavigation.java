/*
 * Builds a gate for top-frame navigation from a source URL and its request headers, then answers
 * each candidate URL through allows. fromSource returns null when no owner header is present.
 * Otherwise it returns a gate whose entry is set only when the owner value and the source URL pass
 * every check, and left null so that nothing is allowed when they don't.
 */
package com.reactnativecommunity.webview;

import java.net.URI;
import java.util.Map;

// Limits top-frame navigation to the loopback embed entry page of a source
// that was loaded with an embed owner header.
public final class PosseEmbedNavigation {
    /**
     * Canonical entry URL, or null when fromSource rejected the source, in which case allows
     * refuses every URL.
     */
    private final String entry;

    private PosseEmbedNavigation(String entry) {
        this.entry = entry;
    }

    public static PosseEmbedNavigation fromSource(String source, Map<String, String> headers) {
        String owner = null;
        if (headers != null) {
            // Header names are compared case-insensitively, so if several spellings are present
            // the last one iterated wins.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("x-posse-embed-owner".equalsIgnoreCase(header.getKey())) {
                    owner = header.getValue();
                }
            }
        }
        if (owner == null) {
            return null;
        }
        String entry = null;
        try {
            URI location = new URI(source);
            if (owner.matches("[a-f0-9]{64}")
                    && "http".equals(location.getScheme())
                    && "127.0.0.1".equals(location.getHost())
                    && location.getPort() > 0
                    && location.getPort() <= 65535
                    && location.getRawUserInfo() == null
                    && location.getRawFragment() == null
                    && "/index.html".equals(location.getRawPath())) {
                entry = "http://127.0.0.1:" + location.getPort() + "/index.html";
            }
        } catch (Exception exception) {
            entry = null;
        }
        return new PosseEmbedNavigation(entry);
    }

    public boolean allows(String url) {
        // Requiring "?" after the prefix refuses look-alikes such as ".../index.html.x" or
        // ".../index.htmlx".
        if (entry == null || url == null || !(url.equals(entry) || url.startsWith(entry + "?"))) {
            return false;
        }
        for (int index = 0; index < url.length(); index++) {
            char value = url.charAt(index);
            if (value <= 0x20 || value == 0x7f || value == '\\') {
                return false;
            }
        }
        try {
            // A second parse catches fragments, user info or a different path that the string
            // prefix test alone would let through.
            URI location = new URI(url);
            return location.getRawFragment() == null
                    && location.getRawUserInfo() == null
                    && "/index.html".equals(location.getRawPath());
        } catch (Exception exception) {
            return false;
        }
    }
}
