/*
 * Shows one of three filtered lists of tickets read through the content resolver: tickets that can
 * be activated, active tickets usable on this device, or expired or unusable ones, chosen by the
 * "fragment_list_type" argument. The inner adapter queries every ticket and filters it by listType
 * when it is built, on each resume, and whenever a ListArgs event is posted on the default
 * EventBus while the fragment is started. Tapping a row opens ActivityTicket with that ticket, and
 * each row is drawn by a TicketViewHolder stored as the row's tag.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.args.ListArgs;
import app.data.mapping.DbMappers;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TicketListFragment extends androidx.fragment.app.Fragment {

	private ListView listView = null;
	private TicketAdapter adapter = null;
	/**
	 * Which filter the adapter applies: 0, 1 or 2, as in reload(). Any other value makes reload
	 * add nothing and leaves the empty text as laid out.
	 */
	private int listType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Read before the adapter is built, because the adapter's constructor already calls
			// reload(), which filters on listType.
			listType = getArguments().getInt("fragment_list_type", 0);
		}
		// Created once per fragment instance, so the list data outlives view re-creation. The
		// resource id 0 is never used for rows, since getView is overridden and inflates its own
		// layout.
		adapter = new TicketAdapter(getActivity(), 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_tickets_list, container, false);

		TextView listEmpty = (TextView) rootView.findViewById(R.id.fragmentMyTicketList_ListEmptyText);
		switch (listType) {
		case 0: listEmpty.setText(R.string.you_have_no_tickets_activatable); break;
		case 1: listEmpty.setText(R.string.you_have_no_tickets_active); break;
		case 2: listEmpty.setText(R.string.you_have_no_tickets_expired); break;
		}

		listView = (ListView) rootView.findViewById(R.id.fragmentMyTicketList_List);
		listView.setAdapter(adapter);
		// The type-specific message is shown whenever getCount() returns 0.
		listView.setEmptyView(listEmpty);
		listView.setOnItemClickListener(itemClickListener);

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Queries again on every resume, including after returning from ActivityTicket, so the
		// list shows the current ticket states.
		if (adapter != null) adapter.reload();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventBus eventBus = EventBus.getDefault();
		// Paired with onStop, so events reload the list only while the fragment is started. The
		// isRegistered checks keep a repeated start from registering twice and a repeated stop
		// from unregistering an absent subscriber, both of which EventBus rejects.
		if (!eventBus.isRegistered(this)) eventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus eventBus = EventBus.getDefault();
		if (eventBus.isRegistered(this)) eventBus.unregister(this);
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (getActivity() == null) return;
			Ticket ticket = adapter.getItem(position);
			if (ticket == null) return;
			// The position indexes the adapter's filtered list. Activatable tickets open with
			// fragment type 0 and all others with 1. The request goes through the hosting
			// activity, so the activity, not this fragment, receives the result.
			Intent intent = new Intent(getActivity(), ActivityTicket.class);
			intent.putExtra("intent_ticket_object", ticket);
			if (ticket.canBeActivated()) {
				intent.putExtra("fragment_type", 0);
			}
			else {
				intent.putExtra("fragment_type", 1);
			}
			getActivity().startActivityForResult(intent, 0);
		}
	};
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTicketListWebserviceFinished(ListArgs args) {
		if (adapter != null) adapter.reload();
	}
	
	/**
	 * Keeps its own filtered list instead of ArrayAdapter's storage. getCount and getItem read
	 * only that list, so items added through ArrayAdapter's own methods would not be shown.
	 */
	class TicketAdapter extends ArrayAdapter<Ticket> {
		
		private ArrayList<Ticket> tickets;
		private WeakReference<Context> contextRef;

		TicketAdapter(Context context, int resource) {
			super(context, resource);
			contextRef = new WeakReference<>(context);
			tickets = new ArrayList<>();
			reload();
		}
		
		/**
		 * Rebuilds the list in place from a full query. For example, an active ticket that is not
		 * usable on this device is left out for listType 1 and appears instead in list 2. A null
		 * query result leaves the list empty.
		 */
		void reload() {
			tickets.clear();
			ArrayList<Ticket> dbTickets = DbMappers.TicketMapper.queryAll(getContext().getContentResolver());
			if(dbTickets != null){
				for (Ticket ticket : dbTickets) {
					// 0: activatable, 1: active, 2: expired or not usable on this device
					switch (listType) {
						case 0:
							if (ticket.canBeActivated()) {
								tickets.add(ticket);
							}
							break;
						case 1:
							if (ticket.isActive() && ticket.isUsableOnDevice()) {
								tickets.add(ticket);
							}
							break;
						case 2:
							if (ticket.isExpired() || !ticket.isUsableOnDevice()) {
								tickets.add(ticket);
							}
							break;
					}
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public long getItemId(int position) {
			Ticket item = getItem(position);
			if (item != null) {
				return item.ws_id;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newItemView(parent);
			}
			if (convertView != null) {
				// newItemView attached the holder as a tag, so a recycled row reuses its holder
				// and bind replaces the previous ticket.
				TicketViewHolder viewHolder = (TicketViewHolder) convertView.getTag(R.id.MY_TICKETS_LIST_VIEWHOLDER_TAG);
				viewHolder.bind(getItem(position));
			}
			return convertView;
		}
		
		@Override
		public Ticket getItem(int position) {
			return tickets.get(position);
		}

		private View newItemView(ViewGroup parent) {
			if (contextRef.get() == null) {
				// context is no longer available
				return null;
			}
			LayoutInflater inflater = LayoutInflater.from(contextRef.get());
			View rootView = inflater.inflate(R.layout.fragment_my_tickets_ticket_list_line, parent, false);
			rootView.setTag(R.id.MY_TICKETS_LIST_VIEWHOLDER_TAG, new TicketViewHolder(rootView));
			return rootView;
		}
	}
	
}
