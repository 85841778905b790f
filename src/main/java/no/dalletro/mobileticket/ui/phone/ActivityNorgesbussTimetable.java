/*
 * Shows a bus timetable as a list of stops, each with its closest departure time, plus a footer
 * row for the airport terminal. onCreate shows a progress dialog and builds an NbTimetableLoader,
 * passing this activity, which implements the loader's TimetableListener callback. When
 * onTimetableLoaded fires, it builds the day spinner in the action bar, the list and the footer,
 * then dismisses the dialog. The adapter reads rows straight from the loader's element list, so a
 * reload only has to ask the loader for new elements and notify. Picking a day in the spinner, or
 * a time in TimeTableDialogFragment, reloads the elements for that day and start position.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Calendar;

import app.account.UiHelper;
import app.base.BaseActivity;
import app.data.mapping.ToastUtil;
import app.ticket.dialog.TimeTableDialogFragment;
import app.timetable.NbTimetableLoader;
import no.dalletro.mobileticket.data.model.NbTimetableElement;
import no.dalletro.mobileticket.flybuss.tide.R;

public class ActivityNorgesbussTimetable extends BaseActivity implements ActionBar.OnNavigationListener, View.OnClickListener, 
        TimeTableDialogFragment.OnTimeTableItemClickListener, NbTimetableLoader.TimetableListener {
    private TimetableAdapter adapter;
    NbTimetableLoader timetable;

    private TextView closestTimeView;

    int selectedDay = 0;
    boolean initialized = false;

    /**
     * Records the day and has the loader rebuild its element list. getCount and getItem read that
     * list, not the ArrayAdapter's own storage, so notifyDataSetChanged is what redraws the rows.
     */
    private void updateTimetable(int newDay, int startPosition, Calendar now) {
        adapter.clear();
        selectedDay = newDay;
        // Maps the selected spinner entry to the day code the loader expects
        switch (newDay) {
			// The codes are Calendar.MONDAY, SATURDAY and SUNDAY, the reverse of the mapping in
			// onTimetableLoaded. Any other newDay loads nothing, but still updates selectedDay and
			// the footer.
			case 0:
                timetable.loadElements(2, startPosition, now);
                break;
            case 1:
                timetable.loadElements(7, startPosition, now);
                break;
            case 2:
                timetable.loadElements(1, startPosition, now);
                break;
        }

        // The footer is refreshed here because the airport element's closest time can change with
        // the day and start position.
        closestTimeView.setText(timetable.getAirportElement().closest_time);
        adapter.notifyDataSetChanged();
    }

    /**
     * If the loader cannot be built, the user gets a toast, the progress dialog is dismissed and
     * the activity finishes, leaving timetable null.
     */
    private void initTimetable() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            timetable = new NbTimetableLoader(this);
        } catch (Exception e) {
            ToastUtil.showToast(this, getString(R.string.dialog_error_title), getString(R.string.timetable_error_could_not_open_timetable), null);
            UiHelper.dismissProgressDialog();
            finish();
        }
    }

    /**
     * With no inflater this returns early, and the progress dialog stays up.
     */
    @Override
    public void onTimetableLoaded() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        int dayOfWeek = timetable.getDayOfWeek();
        // A start position of -1 with the current time gives today's initial list, before any stop
        // or time is chosen.
        timetable.loadElements(dayOfWeek, -1, Calendar.getInstance());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ArrayAdapter<CharSequence> list =
                    ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                            R.array.timetable_days, android.R.layout.simple_spinner_dropdown_item);
            getSupportActionBar().setListNavigationCallbacks(list, this);
            // Example: on a Saturday, dayOfWeek is 7, so entry 1 is selected; Sunday gives 2 and
            // every other day 0.
            selectedDay = dayOfWeek == Calendar.SATURDAY ? 1 : dayOfWeek == Calendar.SUNDAY ? 2 : 0;
            getSupportActionBar().setSelectedNavigationItem(selectedDay);
        }

        // The adapter is only created here, after the spinner selection above, which is why the
        // first navigation callback must not reach updateTimetable. The resource id is 0 because
        // getView inflates its own row layout.
        adapter = new TimetableAdapter(this, 0);
        adapter.setNotifyOnChange(true);
        ListView listView = (ListView) findViewById(android.R.id.list);

        View footerView = inflater.inflate(R.layout.timetable_list_footer_button, null, false);

        closestTimeView = (TextView) footerView.findViewById(R.id.textview_airport_terminal_time);
        footerView.setOnClickListener(this);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        listView.addFooterView(footerView);

        listView.setAdapter(adapter);

        // Any failure reading the airport element is ignored so the progress dialog below is still
        // dismissed.
        try {
            closestTimeView.setText(timetable.getAirportElement().closest_time);
        } catch (Exception ignored) {}

        UiHelper.dismissProgressDialog();
    }

    /**
     * Only the footer registers this listener; its id is checked before opening the airport times
     * dialog with isAirport set to true.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.button_airport_terminal) {
            TimeTableDialogFragment.newInstance(timetable.getAirportElement().alTimes, timetable.getAirportElement().name, timetable.getAirportElement().closest_time, true, timetable.getAirportElement().tripType).show(getSupportFragmentManager(), "list_time");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_timetable);
        UiHelper.showProgressDialogWithText(this, null, 0, getString(R.string.loading), getString(R.string.loading_and_storing_timetable), true);
        initTimetable();
    }

    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    protected void onResume() {
        super.onResume();
        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // The first selection is delivered when the spinner is set up and is skipped
        if (initialized) {
            NbTimetableElement element = adapter.getItem(0);
            if (element != null) {
                // The new list starts one before the first row's stop position. The return value
                // of false leaves the event unhandled.
                updateTimetable(itemPosition, element.closest_time_databaseStopPosition - 1, Calendar.getInstance());
            }
        }
        initialized = true;

        return false;
    }

    /**
     * Expects time as "HH:mm": "14:35" sets the calendar to 14:35 today. If parsing fails, the
     * current time is used unchanged, and the selected day is reloaded from alPosition.
     */
    @Override
    public void onTimeSelected(int alPosition, String time, boolean isAirport) {
        Calendar now = Calendar.getInstance();

        try {
            String[] splitTime = time.split(":");
            int hour = Integer.parseInt(splitTime[0]);
            int minute = Integer.parseInt(splitTime[1]);

            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);

        } catch (Exception ignored) {}

        updateTimetable(selectedDay, alPosition, now);
    }

    /**
     * getCount and getItem are overridden to read timetable.getElements(), so rows exist without
     * anything ever being added to the ArrayAdapter.
     */
    private class TimetableAdapter extends ArrayAdapter<NbTimetableElement> implements View.OnClickListener {

        Context context;

        public TimetableAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        public int getCount() {
            return timetable.getElements().size();
        }

        /**
         * Reuses recycled rows through ViewHolder. If no inflater is available, holder and
         * convertView stay null and null is returned. The position tag is set on every bind
         * because a recycled view now shows a different row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            NbTimetableElement timetableElement = getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.list_timetable_element, parent, false);

                    holder = new ViewHolder();
                    holder.stopName = (TextView) convertView.findViewById(R.id.textView_stop_name);
                    holder.stopTime = (TextView) convertView.findViewById(R.id.textView_stop_time);

                    convertView.setTag(holder);
                } else {
                    holder = null;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (timetableElement != null && holder != null) {
                holder.stopName.setText(timetableElement.name);
                holder.stopTime.setText(timetableElement.closest_time);
            }

            if (convertView != null) {
                convertView.setTag(R.id.TAG_POSITION, position);
                convertView.setOnClickListener(this);
            }

            return convertView;
        }

        /**
         * Reads the position stored by getView and opens the times dialog for that stop, with
         * isAirport set to false.
         */
        public void onClick(View v) {

            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            NbTimetableElement element = adapter.getItem(position);

            if (element != null) {
                TimeTableDialogFragment.newInstance(element.alTimes, element.name, element.closest_time, false, element.tripType)
                        .show(getSupportFragmentManager(), "list_time");
            }
        }

        public NbTimetableElement getItem(int position) {
            return timetable.getElements().get(position);
        }
    }

    /**
     * Caches the two text views of a row so getView skips findViewById on recycled views.
     */
    private class ViewHolder {
        TextView stopName;
        TextView stopTime;
    }
}
