/*
 * Shows a scrollable list of time strings under a header and reports the tapped entry to a host.
 * newInstance packs the list, header, preselected time, airport flag and trip type into the
 * arguments. onCreate restores them and resolves the listener from the target fragment or else the
 * activity. onCreateDialog builds the header from the trip type, fills a ListView through an
 * ArrayAdapter and scrolls to the preselected time after layout. On a tap, it closes the dialog
 * and passes the index, the text and the airport flag to the listener.
 */
package app.ticket.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.timetable.NbTimetableLoader;

import java.util.ArrayList;

import no.dalletro.mobileticket.flybuss.tide.R;

public class TimeTableDialogFragment extends androidx.fragment.app.DialogFragment {
    ArrayList<String> items;
    String header;
    ListView listView;
    String chosenTime;
    OnTimeTableItemClickListener listener;
    /**
     * The dialog does not use this flag itself; it only passes it back unchanged with each
     * selection.
     */
    boolean isAirport = false;
    /**
     * Compared with the TimetableDirection.DEPARTURE ordinal; any other value counts as arrivals.
     */
    int tripType = 0;
    ArrayAdapter<String> adapter;

    private Activity activity;

    public static TimeTableDialogFragment newInstance(ArrayList<String> items, String header, String chosenTime,
                                                      boolean isAirport, int tripType) {
        TimeTableDialogFragment fragment = new TimeTableDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("args_arraylist", items);
        bundle.putString("args_header", header);
        bundle.putString("args_chosen_time", chosenTime);
        bundle.putBoolean("args_is_airport", isAirport);
        bundle.putInt("args_trip_type", tripType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.items = args.getStringArrayList("args_arraylist");
            this.header = args.getString("args_header");
            this.chosenTime = args.getString("args_chosen_time");
            this.isAirport = args.getBoolean("args_is_airport");
            this.tripType = args.getInt("args_trip_type");
        }
        this.activity = getActivity();
        try {
            listener = (OnTimeTableItemClickListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                    " must implement OnTimeTableItemTimeClickListener");
        }

        if (null == listener) {
            try {
                listener = (OnTimeTableItemClickListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                        " must implement _onTimeTableItemClickListener");
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (getActivity() == null) {
            return null;
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        LinearLayout customDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_list_timetable, null);


        TextView header = (TextView) customDialogLayout.findViewById(R.id.list_header);
        // The header is the given prefix joined directly with the departures or arrivals string,
        // with no separator added here.
        if (NbTimetableLoader.TimetableDirection.DEPARTURE.ordinal() == tripType) {
            header.setText(this.header + activity.getString(R.string.timetable_list_header_departures));
        } else {
            header.setText(this.header + activity.getString(R.string.timetable_list_header_arrivals));
        }
        // indexOf gives the first match of chosenTime, or -1 when chosenTime is not in the list.
        final int position = items.indexOf(chosenTime);
        adapter = new ArrayAdapter<>(activity, R.layout.list_item_timetable_element, this.items);
        listView = (ListView) customDialogLayout.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // Posted so the scroll runs after the ListView has been laid out. It brings the target row
        // to the top over 100 ms.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(position, 0, 100);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The clicked row view is cast to TextView, so the root of
                // list_item_timetable_element must be a TextView, as ArrayAdapter's
                // single-resource constructor also expects. The dialog is dismissed before the
                // listener runs.
                listener.onTimeSelected(position, ((TextView) view).getText().toString(), isAirport);
            }
        });

        dialog.setContentView(customDialogLayout);
        return dialog;
    }

    public interface OnTimeTableItemClickListener {
        /**
         * index is the row's position in items, and time is that row's text.
         */
        void onTimeSelected(int index, String time, boolean isAirport);
    }

}
