/*
 * Lets the user pick a travel direction from two text views and reports the pick to the hosting
 * activity. The host is cast to DirectionChosenListener when the fragment attaches. onCreateView
 * makes the fragment the click handler of both views, and onClick turns the clicked view into a
 * direction number passed to selectDirection.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseRequestFragment;
import no.dalletro.mobileticket.flybuss.tide.R;

public final class DirectionChooserFragment extends BaseRequestFragment implements View.OnClickListener {

    private DirectionChosenListener listener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is checked once, on attach, so a host that does not implement the callback
        // fails right away with a clear message instead of later on the first click.
        try {
            listener  = (DirectionChosenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement _directionChosenListener");
        }
    }


    @Override
    public void onClick(View view) {
        // Direction 0 means toward the destination and 1 means from it; clicks on any other view
        // do nothing.
        switch (view.getId()) {
            case R.id.textview_to_destination:
                listener.selectDirection(0);
                break;
            case R.id.textview_from_destination:
                listener.selectDirection(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_purchase_choose_direction, container, false);
        TextView to = view.findViewById(R.id.textview_to_destination);
        TextView from = view.findViewById(R.id.textview_from_destination);
        to.setOnClickListener(this);
        from.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Implemented by the hosting activity; directionId is 0 or 1 as sent by onClick.
     */
    public interface DirectionChosenListener {
        void selectDirection(int directionId);
    }
}
