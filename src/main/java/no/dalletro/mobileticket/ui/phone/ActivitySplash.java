/*
 * Splash screen that loads products, then the bus lines of each product, then checks that a public
 * key is available, before moving on. Web service results arrive as EventBus events on the main
 * thread. Each success handler updates its flag and calls advanceInit, which starts the next
 * unfinished step; onResume calls it too. Once the key check passes, either at once or through
 * SecurityTimer polling, completeInit marks security as initialised and, if the activity has
 * resumed, startNextScreen picks the next activity. If reading the key throws, showSecurityError
 * kills the process.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.config.UserPrefs;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DbMappers;
import app.data.mapping.ToastUtil;
import app.ticket.dialog.DialogMarker;
import app.ui.args.DialogArgs;
import app.ui.args.EventArgs;
import app.ui.args.ModelHolder;
import app.ui.args.PaymentArgs;
import app.ui.args.ScreenArgs;
import app.ticket.request2.ProductLoader;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivitySplash extends BaseActivity implements DialogMarker {
    private Context context;
    private SecurityTimer securityTimer;
    private UserPrefs userSession;

    private boolean linesReady = false;
    private boolean productsReady = false;
    private boolean resumed;

    /**
     * Product ids whose line lists are still awaited, mapped to their topology names; empty means
     * every line request has answered.
     */
    private SparseArray<String> topologyNames = new SparseArray<>();

    private ActionBar actionBar;

    /**
     * Polls the key check on each tick; the first success sets done and completes init. onFinish,
     * after 20 seconds, makes one last check and shows the security error if it still fails. done
     * stops both paths from completing twice.
     */
    private class SecurityTimer extends CountDownTimer {
        private boolean done = false;

        SecurityTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            if (done) return;

            if (isSecurityValid()) {
                completeInit();
            } else {
                showSecurityError();
            }
            cancel();
        }

        public void onTick(long millisUntilFinished) {
            actionBar.setSubtitle(R.string.init_security);
            if (isSecurityValid() && !done) {
                done = true;
                actionBar.setSubtitle(R.string.ready);
                completeInit();
                cancel();
            }
        }
    }

    /**
     * Debug builds go straight to ActivityMain. Otherwise users without credentials, or who chose
     * not to be remembered, get ActivityStart, and the rest go to ActivityMain. Finishing keeps
     * the splash out of the back stack.
     */
    private void startNextScreen() {
        if (AppConfig.debugEnabled) {
            ToastUtil.showToast(context, "DEVELOPER MODE", "Turn off in AppConfig", ContextCompat.getDrawable(context, R.drawable.ic_warning));
            startActivity(new Intent(context, ActivityMain.class));
            finish();
        } else {
            if (!userSession.hasCredentials()) {
                startActivity(new Intent(context, ActivityStart.class));
            } else {
                if (!userSession.shouldRemember()) {
                    startActivity(new Intent(context, ActivityStart.class));
                } else {
					Intent intent = new Intent(context, ActivityMain.class);
					intent.putExtra("activity_name", ActivityStart.class.getSimpleName());
					startActivity(intent);
                }
            }
            finish();
        }
    }

    /**
     * Clears the initialised flag, so the next launch runs KeyInitTask again in onCreate, then
     * ends the whole process.
     */
    private void showSecurityError() {
        if (securityTimer != null) {
            securityTimer.cancel();
        }
        userSession.setSecurityInitialized(false);
        ToastUtil.showToast(this, getString(R.string.dialog_error_title_application_error), getString(R.string.dialog_error_application_security_error_message), null);
        Process.killProcess(Process.myPid());
    }

    /**
     * If the refresh call throws, the subtitle is cleared and productsReady stays false. A
     * ScreenArgs event to onProductListWebserviceFinished is what moves init forward.
     */
    private void loadProducts() {
        actionBar.setSubtitle(R.string.loading_products);
        try {
            ProductLoader.refreshProducts();
        } catch (Exception e) {
            actionBar.setSubtitle("");
        }
    }

    /**
     * Reading the key can throw; any of the three listed exceptions ends the process through
     * showSecurityError. A null key means the key is not ready yet.
     */
    private boolean isSecurityValid() {
        String key = null;
        try {
            key = CryptoUtil.getPublicKeyPem(this);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException ignored) {
            showSecurityError();
        }
        return key != null;
    }

    // Products first, then lines, then the security key check
    private void advanceInit() {
        if (!productsReady) {
            loadProducts();
        } else if (!linesReady) {
            // Bus stops load only when no line requests are pending, so repeated calls such as
            // onResume don't send them twice.
            if (topologyNames.size() < 1) {
                loadBusStops();
            }
        } else if (!isSecurityValid()) {
            actionBar.setSubtitle(getString(R.string.initializing));

            // Checks every 1000 ms for up to 20000 ms, about 20 polls.
            securityTimer = new SecurityTimer(20000, 1000);
            securityTimer.start();
        } else {
            completeInit();
        }
    }

    /**
     * If the activity has not resumed yet, no screen is started. The later onResume runs
     * advanceInit, which reaches this method again because every flag is then set.
     */
    private void completeInit() {
        userSession.setSecurityInitialized(true);

        if (securityTimer != null) {
            securityTimer.cancel();
        }

        if (resumed) {
            startNextScreen();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus bus = EventBus.getDefault();
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        FirebaseCrashlytics.getInstance().log("App start");

        setContentView(R.layout.activity_welcome_screen);
        actionBar = getSupportActionBar();

        AVLoadingIndicatorView progressBar = (AVLoadingIndicatorView) findViewById(R.id.avi);
        progressBar.show();

        userSession = new UserPrefs(context);
        // Key generation runs only until a check succeeds and setSecurityInitialized(true) is
        // stored.
        if (!userSession.isSecurityInitialized()) {
            new CryptoUtil.KeyInitTask(context).execute();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    /**
     * Only clears the flag; advanceInit is not called, so init waits for another event or
     * onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLineListWebserviceFailed(DialogArgs result) {
        linesReady = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLineListWebserviceFinished(ModelHolder result) {

        String receivedId = result.model.getString("product_id");
        String receivedName = result.model.getString("product_topology_name");

        // Example: with products 3 and 5 pending, an event for 3 leaves one entry and linesReady
        // false; the event for 5 empties the map, so advanceInit moves on to the key check.
        if (receivedId != null && receivedName != null) {
            int id = Integer.parseInt(receivedId);

            topologyNames.remove(id);
            linesReady = topologyNames.size() < 1;

            advanceInit();
        }
    }

    public void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductListWebserviceFailed(EventArgs result) {
        productsReady = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductListWebserviceFinished(ScreenArgs result) {
        productsReady = true;
        advanceInit();
    }

    public void onResume() {
        super.onResume();
        resumed = true;
        advanceInit();
    }

    /**
     * Shows the update dialog whenever a PaymentArgs event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNeeded(PaymentArgs result) {
        BaseActivity.UpdateAppDialog updateDialog = new BaseActivity.UpdateAppDialog();
        updateDialog.show(getSupportFragmentManager(), "updateApplication");
    }

    /**
     * Reads product id and topology name from columns 0 and 1 into topologyNames, then requests
     * the lines of each one. With no products the map is empty, lines count as ready, and
     * advanceInit runs at once. A failing request stops the rest without an error.
     */
    public void loadBusStops() {
        actionBar.setSubtitle(R.string.loading_busstops);

        Cursor products = getContentResolver().query(MobileTicketContract.ProductTable.PRODUCT_URI, DbMappers.ProductMapper.TYPE_PROJECTION, null, null, null);

        if (products == null) return;

        products.moveToFirst();

        topologyNames.clear();
        while (!products.isAfterLast()) {
            String id = products.getString(0);
            String name = products.getString(1);

            topologyNames.put(Integer.parseInt(id), name);
            products.moveToNext();
        }

        products.close();
        linesReady = topologyNames.size() < 1;
        if (linesReady) advanceInit();

        try {
            for (int i = 0; i < topologyNames.size(); i++) {
                ProductLoader.requestLines(String.valueOf(topologyNames.keyAt(i)), topologyNames.valueAt(i));
            }
        } catch (Exception ignored) {
        }
    }
}
