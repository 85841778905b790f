/*
 * Shows one ticket and drives its activation. onCreate reads the ticket from the intent, decrypts
 * its payload when the ticket has not expired, and puts a TicketFragment or ViewTicketFragment
 * into the container. When the view fragment reports activation, onTicketActivated stores a
 * checksum and checks whether the user already has an active ticket. It then either asks for
 * confirmation through a GeneralDialogFragment or calls ProductLoader.activateTicket, and onOk
 * continues the same path after confirmation. Results come back as EventBus events, received only
 * between onResume and onPause. Success swaps in a TicketFragment; failure shows a toast, deletes
 * the ticket or opens an error dialog.
 */
package no.dalletro.mobileticket.ui.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.ticket.dialog.ErrorDialogFragment;
import app.ticket.dialog.GeneralDialogFragment;
import app.ui.args.BundleArgs;
import app.ui.args.ModelArgs;
import app.ticket.request2.ProductLoader;
import app.account.SessionManager;
import app.account.UiHelper;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DateUtils;
import app.data.mapping.DbMappers;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import no.dalletro.connection.receivers.TimeChangeReceiver;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityTicket extends BaseActivity implements ViewTicketFragment.OnTicketActivatedListener, TicketFragment.OnTicketExpireListener, GeneralDialogFragment.OnGeneralDialogOkListener, GeneralDialogFragment.OnGeneralDialogCancelListener {
	private final String tag = ActivityTicket.class.getSimpleName();
	/**
	 * Set once the expiry warning has been shown, so the next onOk activates instead of showing
	 * the warning again; nothing resets it.
	 */
	boolean activationDialogShown = false;
	GeneralDialogFragment dialog;
	/**
	 * Current ticket; replaced by onTicketActivated and by a successful activation event, and read
	 * by the dialogs, fragments and title logic.
	 */
	Ticket ticket;
	/**
	 * Decrypted payload from loadPayload; stays null when decryption returns nothing or the ticket
	 * was already expired, and is cleared when the ticket expires.
	 */
	Payload payload;
	/**
	 * Registered only while the activity is resumed.
	 */
	private final TimeChangeReceiver timeChangeReceiver = new TimeChangeReceiver();


	/**
	 * Event handler, receives the result of a failed ticket activation.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventActivationWebserviceFailed(final ModelArgs eventArgs) {
		UiHelper.dismissProgressDialog();

		// A missing bundle or missing data extra counts as no message, and in that case nothing at
		// all is shown to the user.
		final String data = eventArgs.bundle==null?null:eventArgs.bundle.getString("no.dalletro.mobileticket.extras.data");
		// We may or may not get an error message, but we had better be able to deal with both
		if (data != null && !TextUtils.isEmpty(data)) {
			// Quotes become spaces before trimming, so a body of "invalid ticket" wrapped in
			// quotes still matches the comparisons below.
			String errorMessage = data.replace('"', ' ').trim();
			// The first two cases need a current ticket; with ticket null the same text falls
			// through to the tampered check and then to the generic error dialog.
			if ("invalid activation".equalsIgnoreCase(errorMessage) && ticket != null) {
				Toast.makeText(
						this,
						R.string.could_not_activate_ticket_text,
						Toast.LENGTH_LONG
				).show();
			} else if ("invalid ticket".equalsIgnoreCase(errorMessage) && ticket != null) {
				// Remove the invalid ticket
				getContentResolver().delete(
						MobileTicketContract.TicketTable.TICKET_URI,
						DbMappers.TicketMapper.SELECTION_BY_WS_ID,
						new String[]{
								String.valueOf(ticket.ws_id)
						}
				);
			} else {
				// Checks if error message reports a tampered ticket
				if (errorMessage.contains("tampered")) {
					Toast.makeText(
							this,
							R.string.ticket_has_been_tampered_text,
							Toast.LENGTH_LONG
					).show();
				} else {
					// Any other message goes to the generic error dialog with the event's model
					// and bundle.
					ErrorDialogFragment.showError(this, requestManager, null, null, eventArgs.model, eventArgs.bundle, true);
				}
			}
		}
	}

	/**
	 * Success path: the activated ticket comes back parcelled in the bundle. It replaces the field
	 * and the TicketFragment is shown; without it a ticket-error toast appears. The progress
	 * dialog is dismissed in both cases.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventActivationWebserviceFinished(final BundleArgs eventArgs) {
		final Bundle data = eventArgs.bundle;

		final Ticket t;
		if (data==null) {
			t = null;
		}
		else {
			t = data.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData");
		}

		if (t != null) {
			ticket = t;
			showPayloadFragment();
		} else {
			ToastUtil.showToast(
					this,
					getString(R.string.dialog_error_title_ticket_error),
					getString(R.string.dialog_error_ticket_error_message),
					null
			);
		}

		UiHelper.dismissProgressDialog();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so the clock receiver and the bus subscription exist only while
		// the activity is in the foreground.
		unregisterReceiver(timeChangeReceiver);
		EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The clock-change guard: a changed clock closes the ticket
		registerReceiver(timeChangeReceiver, TimeChangeReceiver.intentFilter);
		EventBus bus = EventBus.getDefault();
        // EventBus.register throws if this subscriber is already registered, hence the check.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
	}

	@Override
	public void onTicketActivated(Ticket ticket) {
		this.ticket = ticket;
		// The checksum is computed from the ticket's current fields and stored on it before
		// activation is requested.
		this.ticket.setCheckSum(
				CryptoUtil.createTicketChecksum(
						this.ticket
				)
		);


		// Stays empty when there is no active expiration time, and then the dialogs get no extra
		// line.
		String expiration = "";
		String activationDate = this.ticket.getActiveTimeString(this);

		if (!StringUtils.isEmpty(this.ticket.activeExpirationTime)) {
			Calendar calendar = Calendar.getInstance();
			try {
				// On success the time is reformatted as dd.MM.yyyy kk:mm; if parsing fails, the
				// raw string is shown instead.
				calendar.setTime(DateUtils.ACTIVE_EXPIRATION_FORMAT.parse(this.ticket.activeExpirationTime));

				expiration = "\n\n " + getString(
						R.string.or_expires_at_time,
						DateUtils.format(calendar, "dd.MM.yyyy kk:mm")
				);
			} catch (ParseException e) {
				expiration = "\n\n" + getString(
						R.string.or_expires_at_time,
						this.ticket.activeExpirationTime
				);
			}
		}

		// Any exception from the query is swallowed and leaves count at 0, which is treated as no
		// other active ticket.
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MobileTicketContract.TicketTable.TICKET_URI,
					DbMappers.TicketMapper.PROJECTION,
					DbMappers.TicketMapper.SELECTION_ACTIVE_BY_USER,
					new String[]{
							userSession.getUser().ws_id
					},
					DbMappers.TicketMapper.LIMIT_ONE
			);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Without a network connection only a toast is shown, and nothing is activated.
		if (!SessionManager.isNetworkAvailable(this)) {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(R.string.error_please_turn_on_the_internet),
					Toast.LENGTH_SHORT
			).show();
		} else {
			// An existing active ticket always leads to a confirmation dialog naming the
			// activation time; OK on it continues in onOk.
			if (count > 0) {
				String msg;
				if (StringUtils.isEmpty(expiration)) {
					msg = "";
				} else {
					msg = expiration;
				}
				msg = getString(R.string.active_ticket_exists_do_you_want_to_activate_anyway, activationDate) + msg;

				dialog = GeneralDialogFragment.newInstance(
						getString(R.string.header_title_activate_ticket),
						msg
				);

				dialog.show(getSupportFragmentManager(), "activate ticket?");
			} else {
				// With confirmation enabled the same dialog is shown, worded as a plain
				// confirmation; otherwise the expiry check decides between a warning and direct
				// activation.
				if (AppConfig.Settings.isActivationConfirmationEnabled()) {
					String msg;
					if (StringUtils.isEmpty(expiration)) {
						msg = "";
					} else {
						msg = expiration;
					}

					msg = getString(R.string.are_you_sure_you_want_to_activate_ticket, activationDate) + msg;

					dialog = GeneralDialogFragment.newInstance(
							getString(R.string.header_title_activate_ticket),
							msg
					);

					dialog.show(getSupportFragmentManager(), "activate ticket?");
				} else {
					// Check if ticket expires soon and warn if it does

					if (isExpiringSoon()) {
						dialog = GeneralDialogFragment.newInstance(
								getString(R.string.title_question_activate_ticket),
								getString(R.string.dialog_message_the_ticket_will_expire_at_x_are_you_sure_you_want_to_activate_it,
										DateUtils.format(Ticket.getValidTo(this, ticket, false, false, true), "dd.MM.yyyy kk:mm"))
						);

						dialog.show(getSupportFragmentManager(), "activate_ticket");
						// Marks the warning as shown, so OK on it activates directly in onOk.
						activationDialogShown = true;
					} else {
						activateTicket(
								this.ticket
						);
					}
				}
			}
		}
	}

	@Override
	public void onTicketExpired(Ticket ticket, Boolean expired) {
		// Only a true flag acts: the payload is dropped and the ticket expires itself.
		if (expired) {
			this.payload = null;
			ticket.expireTicket(this);
		}
	}

	@Override
	public void onOk() {
		// OK on the first confirmation leads to the expiry warning when less than an hour remains;
		// OK on the warning itself, flagged by activationDialogShown, activates.
		if (isExpiringSoon() && !activationDialogShown) {
			dialog = GeneralDialogFragment.newInstance(
					getString(R.string.title_question_activate_ticket),
					getString(R.string.dialog_message_the_ticket_will_expire_at_x_are_you_sure_you_want_to_activate_it,
							DateUtils.format(Ticket.getValidTo(this, ticket, false, false, true), "dd.MM.yyyy kk:mm"))
			);
			dialog.show(getSupportFragmentManager(), "activate_ticket");
			activationDialogShown = true;
		} else {
			activateTicket(
					ticket
			);
		}
	}

	@Override
	public void onCancel() {}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_activity_with_fragment);
		setupToolbar();



		hideActionBarTitle();

		int fragmentType;

		// A missing extra gives 0, which selects ViewTicketFragment in showFragment.
		fragmentType = getIntent().getIntExtra("fragment_type", 0);

		ticket = getIntent().getParcelableExtra("intent_ticket_object");
		// Without a ticket the activity shows an error and finishes, and the return keeps
		// showFragment from running with a null ticket.
		if (ticket == null) {
			ToastUtil.showToast(this, getString(R.string.dialog_error_title_ticket_error),
					getString(R.string.dialog_error_ticket_error_message), null);
			finish();
			return;

		} else {
            //hvis billet ikke er utgått caller payload verdiene
            if(!ticket.isExpired()) {
                // Expired tickets skip decryption, so their fragment gets a null payload.
                loadPayload();
            }
		}

		showFragment(fragmentType);

	}

	/**
	 * Any exception while requesting activation becomes a ticket-error toast; the outcome
	 * otherwise arrives through the EventBus handlers above.
	 */
	private void activateTicket(Ticket ticket) {
		try {
			ProductLoader.activateTicket(ticket);
		} catch (Exception e) {
			ToastUtil.showToast(
					this,
					getString(R.string.dialog_error_title_ticket_error),
					getString(R.string.dialog_error_ticket_error_message),
					null
			);
		}
	}

	/**
	 * Displays the fragment of the given type in the fragment container
	 *
	 * @param type 1 ActivateTicketFragment
	 *             anything else ViewTicketFragment
	 */
	private void showFragment(int type) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment;

		Bundle b = new Bundle();
        b.putParcelable("intent_ticket_object", ticket);
        b.putParcelable("intent_payload_object", payload);
		// Type 1 gives TicketFragment and every other value gives ViewTicketFragment; both receive
		// the same ticket and payload arguments.
		if (1==type) {
			fragment = new TicketFragment();

		}
		else {
			fragment = new ViewTicketFragment();

		}

        updateActionBarTitle();

        fragment.setArguments(b);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
	}


	private void loadPayload() {
		// A null result leaves the ticket's fields unchanged.
		payload = ticket.decryptAndGetPayload(this, tag);
		if (payload == null) {
			return;
		}
		// The active, creation and valid fields are overwritten with the decrypted values before
		// the time check uses them.
		ticket.active = payload.mActive;
		ticket.creation = payload.mCreation;
		ticket.valid = payload.mValid;
        try {
            // When the payload time is not before now, the device time error is shown and the
            // activity finishes.
            if (!payload.isPayloadTimeIsBeforeNow(ticket)) {
                ToastUtil.showToast(this, getString(R.string.dialog_error_title_ticket_error),
                        getString(R.string.dialog_error_ticket_device_time_error_message), null);
                finish();
            }
        } catch (ParseException e) {
            // A ParseException shows the security error, but the activity stays open.
            ToastUtil.showToast(this, getString(R.string.title_general_error),
                    getString(R.string.dialog_error_application_security_error_message),
                    getResources().getDrawable(R.drawable.ic_warning));
        }

	}

	/* Check if ticket expires less than an hour from current time
	 */
	private boolean isExpiringSoon() {
		Calendar cal = Ticket.getValidTo(this, ticket, false, false, true);
		Calendar now = Calendar.getInstance();
		// Without a valid-to time no warning is given.
		if (cal == null) {
			return false;
		}

		long difference = cal.getTimeInMillis() - now.getTimeInMillis();
		// toHours truncates toward zero. For example, 59 minutes left gives 0 and counts as soon,
		// 61 minutes gives 1 and does not, and 30 minutes already past also gives 0 and counts as
		// soon.
		int hours = (int) TimeUnit.MILLISECONDS.toHours(difference);

		return hours < 1;

	}

    private void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(true);

        // Order matters: expired wins over activatable, and anything else is shown as the active
        // ticket.
        if (ticket.isExpired()) { // if ticket is expired
            actionBar.setTitle(getString(R.string.header_title_ticket_expired));
        } else if (ticket.canBeActivated()) { // if we can activate ticket
            actionBar.setTitle(getString(R.string.header_title_activate_ticket));
        } else { // we are showing active ticket
            actionBar.setTitle(getString(R.string.active_ticket));
        }
    }

	private void hideActionBarTitle() {
		if (getSupportActionBar() == null) {
			return;
		}
		getSupportActionBar().setDisplayShowTitleEnabled(false);

	}


	/**
	 * Replaces the shown fragment with an ActivateTicketFragment for the current ticket.
	 */
	private void showPayloadFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment;

		Bundle b = new Bundle();
		b.putParcelable("intent_ticket_object", ticket);
		b.putParcelable("intent_payload_object", payload);
		// Always a TicketFragment, with the ticket from the success event and the current payload.
		fragment = new TicketFragment();
		// Add the fragment-page "one" to the fragment_container
		fragment.setArguments(b);
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
        updateActionBarTitle();
	}

}
