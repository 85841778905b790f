/*
 * Builds a three-tab FragmentTabHost in code, where each tab hosts a TicketListFragment labelled
 * from the ticket_type string array. onCreate loads the labels and an inflater from the activity,
 * and onCreateView uses both to build the tabs. The host uses the child fragment manager, so the
 * tab fragments are nested inside this fragment.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import no.dalletro.mobileticket.flybuss.tide.R;

public final class TicketTabsFragment extends Fragment implements TabHost.OnTabChangeListener {

    private String[] ticketTypes;
    LayoutInflater inflater;
    /**
     * Each index is used as the tab tag, the label position in ticketTypes and the list-type
     * argument, so the array needs at least three entries.
     */
    private final int[] tabIndices = new int[]{ 0, 1, 2 };
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        if (context != null)
            ticketTypes = context.getResources().getStringArray(R.array.ticket_type);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentTabHost tabHost = new FragmentTabHost(context);
        tabHost.setup(context, getChildFragmentManager(), R.layout.fragment_tab_ticket_list_container);
        tabHost.setBackgroundResource(R.drawable.card_bg_r4_flat_top);
        tabHost.setOnTabChangedListener(this);

        // Add tabs
        for (int i = 0; i < tabIndices.length; i++) {
            // Uses the inflater field created in onCreate, not the inflater parameter passed to
            // this method.
            View tab = this.inflater.inflate(R.layout.layout_tab, null);

            TextView textview = tab.findViewById(R.id.textview_tab_name);
            final Bundle tabArgs = new Bundle();
            // Tags are the index as a string, "0", "1" and "2".
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(Integer.toString(tabIndices[i]));
            textview.setText(ticketTypes[i]);
            tabSpec.setIndicator(tab);
            // Each TicketListFragment receives its tab index under the fragment_list_type key.
            tabArgs.putInt("fragment_list_type", tabIndices[i]);
            tabHost.addTab(tabSpec, TicketListFragment.class, tabArgs);
        }

        return tabHost;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onTabChanged(String tabId) {

    }

}
