/*
 * Base fragment that connects the shared ticket request manager's callbacks to the hosting
 * activity's error displays, and keeps a list of requests across recreation. onCreate gets the
 * manager and rebuilds the list from saved state, which onSaveInstanceState writes under the same
 * key. Finished requests pass through onRequestResult into the empty onNetworkResponse hook, and
 * custom errors pass through onRequestError to the activity. Every error display casts the host to
 * BaseActivity, so subclasses must be hosted by one.
 */
package app.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.data.mapping.NetworkUtil;
import app.data.mapping.ToastUtil;
import app.ticket.request.TicketDataManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;

import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Fragment base containing request managing methods
 */
public abstract class BaseRequestFragment extends Fragment implements RequestManager.RequestListener {

    protected ArrayList<Request> savedRequests;
    protected TicketDataManager requestManager;
    // Whether or not to show an error when offline
    public boolean showErrorWhenOffline = false;

    /**
     * Connection failures reach the host only while it exists and is not finishing, so a callback
     * that arrives after the screen closes does nothing.
     */
    @Override
    public void onRequestConnectionError(Request request, int resultCode) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).showConnectionError(request, resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestManager = TicketDataManager.getInstance(getActivity());

        // The key must match the one used in onSaveInstanceState; without a saved state the list
        // starts empty.
        if (savedInstanceState != null) {
            // We have a non-null saved state, we need to restore our saved request list
            savedRequests = savedInstanceState.getParcelableArrayList("savedStateRequestList");
        } else {
            savedRequests = new ArrayList<Request>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // With the flag on and no network, a toast is shown and the whole activity closes at
            // once, so subclasses that must work offline leave the flag false.
            if (showErrorWhenOffline && !NetworkUtil.isNetworkAvailable(getActivity())) {
                // No network connection
                ToastUtil.showToast(getActivity(),
                        getString(R.string.header_title_error),
                        getString(R.string.connection_failed),
                        null);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("savedStateRequestList", savedRequests);
    }

    @Override
    public void onRequestDataError(Request request) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).showDataError(request);
        }
    }



    @Override
    public void onRequestCustomError(Request request, Bundle data) {
        onRequestError(request, data);
    }

    /**
     * Subclasses override onNetworkResponse for plain handling, or onRequestResult to act before
     * that hook runs.
     */
    @Override
    public void onRequestFinished(Request request, Bundle data) {
        onRequestResult(request, data);
    }

    /** The request's result: the fragment that sent it handles it. */
    public void onRequestResult(Request request, Bundle bundle) {
        onNetworkResponse(request, bundle);
    }

    public void onNetworkResponse(Request request, Bundle bundle) {
    }

    /** An error the server explained; shown to the user unless the fragment handles it. */
    public void onRequestError(Request request, Bundle data) {
        if (getActivity() != null && !getActivity().isFinishing())
            ((BaseActivity) getActivity()).showServerError(request, data);
    }

}
