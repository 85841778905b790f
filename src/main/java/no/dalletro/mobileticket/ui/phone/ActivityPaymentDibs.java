/*
 * Runs a card registration page in a WebView and returns a result code to the calling activity.
 * onCreate loads the stored user, enables JavaScript, exposes JavascriptBridge as window.HTMLOUT,
 * and starts a TicketLoader GET on the card query URL with the saved credentials. On status 200
 * the loader's redirect URL is POSTed into the WebView; other statuses finish at once with a
 * mapped result code. When a page whose URL contains api/card/callback finishes loading, injected
 * JavaScript passes its first pre block to the bridge, which finishes with the code derived from
 * that text. callbackPageLoaded is shared by the WebViewClient and the bridge so the result is
 * taken only from a finished callback page.
 */
package no.dalletro.mobileticket.ui.phone;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.config.ApiUrls;
import app.config.AppConfig;
import app.config.ResponseCodes;
import app.config.UserPrefs;
import app.loader.TicketLoader;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.flybuss.tide.R;

public class ActivityPaymentDibs extends BaseActivity implements LoaderManager.LoaderCallbacks<TicketLoader.Result> {
    /**
     * Static and never changed here, so every postForm clears the WebView cache first.
     */
    private static boolean clearCacheEnabled = true;

    private View loadingSpinner;
    private WebView webView;
    /**
     * Volatile because the bridge method runs on the WebView's JavaScript thread while the
     * WebViewClient sets the flag on the UI thread.
     */
    private volatile boolean callbackPageLoaded = false;

    User user;
    ActionBar actionBar;

    /**
     * The callback page text, or loader status JSON, is turned into the activity result by
     * ResponseCodes.toResultCode.
     */
    public void finishWithResult(String jsonResponse) {
        setResult(ResponseCodes.toResultCode(jsonResponse));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @SuppressLint({"ResourceAsColor", "JavascriptInterface"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = new UserPrefs(this).getUser();

        if (user == null) {
            Toast.makeText(this, R.string.could_not_find_user_please_log_off_and_on_tof_fix, Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.layout_activity_pay_ex);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int icon = R.drawable.ic_add_card;
        setHomeAsUpIcon(icon, getResources().getColor(R.color.white));

        loadingSpinner = findViewById(R.id.loading_spinner);

        webView = (WebView) findViewById(R.id.webView_payex);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name HTMLOUT must match the window.HTMLOUT call injected in onPageFinished.
        webView.addJavascriptInterface(new JavascriptBridge(), "HTMLOUT");

        webView.setWebViewClient(webViewClient);


        // Loader id 1 is the only id onCreateLoader accepts.
        startLoader(ApiUrls.cardQueryUrl, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    /**
     * The flag check and reset let only the first call after a callback page finishes produce a
     * result; later calls return early.
     */
    private final class JavascriptBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            if (!callbackPageLoaded) {
                return;
            }
            callbackPageLoaded = false;
            finishWithResult(html);
        }
    }

    /**
     * The stored username and password go into a params bundle, nested with the URI under the keys
     * onCreateLoader looks up. restartLoader replaces an existing loader's arguments; initLoader
     * creates the loader.
     */
    private void startLoader(String url, int loaderId) {
        Uri uri = Uri.parse(url);

        UserPrefs session = new UserPrefs(this);

        Bundle params = new Bundle();
        params.putString("no.dalletro.mobileticket.extras.userName", session.getUsername());
        params.putString("no.dalletro.mobileticket.extras.userPwd", session.getPassword());

        Bundle extras = new Bundle();
        extras.putParcelable("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_URI", uri);
        extras.putParcelable("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_PARAMS", params);

    	Loader<TicketLoader.Result> loader = getSupportLoaderManager().getLoader(loaderId);

        if (loader != null) {
            getSupportLoaderManager().restartLoader(1, extras, this);
        } else {
            getSupportLoaderManager().initLoader(1, extras, this);
        }
    }

    @Override
    public Loader<TicketLoader.Result> onCreateLoader(int loaderId, Bundle args) {

        // Returns null for any other id, or when either argument key is missing.
        if (loaderId != 1) return null;

        if (args != null && args.containsKey("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_URI") && args.containsKey("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_PARAMS")) {
            Uri uri = args.getParcelable("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_URI");
            Bundle params = args.getParcelable("no.dalletro.mobileticket.loader.RESTLOADER_ARGS_PARAMS");

            return new TicketLoader(this, TicketLoader.HttpMethod.GET, uri, params);

        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<TicketLoader.Result> loader, TicketLoader.Result loaderResult) {
    	int statusCode = loaderResult.getCode();
    	String html = loaderResult.getExtra();
    	String url = loaderResult.getRedirectUrl();
    	String jsonData = loaderResult.getStatus();

        switch (statusCode) {
            case 200:
                // useBody is false, so the loader's HTML is not sent; the WebView POSTs an empty
                // body to the redirect URL.
                postForm(html, url, false);
                break;
            case 202:
            default:
			case 405:
            case 400:
                // 202 maps the loader's status JSON through ResponseCodes; 405 gives 20485; 400
                // and any other code give 20486.
                setResult(statusCode != 202 ? statusCode != 405 ? 20486 : 20485 : ResponseCodes.toResultCode(jsonData));
                finish();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<TicketLoader.Result> loader) {
    }

    /**
     * Runs on the WebView's own thread through post. It sets HTTP auth credentials for the
     * configured base URL before posting. With useBody true, the html string's bytes are sent as
     * the POST body.
     */
    public void postForm(final String html, final String formAction, boolean useBody) {

        webView.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                if (clearCacheEnabled) {
                    webView.clearCache(true);
                }

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setHttpAuthUsernamePassword(AppConfig.Settings.getBaseUrl(), "flybussen", user.username, user.password);
                if(!useBody){
                    webView.postUrl(formAction, null);
                }else {
                    webView.postUrl(formAction, html.getBytes());
                }
            }
        });
    }

    /**
     * Pages are hidden with the spinner shown while they load and are shown only when finished,
     * except the callback page, which stays hidden while its result is read.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (url.contains("api/card/callback")) {

                // The callback page carries the result in its <pre> block; hand it to the bridge
                callbackPageLoaded = true;
                webView.setVisibility(View.GONE);
                webView.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('pre')[0].innerHTML);");
            } else {
                loadingSpinner.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            callbackPageLoaded = false;

            loadingSpinner.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        // Any load error ends the flow with 20486, the same code onLoadFinished uses for a failed
        // request.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            setResult(20486);
            finish();
        }
    };
}
