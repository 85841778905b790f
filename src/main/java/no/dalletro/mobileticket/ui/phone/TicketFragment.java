/*
 * Displays one purchased ticket. onCreate reads the ticket from the arguments, onCreateView binds
 * the layout's views, and onActivityCreated fills in the price, zones, fee rows, purchase time and
 * valid-to time, then starts the day's color animation or shows the expired state. onResume starts
 * a one-second countdown to the end of activation and, while no QR bitmap is held, a background
 * QrCodeTask that encodes a hash of the ticket's ids. onPause stops the timer, and onDestroy
 * cancels the task and releases the bitmap. When the countdown ends, the host activity is told
 * through OnTicketExpireListener and the ticket field is cleared, so later QR taps do nothing.
 */
package no.dalletro.mobileticket.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.dalletro.application.AppLog;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.json.JSONException;

import app.base.BaseRequestFragment;
import app.config.AppConfig;
import app.ticket.parse.FeeParser;
import app.ticket.dialog.QrCodeDialogFragment;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DateUtils;
import app.data.mapping.DeviceInfo;

/**
 * Receives its ticket only through the arguments bundle, under the key "intent_ticket_object", and
 * can only attach to a context that implements OnTicketExpireListener.
 */
@SuppressLint("ValidFragment")
public class TicketFragment extends BaseRequestFragment {
    /**
     * Static, so these fonts are shared by every instance; each call to applyTypefaces reloads
     * them. Rows built in addTicketRows read them, so that method must run after applyTypefaces.
     */
    private static Typeface boldTypeface;
    private static Typeface regularTypeface;
    FrameLayout animationContainer;
    ImageView animationView;
    TextView totalValue;
    TextView mvaValue;
    TextView fromZonesValue;
    TextView toZonesValue;
    TextView validToValue;
    TextView purchaseTypeValue;
    TextView secondsLabel;
    TextView minuteLabel;
    TextView hourLabel;
    TextView dayLabel;
    TextView secondsValue;
    TextView minuteValue;
    TextView hourValue;
    TextView dayValue;
    TextView totalLabel;
    TextView mvaLabel;
    TextView validToLabel;
    TextView receiptText;
    TextView expiredView;
    TextView purchaseDate;
    TextView purchaseTime;
    TextView purchaseTypeLabel;
    ImageButton qrButton;
    TableLayout ticketDataTable;
    ProgressBar progressBar;
    /**
     * Only the entry at index 2 is used here: onActivityCreated sets it as the animation view's
     * background and casts that background to AnimationDrawable, so that resource has to be an
     * animation list.
     */
    int[] animationFrames = {
            R.drawable.x_1,
            R.drawable.x_2,
            R.drawable.ic_reflector
    };
    CountDownTimer countDownTimer;
    AnimationDrawable animation;
    /**
     * Kept so onDestroy can tell whether the dialog still shows qrBitmap before recycling it.
     */
    QrCodeDialogFragment qrCodeDialog;
    /**
     * Null when no arguments were given, and set to null by the countdown's onFinish; the
     * lifecycle methods and the click handler check for that.
     */
    private Ticket ticket;
    private OnTicketExpireListener listener;
    QrCodeTask qrTask;
    /**
     * Set only by showQrCode and cleared by hideQrCode. onResume starts a new encoding task
     * whenever it is null, so a failed encode is retried on the next resume.
     */
    Bitmap qrBitmap;

    /**
     * Builds the QR bitmap off the main thread. It holds the fragment through a WeakReference so a
     * running task does not keep a destroyed fragment alive. Each callback checks that the
     * reference still points to a TicketFragment before it touches the views.
     */
    private static class QrCodeTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<androidx.fragment.app.Fragment> fragmentRef;
        private Ticket ticket;
        private Bitmap encodedBitmap;

        QrCodeTask(androidx.fragment.app.Fragment fragment, Ticket ticket) {
            fragmentRef = new WeakReference<>(fragment);
            this.ticket = ticket;
        }


        @Override
        protected void onPreExecute() {
            androidx.fragment.app.Fragment fragment = fragmentRef.get();
            if(fragment instanceof TicketFragment) {
                ((TicketFragment) fragment).showQrProgress();
            }
        }

        /**
         * Returns early, leaving encodedBitmap null, when the fragment or activity is gone or the
         * ticket is null; onPostExecute then hides the QR area.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            androidx.fragment.app.Fragment fragment = fragmentRef.get();
            if(fragment == null) {
                return null;
            }

            Activity activity = fragment.getActivity();
            if(activity == null) {
                return null;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = DeviceInfo.getScreenSize(display);
            // The QR code is sized to the shorter screen side, so it fits in either orientation;
            // for example, 1080x1920 gives 1080.
            int smallerScreenResolution = Math.min(size.x, size.y);
            if(ticket == null) {
                return null;
            }
            try {
                Intent intent = new Intent();
                intent.setAction("com.google.zxing.client.android.ENCODE");
                intent.putExtra("ENCODE_FORMAT", com.google.zxing.BarcodeFormat.QR_CODE.toString());
                intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                // The encoded text is the hash of ws_id and user_id joined by a comma, for example
                // ids 42 and 7 hash the string "42,7"; the raw ids are not put in the QR code.
                intent.putExtra("ENCODE_DATA", CryptoUtil.hash(ticket.ws_id + "," + ticket.user_id, 0));
                intent.putExtra("ENCODE_BACKGROUND_COLOR", 0);
                encodedBitmap = new com.google.zxing.client.android.encode.QRCodeEncoder(intent, smallerScreenResolution).encodeAsBitmap();
                if (encodedBitmap == null) {
                    AppLog.logMessage("TicketsFragment", "Could not encode barcode");
                }
            } catch(com.google.zxing.WriterException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs instead of onPostExecute when onDestroy cancels the task. A bitmap that was already
         * produced is recycled here because it never reaches the fragment.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(encodedBitmap != null) {
                encodedBitmap.recycle();
            }
            androidx.fragment.app.Fragment fragment = fragmentRef.get();
            if(fragment instanceof TicketFragment) {
                ((TicketFragment) fragment).hideQrCode();
            }
        }

        /**
         * A null bitmap hides both the spinner and the button. Otherwise the bitmap is handed to
         * showQrCode, and the fragment owns it from then on.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            androidx.fragment.app.Fragment fragment = this.fragmentRef.get();
            if(fragment instanceof TicketFragment && encodedBitmap == null) {
                ((TicketFragment) fragment).hideQrCode();
            } else if(fragment instanceof TicketFragment) {
                ((TicketFragment) fragment).showQrCode(encodedBitmap);
            }
        }
    }

    /**
     * Must run after onCreateView has bound the views, and before addTicketRows reads the static
     * typefaces. Without an activity there are no assets to load from, so it returns and nothing
     * is set.
     */
    private void applyTypefaces() {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        regularTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface thinTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Thin.ttf");

        purchaseDate.setTypeface(boldTypeface);
        purchaseTime.setTypeface(boldTypeface);
        receiptText.setTypeface(boldTypeface);


        dayValue.setTypeface(regularTypeface);
        hourValue.setTypeface(regularTypeface);
        minuteValue.setTypeface(regularTypeface);
        secondsValue.setTypeface(regularTypeface);

        dayLabel.setTypeface(regularTypeface);
        hourLabel.setTypeface(regularTypeface);
        minuteLabel.setTypeface(regularTypeface);
        secondsLabel.setTypeface(regularTypeface);

        totalLabel.setTypeface(regularTypeface);
        totalValue.setTypeface(regularTypeface);
        mvaLabel.setTypeface(regularTypeface);
        mvaValue.setTypeface(regularTypeface);
        validToLabel.setTypeface(regularTypeface);
        validToValue.setTypeface(regularTypeface);

        purchaseTypeValue.setTypeface(regularTypeface);
        purchaseTypeLabel.setTypeface(regularTypeface);
    }


    /**
     * Stores the parsed fees on the ticket only when the list is non-empty. A JSON error is logged
     * and leaves fees null, which ends the method before any row is added.
     */
    private void addTicketRows() {
        ArrayList<Fee> fees = null;
        try {
            fees = FeeParser.parseFees(ticket.ticket_order_lines, false , ticket.route_id, ticket.line_id, ticket.product_id);
            if(fees != null && fees.size() > 0) {
                ticket.setTicketsData(fees);
            }
        } catch(JSONException e) {
            AppLog.logException(e);
        }

        if(fees == null || fees.isEmpty()) {
            return;
        }

        for(Fee fee : fees) {
            // Fee types with no tickets bought get no row.
            if(fee.getTicketCounter() < 1 ) {
                continue;
            }

            TableRow row = new TableRow(getActivity());
            TextView ticketTypeView = new TextView(getActivity());
            String ticketType = fee.getTicketType();
            if(getActivity() != null) {
                ticketTypeView.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
            }
            ticketTypeView.setTextSize(20);
            ticketTypeView.setText(fee.getTicketCounter() + " " + ticketType);
            ticketTypeView.setTypeface(boldTypeface);

            row.addView(ticketTypeView);

            TextView totalView = new TextView(getActivity());
            totalView.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
            totalView.setGravity(Gravity.END);
            totalView.setTextSize(18);
            // The cost is formatted to two decimals and the dot is swapped for a comma, for
            // example 49.5 becomes "Kr. 49,50". A locale that already writes a comma is left
            // unchanged by the replace.
            totalView.setText("Kr. " + String.format(Locale.getDefault(), "%.2f", fee.getTotalCost(false)).replace(".", ","));

            totalView.setTypeface(regularTypeface);
            row.addView(totalView);

            ticketDataTable.addView(row);
        }
    }

    /**
     * Shows the activation time when there is one, meaning the timestamp is above zero, and
     * otherwise the creation time.
     */
    private void setPurchaseDateTime() {
        Calendar creationTime;

        if(ticket.activation_timestamp_utc > 0) {
            creationTime = DateUtils.toCalendar(ticket.activation_timestamp_utc);
        } else {
            creationTime = DateUtils.toCalendar(ticket.creation_timestamp_utc);
        }

        String date = DateUtils.format(creationTime, "dd.MM.yyyy");
        String time = DateUtils.format(creationTime, "kk:mm");

        purchaseDate.setText(date);
        purchaseTime.setText(time);
    }

    /**
     * Before activation, this shows the last moment the ticket can be activated. After activation
     * or expiry, it shows when the activation runs out. A negative timestamp leaves the field
     * untouched.
     */
    private void setValidToText() {
        int validToUtcTimestamp;
        if(ticket.isActivated() || ticket.isExpired()) {
            validToUtcTimestamp = ticket.getActivationExpiresTimestampUTC();
        } else {
            validToUtcTimestamp = ticket.getFinalActivatableTimestampUTC();
        }
        if(validToUtcTimestamp < 0) {
            return;
        }
        Calendar validTo = DateUtils.toCalendar(validToUtcTimestamp);
        String date = DateUtils.format(validTo, "dd.MM.yyyy");
        String time = DateUtils.format(validTo, "kk:mm");
        String resultText;
        // Selects between two string resources, time_and_date and time_and_date_local, depending
        // on DateUtils.isLocal; both take the date and time as arguments.
        if(DateUtils.isLocal()) {
            resultText = getString(R.string.time_and_date, date, time);
        } else {
            resultText = getString(R.string.time_and_date_local, date, time);
        }

        // The resource text is parsed as HTML. API 24 and up need the mode flag, while older
        // releases only have the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            validToValue.setText(Html.fromHtml(resultText, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
        } else {
            validToValue.setText(Html.fromHtml(resultText), TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Stops the frame animation and clears the day's background color, so the expired text is the
     * only status left visible.
     */
    private void showExpiredState() {
        if(animation != null) {
            animation.stop();
        }
        animationContainer.setBackgroundColor(Color.WHITE);
        animationContainer.setForeground(null);
        animationContainer.setVisibility(View.INVISIBLE);
        animationView.setVisibility(View.INVISIBLE);
        expiredView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call builds a new timer from the ticket's current remaining seconds, so resuming after
     * a pause picks up real time rather than the old tick count. Ticks come every 1000 ms, so 90
     * seconds left shows 1 minute and 30 seconds on the first tick.
     */
    private void startCountdown() {
        long durationMilliSeconds = ticket.getActivationRemainingInSeconds() * 1000L;
        countDownTimer = new CountDownTimer(durationMilliSeconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are truncated from the milliseconds; for example, 5999 ms shows as
                // 5.
                int totalSecondsLeft = (int) (millisUntilFinished / 1000);
                int daysLeft = DateUtils.getDays(totalSecondsLeft);
                int hoursLeft = DateUtils.getHours(totalSecondsLeft);
                int minutesLeft = DateUtils.getMinutes(totalSecondsLeft);
                int secondsLeft = DateUtils.getSeconds(totalSecondsLeft);

                dayValue.setText(String.valueOf(daysLeft));
                hourValue.setText(String.valueOf(hoursLeft));
                minuteValue.setText(String.valueOf(minutesLeft));
                secondsValue.setText(String.valueOf(secondsLeft));

                // The hour and day fields are hidden while they are zero. Minutes and seconds
                // always stay visible.
                if(hoursLeft == 0) {
                    hourValue.setVisibility(View.GONE);
                    hourLabel.setVisibility(View.GONE);
                } else {
                    hourValue.setVisibility(View.VISIBLE);
                    hourLabel.setVisibility(View.VISIBLE);
                }
                if(daysLeft == 0) {
                    dayValue.setVisibility(View.GONE);
                    dayLabel.setVisibility(View.GONE);
                } else {
                    dayValue.setVisibility(View.VISIBLE);
                    dayLabel.setVisibility(View.VISIBLE);
                }
            }

            // The listener gets the ticket before the field is cleared. Clearing it makes the QR
            // click handler return, and makes later resumes skip the countdown.
            @Override
            public void onFinish() {
                TicketFragment.this.listener.onTicketExpired(TicketFragment.this.ticket, true);
                TicketFragment.this.ticket = null;
                showExpiredState();
                dayValue.setText("0");
                hourValue.setText("0");
                minuteValue.setText("0");
                secondsValue.setText("0");
            }
        }.start();
    }

    /**
     * Used when encoding fails or is cancelled. It drops the reference without recycling;
     * recycling a delivered bitmap is left to onDestroy.
     */
    public void hideQrCode() {
        qrBitmap = null;
        progressBar.setVisibility(View.GONE);
        qrButton.setImageBitmap(qrBitmap);
        qrButton.setVisibility(View.GONE);
    }

    /**
     * Called from onPreExecute on the main thread, before encoding starts.
     */
    public void showQrProgress() {
        progressBar.setVisibility(View.VISIBLE);
        qrButton.setVisibility(View.GONE);
    }

    /**
     * Called from onPostExecute on the main thread. The fragment now holds the only reference that
     * onDestroy recycles.
     */
    public void showQrCode(Bitmap bitmap) {
        qrBitmap = bitmap;
        progressBar.setVisibility(View.GONE);
        qrButton.setImageBitmap(qrBitmap);
        qrButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        // Without a ticket there is nothing to show, so the fragment removes itself. This is
        // skipped while the activity is finishing.
        if(ticket == null) {
            if (!activity.isFinishing()) {
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
            }
            return;
        }

        animationContainer.setVisibility(View.INVISIBLE);
        applyTypefaces();

        // The animation runs only for a ticket with a positive ws_id that is not expired and has a
        // non-empty color for today.
        if (ticket.ws_id > 0 && !ticket.isExpired() && ticket.getTodaysAnimationColor() != null && !ticket.getTodaysAnimationColor().isEmpty()) {
            animationContainer.setVisibility(View.VISIBLE);
            animationView.setBackgroundResource(animationFrames[2]);

            animation = (AnimationDrawable) animationView.getBackground();
            animation.start();
            try {
                // Long.decode accepts hex with a "#" or "0x" prefix, and intValue keeps the low 32
                // bits as ARGB. For example, "0xFF00FF00" becomes -16711936, which is opaque
                // green.
                animationContainer.setBackgroundColor(Long.decode(ticket.getTodaysAnimationColor()).intValue());
            } catch(Exception e) {
                AppLog.logException(e);
                Toast.makeText(getActivity(), R.string.could_not_use_ticket_because_of_missing_animation_color, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        } else if(ticket.isExpired()) {
            showExpiredState();
            dayValue.setText("0");
            hourValue.setText("0");
            minuteValue.setText("0");
            secondsValue.setText("0");
        }



        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticket is cleared once the countdown has finished
                if(ticket == null || ticket.isExpired()) {
                    return;
                }
                // The dialog opens only once a bitmap exists and the activity and fragment manager
                // can still host it. Taps while encoding is running do nothing.
                if (qrBitmap != null && getActivity() != null && !getActivity().isFinishing() && getFragmentManager() != null) {
                    qrCodeDialog = QrCodeDialogFragment.newInstance(qrBitmap);
                    qrCodeDialog.show(getFragmentManager(), "showQRCode");
                }
            }
        });

        // The total price is in hundredths, for example 12950 becomes 129.5 and is shown as "Kr.
        // 129,50".
        float totalSum = ticket.getTicketsTotalPrice()/100f;
        String totalSumString = "Kr. " + String.format(Locale.getDefault(), "%.2f", totalSum).replace(".", ",");

        totalValue.setText(totalSumString);

        fromZonesValue.setText(ticket.getTravelFrom());
        toZonesValue.setText(ticket.getTravelTo());
        addTicketRows();
        setPurchaseDateTime();
        setValidToText();
        purchaseTypeValue.setText(ticket.purchase_type);

        // The purchase type is always written, but it is hidden when the app configuration turns
        // it off.
        if(!AppConfig.current.isPurchaseTypeVisible()) {
            purchaseTypeLabel.setVisibility(View.GONE);
            purchaseTypeValue.setVisibility(View.GONE);
        }

    }

    /**
     * Throws at attach time if the host does not implement OnTicketExpireListener, rather than
     * failing later when the countdown finishes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnTicketExpireListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTicketExpireListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the ticket stays null, and onActivityCreated then removes the
        // fragment.
        if(getArguments() != null) {
            ticket = getArguments().getParcelable("intent_ticket_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params are set by hand to fill the container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_fragment_ticket, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        animationView = (ImageView) rootView.findViewById(R.id.animation);
        FrameLayout ticketButton = (FrameLayout) rootView.findViewById(R.id.ticketview);
        qrButton = (ImageButton) rootView.findViewById(R.id.image_qr_code);
        animationContainer = (FrameLayout) rootView.findViewById(R.id.animation_container);
        ticketDataTable = (TableLayout) rootView.findViewById(R.id.table_ticket_data);

        RelativeLayout ticketDataTableWithInfo = (RelativeLayout) rootView.findViewById(R.id.table_ticket_data_info);

        dayLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_day);
        hourLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_hour);
        minuteLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_minute);
        secondsLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_seconds);

        dayValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_day);
        hourValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_hour);
        minuteValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_minute);
        secondsValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_seconds);

        purchaseDate = (TextView) rootView.findViewById(R.id.text_ticket_purchase_date);
        purchaseTime = (TextView) rootView.findViewById(R.id.text_ticket_purchase_time);
        receiptText = (TextView) rootView.findViewById(R.id.text_ticket_receipt_text);

        totalLabel = (TextView) rootView.findViewById(R.id.text_ticket_total_label);
        totalValue = (TextView) rootView.findViewById(R.id.text_ticket_total_value);

        mvaLabel = (TextView) rootView.findViewById(R.id.text_ticket_mva_label);
        mvaValue = (TextView) rootView.findViewById(R.id.text_ticket_mva_value);

        TextView fromZonesLabel = (TextView) rootView.findViewById(R.id.text_ticket_from_zones_label);
        fromZonesValue = (TextView) rootView.findViewById(R.id.text_ticket_from_zones_value);
        TextView toZonesLabel = (TextView) rootView.findViewById(R.id.text_ticket_to_zones_label);
        toZonesValue = (TextView) rootView.findViewById(R.id.text_ticket_to_zones_value);
        validToLabel = (TextView) rootView.findViewById(R.id.text_ticket_valid_to_label);
        validToValue = (TextView) rootView.findViewById(R.id.text_ticket_valid_to_value);
        purchaseTypeValue = (TextView) rootView.findViewById(R.id.text_ticket_purchase_type_value);
        purchaseTypeLabel = (TextView) rootView.findViewById(R.id.text_ticket_purchase_type_label);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_qr_code);
        expiredView = (TextView) rootView.findViewById(R.id.textview_expired);
        return rootView;
    }

    /**
     * Runs the teardown in this order: release the bitmap if no dialog still draws it, cancel a
     * running encode, then close a visible dialog.
     */
    @Override
    public void onDestroy() {
        // the QR dialog draws the same bitmap until it is gone
        if(qrBitmap != null && (qrCodeDialog == null || !qrCodeDialog.isAdded())) {
            qrBitmap.recycle();
            qrBitmap = null;
        }

        if(qrTask != null) {
            // Cancelling sends the task to onCancelled instead of onPostExecute, so a late bitmap
            // is recycled there and never reaches showQrCode.
            qrTask.cancel(true);
        }

        if(qrCodeDialog != null && qrCodeDialog.isVisible()) {
            // Allows state loss because onDestroy can run after the instance state has been saved,
            // when a normal dismiss would not be allowed.
            qrCodeDialog.dismissAllowingStateLoss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


        // Stops ticks while the view is not in the foreground; onResume starts a fresh timer.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Each resume starts a new countdown for a live ticket. The QR task is started whenever no
     * bitmap is held, even with a null ticket; in that case it ends with no bitmap and hides the
     * QR area.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(ticket != null && !ticket.isExpired()) {
            startCountdown();
        }
        if(qrBitmap == null) {
            qrTask = new QrCodeTask(this, ticket);
            qrTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Called once when the countdown reaches zero, with the ticket and true.
     */
    public interface OnTicketExpireListener {
        void onTicketExpired(Ticket ticket, Boolean expired);
    }
}
