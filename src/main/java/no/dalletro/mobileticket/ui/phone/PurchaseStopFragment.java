package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import app.base.BaseRequestFragment;
import app.data.mapping.DbMappers.BusStopMapper;
import app.data.mapping.NearestStopFinder;
import app.favorites.FavoriteTickets;
import app.ticket.dialog.FeeSelectionDialogFragment;
import app.ticket.request.RequestFactory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Buys a ticket between two stops of the chosen line: from and to stop, round trip, the fee types
 * and their counts (priced for the stops by the server), then Buy.
 */
public class PurchaseStopFragment extends BaseRequestFragment implements View.OnClickListener,
        FeeSelectionDialogFragment.OnFeesSelectedListener {

    public interface OnBuyListener {
        void onBuy(Ticket ticket);

        void onBuyWithCopy(Ticket originalTicket, Ticket summaryTicket);
    }

    private OnBuyListener buyListener;
    private Product product;
    private Line line;
    private Ticket favoriteTicket;
    private int routeId;
    private Cursor stops;
    private ArrayList<Fee> fees = new ArrayList<>();

    private Spinner fromSpinner;
    private Spinner toSpinner;
    private CheckBox roundTripCheckBox;
    private TextView totalView;
    private Button buyButton;
    private TableLayout feeTable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBuyListener) {
            buyListener = (OnBuyListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        product = arguments.getParcelable("chosen_product_object");
        line = arguments.getParcelable("chosen_line_object");
        favoriteTicket = arguments.getParcelable("is_favorite_ticket");
        routeId = arguments.getInt("bus_stop_direction") == 0 ? line.from_route_id : line.to_route_id;
        stops = getActivity().getContentResolver().query(BusStopTable.BUS_STOP_URI, null,
                BusStopMapper.SELECTION_BY_ROUTE_LINE,
                new String[] { String.valueOf(routeId), String.valueOf(line.ws_id), String.valueOf(product.wsId) },
                BusStopTable.BusStopColumns.SORT_ORDER.getName());
        setHasOptionsMenu(true);
    }

    /** The favourite star, as on the period ticket screen: filled when this purchase was opened from the favourite. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticket_purchase, menu);
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_menu_save_favorite);
        favoriteMenuItem.setChecked(favoriteTicket != null);
        favoriteMenuItem.setIcon(favoriteTicket != null ? R.drawable.ic_action_save_favorite_enabled
                : R.drawable.ic_action_save_favorite_disabled);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** The star saves the chosen stops, round trip and fee types as the favourite ticket, or removes it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_save_favorite) {
            item.setChecked(!item.isChecked());
            item.setIcon(item.isChecked() ? R.drawable.ic_action_save_favorite_enabled
                    : R.drawable.ic_action_save_favorite_disabled);
            FavoriteTickets.saveTicket(getActivity(), item.isChecked() ? buildTicket() : null);
            Toast.makeText(getActivity(), item.isChecked() ? R.string.favorite_ticket_saved : R.string.favorite_ticket_removed,
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_stops, container, false);
        fromSpinner = (Spinner) view.findViewById(R.id.Spinner_from_stop);
        toSpinner = (Spinner) view.findViewById(R.id.Spinner_to_stop);
        roundTripCheckBox = (CheckBox) view.findViewById(R.id.checkBox_round_trip);
        totalView = (TextView) view.findViewById(R.id.TextView_SelectedTicketTypesTotalValue);
        buyButton = (Button) view.findViewById(R.id.Button_Buy);
        feeTable = (TableLayout) view.findViewById(R.id.TableLayout_SelectedTicketTypesList);

        fromSpinner.setAdapter(stopAdapter());
        toSpinner.setAdapter(stopAdapter());
        if (stops.getCount() > 0) {
            toSpinner.setSelection(stops.getCount() - 1);
        }
        AdapterView.OnItemSelectedListener stopsChanged = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                showTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        fromSpinner.setOnItemSelectedListener(stopsChanged);
        toSpinner.setOnItemSelectedListener(stopsChanged);
        roundTripCheckBox.setVisibility(getArguments().getBoolean("show_round_trip_checkbox") ? View.VISIBLE : View.GONE);
        roundTripCheckBox.setOnClickListener(this);
        view.findViewById(R.id.TextView_AddTicketType).setOnClickListener(this);
        buyButton.setOnClickListener(this);
        if (favoriteTicket != null) {
            selectStop(fromSpinner, favoriteTicket.from_bus_stop_ws_id);
            selectStop(toSpinner, favoriteTicket.to_bus_stop_ws_id);
            roundTripCheckBox.setChecked(favoriteTicket.isRoundTrip == 1);
            if (favoriteTicket.getTicketTypeData() != null) {
                onFeesSelected(favoriteTicket.getTicketTypeData());
            }
        }
        showTotal();
        return view;
    }

    private SimpleCursorAdapter stopAdapter() {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, stops,
                new String[] { BusStopTable.BusStopColumns.NAME.getName() }, new int[] { android.R.id.text1 }, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private BusStop stopAt(int position) {
        return stops.moveToPosition(position) ? BusStopMapper.fromCursor(stops) : null;
    }

    private void selectStop(Spinner spinner, int stopWsId) {
        for (int i = 0; i < stops.getCount(); i++) {
            if (stopAt(i).ws_id == stopWsId) {
                spinner.setSelection(i);
            }
        }
    }

    /** A stop picked on the map: direction 0 is the from stop, else the to stop. */
    public void selectStopFromMap(BusStop busStop, int direction, int stopSpinner) {
        selectStop(stopSpinner == 1 ? toSpinner : fromSpinner, busStop.ws_id);
    }

    /** A location fix: the nearest stop becomes the from stop. */
    public void updateLocation(Location location) {
        if (fromSpinner != null && stops.getCount() > 0) {
            fromSpinner.setSelection(NearestStopFinder.findNearestStopIndex(location, stops));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.TextView_AddTicketType) {
            requestPrices();
        } else if (v.getId() == R.id.checkBox_round_trip) {
            showTotal();
        } else if (v.getId() == R.id.Button_Buy && buyListener != null) {
            buyListener.onBuy(buildTicket());
        }
    }

    /** Prices for the chosen stops; the fee types are offered when they have arrived. */
    private void requestPrices() {
        BusStop from = stopAt(fromSpinner.getSelectedItemPosition());
        BusStop to = stopAt(toSpinner.getSelectedItemPosition());
        if (from == null || to == null) {
            return;
        }
        Request request = RequestFactory.createFeeListRequest();
        request.put("chosen_product_id", product.wsId);
        request.put("fee_list_stop_1", from.ws_id);
        request.put("fee_list_stop_2", to.ws_id);
        request.put("fee_list_route_id", routeId);
        request.put("line", Integer.toString(line.ws_id));
        request.put("lang", getString(R.string.lang));
        requestManager.execute(request, this);
    }

    @Override
    public void onRequestResult(Request request, Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FeeSelectionDialogFragment dialog = FeeSelectionDialogFragment.newInstance(fees, routeId,
                roundTripCheckBox.isChecked(), line.ws_id, product.wsId);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "ticket_types");
    }

    /** The chosen fee types, one traveller each to begin with, counted up and down on their rows. */
    @Override
    public void onFeesSelected(ArrayList<Fee> selectedFees) {
        fees = selectedFees;
        feeTable.removeAllViews();
        for (final Fee fee : fees) {
            if (fee.count < 1) {
                fee.count = 1;
            }
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.fee_type_list_element, null);
            ((TextView) row.findViewById(R.id.TextView_TicketDescription)).setText(fee.fee_type_description);
            final TextView amount = (TextView) row.findViewById(R.id.TextView_TicketAmount);
            amount.setText(String.valueOf(fee.count));
            row.findViewById(R.id.ImageView_TicketAmountIncrease).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amount.setText(String.valueOf(++fee.count));
                    showTotal();
                }
            });
            row.findViewById(R.id.ImageView_TicketAmountDecrease).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fee.count = Math.max(0, fee.count - 1);
                    amount.setText(String.valueOf(fee.count));
                    showTotal();
                }
            });
            feeTable.addView(row);
        }
        showTotal();
    }

    private Ticket buildTicket() {
        BusStop from = stopAt(fromSpinner.getSelectedItemPosition());
        BusStop to = stopAt(toSpinner.getSelectedItemPosition());
        Ticket ticket = new Ticket();
        ticket.from_bus_stop_ws_id = from.ws_id;
        ticket.from_bus_stop_name = from.name;
        ticket.from_zone_id = from.zone_id;
        ticket.to_bus_stop_ws_id = to.ws_id;
        ticket.to_bus_stop_name = to.name;
        ticket.to_zone_id = to.zone_id;
        ticket.line_id = line.ws_id;
        ticket.route_id = routeId;
        ticket.product_id = product.wsId;
        ticket.type_code = product.typeCode;
        ticket.isRoundTrip = roundTripCheckBox.isChecked() ? 1 : 0;
        ticket.favorite_ticket_direction = getArguments().getInt("bus_stop_direction");
        ticket.setTicketsData(fees);
        ticket.price = Math.round(total() * 100);
        return ticket;
    }

    private float total() {
        float total = 0;
        for (Fee fee : fees) {
            total += fee.getTotalCost(roundTripCheckBox.isChecked());
        }
        return total;
    }

    private void showTotal() {
        if (totalView == null) {
            return;
        }
        totalView.setText(String.format("%s,-", Math.round(total())));
        buyButton.setEnabled(total() > 0 && fromSpinner.getSelectedItemPosition() != toSpinner.getSelectedItemPosition());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stops != null) {
            stops.close();
        }
    }
}
