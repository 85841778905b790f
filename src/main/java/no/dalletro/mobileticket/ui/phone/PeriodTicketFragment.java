package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.data.mapping.DbMappers.FeeMapper;
import app.data.mapping.DbMappers.LineMapper;
import app.base.BaseRequestFragment;
import app.ticket.dialog.ErrorDialogFragment;
import app.favorites.FavoriteTickets;
import app.listener.OnLineChangedListener;
import app.ticket.request.RequestFactory;
import app.account.UiHelper;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.LineTable;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Fragment that holds the necessary UI components to populate a new period ticket
 */
public final class PeriodTicketFragment extends BaseRequestFragment implements AdapterView
        .OnItemSelectedListener, View.OnClickListener {

    // Tag used for debug printing
    private static final String TAG =
            PeriodTicketFragment.class.getSimpleName();

    // Cursor with the fees for the chosen line
    Cursor feeCursor;

    // List holding the chosen fee. Period tickets only use one fee, stored at index 0.
    private ArrayList<Fee> fees = new ArrayList<Fee>();

    // Ticket object that will be returned to Purchase Activity when finished with the purchase
    private Ticket ticket;

    // ArrayList to hold pending requests, such as when data is being loaded and orientation changes
    // When request is finished is removed
    private ArrayList<com.foxykeep.datadroid.requestmanager.Request> pendingRequests;

    // Spinners for choosing the fee type and the line
    private Spinner feeTypeSpinner;
    private Spinner lineSpinner;

    // A FeeAdapter object that handles the fee types the user can choose when populating a ticket
    private FeeAdapter feeAdapter;

    // Adapter that provides the lines that can be included in the ticket to the spinner displaying
    // these options
    private LineAdapter lineAdapter;

    // Favorite ticket passed in the fragment arguments, if any
    private Ticket favoriteTicket;

    // Product chosen by user. Used to filter lines and fees.
    Product product;

    // Total amount of the purchase will be displayed in this view
    private TextView totalValueView;

    private LayoutInflater inflater;

    // Reference to the menu item for favorites, so updates on favorite status gets easier
    MenuItem favoriteMenuItem;

    // Reference to the parent Activity
    ActivityTicketPurchase purchaseActivity;

    // Interface to communicate buy event to the main activity
    private OnBuyTicketListener buyListener;

    // Interface to communicate line change to the main activity
    private OnLineChangedListener lineChosenListener;

    // Empty constructor required for fragment subclasses
    public PeriodTicketFragment() {
    }

    /**
     * Requests the prices for the currently selected line.
     */
    private void loadPrices() {

        // The progress dialog opened here is closed in onRequestResult or onRequestError,
        // whichever one the request ends in.
        UiHelper.showProgressDialogWithText(getActivity(), this,
                0,
                getString(R.string.please_wait), // Loading ticket types. Please wait...
                getString(R.string.loading_prices), true);

        // The request uses the ticket's current line, so ticket.line_id must be set before this is
        // called; onItemSelected does that.
        com.foxykeep.datadroid.requestmanager.Request request = RequestFactory.createFeeListRequest();
        request.put("chosen_product_id", purchaseActivity.chosenProduct.wsId);
        request.put("line", Integer.toString(ticket.line_id));

        // Language code read from the string resources
        request.put("lang", getResources().getString(R.string.lang));

        // The result arrives in onRequestResult, and a failure arrives in onRequestError.
        requestManager.execute(request, this);

        // Add the request to pending requests
        pendingRequests.add(request);

    }

    /**
     * Load lines and preselect the line of the favorite ticket, if any
     */
    private void loadLines() {

        // When the fragment is detached there is no content resolver, so nothing is loaded.
        if (getActivity() != null) {

            // The adapter is only created once
            if (lineAdapter == null) {
                // Fill the lines spinner with lines data
                lineAdapter = new LineAdapter(getActivity(),
                        getActivity().getContentResolver().query(LineTable.LINE_URI, null,
                                LineMapper.SELECTION_BY_PRODUCT, new String[]{
                                        String.valueOf(product.wsId)}, null));
                // The listener is registered after the adapter is set. The spinner then reports
                // its selected row to onItemSelected, which stores the line and requests its
                // prices.
                lineSpinner.setAdapter(lineAdapter);
                lineSpinner.setOnItemSelectedListener(this);

                // check line chosen, if any in order to mark it on the view
                if (favoriteTicket != null) {
                    // A favorite is matched by comparing the line's ws_id with the favorite's
                    // line_id. If nothing matches, the spinner keeps its first row.
                    int count = lineAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (lineAdapter.getLine(i).ws_id == favoriteTicket.line_id) {
                            lineSpinner.setSelection(i, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback method for a finished request
     *
     * @param request The request object
     * @param bundle  Result stored in bundle object
     */
    @Override
    public void onRequestResult(final com.foxykeep.datadroid.requestmanager.Request request, final Bundle bundle) {

        // Removing this request from pending requests list
        if (pendingRequests != null && request != null && pendingRequests.contains(request)) {

            // The list only tracks requests that are still running. A finished request is dropped
            // whether its result is used or not.
            pendingRequests.remove(request);

        }

        // Load the fees of the chosen line and product into the fee type spinner
        if (getActivity() != null && ticket != null && product != null) {

            // The argument order must match the placeholders in FeeMapper.SELECTION_BY_KEYS. The
            // line id and the product id come second and third.
            String[] selectionArgs = {"0", String.valueOf(ticket.line_id),
                    String.valueOf(product.wsId)};

            // Every result gives a new cursor and a new adapter, so the fee spinner always shows
            // the fees of the line chosen most recently.
            feeCursor = getActivity().getContentResolver().query(FeeTypeTable
                    .FEE_TYPE_URI, null, FeeMapper.SELECTION_BY_KEYS, selectionArgs, null);

            feeAdapter = new FeeAdapter(getActivity(), feeCursor);
            feeTypeSpinner.setAdapter(feeAdapter);
            feeTypeSpinner.setOnItemSelectedListener(this);
            // With no fees for this line, no row gets selected and onItemSelected never runs, so
            // the fee kept from an earlier line is cleared here instead.
            if (feeAdapter.getCount() == 0) {
                fees.clear();
            }

        }

        // If dialog is still active at time the request processing is finished, stop it
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {

            // The dialog is only dismissed while the host activity is still alive.
            UiHelper.dismissProgressDialog();

        }

    }

    /**
     * Updates the total cost of the ticket types displayed in the view
     */
    public void updatePriceDisplay() {
        // the price is taken from the first fee in the array

        Fee feeType = fees.get(0);
        // A period ticket always counts its single fee once, whatever count the fee carried
        // before.
        feeType.count = 1;

        int total = 0;
        // The total is the cost of that one fee, shown with ",-" after it, for example "450,-".
        total += feeType.getTotalCost(false);
        totalValueView.setText(String.valueOf(total) + ",-");
    }

    /**
     * Called when the fragment is attached to its context.
     * This assigns the listener instances to the parent Activity if it implements the
     * interfaces, or throws exception otherwise
     *
     * @param context The Context object that contains reference to the parent Activity
     */
    @Override
    public void onAttach(Context context) {

        // The host must implement both listener interfaces. A host that doesn't fails here, at
        // attach time, and not later on the first buy or line change.
        super.onAttach(context);

        try {
            buyListener = (OnBuyTicketListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnBuyTicketListener");
        }

        try {
            lineChosenListener = (OnLineChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement " +
                            "OnLineChosenListener"
            );
        }


    }

    /**
     * Method to consume click events from UI components inside the fragment
     *
     * @param view The clicked view object
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // fees must hold the chosen fee at index 0 at this point, because the ticket copies it
            // as the purchase data.
            case R.id.Button_Buy:
                // Copy the fees to the ticket
                ticket.setTicketsData(fees);
                ticket.product_id = purchaseActivity.chosenProduct.wsId;
                // The ticket is handed over as not yet activated.
                ticket.setTicketActivated(0);
                buyListener.onBuy(ticket);
                break;
        }

    }

    /**
     * Method to inform the host activity about the creation of this fragment.
     * Retrieves the product and the favorite ticket passed with the fragment creation
     * and restores the saved state.
     *
     * @param savedInstanceState Bundle containing the possible saved instances
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to ActivityTicketPurchase, so any other host throws ClassCastException
        // here.
        purchaseActivity = (ActivityTicketPurchase) getActivity();

        // Without arguments or a host, the ticket, the product and pendingRequests stay null, and
        // the favorite menu is not enabled.
        if (getArguments() != null && purchaseActivity != null) {

            // Get the product object passed on creation
            product = getArguments().getParcelable("chosen_product_object");

            // Get the Ticket object which is passed to the fragment
            favoriteTicket = getArguments().getParcelable("is_favorite_ticket");

            // Local storage for pending requests
            pendingRequests = new ArrayList<com.foxykeep.datadroid.requestmanager.Request>();

            // After a restart, the ticket and the chosen fee come from the saved state. The keys
            // must match the ones written in onSaveInstanceState.
            if (savedInstanceState != null) {
                // Ticket object that will be returned to Purchase Activity when finished with the purchase
                ticket = savedInstanceState.getParcelable("savedStateTicket");

                // Currently selected ticket types
                fees = savedInstanceState.getParcelableArrayList("savedStateIsTicketTypeArrayList");
            } else {
                ticket = new Ticket();
            }

            // Enables the favorite menu item
            setHasOptionsMenu(true);

        }

    }

    /**
     * Method to build the options menu option items
     *
     * @param menu     The menu parsed as parameter from Android system
     * @param inflater The menu inflater parsed as parameter from Android system
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.ticket_purchase, menu);

        // reference to the menu item for use in event reference
        favoriteMenuItem = menu.findItem(R.id.action_menu_save_favorite);

        // Check if this ticket purchase has been started from a favorite ticket
        if (favoriteTicket != null) {

            // This is a favorite ticket
            favoriteMenuItem.setChecked(true);
            // The checked state starts out as whether the purchase began from a favorite.
            // onOptionsItemSelected toggles the item based on this state.
            favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_enabled);

        } else {
            // this is a new ticket
            favoriteMenuItem.setChecked(false);
            favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_disabled);

        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Method to inform Android of the creation of UI on this fragment,
     * and looks up the spinners, the total view and the buy button.
     *
     * @param inflater           The Layout inflater
     * @param container          The ViewGroup that contains this Fragment
     * @param savedInstanceState Bundle Object containing orientation change data
     * @return Returns the inflated View object that is displayed to user
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable("savedStateTicket", ticket);
        outState.putParcelableArrayList("savedStateIsTicketTypeArrayList", fees);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The inflater is kept because FeeAdapter and LineAdapter inflate their rows with it in
        // newView.
        this.inflater = inflater;
        View rootView = this.inflater.inflate(R.layout.fragment_purchase_period_ticket,
                container, false);

        // Retrieving the components of the fragment from the parent UI view
        feeTypeSpinner = (Spinner) rootView.findViewById(R.id.Spinner_fee_type);
        lineSpinner = (Spinner) rootView.findViewById(R.id.Spinner_line);

        totalValueView = (TextView) rootView.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);


        // The buy button that executes the buy intent through ActivityTicketPurchase
        final Button buyButton = (Button) rootView.findViewById(R.id.Button_Buy);
        // The buy button's clicks go to onClick, where they are told apart by view id.
        buyButton.setOnClickListener(this);

        return rootView;

    }

    /**
     * Callback method when item in one of the spinners gets selected
     *
     * @param parent   The spinner that holds the selection event
     * @param v        The view object
     * @param position The position of the selected item
     * @param id       The id of the selected item
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        // Both spinners share this listener, so the source is found by comparing view ids.
        if (parent.getId() == feeTypeSpinner.getId()) {

            /* Fill the fees array list if it is empty, otherwise just set the value in the ArrayList
             * that corresponds to the selected ticket type
			 */
            if (fees.size() == 0) {
                // fees never holds more than one element. The chosen fee is always at index 0.
                fees.add(0, feeAdapter.getFee(position));
            } else {
                fees.set(0, feeAdapter.getFee(position));
            }

            // This needs fees to hold an element, which the branch above guarantees.
            updatePriceDisplay();

        } else if (parent.getId() == lineSpinner.getId()) {

            // Update the selected line in the main activity
            lineChosenListener.onLineChanged(lineAdapter.getLine(position), false);
            // The ticket is null when the fragment was created without arguments. Only the line
            // listener gets notified then.
            if (ticket != null) {

                // update the ticket to the newly chosen line
                ticket.line_id = lineAdapter.getLine(position).ws_id;

                // use the line name as stop names
                ticket.from_bus_stop_name = lineAdapter.getLine(position).name;
                // A period ticket has no real stops, so both stop names hold the line name.
                ticket.to_bus_stop_name = ticket.from_bus_stop_name;

                // Each line change requests new prices, and the result rebuilds the fee spinner
                // for that line.
                loadPrices();
            }

        }
    }

    /**
     * Nothing special executed on nothing being selected
     *
     * @param parent The spinner that holds the event
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Method to handle options item selection.
     *
     * @param item The selected menu item
     * @return always true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_menu_save_favorite) {

            // The checked state tells whether the current ticket is stored as the favorite.
            if (item.isChecked()) {

                // Remove the favorite ticket
                item.setChecked(false);
                favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_disabled);

                // Saving null removes the stored favorite.
                FavoriteTickets.saveTicket(getActivity(), null);

                Toast.makeText(getActivity(), R.string.favorite_ticket_removed,
                        Toast.LENGTH_SHORT).show();

            } else {

                // Save the ticket as favorite
                item.setChecked(true);
                favoriteMenuItem.setIcon(R.drawable.ic_action_save_favorite_enabled);

                // Copy info from ticket types list to ticket as parcelable object
                ticket.setTicketsData(fees);
                ticket.product_id = purchaseActivity.chosenProduct.wsId;

                FavoriteTickets.saveTicket(getActivity(), ticket);

                Toast.makeText(getActivity(), R.string.favorite_ticket_saved, Toast.LENGTH_SHORT).show();

            }

        }

        // Returning true for every item means this fragment consumes all menu selections.
        return true;

    }

    /**
     * Loads the lines when the fragment resumes.
     */
    @Override
    public void onResume() {

        super.onResume();

        // This runs on every resume, but the line adapter is only built the first time.
        loadLines();

    }

    /**
     * This method is called just after onCreateView.
     *
     * @param view Main UI view object
     * @param savedInstanceState Bundle object containing possible orientation change data
     */
    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Callback method from parent class BaseRequestFragment. If the request is throwing an error.
     *
     * @param request The Request object that caused the system to throw error.
     * @param bundle  Bundle object containing possible error message
     */
    @Override
    public void onRequestError(com.foxykeep.datadroid.requestmanager.Request request, Bundle bundle) {

        // The dialog is closed before the error is shown, so the two never overlap.
        UiHelper.dismissProgressDialog();

        // Display error dialog

        ErrorDialogFragment.showError(getActivity(), requestManager, null, null,
                request, bundle, true);

        // Only this failed request is unregistered, so the fragment gets no further callbacks for
        // it.
        requestManager.removeRequestListener(this, request);

    }

    private class FeeAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        public FeeAdapter(Context context, Cursor c) {
            super(context, c);

        }


        /**
         * Returns null when the position is outside the cursor.
         */
        public Fee getFee(int position) {

            Fee feeType = null;

            Cursor cursor = getCursor();

            if (cursor.moveToPosition(position)) {
                feeType = FeeMapper.fromCursor(cursor);
            }

            return feeType;
        }

        /**
         * Creates the view for a fee row.
         *
         * @param context The application context object reference
         * @param cursor  The actual cursor object that contains the data
         * @param parent  Parent view group to inflate the view on
         * @return The inflated view
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // This uses the inflater stored in onCreateView, so rows can only be created after the
            // view exists.
            View view = inflater.inflate(R.layout.dropdown_item_1line, parent, false);

            view.setTag(new FeeViewHolder(view));

            return view;

        }

        /**
         * Binds the cursor data with the fragment views.
         *
         * @param view    The inflated view containing UI components
         * @param context The application context
         * @param cursor  Cursor that contains data to bind to the view
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ((FeeViewHolder) view.getTag()).bindFee(cursor);

        }

    }

    class FeeViewHolder {

        private TextView nameView;

        public FeeViewHolder(View view) {

            //uicomponents
            nameView = (TextView) view.findViewById(android.R.id.text1);

        }

        public void bindFee(Cursor cursor) {

            Fee feeType = FeeMapper.fromCursor(cursor);

            // The price is divided by 100 with integer division, so a price of 4550 shows as "Name
            // ( 45,-)".
            String text = feeType.name + " ( " + feeType.price / 100 + ",-)";

            nameView.setText(text);

        }

    }

    /**
     * Cursor adapter that provides the lines for the line spinner.
     */
    private class LineAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        public LineAdapter(Context context, Cursor c) {
            // Flags 0 means the adapter neither requeries nor observes content changes.
            super(context, c, 0);
        }

        /**
         * Returns null when the position is outside the cursor.
         */
        public Line getLine(int position) {

            Line line = null;

            Cursor cursor = getCursor();

            if (cursor.moveToPosition(position)) {

                line = LineMapper.fromCursor(cursor);

            }

            return line;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.dropdown_item_multiline, parent, false);
            view.setTag(new LineViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((LineViewHolder) view.getTag()).bindLine(cursor);
        }

    }

    /**
     * Just a ViewHolder implementation to hold the views that are inflated by the
     * LineAdapter and to populate the views with data from the Cursor provided
     */
    class LineViewHolder {

        private TextView nameView;

        public LineViewHolder(View view) {
            nameView = (TextView) view.findViewById(android.R.id.text1);
        }

        public void bindLine(Cursor cursor) {
            // Get the row the Cursor is laying on as a Line object

            Line line = LineMapper.fromCursor(cursor);

            nameView.setText(line.name);

            // The spans are applied after the line name has been set on the view.
            UiHelper.applyStopSpans(getContext(), nameView);

        }

    }

    /**
     * Interface that specifies the method to be implemented in order to notify the parent activity
     * ActivityTicketPurchase.java that the user wants to buy the ticket
     */
    public static interface OnBuyTicketListener {

        /**
         * Receives the filled ticket when the buy button is pressed.
         */
        public void onBuy(Ticket ticket);

    }

}
