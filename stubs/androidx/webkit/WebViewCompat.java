/*
 * Stand-in for androidx.webkit, which no registry here serves: only the members MainActivity
 * calls. addWebMessageListener gives the page the named object through the WebView's own
 * addJavascriptInterface; its postMessage hands the message, the posting frame's origin and the
 * main-frame flag to the listener, for the allowed origins only. There is no engine to run a
 * document-start script in, so addDocumentStartJavaScript does nothing.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    /** The object a page finds under the listener's name. */
    public static final class MessageChannel {
        private final WebView view;
        private final Set<String> allowedOrigins;
        private final WebMessageListener listener;

        MessageChannel(WebView view, Set<String> allowedOrigins, WebMessageListener listener) {
            this.view = view;
            this.allowedOrigins = allowedOrigins;
            this.listener = listener;
        }

        /** A post from the main frame, whose page is the WebView's current URL. */
        @JavascriptInterface
        public void postMessage(String data) {postMessage(data, view.getUrl(), true);}

        /** A post from the frame showing frameUrl, as the engine would pass it on. */
        public void postMessage(String data, String frameUrl, boolean isMainFrame) {
            Uri url = Uri.parse(frameUrl);
            Uri origin = Uri.parse(url.getScheme() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()));
            if (allowedOrigins.contains(origin.toString())) listener.onPostMessage(view, new WebMessageCompat(data), origin, isMainFrame, null);
        }
    }

    public static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        view.addJavascriptInterface(new MessageChannel(view, allowedOriginRules, listener), jsObjectName);
    }

    public static void addDocumentStartJavaScript(WebView view, String script, Set<String> allowedOriginRules) {}
}
