/*
 * Picks the route line for a product being purchased, either by itself or by showing a list.
 * onAttach binds the host as OnLineChangedListener. onCreate reads the product and an optional
 * favourite ticket from the arguments and queries the lines for that product type. It then either
 * reports a line straight away or gives the cursor to a new LineAdapter. onCreateView shows that
 * adapter in a list whose clicks report the tapped line. LineAdapter and LineViewHolder use the
 * layoutInflater, rowHeight and rowPadding fields of the outer fragment.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.mapping.DbMappers.LineMapper;
import app.base.BaseRequestFragment;
import app.account.UiHelper;
import app.listener.OnLineChangedListener;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.LineTable;
import no.dalletro.mobileticket.data.provider.query.SelectionBuilder;
import no.dalletro.mobileticket.flybuss.tide.R;

public final class LineChooserFragment extends BaseRequestFragment {
    /**
     * Host callback, set in onAttach; every chosen line, automatic or tapped, goes through
     * onLineChanged with true.
     */
    private OnLineChangedListener listener;
    /**
     * Created in onCreate only when the user has to choose; stays null when a line was reported
     * automatically or when the arguments, product or cursor were missing.
     */
    private LineAdapter lineAdapter;
    /**
     * Captured in onCreateView and used by LineAdapter.newView, so rows can only be built after
     * the view exists.
     */
    private LayoutInflater layoutInflater;
    /**
     * Raw pixel values used until onCreate converts them; they equal 48dp and 24dp on a screen
     * with density 2.
     */
    int rowHeight = 96;
    int rowPadding = 48;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Cast once on attach so a host without the callback fails immediately with a clear
            // message.
            listener = (OnLineChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLineChosenListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an activity, context or arguments nothing is queried and lineAdapter stays null.
        if (getActivity() == null || getContext() == null || getArguments() == null)
            return;
        Bundle args = getArguments();
        Product product = args.getParcelable("chosen_product_object");
        Ticket ticket = args.getParcelable("is_favorite_ticket");
        if (product == null)
            return;

        // Converts dp to pixels for the current screen: 48dp at density 1.5 gives 72 and 24dp
        // gives 36, and the int cast drops any fraction.
        rowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        rowPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        // Selects only lines whose PRODUCT_WS_ID column equals the product's wsProductTypeId.
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where(LineTable.LineColumns.PRODUCT_WS_ID, product.wsProductTypeId);
        Cursor lineCursor = getContext().getContentResolver().query
                (
                        LineTable.LINE_URI,
                        null,
                        selectionBuilder.getSelection(),
                        selectionBuilder.getSelectionArgs(),
                        selectionBuilder.getSortOrder()

                );

        if (lineCursor != null) {
            // With exactly one line there is nothing to choose, so that line is reported at once
            // and the cursor is closed.
            if (lineCursor.getCount() == 1 && lineCursor.moveToFirst()) {
                //no reason to display line selection - there's only one line
                Line line = LineMapper.fromCursor(lineCursor);
                if (line != null) {
                    lineCursor.close();
                    listener.onLineChanged(line, true);
                }
            } else if (ticket != null) { //try to select line in favorite line
                boolean chosen = false;
                // The cursor starts before the first row, so moveToNext checks every row; the
                // first line whose ws_id equals the favourite's line_id is reported.
                while (lineCursor.moveToNext()) {
                    Line line = LineMapper.fromCursor(lineCursor);
                    if (line != null && line.ws_id == ticket.line_id) {
                        listener.onLineChanged(line, true);
                        chosen = true;
                        break;
                    }
                }
                // The cursor stays open only when it is handed to the adapter, which then holds
                // it.
                if (chosen) {
                    lineCursor.close();
                } else {
                    // the favourite's line is gone: the user chooses one
                    lineAdapter = new LineAdapter(getContext());
                    lineAdapter.changeCursor(lineCursor);
                }
            }
            else {
                // Several lines and no favourite, so the list is shown and the user picks.
                lineAdapter = new LineAdapter(getContext());
                lineAdapter.changeCursor(lineCursor);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        View view = layoutInflater.inflate(R.layout.fragment_purchase_choose_line, container, false);
        ListView lineListView = view.findViewById(R.id.listview_choose_line);
        lineListView.setDivider(null);
        // Shows whatever adapter onCreate built.
        lineListView.setAdapter(lineAdapter);
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View line, int position, long id) {
                // getLineAt re-reads the tapped row from the adapter's cursor and returns null if
                // there is no cursor or the position is outside it.
                Line chosenLine = lineAdapter.getLineAt(position);
                listener.onLineChanged(chosenLine, true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    class LineAdapter extends CursorAdapter implements View.OnClickListener {
        public LineAdapter(Context context) {
            // Starts with no cursor and with automatic requery off; onCreate supplies the cursor
            // through changeCursor.
            super(context, null, false);
        }

        public Line getLineAt(int position) {
            Cursor cursor = getCursor();
            if (cursor != null) {
                Line line = null;
                // moveToPosition fails for a position outside the cursor, which leaves the result
                // null.
                if (cursor.moveToPosition(position)) {
                    line = LineMapper.fromCursor(cursor);
                }
                return line;
            }
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LineViewHolder viewholder = (LineViewHolder) view.getTag();
            viewholder.bindLine(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Line rows reuse the product row layout and are inflated without a parent view.
            View view = layoutInflater.inflate(R.layout.fragment_product_list_line, null);

            // The holder is stored as the view's tag so bindView can reach it when rows are
            // recycled.
            LineViewHolder productViewHolder = new LineViewHolder(view);
            view.setTag(productViewHolder);

            return view;
        }

        @Override
        public void onClick(View v) {
        }
    }



    class LineViewHolder {

        private TextView titleView;
        private ImageView iconView;
        View dividerView;

        public LineViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.textView_ProductTitle);
            iconView = (ImageView) view.findViewById(R.id.imageView_ProductIcon);
            dividerView = view.findViewById(R.id.View_ProductListView_Item_Bottomline);
        }

        public void bindLine(Cursor cursor) {
            // Maps the row the adapter has already moved the cursor to.
            Line line = LineMapper.fromCursor(cursor);
            String lineTitle = line.name;
            titleView.setText(lineTitle);
            // rowHeight, the 48dp value from onCreate, is passed to the stop-span helper as its
            // tab-stop argument.
            UiHelper.applyStopSpansWithTabStop(getContext(), titleView, rowHeight);
            // The side padding is the 24dp value converted in onCreate; the top padding of 8 and
            // bottom padding of 16 are raw pixels.
            titleView.setPadding(rowPadding, 8, rowPadding, 16);
            // In line rows the icon is always hidden and the divider always shown.
            iconView.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }
}
