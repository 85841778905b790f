/*
 * Inflates the profile settings layout and hides the discount code and eurobonus containers when
 * AppConfig disables those features. A click only checks connectivity and finishes the hosting
 * activity when offline. getUsername reads the stored username through UserPrefs built on the
 * application context, so it needs no fragment instance.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.BaseRequestFragment;
import app.config.AppConfig;
import app.config.UserPrefs;
import app.data.mapping.NetworkUtil;
import app.data.mapping.ToastUtil;
import no.dalletro.application.RRApp;
import no.dalletro.mobileticket.flybuss.tide.R;

public final class ProfileSettingsFragment extends BaseRequestFragment implements View.OnClickListener {

    /**
     * The logged-in user's name (e-mail).
     */
    public static String getUsername() {
        // Built on the application context, so the call works without an attached fragment.
        return new UserPrefs(RRApp.getAppContext()).getUsername();
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Offline, a toast is shown and the activity is finished; online, the click does nothing
        // further.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil.showToast(activity, getString(R.string.header_title_error), getString(R.string.connection_failed), null);
            activity.finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View profileSettingsView = inflater.inflate(R.layout.fragment_userprofile_other, container, false);

        LinearLayout discountCodeContainer = (LinearLayout) profileSettingsView.findViewById(R.id.LinearLayout_DiscountCode);
        LinearLayout eurobonusContainer = (LinearLayout) profileSettingsView.findViewById(R.id.LinearLayout_EurobonusCode);

        // Containers are only hidden here; when enabled, they keep the visibility set in the
        // layout.
        if (!AppConfig.Settings.isDiscountCodeEnabled()) {
            discountCodeContainer.setVisibility(View.GONE);
        }

        if (!AppConfig.Settings.isEurobonusEnabled()) {
            eurobonusContainer.setVisibility(View.GONE);
        }



        return profileSettingsView;
    }

}
