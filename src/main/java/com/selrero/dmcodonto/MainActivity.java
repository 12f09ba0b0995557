/*
 * Hosts one full-screen AdvancedWebView that shows bundled HTML assets. It starts on splash.html
 * and switches to start.html whenever the launching or a later intent carries a "link" extra. The
 * WebView client sends tel:, http: and data: URLs to other apps and loads every other URL in
 * place. The chrome client grants permission requests only to file-scheme origins. Page scripts
 * reach native code through a WebAppInterface registered as "Android", and lifecycle and activity
 * results are forwarded to the WebView.
 */
package com.selrero.dmcodonto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.delight.android.webview.AdvancedWebView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainActivity extends Activity implements AdvancedWebView.Listener {


    private static final String TAG = "MainActivity";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public String idUsuario;

    AdvancedWebView mywebview;


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "Iniciando");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        mywebview = this.findViewById(R.id.webView1);
        // Passes the activity both as the host and as the Listener whose callbacks are implemented
        // at the end of this class.
        mywebview.setListener(this, this);

		WebSettings webSettings = mywebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

		//lidar quando a página deveria abrir fora do webview ou ser baixada ao ser carregada
        mywebview.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never navigates on its own and the else branch
            // loads the URL explicitly. A URL starting "https:" does not match "http:", so it
            // stays in the WebView, while one starting "http:" opens in another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("tel:")){
                        Log.d(TAG, "link telefone");
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));

                    } else if (url.startsWith("http:")) {
                        Log.d(TAG, "link externo");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    } else if (url.startsWith("data:")) {
                        Log.d(TAG, "link com dado binario");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    }else{
                        Log.d(TAG, "Abrindo link normal "+url);
                        view.loadUrl(url);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "nenhum app abre o link "+url);
                }

                return true;
            }
        });


        mywebview.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only file-origin pages, such as the bundled assets, get every resource they ask
                // for; requests from any other origin are refused.
                if ("file".equals(request.getOrigin().getScheme())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        //habilitar comunicao entre javascript e java
        mywebview.addJavascriptInterface(new WebAppInterface(this, this), "Android");
        // If launch extras hold a link, the start.html load issued just below replaces this splash
        // page.
        mywebview.loadUrl("file:///android_asset/splash.html");

		Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	receberIntentExtras(extras);
        }

}




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is consumed; other keys and up events go to the
        // superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back walks the WebView history first, and closes the activity only from the
                    // first page.
                    if (mywebview.canGoBack()) {
                        mywebview.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        // The WebView is torn down before the activity's own destroy step.
        mywebview.onDestroy();
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so the WebView library can consume results of activities it started for the
        // page.
        mywebview.onActivityResult(requestCode, resultCode, intent);
    }


	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the launch one.
		setIntent(intent);
		receberIntentExtras(intent.getExtras());
	}

    /**
     * Se os extras do intent trouxerem um "link", carrega start.html repassando o link na URL.
     */
	void receberIntentExtras(Bundle bundle){
		if (bundle != null && bundle.containsKey("link")){
			//exemplo de link: #/tarefas/novoodrvdq
			String link = bundle.getString("link","");
            Log.d(TAG, "Chegou intent! link = "+link);

			mywebview.loadUrl("file:///android_asset/start.html?"+link);


		}
	}


    @Override
    public void onPageStarted(String url, Bitmap favicon){
    }

    @Override
    public void onPageFinished(String url){
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl){
        // Only page errors are logged; the other Listener callbacks are left empty.
        Log.d(TAG, "onPageError = "+description);
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
    }

    @Override
    public void onExternalPageRequest(String url){
    }

}
