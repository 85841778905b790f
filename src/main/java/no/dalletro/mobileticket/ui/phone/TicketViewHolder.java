/*
 * Caches the views of one ticket row and fills them from a Ticket: stop names depending on the
 * product code, a remaining-time text, a status color and a product icon loaded from a file. bind
 * sets the time text once and then starts a CountDownTimer that rewrites it every minute when no
 * more than a day remains. The timer is kept in a field so that a rebind, or the row leaving the
 * window, cancels it.
 */
package no.dalletro.mobileticket.ui.phone;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.data.mapping.DateUtils;
import app.data.mapping.ImageUtil;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.flybuss.tide.R;

public class TicketViewHolder {
	private View root;
	private TextView fromStopView;
	private TextView toStopView;
	private TextView activeTimeView;
	private ImageView productIcon;
	private LinearLayout stopLabels;
	private LinearLayout productLabels;
	/**
	 * At most one timer per holder; null when none is running.
	 */
	private CountDownTimer countdown;

	public TicketViewHolder(View view) {
		root = view;
		fromStopView = (TextView) root.findViewById(R.id.textView_TicketFromBusStop);
		toStopView = (TextView) root.findViewById(R.id.textView_TicketToBusStop);
		activeTimeView = (TextView) root.findViewById(R.id.textView_TicketActiveTime);
		productIcon = (ImageView) root.findViewById(R.id.imageView_TicketProductIcon);
		stopLabels = (LinearLayout) root.findViewById(R.id.linearLayout_BusStopLabels);
		productLabels = (LinearLayout) root.findViewById(R.id.linearLayout_product_labels);
		// a row that leaves the screen stops counting down; it is bound again when it comes back
		root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (countdown != null) {
					countdown.cancel();
					countdown = null;
				}
			}
		});
	}
	
	/**
	 * Seconds from now until the activation-expiry timestamp if the ticket is activated, otherwise
	 * until its final activatable timestamp. The result is negative once that moment has passed,
	 * and 90 minutes left gives 5400.
	 */
	private int remainingSeconds(Ticket ticket) {
		Calendar expiry = DateUtils.toCalendar(ticket.isActivated()?ticket.getActivationExpiresTimestampUTC():ticket.getFinalActivatableTimestampUTC());
		Calendar currentTime = Calendar.getInstance();
		// Integer division truncates toward zero, so 59.9 seconds becomes 59 and -0.5 seconds
		// becomes 0.
		return (int)((expiry.getTimeInMillis()-currentTime.getTimeInMillis())/1000);
	}

	/**
	 * Picks the coarsest unit: days if any remain, otherwise hours with minutes, otherwise
	 * minutes. The raw second count is returned only when minutes comes out negative. Expired
	 * tickets, and tickets unusable on this device, show the expired text instead.
	 */
	private String activeTimeText(Ticket ticket) {
		if (ticket.isExpired() || !ticket.isUsableOnDevice()) {
			return root.getContext().getString(R.string.expired);
		}
		int seconds = remainingSeconds(ticket);
		int days = DateUtils.getDays(seconds);
		int hours = DateUtils.getHours(seconds);
		int minutes = DateUtils.getMinutes(seconds);
		if (days > 0) {
			return root.getContext().getString(R.string.days_short, days);
		}
		if (hours > 0) {
			return root.getContext().getString(R.string.hours_and_minutes_short, hours, minutes);
		}
		else if (minutes >= 0) {
			return root.getContext().getString(R.string.minutes_short, minutes);
		}
		return String.valueOf(seconds);
	}
	
	private void scheduleCountdown(final Ticket ticket) {
		// a recycled view must not keep updating for its previous ticket
		if (countdown != null) {
			countdown.cancel();
			countdown = null;
		}
		int seconds = remainingSeconds(ticket);
		// With more than a day left no timer runs, and the days text set by bind stays until the
		// row is bound again.
		if (seconds > (24 * 60 * 60)) return;
		seconds += 60; // add one extra minute
		
		// Ticks once a minute for the remaining time plus that extra minute. For example, 3600
		// seconds left gives a 3,660,000 ms timer, so updates continue until about a minute after
		// the timestamp.
		countdown = new CountDownTimer(seconds * 1000L, 60 * 1000) {
			@Override
			public void onFinish() {
			}

			@Override
			public void onTick(long millisUntilFinished) {
				activeTimeView.setText(activeTimeText(ticket));
			}

		}.start();
	}
	
	/**
	 * Must run on the main thread, because it touches views and creates a CountDownTimer.
	 * type_code and the stop names it uses must be non-null, since they are dereferenced.
	 */
	public void bind(Ticket ticket) {
		final String productCode = ticket.type_code;
		
		// These two products show only the destination name. All other products show both stops.
		if (productCode.equalsIgnoreCase("period_ticket_30_day") || productCode.equalsIgnoreCase("value_card")) {
			productLabels.setVisibility(View.GONE);
			stopLabels.setVisibility(View.GONE);
			fromStopView.setVisibility(View.GONE);
			toStopView.setVisibility(View.VISIBLE);
			
			if (productCode.equalsIgnoreCase("period_ticket_30_day")) {
				toStopView.setText(ticket.to_bus_stop_name.trim());
			}
			else if (productCode.equalsIgnoreCase("value_card")) {
				toStopView.setText(ticket.to_bus_stop_name.trim());
			}
		}
		else {
			// Each branch sets every visibility it relies on, because a recycled row may last have
			// been bound to the other kind of product.
			fromStopView.setTypeface(Typeface.DEFAULT);
			productLabels.setVisibility(View.GONE);
			stopLabels.setVisibility(View.VISIBLE);
			fromStopView.setVisibility(View.VISIBLE);
			toStopView.setVisibility(View.VISIBLE);
			fromStopView.setText(ticket.from_bus_stop_name.trim());
			toStopView.setText(ticket.to_bus_stop_name.trim());
		}
		activeTimeView.setText(activeTimeText(ticket));
		scheduleCountdown(ticket);

		if (root.getContext() == null) return;
		// Green for active and usable, orange for activatable, red for everything else.
		if (ticket.isActive() && ticket.isUsableOnDevice()) {
			activeTimeView.setTextColor(androidx.core.content.ContextCompat.getColor(root.getContext(), R.color.text_color_green));
		}
		else if (ticket.canBeActivated()) {
			activeTimeView.setTextColor(androidx.core.content.ContextCompat.getColor(root.getContext(), R.color.text_color_orange));
		}
		else {
			activeTimeView.setTextColor(androidx.core.content.ContextCompat.getColor(root.getContext(), R.color.text_color_red));
		}
		
		// Cleared first so that a recycled row does not keep the previous ticket's icon when no
		// bitmap loads for this product code.
		productIcon.setImageDrawable(null);
		// The icon file is the product image directory followed by the product code and ".png".
		String path = ImageUtil.getProductImageDir(root.getContext()) + productCode + ".png";
		Bitmap bm = null;
		if (root.getContext() != null) {
			bm = ImageUtil.loadScaledBitmap(path, root.getContext());
		}
		if (bm != null) {
			productIcon.setImageBitmap(bm);
		}
	}
}
