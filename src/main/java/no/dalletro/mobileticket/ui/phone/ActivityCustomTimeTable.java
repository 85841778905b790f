package no.dalletro.mobileticket.ui.phone;

import android.os.Bundle;

import app.base.BaseActivity;

import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * The operator's embedded timetable page.
 */
public class ActivityCustomTimeTable extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_activity_with_fragment);
        setupToolbar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new WebContentFragment()).commit();
        }
    }
}
