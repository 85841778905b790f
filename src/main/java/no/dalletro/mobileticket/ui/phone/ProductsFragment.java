/*
 * Shows, on one scrolling screen, the products that can be bought, a shortcut to the saved
 * favourite ticket and a list of tool entries. onViewCreated finds the views and sets up
 * ProductCursorAdapter and ToolsAdapter. onResume shows a spinner, refreshes the favourite ticket
 * and starts loader 101. onLoadFinished puts the loaded cursor into the product adapter, and
 * onStop destroys the loader again. setListHeightToContent gives both lists a fixed height equal
 * to their content so the outer scroll view does the scrolling. Tapping a product, the favourite
 * or a tool starts the matching activity, with the product and favourite passed as intent extras.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.data.mapping.DbMappers;
import app.data.mapping.ImageUtil;
import app.config.AppConfig;
import app.favorites.FavoriteTickets;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ProductTable.ProductColumns;
import no.dalletro.mobileticket.data.provider.query.SelectionBuilder;
import no.dalletro.mobileticket.flybuss.tide.R;

public final class ProductsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Created empty in onViewCreated; each loaded cursor is swapped into it by the loader
     * callbacks.
     */
    private ProductCursorAdapter productAdapter;
    private ListView productList;
    private View loadingView;
    private LayoutInflater layoutInflater;
    private TextView favoriteEmptyText;
    private RelativeLayout favoriteTicketButton;
    private TextView fromStopText;
    private TextView toStopText;
    private TextView feeListText;
    /**
     * Read again from FavoriteTickets on every resume; null when none is saved.
     */
    private Ticket favoriteTicket;
    /**
     * Set to the hosting activity in onViewCreated and used for adapters, intents and the loader.
     */
    private Context context;


    private Bundle buildMapArguments() {
        Bundle arguments = new Bundle();
        // The map always uses the first product in the list; with no product or no line for it,
        // both selection-argument arrays are left out.
        Product product = productAdapter.getProductAt(0);
        if (product != null && getActivity()!= null) {
            Line line = DbMappers.LineMapper.loadByProduct(getActivity(), product.wsId);
            if (line != null) {
                // Each array holds a route id, the line's ws_id and the product's wsId as strings;
                // the two differ only in from_route_id versus to_route_id.
                String[] in = new String[]{String.valueOf(line.from_route_id),String.valueOf(line.ws_id) , String.valueOf(product.wsId)};
                String[] out = new String[]{String.valueOf(line.to_route_id), String.valueOf(line.ws_id), String.valueOf(product.wsId)};
                arguments.putStringArray("selection_args_from_airport", in);
                arguments.putStringArray("selection_args_to_airport", out);
            }
        }
        // These two keys are set in every case, so the map opens on direction 0 with stop choice
        // turned off.
        arguments.putInt("selected_direction", 0);
        arguments.putBoolean("allowed_to_choose_stop", false);
        return arguments;
    }

    private void openFavoriteTicketPurchase() {
        if (favoriteTicket != null && getActivity() != null) {
            // The full product is looked up by the favourite's product_id, and both objects go to
            // the purchase screen under the keys the line chooser reads from its arguments.
            Product product = DbMappers.ProductMapper.queryByWsId(getActivity(), favoriteTicket.product_id);
            Intent intent = new Intent(context, ActivityTicketPurchase.class);
            intent.putExtra("chosen_product_object", product);
            intent.putExtra("is_favorite_ticket", favoriteTicket);
            String title = "";
            // The title comes from the product's type code, compared ignoring case; a null or
            // unknown code leaves the title empty.
            if (product.typeCode != null) {
                if (product.typeCode.equalsIgnoreCase("single_ticket"))
                    title = getString(R.string.ticket_product_single_ticket_trip);
                else if (product.typeCode.equalsIgnoreCase("transfer_ticket"))
                    title = getString(R.string.ticket_product_transfer_ticket_trip);
                else if (product.typeCode.equalsIgnoreCase("period_ticket_30_day"))
                    title = getString(R.string.ticket_product_period_ticket_30_day_trip);
                else if (product.typeCode.equalsIgnoreCase("value_card"))
                    title = getString(R.string.ticket_product_value_card_trip);
            }
            intent.putExtra("product_purchase_activity_title", title);
            startActivity(intent);
        }
    }

    private void updateFavoriteTicketView() {
        favoriteTicket = FavoriteTickets.getTicket(getActivity());
        // A favourite is shown only when one is saved and its from_bus_stop_ws_id is above 0;
        // otherwise the empty hint takes the button's place.
        if (favoriteTicket != null && favoriteTicket.from_bus_stop_ws_id > 0) { //display
            favoriteEmptyText.setVisibility(View.GONE);
            favoriteTicketButton.setVisibility(View.VISIBLE);
            fromStopText.setText(favoriteTicket.from_bus_stop_name);
            toStopText.setText(favoriteTicket.to_bus_stop_name);

            StringBuilder builder = new StringBuilder();
            if (favoriteTicket.getTicketTypeData() != null) {
                // Each fee becomes its own line of count, colon and name, so two fees give two
                // lines, each ending in a newline; an exception while appending a fee is caught
                // and the loop goes on to the next fee.
                for (Fee fee : favoriteTicket.getTicketTypeData()) {
                    try {
                        builder.append(fee.count).append(": ").append(fee.name).append("\n");
                    } catch (Exception e) {/*never mind*/}
                }
            }
            feeListText.setText(builder.toString());
        } else {
            favoriteEmptyText.setVisibility(View.VISIBLE);
            favoriteTicketButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The empty hint only shows a toast on how to create a favourite; the button opens the
            // purchase screen for the saved favourite.
            case R.id.textview_favorite_ticket_empty:
                Toast.makeText
                        (
                                getActivity(),
                                R.string.no_favorite_ticket_saved_you_can_create_favorite_ticket_when_purchasing_a_ticket,
                                Toast.LENGTH_SHORT
                        ).show();
                break;
            case R.id.button_favorite_ticket:
                openFavoriteTicketPurchase();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        // layoutInflater is kept because ProductCursorAdapter.newView inflates rows with it.
        return inflater.inflate(R.layout.fragment_products, container, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner stays up until onLoadFinished delivers the cursor and swaps the two
        // visibilities back.
        loadingView.setVisibility(View.VISIBLE);
        productList.setVisibility(View.INVISIBLE);
        // Reading the favourite on every resume lets a favourite that was saved or changed while
        // the fragment was stopped appear.
        updateFavoriteTicketView();
        // initLoader reuses loader 101 if it exists and otherwise creates it through
        // onCreateLoader; the id must match the one destroyed in onStop.
        if (getActivity() != null) getActivity().getSupportLoaderManager().initLoader(101, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because the loader is destroyed on stop, each resume starts a fresh load and shows the
        // spinner again.
        if (getActivity() != null) getActivity().getSupportLoaderManager().destroyLoader(101);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // context must be set before the adapters below are built and before onResume, since
        // onCreateLoader and both adapters use it.
        context = getActivity();

        productList = getListView();
        ListView toolListView = view.findViewById(R.id.listview_tools);

        // On Lollipop and later the two lists take part in nested scrolling themselves; on older
        // versions the enclosing NestedScrollView, if found, is switched on instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            productList.setNestedScrollingEnabled(true);
            toolListView.setNestedScrollingEnabled(true);
        } else {
            NestedScrollView scrollHelper = view.findViewById(R.id.contentScrollView);
            if (scrollHelper != null)
                scrollHelper.setNestedScrollingEnabled(true);
        }

        loadingView = view.findViewById(R.id.loading_product_types_spinner);
        productAdapter = new ProductCursorAdapter(context);

        TextView title = view.findViewById(R.id.textView_title_header);
        title.setText(R.string.header_title_products);
        productList.setAdapter(productAdapter);

        //set adapter for tools list
        toolListView.setAdapter(new ToolsAdapter(context, 0, 0, AppConfig.Settings.getTabNames()));
        // The tool list already has all its rows here, so its height is fixed now; the product
        // list is sized later, in onLoadFinished.
        setListHeightToContent(getActivity(), toolListView);

        favoriteTicketButton = view.findViewById(R.id.button_favorite_ticket);
        favoriteEmptyText = view.findViewById(R.id.textview_favorite_ticket_empty);
        fromStopText = view.findViewById(R.id.textview_favorite_ticket_from_input);
        toStopText = view.findViewById(R.id.textview_favorite_ticket_to_input);
        feeListText = view.findViewById(R.id.textview_favorite_ticket_fee_list);

        favoriteTicketButton.setOnClickListener(this);
        favoriteEmptyText.setOnClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        // Loads every product row sorted by WS_ID with the ProductMapper projection; bindProduct
        // and getProductAt read columns by the indexes held in ProductColumns.
        selectionBuilder.orderBy(ProductColumns.WS_ID, true);
        return new CursorLoader(context, MobileTicketContract.ProductTable.PRODUCT_URI, DbMappers.ProductMapper.PROJECTION, null, null, selectionBuilder.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        loadingView.setVisibility(View.INVISIBLE);
        productList.setVisibility(View.VISIBLE);
        // changeCursor closes the previous cursor, and the list height is then worked out again
        // because the number of rows may have changed.
        productAdapter.changeCursor(data);
        setListHeightToContent(getActivity(), productList);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor when the loader is reset so the adapter stops reading from it.
        productAdapter.changeCursor(null);
    }

    /**
     * Binds one row of either list: products through bindProduct and tool entries through
     * bindTool; the divider here is the top line view of the row layout.
     */
    class ProductViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private View dividerView;

        public ProductViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.textView_ProductTitle);
            iconView = (ImageView) view.findViewById(R.id.imageView_ProductIcon);
            dividerView = view.findViewById(R.id.View_ProductListView_Header_Topline);
        }

        // Looks the text up as a string resource name and falls back to the text itself
        private String resolveStringResource(String name) {
            // Returns null when the fragment has no activity, since there is then no package to
            // search.
            if (getActivity() == null) return null;
            String packageName = getActivity().getPackageName();
            // getIdentifier returns 0 when no string resource has this name, and the text itself
            // is then returned.
            int resId = getResources().getIdentifier(name, "string", packageName);
            if (resId == 0) {
                return name;
            } else {
                return getString(resId);
            }
        }

        public void bindTool(String fragmentName) {
            // WEB_MAP and MAP share the map icon and label; a name not listed leaves the row as it
            // was inflated.
            switch (fragmentName) {
                case "WEB_MAP":
                case "MAP":
                    iconView.setBackgroundResource(R.drawable.ic_map_blue);
                    titleView.setText(R.string.see_map);
                    break;
                case "TOGITAL_TIMETABLE":
                    iconView.setBackgroundResource(R.drawable.ic_timetable_blue);
                    titleView.setText(R.string.see_timetable);
                    break;
                case "CUSTOM_TIMETABLE_URL":
                    iconView.setBackgroundResource(R.drawable.ic_timetable_blue);
                    titleView.setText(R.string.timetable_search);
                    break;
            }
        }

        public void bindProduct(Cursor cursor) {
            String typecode = cursor.getString(ProductColumns.TYPE_CODE.getIndex());
            // The divider line is hidden above the first product and shown above every later one.
            if (cursor.getPosition() > 0) dividerView.setVisibility(View.VISIBLE);
            else dividerView.setVisibility(View.GONE);
            String title = "";
            if (typecode.equalsIgnoreCase("single_ticket"))
                title = getString(R.string.ticket_product_single_ticket_trip);
            else if (typecode.equalsIgnoreCase("transfer_ticket"))
                title = getString(R.string.ticket_product_transfer_ticket_trip);
            else if (typecode.equalsIgnoreCase("period_ticket_30_day"))
                title = getString(R.string.ticket_product_period_ticket_30_day_trip);
            else if (typecode.equalsIgnoreCase("value_card"))
                title = getString(R.string.ticket_product_value_card_trip);
            // The already translated title goes through resolveStringResource, which changes it
            // only if a string resource has that exact name.
            titleView.setText(resolveStringResource(title));
            String imgUrl = cursor.getString(MobileTicketContract.ProductTable.ProductColumns.IMAGE_URL.getIndex());
            // Clearing first keeps a recycled row from showing the previous product's image when
            // the new one has no URL or its bitmap comes back null.
            iconView.setImageDrawable(null);
            if (imgUrl != null) {
                Bitmap img = ImageUtil.loadScaledBitmap(imgUrl, context);
                if (img != null)
                    iconView.setImageBitmap(img);
            }
        }
    }

    class ProductCursorAdapter extends CursorAdapter implements View.OnClickListener {
        public ProductCursorAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * Rebuilds a Product from the row's columns and returns null when no cursor is loaded or
         * the position is outside it; this moves the adapter's shared cursor to that row.
         */
        public Product getProductAt(int position) {
            Cursor cursor = getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                Product product = new Product();
                product.imageUri = cursor.getString(ProductColumns.IMAGE_URL.getIndex());
                product.modified = cursor.getString(ProductColumns.MODIFIED.getIndex());
                product.typeCode = cursor.getString(ProductColumns.TYPE_CODE.getIndex());
                product.wsId = cursor.getInt(ProductColumns.WS_ID.getIndex());
                product.wsTopologyId = cursor.getInt(ProductColumns.WS_TOPOLOGY_ID.getIndex());
                product.topologyName = cursor.getString(ProductColumns.TOPOLOGY_NAME.getIndex());
                product.topologyType = cursor.getString(ProductColumns.TOPOLOGY_TYPE.getIndex());
                product.wsProductTypeId = cursor.getInt(ProductColumns.WS_PRODUCT_TYPE_ID.getIndex());
                product.returnTicket = cursor.getInt(ProductColumns.RETURN_TICKET.getIndex());
                return product;
            } else return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ProductViewHolder viewholder = (ProductViewHolder) view.getTag();
            viewholder.bindProduct(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Product rows use the same layout as tool rows and line rows and are inflated without
            // a parent view.
            View view = layoutInflater.inflate(R.layout.fragment_product_list_line, null);

            ProductViewHolder productViewHolder = new ProductViewHolder(view);
            // The holder is kept as the view's tag so bindView can reach it on recycled rows.
            view.setTag(productViewHolder);

            return view;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Shows the tab names from AppConfig as tool rows; each row's tag holds its name, and a click
     * on a row opens the matching screen.
     */
    class ToolsAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        private String[] items;
        private Context context;

        public ToolsAdapter(Context context, int resource, int textViewResourceId, String[] strings) {
            // The resource ids passed to the super constructor are 0; getView below inflates its
            // own layout instead.
            super(context, resource, textViewResourceId, strings);
            this.context = context;
            items = strings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // The context is cast to Activity to get its inflater; onViewCreated passes
                // getActivity() here.
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.fragment_product_list_line, null);
            }
            // A new holder is built on every call, also for recycled views, and the tag is then
            // set to the tool name that onClick reads back.
            new ProductViewHolder(view).bindTool(items[position]);
            view.setTag(items[position]);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            // Works in two steps: the tag string becomes a number, then the number picks the
            // activity; a name not listed stays -1 and nothing opens.
            int choice = -1;
            switch ((String) v.getTag()) {
                case "MAP":
                    choice = 0;
                    break;
                case "TOGITAL_TIMETABLE":
                    choice = 1;
                    break;
                case "CUSTOM_TIMETABLE_URL":
                    choice = 2;
                    break;
                case "WEB_MAP":
                    choice = 3;
                    break;
            }
            switch (choice) {
                case 0:
                    // Only the map screen gets extras, built from the first product by
                    // buildMapArguments.
                    Intent mapIntent = new Intent(getActivity(), ActivityMap.class);
                    mapIntent.putExtras(buildMapArguments());
                    startActivity(mapIntent);
                    break;
                case 1:
                    Intent norgesBussTimetableIntent = new Intent(getActivity(), ActivityNorgesbussTimetable.class);
                    startActivity(norgesBussTimetableIntent);
                    break;
                case 2:
                    Intent customTimetable = new Intent(getActivity(), ActivityCustomTimeTable.class);
                    startActivity(customTimetable);
                    break;
                case 3:
                    Intent webMapIntent = new Intent(getActivity(), ActivityWebView.class);
                    startActivity(webMapIntent);
                    break;
            }
        }
    }


    /**
     * Sets a list's height to the sum of its rows so an enclosing scroll view can scroll it as a
     * whole; returns false only when the list has no adapter.
     */
    public static boolean setListHeightToContent(Context context, ListView listView) {
        //get and set listview height - to make it scroll with parent view (scrollview)
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return false;
        int totalHeight = 0;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each row is created fresh and measured with unspecified size; a row that throws
            // while being measured counts as 64dp instead.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null) {
                try {
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                } catch (Exception e) {
                    totalHeight += TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
                }
            }
        }
        // Dividers sit only between rows: three rows of 100px with a 2px divider give 300 + 2 × 2
        // = 304px, and an empty list gives 0.
        int dividerHeight = listView.getDividerHeight() * Math.max(count - 1, 0);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + dividerHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
        return true;
    }

    //implement handler when list entry selected
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Both the product and the title text shown in the tapped row are passed on, so the
        // purchase screen shows the same label as the list.
        Product product = productAdapter.getProductAt(position);
        Intent intent = new Intent(context, ActivityTicketPurchase.class);
        intent.putExtra("chosen_product_object", product);
        TextView title = v.findViewById(R.id.textView_ProductTitle);
        intent.putExtra("product_purchase_activity_title", title.getText());
        startActivity(intent);
    }
}
