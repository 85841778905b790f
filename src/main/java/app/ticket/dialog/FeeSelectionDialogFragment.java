/*
 * Shows a dialog listing the fees stored for one route, line and product, each row with a
 * checkbox, and returns the checked fees to the target fragment. newInstance packs the prior
 * selection and these keys into arguments, and onCreate unpacks them and takes the target fragment
 * as the listener. onCreateDialog builds the list and restarts a cursor loader that queries by
 * those keys. FeeCursorAdapter binds each row and ticks it when findSelectedFee finds a prior
 * selection with the same fee type. On the positive button, collectSelectedFees rebuilds the fee
 * list from the checkboxes, carries prior counts over, and passes the list to the listener before
 * the dialog is dismissed.
 */
package app.ticket.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.data.mapping.DbMappers;
import app.account.UiHelper;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable.FeeTypeColumns;
import no.dalletro.mobileticket.data.provider.query.SelectionBuilder;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Serves as its own loader callback, so the list is rebound whenever the loader delivers a new
 * cursor.
 */
public class FeeSelectionDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SimpleCursorAdapter adapter;
    Button positiveButton, negativeButton;
    ListView ticketListView;

    private Activity activity;
    /**
     * Fees chosen before the dialog opened, read from the arguments; when null, no row starts
     * checked.
     */
    private ArrayList<Fee> selectedFees;
    private OnFeesSelectedListener feeListener;
    /**
     * Query keys passed as selection arguments; routeId also serves as the loader id.
     */
    private int routeId, lineId, productId;

    /**
     * Cleared and refilled by each collectSelectedFees, then handed to the listener as this same
     * list object.
     */
    private ArrayList<Fee> fees = new ArrayList<Fee>();
    private boolean roundTrip= false;

    // Target fragment must implement this interface
    public interface OnFeesSelectedListener {
        void onFeesSelected(ArrayList<Fee> fees);
    }

    /**
     * Visible rows are found by offsetting the adapter position by the first visible position;
     * getChildAt returns null for any position outside the visible range.
     */
    private void collectSelectedFees() {
        fees.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            // rows scrolled out of sight hold the selection their row would be bound with
            View currentChild = ticketListView.getChildAt(i - ticketListView.getFirstVisiblePosition());
            // The adapter's getItem override maps the cursor row to a Fee.
            Fee selectedTicket = (Fee)adapter.getItem(i);
            if (currentChild != null ? ((CheckBox) currentChild.findViewById(R.id.checkbox_ticket_selected)).isChecked()
                    : findSelectedFee(selectedTicket.wsId, selectedTicket.feeTypeId) != null) {
                // check if this selected ticket type is in the previous selections:
                Fee priorSelectedTicket = findSelectedFee(selectedTicket.wsId, selectedTicket.feeTypeId);
                // Without a prior match the fee keeps whatever count the cursor mapping gave it.
                if (priorSelectedTicket != null) {
                    // transfer selected ticketcount to the new selected ticket
                    selectedTicket.count = priorSelectedTicket.count;
                }
                fees.add(selectedTicket);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle passedBundle = getArguments();
        if (passedBundle != null) {
            // These keys must match the ones newInstance writes.
            selectedFees = passedBundle.getParcelableArrayList("selected_ticket_list");
            routeId= passedBundle.getInt("received_route_id");
            lineId= passedBundle.getInt("received_line_id");
            productId= passedBundle.getInt("received_product_id");
            roundTrip= passedBundle.getBoolean("received_is_round_trip");
        }

        activity = getActivity();
        try {
            // A target fragment that does not implement the listener fails here with a
            // ClassCastException, when the fragment is created.
            feeListener = (OnFeesSelectedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") + " must implement OnSelectfeeTypesListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();

        if (getActivity() == null) {
            // Return null if getActivity is null
            return null;
        }

        Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_ticket_type_selection, null);
        positiveButton = (Button) dialogLayout.findViewById(R.id.button_positive);
        negativeButton = (Button) dialogLayout.findViewById(R.id.button_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read before dismiss, while the list's row views still exist.
                collectSelectedFees();
                feeListener.onFeesSelected(fees);
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // bindView below does all the binding itself, so the column and view-id arrays are not
        // used to fill the rows.
        adapter = new FeeCursorAdapter(getActivity().getBaseContext(),
                R.layout.list_item_ticket_data, null,
                new String[] { FeeTypeTable.FeeTypeColumns.NAME.getName(),
                        FeeTypeTable.FeeTypeColumns.PRICE.getName() },
                new int[] { R.id.ticket_type, R.id.ticket_price, R.id.checkbox_ticket_selected },
                0);

        ticketListView = (ListView) dialogLayout.findViewById(R.id.listView_TicketTypeList);
        ticketListView.setAdapter(adapter);

        // restartLoader rather than initLoader, so each new dialog queries again with its current
        // keys instead of reusing a cursor already loaded under the same route id.
        getActivity().getSupportLoaderManager().restartLoader(routeId, null, this);

        dialog.setContentView(dialogLayout);

        return dialog;
    }

    public static FeeSelectionDialogFragment newInstance(ArrayList<Fee> selectedTickets, int routeId,boolean roundTrip, int lineId, int productId) {
        FeeSelectionDialogFragment fragment = new FeeSelectionDialogFragment();
        Bundle args = new Bundle();

        args.putParcelableArrayList("selected_ticket_list", selectedTickets);
        args.putInt("received_route_id", routeId);
        args.putInt("received_line_id", lineId);
        args.putInt("received_product_id", productId);
        args.putBoolean("received_is_round_trip", roundTrip);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The loop does not stop at the first hit, so the last prior fee with a matching type wins;
     * the result is null when there is no prior list or no match.
     */
    private Fee findSelectedFee(int feeWsId, int feeTypeId) {
        Fee foundPriorSelection = null;
        if (selectedFees != null) {
            for (Fee tmpItem : selectedFees) {
                // check against fee type now:
                if (tmpItem.feeTypeId == feeTypeId) {
                    foundPriorSelection = tmpItem;
                }
            }
        }
        return foundPriorSelection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The three values fill the placeholders of SELECTION_BY_KEYS in order, so that selection
        // must expect route, line and product in this sequence.
        String[] selectionArgs = new String[]{String.valueOf(routeId), String.valueOf(lineId), String.valueOf(productId)};

        SelectionBuilder sb = new SelectionBuilder();
        sb.orderBy(FeeTypeColumns._ID, true);
        if (getActivity() == null) {
            // Return null if getActivity is null
            return null;
        }
        return new CursorLoader(getActivity(), FeeTypeTable.FEE_TYPE_URI,
                null, DbMappers.FeeMapper.SELECTION_BY_KEYS, selectionArgs,
                sb.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader that delivered it manages closing.
        adapter.swapCursor(data);
        // Dismisses the shared progress dialog once the fees have arrived.
        UiHelper.dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
        UiHelper.dismissProgressDialog();
    }

    /**
     * An inner, non-static class, so bindView can call findSelectedFee and getString and read
     * roundTrip from the fragment.
     */
    public class FeeCursorAdapter extends SimpleCursorAdapter {
        public FeeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            Fee ticketType = DbMappers.FeeMapper.fromCursor(c);
            TextView ticket_type_view     	 = (TextView) 	v.findViewById(R.id.ticket_type);
            TextView ticket_type_price_view  = (TextView) 	v.findViewById(R.id.ticket_price);
            CheckBox checkBoxView = (CheckBox) 	v.findViewById(R.id.checkbox_ticket_selected);

            // Tags the name view with the row's ws id, and the price view below with its fee type
            // id.
            ticket_type_view.setTag(Integer.valueOf(c.getInt(FeeTypeColumns.WS_ID.getIndex())));

            // Formatting of ticketType name. If "(" character exists: line break on string.
            String ticket_type_string = ticketType.name;
            // Example: "Adult (return)" splits into "Adult " and "return)" and is shown as "Adult
            // " above "(return)"; any text from a second "(" onward is dropped.
            if (ticket_type_string.contains("(")) {
                // String line break:
                String str[] = ticketType.name.split("\\(");
                if (str.length > 0) {
                    ticket_type_string = str[0] + "\n(" + str[1];
                }
            }
            ticket_type_view.setText(ticket_type_string);
            ticket_type_price_view.setTag(Integer.valueOf(c.getInt(FeeTypeColumns.FEE_TYPE_ID.getIndex())));
            if (roundTrip) {
                // The stored price is divided by 100 before formatting, so 2500 displays as 25
                // followed by ",-"; round trips use price_roundtrip.
                ticket_type_price_view.setText(getString(R.string.fee_type_string, String.valueOf(ticketType.price_roundtrip / 100)) + ",-");
            } else {
                ticket_type_price_view.setText(getString(R.string.fee_type_string, String.valueOf(ticketType.price/ 100)) + ",-");
            }

            // A row starts checked when a prior selection has its fee type; toggling changes only
            // the checkbox, which collectSelectedFees reads while the row is visible.
            checkBoxView.setChecked(findSelectedFee(c.getInt(FeeTypeColumns.WS_ID.getIndex()), c.getInt(FeeTypeColumns.FEE_TYPE_ID.getIndex())) != null);

            // Store the 'Now' property and the ws id of the ticket type on the row
            v.setTag(R.id.TAG_TICKET_TYPE_NOW, ticketType.now);
            v.setTag(R.id.TAG_TICKET_TYPE_WS_ID, ticketType.wsId);

            // Forward clicks on the row to the checkbox
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((CheckBox)v.findViewById(R.id.checkbox_ticket_selected)).performClick();
                }
            });
        }

        @Override
        public Object getItem(int location) {
            // collectSelectedFees only requests positions below getCount, which is zero while
            // there is no cursor; a position the cursor cannot move to yields null.
            Cursor myCursor = getCursor();
            if (myCursor.moveToPosition(location)) {
                return DbMappers.FeeMapper.fromCursor(myCursor);
            }
            return null;
        }
    }
}
