/*
 * Shows a web page in a WebView, taken from the targetUrl extra or the map URL from ApiUrls.
 * JavaScript is enabled only when the URL matches TRUSTED_SOURCES. URLs ending in /map also get
 * geolocation, a console-logging chrome client and a header telling the page not to geolocate by
 * itself. centerOnGeolocation is called from onCreate, the permission flow and onPageFinished; it
 * runs its script once, when the page has loaded, permission is granted and location is on. From
 * Android M on, permission is asked one at a time through requestLocationPermission and
 * onRequestPermissionsResult.
 */
package no.dalletro.mobileticket.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.ApiUrls;
import app.ticket.dialog.GeneralDialogFragment;
import no.dalletro.mobileticket.flybuss.tide.R;

public class ActivityWebView extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, GeneralDialogFragment.OnGeneralDialogOkListener, GeneralDialogFragment.OnGeneralDialogCancelListener {
    private static final String TAG = ActivityWebView.class.getSimpleName();
    /**
     * Matches http or https, one of the listed hosts, then a slash and anything after it; a bare
     * scheme and host without a path does not match.
     */
    private static final String TRUSTED_SOURCES = "^https?://(app-north\\.coachline\\.example|app-south\\.coachline\\.example|www\\.coachline\\.example|staging\\.ticketvendor\\.example)/.*";
    private GeneralDialogFragment permissionDialog = null;
    private WebView webView = null;
    private WebViewClient webViewClient = null;
    /**
     * Together with pageFinished and geolocationCentered, these are the gates checked by
     * centerOnGeolocation.
     */
    private boolean locationPermissionGranted = false;
    private boolean pageFinished = false;
    private boolean geolocationCentered = false;

    /**
     * Takes the text after the last dot, so android.permission.ACCESS_FINE_LOCATION gives
     * ACCESS_FINE_LOCATION, and looks up a string resource named reason_ followed by it. That
     * resource must exist for getString to succeed.
     */
    protected String getReasonText(String permission) {
        Pattern re = Pattern.compile("([^.]+)$");
        Matcher matcher = re.matcher(permission);
        if (matcher.find()) {
            return getString(getResources().getIdentifier("reason_" + matcher.group(), "string", getPackageName()));
        } else {
            return permission;
        }
    }

    /**
     * Same lookup as getReasonText, with the title_ prefix.
     */
    protected String getTitleText(String permission) {
        Pattern re = Pattern.compile("([^.]+)$");
        Matcher matcher = re.matcher(permission);
        if (matcher.find()) {
            return getString(getResources().getIdentifier("title_" + matcher.group(), "string", getPackageName()));
        } else {
            return permission;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> headers = new HashMap<String, String>();
        String targetUrl = null;
        boolean isTrustedSource = false;

        Intent i = getIntent();
        if(null != i) {
            //pick out the target url and title, if present, from intent
            if (i.hasExtra("targetUrl")) {
                targetUrl = i.getStringExtra("targetUrl");
            }
            // requestWindowFeature must come before setContentView, which this branch does;
            // without a title, the action bar is hidden as well.
            if (i.hasExtra("title")) {
                setTitle(i.getStringExtra("title"));
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                final ActionBar ab = getSupportActionBar();
                if(null != ab) {
                    ab.hide();
                }            }
        }
        if(null == targetUrl) {
            // or fall back to the map url if there was no targetUrl in intent
            targetUrl = ApiUrls.mapUrl;
        }

        // Make sure we only run trusted javascript, and also only add geolocation etc. if needed.
        isTrustedSource = targetUrl.matches(TRUSTED_SOURCES);

        setContentView(R.layout.activity_web_view);

        // Set client:
        this.webViewClient = new PageLoadClient();
        this.webView = findViewById(R.id.activity_webview_webview);
        this.webView.setWebViewClient(this.webViewClient);

        if (this.webView.getSettings() != null) {
            // Javascript only for trusted sources
            this.webView.getSettings().setJavaScriptEnabled(isTrustedSource);
            // Only paths ending exactly in /map or /map/ get geolocation; a trailing query string
            // would not match.
            if (targetUrl.endsWith("/map") || targetUrl.endsWith("/map/")) {
                // Geolocation:
                this.webView.getSettings().setGeolocationEnabled(true);
                this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                this.webView.getSettings().setGeolocationDatabasePath(this.getFilesDir().getPath());
                this.webView.setWebChromeClient(new ConsoleChromeClient());
                // Tell the javascript in the mapview that it should not geolocate by default.
                headers.put("X-Map-Options", "no-auto-geolocate");
            }
        }
        // The headers map is empty unless the map branch above filled it.
        this.webView.loadUrl(targetUrl, headers);
        // Remove debugging before go live:
        WebView.setWebContentsDebuggingEnabled(false);

        // Below Android M, location permission is granted at install, so the flag is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        } else {
            locationPermissionGranted = true;
            centerOnGeolocation();
        }
    }

    public void onCloseButtonClicked(View view) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 8601 is the request code used by requestLocationPermission. Mismatched arrays or any
        // denial stop the flow; when all are granted, the method runs again to check the next
        // permission or finish.
        if(requestCode == 8601) {
            if(permissions.length != grantResults.length) {
                return;
            }
            for(int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            requestLocationPermission();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected boolean isLocationEnabled() {
        // On Android P and later the LocationManager answers; older versions read the
        // LOCATION_MODE setting, where a missing value defaults to 0 and 0 means off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        	return locationManager.isLocationEnabled();
        } else {
	        int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
	        return (0 != locationMode);
        }
    }

    protected void centerOnGeolocation() {
        // The flag is set before the script runs, so the centring happens at most once.
        if(this.pageFinished && locationPermissionGranted && (! geolocationCentered) && isLocationEnabled()) {
            geolocationCentered = true;
            // Calls the page's providerCall function; whatever it returns is ignored.
            this.webView.evaluateJavascript("providerCall('centerOnGeolocation');", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // We don't do anything with the returned value
                }
            });
        }
    }

    protected void requestLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No need to ask for permissions prior to Android M, it is done in AndroidManifest.
            return;
        }
        // Fine location is checked before coarse, and only the first missing permission is handled
        // on each pass.
        final String[] permissionList = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        for (String permission : permissionList) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the explanation dialog is shown and the flow stops
                // there.
                if (shouldShowRequestPermissionRationale(permission)) {
                    String message = getString(R.string.activity_initialize_permission_explanation_dialog_message)
                            + getTitleText(permission) + ": " + getReasonText(permission);
                    permissionDialog = GeneralDialogFragment.newInstance(
                            getString(R.string.activity_initialize_permission_explanation_dialog_title),
                            message,
                            false);
                    permissionDialog.show(getSupportFragmentManager(), "permission-explanation");
                    return;
                }
                // Asks for a single permission; the answer comes back in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{permission}, 8601);
                return;
            }
        }
        // Reached only when both permissions are granted.
        locationPermissionGranted = true;
        centerOnGeolocation();
    }

    private class ConsoleChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only errors and warnings are logged; returning true marks every message as handled.
            switch(consoleMessage.messageLevel()) {
                case ERROR:
                    Log.e(TAG, consoleMessage.message());
                    break;
                case WARNING:
                    Log.w(TAG, consoleMessage.message());
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The origin comes without a path, so a slash is appended before matching
            // TRUSTED_SOURCES; retain is false, so the choice is not remembered.
            callback.invoke(origin, (origin + "/").matches(TRUSTED_SOURCES), false);
        }
    }

    @Override
    public void onOk() {
    }

    @Override
    public void onCancel() {
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Sets the flag and then tries centring, because permission may already have been
            // granted before the page finished loading.
            ActivityWebView.this.pageFinished = true;
            centerOnGeolocation();
        }
    }

}
