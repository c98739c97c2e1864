// Device stand-in for androidx.webkit's WebViewFeature (not served for the JVM): the WebView of
// this stand-in device supports WEB_MESSAGE_LISTENER and nothing else.
package androidx.webkit;

public final class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

  private WebViewFeature() {}

  public static boolean isFeatureSupported(String feature) {
    // Unlike androidx.webkit, this never queries the installed WebView.
    return WEB_MESSAGE_LISTENER.equals(feature);
  }
}
