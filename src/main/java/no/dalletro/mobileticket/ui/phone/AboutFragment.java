package no.dalletro.mobileticket.ui.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseRequestFragment;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Fragment class that handles the about page for the phone
 */
public class AboutFragment extends BaseRequestFragment {

    /**
     * Appends the city name to the header text.
     */
    public void setHeaderText(View rootView) {

        final TextView header = (TextView) rootView.findViewById(R.id.textView_ProductCategory_Header);

        // The header keeps its layout text and gets the city name appended in upper case, so a
        // header "X" becomes "X BERGEN". Calling this again on the same view would append the name
        // a second time.
        String headerText = header.getText() + " " + "Bergen".toUpperCase();

        header.setText(headerText);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Main UI view object
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // This runs once for each newly inflated view, so the name is appended only once.
        setHeaderText(rootView);

        return rootView;

    }

}
