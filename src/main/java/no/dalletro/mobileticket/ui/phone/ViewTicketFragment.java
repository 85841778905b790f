/*
 * Shows a ticket that is not yet activated, taken from the fragment arguments, and lets the user
 * accept the terms and activate it before a deadline that is counted down on screen. onCreate
 * reads the Ticket, onCreateView binds the views, and onActivityCreated wires the click handlers
 * and fills in the stops, the ticket id and the fee rows. On each resume, updateActivationInfo
 * either finishes the host activity or shows the deadline and starts a CountDownTimer, which
 * onPause and onDetach cancel. Activation itself is handed to the host activity, which onAttach
 * requires to implement OnTicketActivatedListener.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.mapping.DateUtils;
import app.data.mapping.ToastUtil;
import app.base.BaseRequestFragment;
import app.ticket.dialog.GeneralDialogFragment;
import app.ticket.parse.FeeParser;
import no.dalletro.application.AppLog;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.json.JSONException;

public class ViewTicketFragment extends BaseRequestFragment implements View.OnClickListener, GeneralDialogFragment.OnGeneralDialogOkListener, GeneralDialogFragment.OnGeneralDialogCancelListener {

    private final String tag = ViewTicketFragment.class.getSimpleName();
    private TextView infoText;
    private TextView countdownText;
    private Button activateButton;
    private Button conditionsButton;
    private CheckBox agreementCheckBox;
    private ImageView statusIcon;
    private TextView fromStopText;
    private TextView toStopText;
    private TextView ticketIdText;
    /**
     * Set in onCreate from the fragment arguments, and stays null when no arguments were supplied.
     */
    private Ticket ticket;
    /**
     * Replaced by startCountdown on every resume that reaches it, and cancelled in onPause and
     * onDetach so a stale timer never keeps ticking.
     */
    private CountDownTimer countDownTimer;
    private TableLayout orderLinesTable;
    /**
     * The host activity, stored by onAttach and called when the user activates with the agreement
     * checked.
     */
    private OnTicketActivatedListener activationListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners are wired here rather than in onCreate because the views only exist once
        // onCreateView has run.
        super.onActivityCreated(savedInstanceState);
        //activate button
        activateButton.setOnClickListener(this);
        //"See conditions"-button
        conditionsButton.setOnClickListener(this);
        //agreement checkbox
        agreementCheckBox.setOnClickListener(this);

        if (ticket != null) {
            // String.valueOf turns a null stop name into the text "null" instead of throwing.
            String fromDestination = String.valueOf(ticket.from_bus_stop_name);
            String toDestination = String.valueOf(ticket.to_bus_stop_name);
            fromStopText.setText(fromDestination);
            toStopText.setText(toDestination);
            ticketIdText.setText(getString(R.string.ticket_id, ticket.ws_id));
        }
        showOrderLines();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast enforces the host contract when the fragment is attached, rather than later
            // at the first activation click.
            activationListener = (OnTicketActivatedListener) activity;
        } catch (ClassCastException e) {
            AppLog.logError(tag, "Bad class", e);
            // The error is logged and then rethrown with a message that names the offending
            // activity.
            throw new ClassCastException(activity.toString() + " must implement OnTicketActivatedListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the agreement checkbox also arrive here but match no case, so they only toggle
        // the box.
        switch (v.getId()) {
            case R.id.button_activate:

                // Activation is forwarded only after the terms are accepted; otherwise a warning
                // toast is shown and the ticket is left unchanged.
                if (agreementCheckBox.isChecked()) {
                    activationListener.onTicketActivated(ticket);

                } else {
                    ToastUtil.showToast(getActivity(), getString(R.string.dialog_title_activation), getString(R.string.dialog_error_activation_conditions_not_accepted), getResources().getDrawable(R.drawable.ic_warning));
                }
                break;

            case R.id.button_see_conditions:
                // The dialog needs the activity's fragment manager, so nothing is shown while the
                // fragment is detached.
                if (getActivity() == null) {
                    return;
                }
                String agreementTitle = getString(R.string.title_ticket_agreement, getString(R.string.dialog_title_activation));
                GeneralDialogFragment agreementDialog = GeneralDialogFragment.newInstance(agreementTitle, getString(R.string.ticket_agreement), false);
                // Making this fragment the target lets the dialog report back through onOk and
                // onCancel.
                agreementDialog.setTargetFragment(this, 0);
                agreementDialog.show(getActivity().getSupportFragmentManager(), "agreement");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the "intent_ticket_object" entry is missing, ticket stays null and onResume skips
            // the activation info.
            ticket = getArguments().getParcelable("intent_ticket_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the match-parent layout params have to be set explicitly on
        // the next line.
        ViewGroup viewLayout = (ViewGroup) inflater.inflate(R.layout.layout_fragment_ticket_inactive, null);
        viewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //linear layouts
        LinearLayout infoLayout = (LinearLayout) viewLayout.findViewById(R.id.info_layout);

        ImageView imageView = (ImageView) viewLayout.findViewById(R.id.image);

        infoText = (TextView) viewLayout.findViewById(R.id.inactive_info_text);
        TextView fromDestinationLabel = (TextView) viewLayout.findViewById(R.id.from_destination_label);
        TextView toDestinationLabel = (TextView) viewLayout.findViewById(R.id.to_destination_label);

        fromStopText = (TextView) viewLayout.findViewById(R.id.from_destination);
        toStopText = (TextView) viewLayout.findViewById(R.id.to_destination);

        countdownText = (TextView) viewLayout.findViewById(R.id.countDown);
        agreementCheckBox = (CheckBox) viewLayout.findViewById(R.id.checkBox_agreement_check);
        activateButton = (Button) viewLayout.findViewById(R.id.button_activate);
        conditionsButton = (Button) viewLayout.findViewById(R.id.button_see_conditions);

        statusIcon = (ImageView) viewLayout.findViewById(R.id.imageTime);

        ticketIdText = (TextView) viewLayout.findViewById(R.id.inactive_info_ticket_id);
        // Starts empty and is filled one row per fee by showOrderLines.
        orderLinesTable = (TableLayout) viewLayout.findViewById(R.id.tablelayout_orderlines);


        return viewLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the timer so that onTick and onFinish no longer touch views or resources after
        // detaching.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled while paused, and onResume builds a fresh one through
        // updateActivationInfo.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ticket != null) {
            updateActivationInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showOrderLines() {

        ArrayList<Fee> fees = null;
        try {
            // A JSON error is swallowed and leaves fees null, so the order table simply stays
            // empty.
            fees = FeeParser.parseFees(ticket.ticket_order_lines, false, ticket.route_id, ticket.line_id, ticket.product_id);
        } catch (JSONException ignored) {
        }

        if (fees == null) {
            return;
        }

        String info = null;
        for (Fee entry : fees) {
            // Each fee becomes one row, for example a count of 2 with the name "Adult" shows as "2
            // - Adult"; rows are appended and never cleared.
            info = entry.count + " - " + entry.name;
            TableRow row = new TableRow(getActivity());
            TextView text = new TextView(getActivity());
            text.setTextAppearance(getActivity(), R.style.TextListFeeTypesInInactiveTicket);
            text.setText(info);
            row.addView(text);
            orderLinesTable.addView(row);
        }
    }

    /**
     * Starts the countdown until the ticket can no longer be activated
     */
    private void startCountdown() {
        /**
         * Set the left duration time with timer
         */
        Calendar rightNow = Calendar.getInstance();
        // The deadline is stored in seconds, so it is scaled to milliseconds to match Calendar;
        // for a deadline 90 minutes away, leftDuration comes to 5,400,000 ms.
        long end = ticket.getFinalActivatableTimestampUTC() * 1000L;
        long now = rightNow.getTimeInMillis();
        long leftDuration = (end - now);

        // A tick every second refreshes the text, although it only displays whole minutes.
        countDownTimer = new CountDownTimer(leftDuration, 1000) {   // 1000 = 1 sec

            public void onFinish() {
                // The timer can fire after the fragment has left its activity, and getString and
                // getResources would then have no context.
                if (getActivity() == null) {
                    return;
                }

                if (countdownText != null) {
                    countdownText.setText(getString(R.string.expired));
                    countdownText.setTextColor(getResources().getColor(R.color.text_color_red));
                    statusIcon.setImageResource(R.drawable.ic_time_red);
                }

                if (activateButton != null) {
                    // Removing the listener as well as disabling and hiding the button rules out
                    // any activation attempt after the deadline.
                    activateButton.setOnClickListener(null);
                    activateButton.setEnabled(false);
                    activateButton.setVisibility(View.GONE);
                }
            }

            public void onTick(long millisUntilFinished) {
                // Whole seconds left, which the DateUtils helpers split into day, hour and minute
                // parts.
                int left = (int) (millisUntilFinished / 1000);
                int day = DateUtils.getDays(left);
                int hour = DateUtils.getHours(left);
                int minute = DateUtils.getMinutes(left);

                // format like: 3 timer og 23 minutter
                String hoursAndMinutes = getResources().getQuantityString(R.plurals.hours, hour, hour) +
                        " " + getString(R.string.and) + " " + getResources().getQuantityString(R.plurals.minutes, minute, minute);

                String days = getResources().getQuantityString(R.plurals.days, day, day);

                // The day part is dropped when there are zero days, so only hours and minutes are
                // shown.
                if (day == 0) {
                    countdownText.setText(hoursAndMinutes);
                } else {
                    countdownText.setText(days + " " + hoursAndMinutes);
                }
            }
        }.start();
    }

    /**
     * Called from onResume only when a ticket exists, so ticket is non-null here on that path.
     */
    public void updateActivationInfo() {
        // Get parent activity
        Activity parent = this.getActivity();

        /**
         * If the ticket is already activated, finish the parent activity
         */
        if (ticket.isActivated()) {
            // The activity can be null while detached, and in that case nothing is finished.
            if (parent != null) {
                parent.finish();
            }
            return;
        }

        // If the ticket is not activatable anymore finish parent activity
        if (!ticket.canBeActivated()) {
            if (parent != null) {
                parent.finish();
            }
            return;
        }

        // The last allowed activation time, formatted separately as a 24-hour clock time and as a
        // day.month.year date for the info text.
        Calendar activationPossibleTime = DateUtils.toCalendar(ticket.getFinalActivatableTimestampUTC());
        String time = DateUtils.format(activationPossibleTime, "kk:mm");
        String date = DateUtils.format(activationPossibleTime, "dd.MM.yyyy");
        String infoDateAndString = "";

        // Chooses between the two string resources depending on DateUtils.isLocal; both take the
        // same time and date arguments.
        if (DateUtils.isLocal()) {
            infoDateAndString = getString(R.string.info_date_and_time, time, date);
        } else {
            infoDateAndString = getString(R.string.info_date_and_time_local, time, date);
        }

        // API 24 and later need the flags overload of Html.fromHtml, while older versions only
        // have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infoText.setText(Html.fromHtml(infoDateAndString, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST), TextView.BufferType.SPANNABLE);
        } else {
            infoText.setText(Html.fromHtml(infoDateAndString), TextView.BufferType.SPANNABLE);
        }

        // The countdown starts only after every early-return check, so it never runs for an
        // activated or expired ticket.
        startCountdown();
    }

    /**
     * Left empty because the agreement dialog only informs and changes no state here.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onOk() {

    }

    /**
     * Implemented by the host activity, which performs the real activation for the given ticket.
     */
    public interface OnTicketActivatedListener {
        void onTicketActivated(Ticket ticket);
    }
}
