package no.dalletro.mobileticket.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import app.base.BaseActivity;
import app.data.mapping.DbMappers.BusStopMapper;

import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * The stops of a line in the selected direction (no map is drawn here); when allowed, a picked stop
 * is returned to the caller.
 */
public class ActivityMap extends BaseActivity implements AdapterView.OnItemClickListener {

    private Cursor stops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_timetable);
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        int direction = extras == null ? 0 : extras.getInt("selected_direction", 0);
        String[] selectionArgs = extras == null ? null
                : extras.getStringArray(direction == 0 ? "selection_args_from_airport" : "selection_args_to_airport");
        if (selectionArgs != null) {
            stops = getContentResolver().query(BusStopTable.BUS_STOP_URI, null, BusStopMapper.SELECTION_BY_ROUTE_LINE,
                    selectionArgs, BusStopTable.BusStopColumns.SORT_ORDER.getName());
        }

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, stops,
                new String[] { BusStopTable.BusStopColumns.NAME.getName() }, new int[] { android.R.id.text1 }, 0));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!getIntent().getBooleanExtra("allowed_to_choose_stop", false) || !stops.moveToPosition(position)) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("intent_bus_stop_object", BusStopMapper.fromCursor(stops));
        result.putExtra("selected_direction", getIntent().getIntExtra("selected_direction", 0));
        result.putExtra("selected_stop_spinner", getIntent().getIntExtra("selected_stop_spinner", -1));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stops != null) {
            stops.close();
        }
    }
}
