/*
 * Drives MainActivity under Robolectric and checks what its WebView, its WebViewClient and
 * WebChromeClient, and the JavaScript object registered as "Android" do. Every test first calls
 * start, which runs the activity through setup and fills the shared fields. Robolectric shadows
 * then report loaded URLs, started intents, toasts, dialogs, download requests and log lines. The
 * file tests read the results back from the public Documents folder.
 */
package com.selrero.dmcodonto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These fields are set only by start, so every test calls it before anything else.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The bridge is fetched from the shadow so that tests call its methods directly, as page
     * script would.
     */
    private WebAppInterface android;

    /**
     * setup() runs create, start and resume. A null intent gives an activity with no extras, which
     * is the plain-launch case.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        android = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * This pops the queue of started intents, so each call returns the next one. Null means
     * nothing more was launched, and the tests use that to prove a call started no activity.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * This resolves against Robolectric's simulated external storage, where the bridge is expected
     * to write.
     */
    private File documento(String nome) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), nome);
    }

    @Test
    public void startLoadsSplashWithBridge() throws Exception {
        start(null);
        assertEquals("file:///android_asset/splash.html", lastUrl());
        // open throws if the asset is absent, so this proves the loaded page is packaged.
        activity.getAssets().open("splash.html").close();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getDatabaseEnabled() && settings.getAllowFileAccess());
        // File access is on for the app's own assets, but pages loaded from file URLs may not
        // reach other files or origins.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(android != null);
    }

    @Test
    public void deepLinkLoadsStartPage() throws Exception {
        start(new Intent().putExtra("link", "#/tarefas/novoodrvdq"));
        // The "link" extra is appended after "?" to start.html, so the page's hash route gets it.
        assertEquals("file:///android_asset/start.html?#/tarefas/novoodrvdq", lastUrl());
        activity.getAssets().open("start.html").close();
        controller.newIntent(new Intent().putExtra("link", "#/agenda"));
        assertEquals("file:///android_asset/start.html?#/agenda", lastUrl());
        // An intent without "link" loads nothing new, so the last URL is still the agenda one.
        controller.newIntent(new Intent().putExtra("outro", "x"));
        assertEquals("file:///android_asset/start.html?#/agenda", lastUrl());
    }

    @Test
    public void linksAreRoutedByScheme() {
        start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
        for (String url : new String[] {"http://127.0.0.1/a", "data:text/plain,oi"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // https stays inside the WebView: nothing is started and the URL is loaded in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/b"));
        assertNull(nextStarted());
        assertEquals("https://127.0.0.1/b", lastUrl());
        // The app's own asset URL is claimed as handled but opens no other activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/start.html?#/volta=http://127.0.0.1/"));
        assertNull(nextStarted());
        // With this set, Robolectric throws when no activity resolves an intent. The data URL must
        // still return true, so the client has to survive a missing handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "data:text/plain,oi"));
    }

    @Test
    public void backKeyGoesBackOrCloses() {
        start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // When there is history, the back key is consumed by one goBack and the activity stays
        // open. Without history, the same key finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRequestsAreGrantedToAppPagesOnly() {
        start(null);
        final String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // These are single-slot arrays so the anonymous request can record its outcome from inside
        // its methods.
        final String[][] granted = new String[1][];
        final boolean[] denied = new boolean[1];
        for (final String origin : new String[] {"file://", "https://127.0.0.1/"}) {
            boolean appPage = origin.startsWith("file:");
            // The slots are reset for each origin so one case's result cannot satisfy the next.
            granted[0] = null;
            denied[0] = false;
            shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted[0] = resources; }
                public void deny() { denied[0] = true; }
            });
            assertArrayEquals(appPage ? asked : null, granted[0]);
            assertEquals(!appPage, denied[0]);
        }
    }

    @Test
    public void pageEventsReachActivityAndErrorIsLogged() {
        start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The view holds the wrapping client, so these calls reach the listener as well as the
        // app's client. Only the error has a checked result.
        client.onPageStarted(webView, "file:///android_asset/splash.html", null);
        client.onPageFinished(webView, "file:///android_asset/splash.html");
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "sem rede", "http://127.0.0.1/");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // The line must be logged under tag MainActivity with the description in it.
            logged |= item.msg.equals("onPageError = sem rede");
        }
        assertTrue(logged);
    }

    @Test
    public void destroyIsHandedToWebView() {
        start(null);
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void bridgeShowsMessagesAndCloses() {
        start(null);
        android.showToast("Salvo");
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        android.alert("Aviso", "Sem conexao");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(dialog).getTitle().toString());
        assertEquals("Sem conexao", shadowOf(dialog).getMessage().toString());
        // The alert offers a single positive button labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        android.sair();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeTellsNameVersionAndApiLevel() {
        start(null);
        assertEquals(activity.getString(R.string.app_name), android.getNomeString());
        assertEquals("1.0", android.getVersaoString());
        // This is false at the SDK level Robolectric runs this test with.
        assertFalse(android.kitkatOrOlder());
    }

    @Test
    public void downloadGoesToDownloadManagerOrAlerts() {
        start(null);
        android.downloadArquivo("http://127.0.0.1:8080/receita.pdf", "receita.pdf");
        ShadowDownloadManager manager =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        // An http URL becomes exactly one queued request with the same URI.
        assertEquals(Uri.parse("http://127.0.0.1:8080/receita.pdf"), shadowOf(manager.getRequest(0)).getUri());
        // DownloadManager.Request accepts only http and https, so an ftp URL adds no request and
        // the bridge shows this alert.
        android.downloadArquivo("ftp://127.0.0.1/receita.pdf", "receita.pdf");
        assertEquals(1, manager.getRequestCount());
        assertEquals("Erro ao iniciar o gerenciador de downloads do sistema",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void saveWritesIntoDocumentsAndOpensFile() throws Exception {
        start(null);
        // The written file must hold exactly the bytes of "oi". After that, a VIEW intent opens it
        // with the given MIME type.
        android.salvarArquivo("b2k=", "ficha.txt", "text/plain");
        assertArrayEquals("oi".getBytes(), Files.toByteArray(documento("ficha.txt")));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(documento("ficha.txt")), view.getData());
        assertEquals("text/plain", view.getType());
        // A name that climbs out of Documents is refused: no file is written there and no activity
        // is started.
        android.salvarArquivo("b2k=", "../fora.txt", "text/plain");
        assertFalse(documento("../fora.txt").exists());
        assertNull(nextStarted());
    }

    @Test
    public void shareWritesFileAndOffersChooser() throws Exception {
        start(null);
        // The file is written as in the save case, then offered through a chooser titled
        // Compartilhar. The chooser wraps a SEND intent whose stream is the file's Uri.
        android.compartilharArquivo("b2k=", "ficha.txt", "text/plain");
        assertArrayEquals("oi".getBytes(), Files.toByteArray(documento("ficha.txt")));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(documento("ficha.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // As with saving, a name that climbs out of Documents writes nothing and starts nothing.
        android.compartilharArquivo("b2k=", "../fora.txt", "text/plain");
        assertFalse(documento("../fora.txt").exists());
        assertNull(nextStarted());
    }
}
