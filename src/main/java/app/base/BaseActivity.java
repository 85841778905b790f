package app.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import app.account.SessionManager;
import app.account.UiHelper;
import app.config.ApiUrls;
import app.config.UserPrefs;
import app.error.UnknownException;
import app.data.constants.LocationConstants;
import app.ticket.dialog.ErrorDialogFragment;
import app.ticket.request.TicketDataManager;
import app.ticket.request2.ProductLoader;

import java.util.ArrayList;

import no.dalletro.location.services.LocationUpdateService;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Base of the app's screens: runs their requests, shows request errors, keeps the user session,
 * and hands location fixes on while {@link #locationEnabled} is set.
 */
public abstract class BaseActivity extends AppCompatActivity implements RequestManager.RequestListener {

    // Whether or not we are currently in the foreground
    private boolean active = false;

    protected TicketDataManager requestManager;
    protected ArrayList<Request> pendingRequests;
    protected UserPrefs userSession;
    protected boolean locationEnabled = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BaseActivity.this.onLocationChanged(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        requestManager = TicketDataManager.getInstance(this);
        userSession = new UserPrefs(this);
        if (savedInstanceState != null) {
            pendingRequests = savedInstanceState.getParcelableArrayList("savedStateRequestList");
        }
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<Request>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (locationEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (!pendingRequests.isEmpty()) {
            requestManager.removeRequestListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        active = false;
        outState.putParcelableArrayList("savedStateRequestList", pendingRequests);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Returns whether or not this activity is in the foreground.
     * @return Boolean, whether or not this activity is in the foreground
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_main_logout) {
            SessionManager.logoutAndRestart(this, new UserPrefs(this));
            return true;
        } else if (id == R.id.action_main_refresh_ticket_list) {
            downloadTickets();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A location fix while location is enabled: handed on to the LocationUpdateService.
     */
    protected void onLocationChanged(Location location) {
        Intent intent = new Intent(this, LocationUpdateService.class);
        intent.putExtra(LocationConstants.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    @Override
    public final void onRequestFinished(Request request, Bundle resultData) {
        onRequestResult(request, resultData);
    }

    @Override
    public final void onRequestConnectionError(Request request, int statusCode) {
        pendingRequests.remove(request);
        showConnectionError(request, statusCode);
    }

    @Override
    public final void onRequestDataError(Request request) {
        pendingRequests.remove(request);
        showDataError(request);
    }

    @Override
    public final void onRequestCustomError(Request request, Bundle resultData) {
        onRequestError(request, resultData);
    }

    public void onRequestResult(Request request, Bundle bundle) {
        pendingRequests.remove(request);
    }

    public void onRequestError(Request request, Bundle bundle) {
        pendingRequests.remove(request);
        showServerError(request, bundle);
    }

    /** A connection error, with the HTTP status when there was one. */
    public void showConnectionError(Request request, int statusCode) {
        UiHelper.dismissProgressDialog();
        ErrorDialogFragment.showError(this, requestManager, null, null, request, statusCode, false);
    }

    /** The answer could not be read. */
    public void showDataError(Request request) {
        showConnectionError(request, 0);
    }

    /** An error the server explained: its code and text are in the bundle. */
    public void showServerError(Request request, Bundle data) {
        UiHelper.dismissProgressDialog();
        ErrorDialogFragment.showError(this, requestManager, null, null, request, data, false);
    }

    /** Downloads the user's tickets for this device; the ticket lists reload when they arrive. */
    protected void downloadTickets() {
        try {
            ProductLoader.downloadTickets();
        } catch (UnknownException e) {
            // no key pair yet: the lists show what is stored
        }
    }

    public static Bundle extractExtras(Intent intent) {
        return intent == null ? null : intent.getExtras();
    }

    /** Screen transitions and action-bar modes are the theme's. */
    protected void setAnimationType(int animationType) {
    }

    protected void setActionBarMode(int actionBarMode) {
    }

    protected void setupViews() {
    }

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setHomeAsUpIcon(int drawableId, int color) {
        ActionBar actionBar = getSupportActionBar();
        Drawable icon = ContextCompat.getDrawable(this, drawableId);
        if (actionBar != null && icon != null) {
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void showProgress(boolean visible) {
        setProgressVisible(visible);
    }

    public void setProgressVisible(boolean visible) {
        UiHelper.dismissProgressDialog();
        if (visible) {
            UiHelper.showProgressDialogWithText(this, null, 0, null, getString(R.string.please_wait), false);
        }
    }

    public void setProgressIndeterminate(boolean indeterminate) {
    }

    /**
     * Tells the user that this version of the app is too old, and opens its page in the store.
     */
    public static class UpdateAppDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.dialog_error_title_application_error)
                    .setMessage(R.string.update_is_necessary)
                    .setPositiveButton(R.string.ok_caption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(ApiUrls.playStoreUrl + requireActivity().getPackageName())));
                            requireActivity().finish();
                        }
                    })
                    .create();
        }
    }
}
