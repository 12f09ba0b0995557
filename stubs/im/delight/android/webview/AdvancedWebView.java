/*
 * Stand-in for the library im.delight.android.webview.AdvancedWebView, which no registry here serves:
 * a small working replacement written from this app's calls, with only the members that it uses.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
        void onExternalPageRequest(String url);
    }

    private Listener mListener;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The activity argument is ignored here, whereas the library keeps a weak reference to it for
     * its file chooser.
     */
    public void setListener(Activity activity, Listener listener) {
        mListener = listener;
    }

    // page events go to the listener, then to the client that the app sets
    @Override
    public void setWebViewClient(final WebViewClient client) {
        // This wrapper forwards only these four callbacks. Page events call mListener before the
        // app's client, so setListener must come first or they throw.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mListener.onPageStarted(url, favicon);
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mListener.onPageFinished(url);
                client.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mListener.onPageError(errorCode, description, failingUrl);
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL goes straight to the app's client here, so onExternalPageRequest is
                // never called.
                return client.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void onDestroy() {
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // this replacement opens no file chooser, so no result is waiting here
    }

    /**
     * This returns false when there is no DownloadManager, or when the request is rejected for a
     * bad URL.
     */
    public static boolean handleDownload(Context context, String url, String fileName) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return false;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(request);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
