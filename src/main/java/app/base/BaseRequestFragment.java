package app.base;

import android.os.Bundle;

import b.i.a.d_2;

import app.data.mapping.NetworkUtil;
import app.data.mapping.ToastUtil;
import app.ticket.request.TicketDataManager;

import d.b.a.d.a_2;
import d.b.a.d.b_2;

import java.util.ArrayList;

import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Fragment base containing request managing methods
 */
public abstract class BaseRequestFragment extends d_2 implements b_2.b_3 {

    protected ArrayList<a_2> savedRequests;
    protected TicketDataManager requestManager;
    // Whether or not to show an error when offline
    public boolean showErrorWhenOffline = false;

    @Override
    public void a(a_2 request, int resultCode) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).onRequestComplete(request, resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestManager = TicketDataManager.getInstance(getActivity());

        if (savedInstanceState != null) {
            // We have a non-null saved state, we need to restore our saved request list
            savedRequests = savedInstanceState.getParcelableArrayList("savedStateRequestList");
        } else {
            savedRequests = new ArrayList<a_2>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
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
    public void a(a_2 request) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).onRequestDone(request);
        }
    }



    @Override
    public void a(a_2 request, Bundle data) {
        if (getActivity() != null && !getActivity().isFinishing())
            ((BaseActivity) getActivity()).onRequestDoneWithData(request, data);
    }

    @Override
    public void b(a_2 request, Bundle data) {

    }

}
