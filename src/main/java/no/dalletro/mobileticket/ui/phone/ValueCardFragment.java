package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.mapping.DbMappers;
import app.base.BaseRequestFragment;
import app.ticket.dialog.DialogMarker;
import app.ticket.dialog.ErrorDialogFragment;
import app.ticket.dialog.FeeSelectionDialogFragment;
import app.ticket.dialog.GeneralDialogFragment;
import app.listener.OnLineChangedListener;
import app.ticket.request.RequestFactory;
import app.account.UiHelper;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.data.provider.query.SelectionBuilder;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Fragment for buying a value card on the single line that belongs to the chosen product. It shows
 * the fees of the ticket's route and their total.
 */
public final class ValueCardFragment extends BaseRequestFragment implements View.OnClickListener,
        FeeSelectionDialogFragment.OnFeesSelectedListener, DialogMarker,
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        GeneralDialogFragment.OnGeneralDialogOkListener,
        GeneralDialogFragment.OnGeneralDialogCancelListener {


    private static final String TAG = ValueCardFragment.class.getSimpleName();

    // List that is used to hold all the ticket types available for user to choose from
    private ArrayList<Fee> fees = new ArrayList<>();

    // Ticket object that will be returned to Purchase Activity when finished with the purchase
    private Ticket ticket;

    // ArrayList to hold pending requests, such as when data is being loaded and orientation changes
    // When request is finished is removed. If list contains requests on resume, data for this must be loaded
    private ArrayList<com.foxykeep.datadroid.requestmanager.Request> pendingRequests;

    // Total amount of the purchase will be displayed in this view
    private TextView totalView;

    // This button will execute the intent to buy the ticket
    private Button buyButton;

    // Reference to the context that is set in onCreate.
    // Used to build the rows of the ticket list.
    private Context context;

    // A TextView object inside the inflated fragment class to launch fee types selection popup.
    private TextView addTypeView;

    // Dialog to show ticket type info from ticket list
    private GeneralDialogFragment infoDialog;

    private androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter;

    // Product chosen by user. Used to filter lines and fees.
    Product product;

    // Selection arguments for the bus stop loader
    String[] selectionArgs;

    // Reference to the parent Activity
    ActivityTicketPurchase purchaseActivity;

    // Interface to communicate buy event to the main activity
    private OnBuyListener buyListener;

    // Interface to communicate line change to the main activity
    private OnLineChangedListener lineChosenListener;

    private Line line;

    // Empty constructor required for fragment subclasses
    public ValueCardFragment() {
    }

    /**
     * Method to request the prices for the route of the ticket.
     */
    private void requestPrices() {

        // The progress dialog is closed in onRequestResult or in onRequestError.
        UiHelper.showProgressDialogWithText(getActivity(), this,
                0,
                getString(R.string.please_wait), // Loading ticket types. Please wait...
                getString(R.string.loading_prices), true);

        com.foxykeep.datadroid.requestmanager.Request request = RequestFactory.createFeeListRequest();

        request.put("chosen_product_id", purchaseActivity.chosenProduct.wsId);
        // The stops are sent as 0, and the route and line decide which fees are returned.
        request.put("fee_list_stop_1", 0);
        request.put("fee_list_stop_2", 0);
        request.put("fee_list_route_id", ticket.route_id);
        request.put("line", Integer.toString(ticket.line_id));

        // Language code read from the string resources
        request.put("lang", getResources().getString(R.string.lang));

        // The fees are read from the content provider once this request finishes, in
        // onRequestResult.
        requestManager.execute(request, this);

        // Add the request to pending requests
        pendingRequests.add(request);

    }

    /**
     * Loads at most three fees of the route when the list is empty. Otherwise it only refreshes
     * the prices of the fees already in the list.
     */
    private void loadFees() {

        // By default only the first 3 fees of the route are loaded

        String selection = MobileTicketContract.FeeTypeTable.FeeTypeColumns.ROUTE_ID.getName() + " = ? ";
        String[] val = {String.valueOf(ticket.route_id)};

        ArrayList<Fee> loadedFees = new ArrayList<Fee>();

        // A list restored from saved state or chosen in the dialog keeps its selection. Only its
        // prices are refreshed.
        if (fees.size() == 0) {

            Cursor fees_cursor = null;
            if (getActivity() != null) {
                // The limit is added to the sort order, so the query returns at most three rows
                // ordered by _ID.
                fees_cursor = getActivity().getContentResolver().query(MobileTicketContract.FeeTypeTable.FEE_TYPE_URI, null, selection, val, "_ID limit 3");
            }

            if (fees_cursor != null) {

                // On an empty cursor, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                fees_cursor.moveToFirst();

                while (!fees_cursor.isAfterLast()) {
                    Fee fee = DbMappers.FeeMapper.fromCursor(fees_cursor);

                    loadedFees.add(fee);

                    fees_cursor.moveToNext();

                }

                // Close the cursor
                fees_cursor.close();
            }

            // copy to ticket types private variable
            fees = loadedFees;

        } else {
            // if ticket types is filled update prices and then refresh ticket list
            updateFeePrices();

        }

        // The table is redrawn in both branches, which also recomputes the total.
        refreshTicketList();
    }

    /**
     * Updates the prices of the ticket types that are already in the array from the database.
     */
    private void updateFeePrices() {

        String selection = MobileTicketContract.FeeTypeTable.FeeTypeColumns.ROUTE_ID.getName() + " = ? ";
        String[] val = {String.valueOf(ticket.route_id)};

        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.orderBy(MobileTicketContract.FeeTypeTable.FeeTypeColumns._ID, true);

        if (fees.size() > 0) {

            Cursor fees_cursor = null;

            if (getActivity() != null)

                fees_cursor = getActivity().getContentResolver().query(MobileTicketContract.FeeTypeTable.FEE_TYPE_URI, DbMappers.FeeMapper.PROJECTION, selection, val, selectionBuilder.getSortOrder());


            if (fees_cursor != null) {

                // The cursor starts before the first row, so moveToNext visits every row.
                while (fees_cursor.moveToNext()) {

                    // find the index of the affected fee in the list
                    for (int i = 0; i < fees.size(); i++) {

                        Fee fee = fees.get(i);

                        // Fees are matched by fee type id. Only the prices, wsId and now get
                        // updated, and name and count stay as they were. A fee with no matching
                        // row keeps its old values.
                        if (fee.getFeeTypeId() == fees_cursor.getInt(MobileTicketContract.FeeTypeTable.FeeTypeColumns.FEE_TYPE_ID.getIndex())) {

                            fee.price_roundtrip = fees_cursor.getInt(MobileTicketContract.FeeTypeTable.FeeTypeColumns.PRICE_ROUNDTRIP.getIndex());
                            fee.price = fees_cursor.getInt(MobileTicketContract.FeeTypeTable.FeeTypeColumns.PRICE.getIndex());
                            fee.wsId = fees_cursor.getInt(MobileTicketContract.FeeTypeTable.FeeTypeColumns.WS_ID.getIndex());
                            fee.now = fees_cursor.getString(MobileTicketContract.FeeTypeTable.FeeTypeColumns.NOW.getIndex());

                            fees.set(i, fee);
                        }

                    }

                }

                // Close the cursor
                fees_cursor.close();
            }


            refreshTicketList();

        }
    }

    /**
     * Redraws the ticketList with all the new data in the fees array.
     */
    private void refreshTicketList() {

        // Without a view there is no table to fill. This happens before onCreateView and after the
        // view has been destroyed.
        if (getView() == null){
            return;
        }

        TableLayout tl = (TableLayout) getView().findViewById(R.id.TableLayout_SelectedTicketTypesList);
        // All rows are rebuilt from scratch on every call.
        tl.removeAllViews();

        if (fees != null && fees.size() > 0) {
            for (int i = 0; i < fees.size(); i++) {
                final Fee fee = fees.get(i);
                TableRow tr = new TableRow(context);
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                String txt = fee.name + "  "
                        + String.valueOf(fee.getTicketCounter() * fee.getTicketPrice(false)) + ",-";

                // Loading the list item XML from file
                View view = LayoutInflater.from(context).inflate(R.layout.fee_type_list_element, null);

                ((TextView) view.findViewById(R.id.TextView_TicketDescription)).setText(txt);

                // Show ticket type info by clicking TextView inside selected tickets list
                ((TextView) view.findViewById(R.id.TextView_TicketDescription)).setTag(fee);
                ((TextView) view.findViewById(R.id.TextView_TicketDescription)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v2) {
                        // The info dialog only opens when the fee has info text and the fragment
                        // is attached.
                        if (fee.fee_type_info != null && getActivity() != null) {
                            infoDialog = GeneralDialogFragment.newInstance(
                                    getString(R.string.dialog_title_ticket_information),
                                    // Title: Ticket info
                                    fee.fee_type_info);

                            // Set the target fragment to parent fragment
                            infoDialog.setTargetFragment(ValueCardFragment.this, 0);
                            infoDialog.show(getActivity().getSupportFragmentManager(), "fee info");
                        }
                    }
                });

                ((TextView) view.findViewById(R.id.TextView_TicketAmount)).setText(String.valueOf(fee.getTicketCounter()));
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) (((TextView) view.findViewById(R.id.TextView_TicketAmount))
                        .getLayoutParams());
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((TextView) view.findViewById(R.id.TextView_TicketAmount)).setLayoutParams(param);

                // Hide the +- signs
                view.findViewById(R.id.ImageView_TicketAmountDecrease).setVisibility(View.GONE); // - ticket amount
                view.findViewById(R.id.ImageView_TicketAmountIncrease).setVisibility(View.GONE); // + ticket amount

                Fee feeType = fees.get(i);
                // Each fee is counted once. The description text is rebuilt below, so it uses this
                // count and not the one used for the first text.
                feeType.count = 1;

                ((TextView) view.findViewById(R.id.TextView_TicketDescription)).setText(fee.name
                        + "  " + String.valueOf(feeType.getTicketCounter() * feeType.getTicketPrice(false)) + ",-");

                ((TextView) view.findViewById(R.id.TextView_TicketAmount))
                        .setText(String.valueOf(feeType.count) + "0");

                fees.set(i, feeType);

                updateTotal();

                // Add the view to the row
                tr.addView(view);
                // Add the layout to the visible ticket types ArrayList
                tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        // This also runs when the list is empty, which shows "0,-" and disables the buy button.
        updateTotal();

    }

    /**
     * Recalculates the price of the ticket currently in the fees array list and enables the
     * buy button when the total is above zero.
     */
    private void updateTotal() {

        // The total is the sum of getTotalCost(false) over all fees, so fees costing 200 and 150
        // give "350,-".
        int total = 0;

        for (int i = 0; i < fees.size(); i++) {
            total += fees.get(i).getTotalCost(false);
        }

        totalView.setText(String.valueOf(total) + ",-");

        // Buying is only possible when the total is above zero.
        if (total > 0) {
            buyButton.setEnabled(true);
        } else {
            buyButton.setEnabled(false);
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

        // pendingRequests is only created in onCreate when arguments and a host are present.
        if (pendingRequests.contains(request)) {
            pendingRequests.remove(request);
        }

        // Fees are read from the content provider only after the request has finished.
        loadFees();

        UiHelper.dismissProgressDialog();
    }

    /**
     * Called when the fragment is attached to its context.
     * This assigns the listener instances to the parent Activity if it implements the
     * interfaces, or throws exception otherwise
     *
     * @param activity The Context that contains reference to the parent Activity
     */
    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        try {
            buyListener = (OnBuyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBuyListener");
        }

        try {
            lineChosenListener = (OnLineChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement " +
                            "OnLineChosenListener"
            );
        }

    }

    /**
     * Method to consume click events from UI components inside the fragment
     *
     * @param source The clicked view object
     */
    @Override
    public void onClick(View source) {

        switch (source.getId()) {
            case R.id.Button_Buy:
                // Copy the fees to the ticket
                ticket.setTicketsData(fees);
                ticket.product_id = purchaseActivity.chosenProduct.wsId;
                // The ticket is handed over as not yet activated.
                ticket.setTicketActivated(0);
                buyListener.onBuy(ticket);
                break;
            // addTypeView is hidden in onCreateView, so this branch only runs if it is made
            // visible again.
            case R.id.TextView_AddTicketType:
                ticket.product_id = purchaseActivity.chosenProduct.wsId;

                if (getActivity() != null) {
                    androidx.fragment.app.DialogFragment fragDialog = FeeSelectionDialogFragment.newInstance(
                            fees, ticket.route_id, false, ticket.line_id, ticket.product_id);
                    // The dialog cannot be cancelled. The selection comes back through
                    // onFeesSelected, because this fragment is its target.
                    fragDialog.setCancelable(false);
                    fragDialog.setTargetFragment(this, 0);
                    fragDialog.show(getActivity().getSupportFragmentManager(), "ticket_types_from");
                }
                break;
        }
    }

    /**
     * Method to inform the host activity about the creation of this fragment.
     * Retrieves the product and the line of the chosen product and restores the saved state.
     *
     * @param savedInstanceState Bundle containing the possible saved instances
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments every field stays null.
        if (getArguments() == null){
            return;
        }

        product = getArguments().getParcelable("chosen_product_object");

        purchaseActivity = (ActivityTicketPurchase) getActivity();
        context = getActivity();

        if (purchaseActivity == null) {
            return;
        }

        // Any failure while loading the product's line ends the whole purchase.
        try {
            // get line details
            line = DbMappers.LineMapper.loadByProduct(purchaseActivity, purchaseActivity.chosenProduct.wsId);
        } catch (Exception e) {
            purchaseActivity.finish();
            return;
        }

        // Close the purchase if no line was found
        if (this.line.id == 0) {
            purchaseActivity.finish();
        }

        pendingRequests = new ArrayList<com.foxykeep.datadroid.requestmanager.Request>();

        // The ticket and the fees are restored with the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            ticket = savedInstanceState.getParcelable("savedStateTicket");
            fees = savedInstanceState.getParcelableArrayList("savedStateIsTicketTypeArrayList");
        } else {
            ticket = new Ticket();
        }

        // Save the line wsID in the ticket information
        ticket.line_id = line.ws_id;

        // Notify the main activity about the line
        lineChosenListener.onLineChanged(line, false);

    }

    /**
     * Method to inform Android of the creation of UI on this fragment,
     * and looks up the add type view, the total view and the buy button.
     *
     * @param inflater           The Layout inflater
     * @param container          The ViewGroup that contains this Fragment
     * @param savedInstanceState Bundle Object containing orientation change data
     * @return Returns the inflated View object that is displayed to user
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Main UI view object
        View rootView = inflater.inflate(R.layout.fragment_purchase_value_card, container, false);

        addTypeView = (TextView) rootView.findViewById(R.id.TextView_AddTicketType);
        // The add-type view starts out hidden.
        addTypeView.setVisibility(View.GONE);

        totalView = (TextView) rootView.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);
        buyButton = (Button) rootView.findViewById(R.id.Button_Buy);

        return rootView;

    }

    /**
     * Detaches from the request manager while requests are pending and stores the fees in the
     * ticket.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Pending callbacks are detached while the fragment is paused. onResume attaches them
        // again to the requests that are still running.
        if (!pendingRequests.isEmpty()) {
            requestManager.removeRequestListener(this);
        }

        if (fees != null && ticket != null) {
            // The ticket keeps the current fees while the fragment is paused.
            ticket.setTicketsData(fees);
        }

    }

    /**
     * Re-attaches to the pending requests that are still in progress, drops the others, and
     * requests the prices.
     */
    @Override
    public void onResume() {

        super.onResume();

        // After a removal, i is decreased so the element that moved into that slot is not skipped.
        for (int i = 0; i < pendingRequests.size(); i++) {
            com.foxykeep.datadroid.requestmanager.Request request = pendingRequests.get(i);
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
            } else {
                pendingRequests.remove(request);
                i--;
            }

        }

        // Reload the prices
        requestPrices();

    }

    /**
     * Saves the ticket and the ticket types ArrayList into the outState Bundle object.
     *
     * @param outState Bundle object to be stored on creation
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the Ticket object as parcelable
        outState.putParcelable("savedStateTicket", ticket);
        // These keys must match the ones read in onCreate.
        outState.putParcelableArrayList("savedStateIsTicketTypeArrayList", fees);

    }

    /**
     * This method is called just after onCreateView. This is where we can set the values that are
     * loaded into the views created in onCreateView.
     *
     * @param  view Main UI view object
     * @param savedInstanceState Bundle object containing possible orientation change data
     */
    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the total of any restored fees before the price request finishes. The buy button
        // stays disabled while the total is 0.
        updateTotal();

        buyButton.setOnClickListener(this);
        addTypeView.setOnClickListener(this);
    }

    /**
     * Takes the parcelable data from the ticketTypes ArrayList parsed as parameter.
     *
     * @param parcelableTicketTypes ArrayList object containing ticket types data
     */
    @Override
    public void onFeesSelected(ArrayList<Fee> parcelableTicketTypes) {

        // The dialog's list replaces the current fees completely.
        fees = parcelableTicketTypes;

        refreshTicketList();

    }

    /**
     * This method is called by the Loader Manager when a cursor needs to be produced.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // build selectionArgs from route, line and chosen product
        selectionArgs = new String[]{String.valueOf(ticket.route_id),
                String.valueOf(ticket.line_id), String.valueOf(product.wsId)};

        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.orderBy(MobileTicketContract.BusStopTable.BusStopColumns._ID,
                true);

        if (getActivity() != null) {
            return new androidx.loader.content.CursorLoader(getActivity(),
                    MobileTicketContract.BusStopTable.BUS_STOP_URI, null,
                    DbMappers.BusStopMapper.SELECTION_NON_SPECIAL, selectionArgs,
                    selectionBuilder.getSortOrder());
        } else {
            // Returns no loader when the fragment is detached.
            return null;
        }

    }

    /**
     * This method is called when the loader has finished loading, which in
     * turn will give us our cursor data so we can set the swap cursor for
     * the cursor adapter which in turn will update the data within the adapter
     *
     * @param loader Loader
     * @param cursor The loaded cursor
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {

        // swapCursor does not close the old cursor. The loader owns the cursors it delivers.
        cursorAdapter.swapCursor(cursor);

    }

    /**
     * This is called when the last Cursor for the provided Loader was reset and can no longer
     * be used.
     *
     * @param loader The Cursor Loader
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {

        // The adapter lets go of the cursor here, because the loader is about to close it.
        cursorAdapter.swapCursor(null);

    }

    /**
     * Callback method from parent class BaseRequestFragment. If the request is throwing an error.
     *
     * @param request The Request object that caused the system to throw error.
     * @param bundle  Bundle object containing possible error message
     */
    @Override
    public void onRequestError(com.foxykeep.datadroid.requestmanager.Request request, Bundle bundle) {

        UiHelper.dismissProgressDialog();

        // Display error dialog

        ErrorDialogFragment.showError(getActivity(), requestManager, null, null,
                request, bundle, true);

        // Only this failed request is unregistered, so the fragment gets no further callbacks for
        // it.
        requestManager.removeRequestListener(this, request);

    }

    // Nothing to do when the info dialog is confirmed
    @Override
    public void onOk() {
    }

    // Nothing to do when the info dialog is cancelled
    @Override
    public void onCancel() {
    }

    /**
     * Interface that specifies the method to be implemented in order to notify the parent activity
     * ActivityTicketPurchase.java that the user wants to buy the ticket
     */
    public interface OnBuyListener {

        /**
         * Receives the filled ticket when the buy button is pressed.
         */
        void onBuy(Ticket ticket);

    }

}
