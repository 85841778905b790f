/*
 * Runs the purchase of one product chosen before this screen opens, from picking a route to
 * paying. onCreate reads the product from the intent extras and asks the service for its topology;
 * when that result arrives, showPurchaseFragment picks a chooser, stop, period or value-card
 * fragment from the product's topology type and type code. Those fragments call back into onBuy or
 * onBuyWithCopy, which open a payment-type dialog. prepareAndBuy then stamps the ticket, stores it
 * in pendingTicket and the choice in paymentType, and asks for a PIN on larger totals before
 * buyTicket sends the buy request. onRequestResult, onNewIntent and the web-view client read
 * paymentType and selectedTicket back to finish the flow, so these fields must be set before the
 * request goes out.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.base.BaseActivity;
import app.account.SessionManager;
import app.account.UiHelper;
import app.ticket.dialog.ErrorDialogFragment;
import app.ticket.dialog.PinConfirmDialogFragment;
import app.ticket.dialog.PinDialogFragment;
import app.ticket.dialog.ResetPasswordDialogFragment;
import app.listener.OnLineChangedListener;
import app.ticket.request.RequestFactory;
import app.config.AppConfig;
import app.config.UserPrefs;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DeviceInfo;
import app.core.util.PaymentHelper;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import com.foxykeep.datadroid.requestmanager.Request;
import no.dalletro.application.RRApp;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Implements the callbacks of the purchase fragments and the PIN, password and chooser dialogs, so
 * every step of the flow returns here and shares the fields below.
 */
public class ActivityTicketPurchase extends BaseActivity implements PurchaseStopFragment.OnBuyListener,
		PeriodTicketFragment.OnBuyTicketListener, ValueCardFragment.OnBuyListener,
		PinDialogFragment.OnInputDialogOkListener, PinDialogFragment.OnInputDialogFailedListener,
		PinConfirmDialogFragment.OnForgotPasswordListener, ResetPasswordDialogFragment.OnSendResetPasswordListener,
		DirectionChooserFragment.DirectionChosenListener, OnLineChangedListener {
	
	/**
	 * Read from the intent extras in onCreate. The activity finishes when it is absent, so every
	 * later method can dereference it without a null check.
	 */
	Product chosenProduct;
	
	/**
	 * If this extra is set the activity will forward it to the purchase fragment to buy a copy of this ticket.
	 */
	Ticket favoriteTicket;
	
	/**
	 * Taken from the intent extras, with a string resource as the fallback, and shown as the
	 * action bar title.
	 */
	String activityTitle = null;
	/**
	 * True when the product's returnTicket is 1. It is passed to the stop fragment as the
	 * round-trip checkbox flag.
	 */
	boolean showRoundTrip = false; 
	/**
	 * Set by onLineChanged. It is passed to the stop fragment, and its company_id is added to the
	 * buy request only while it is non-null.
	 */
	Line chosenLine;

	/**
	 * The last ticket handed to onBuy. onNewIntent reads it for analytics after a payment-app
	 * success and passes it back to onBuy when the user retries.
	 */
	Ticket selectedTicket;
	/**
	 * The ticket prepared by prepareAndBuy. It is set before the PIN dialog opens, so buyTicket
	 * can still find it after onInputOk; buyTicket does nothing while it is null.
	 */
	Ticket pendingTicket;

	/**
	 * The fee list of the ticket last sent by buyTicket. Both analytics paths build their items
	 * from this list once the purchase succeeds.
	 */
	public ArrayList<Fee> ticketFees = null;

	Fragment paymentFragment;
	/**
	 * Holds the last stop fragment built by createBusStopFragment. onBackPressed checks whether it
	 * is visible to decide whether back returns to the direction chooser.
	 */
	Fragment busStopFragment;
	Fragment ticketFragment;
	/**
	 * Supplies the username and password for the buy request, the user's card data for the card
	 * check, and the password for the PIN dialog.
	 */
	private UserPrefs sessionStore;

	/**
	 * 0 = card, 1 = vipps, 2 = masterpass.
	 */
	int paymentType;
	
	/**
	 * If a purchase has been attempted, this will contain the fees from the copy ticket dialog. This is set by the
	 * onBuyWithCopy method.
	 */
	private ArrayList<Fee> summaryFees;
	/**
	 * Whenever the user attempts a purchase, this variable is set by comparing the summary with the fees before the
	 * ticket copy option.
	 * True if the fees for the copied ticket and the summary ticket are the same.
	 */
	private boolean sameAsSummary = true;
	
	/**
	 * Sets the animation type before super.onCreate, builds the layout and preferences, and reads
	 * the extras. It then finishes early without a product; otherwise it starts the topology
	 * request that drives the first fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setAnimationType(5);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_purchase);
		sessionStore = new UserPrefs(this);
		locationEnabled = true;
		ticketFees = new ArrayList<>();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			activityTitle = extras.getString("product_purchase_activity_title");
			chosenProduct = extras.getParcelable("chosen_product_object");

			favoriteTicket = extras.getParcelable("is_favorite_ticket");
		}
		if (activityTitle == null) {
			activityTitle = getString(R.string.purchase_product_activity_title);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
			ab.setTitle(activityTitle);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		// Stops here before loadProductTopology, which reads chosenProduct.wsId and topologyType.
		if (chosenProduct == null) {
			Toast.makeText(this, "An error occured - Must choose product", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Load the product topology from the service.
		loadProductTopology();
		showRoundTrip = chosenProduct.returnTicket == 1;
		paymentType = 0;
	}

	/**
	 * Receives the data URI the payment app opens on return, whose query carries status and
	 * errorMessage. A status from 100 to 199 counts as bought, for example status=101. A missing
	 * status stays -1 and, like any other value, shows the retry dialog. Any exception, including
	 * a non-numeric status, ends the method with nothing shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			if (intent == null || intent.getData() == null) {
				return;
			}
			Map<String, String> map = PaymentHelper.parseQueryParameters(intent.getDataString());
			String status = map.get("status");
			int statusInt = -1;
			if (status != null) {
				statusInt = Integer.parseInt(status);
			}
			String errorMessage = map.get("errorMessage");
			if (errorMessage != null) {
				// Turns the '+' that query encoding uses for spaces back into spaces, so
				// "Card+declined" reads "Card declined".
				errorMessage = errorMessage.replaceAll("\\+", " ");
			}
			// A status in the 1xx range means the ticket was bought
			if (statusInt >= 100 && statusInt < 200) {
				// Builds one analytics item per fee of the ticket sent last, with the total price
				// scaled down by 100.
				List<AnalyticsItem> ticketsToSendToAnalytics = buildAnalyticsItems(ticketFees, selectedTicket.getProductId(),
						selectedTicket.getTypeCode(), selectedTicket.getTicketsTotalPrice()/100f);
				for (AnalyticsItem item : ticketsToSendToAnalytics) {
					logPurchaseToFacebookAnalytics(item);
					logPurchaseToGoogleAnalytics(item);
				}
				// We have succesfully bought the ticket and finish
				ToastUtil.showToast(this, getString(R.string.toast_title_ticket_bought),
						getString(R.string.toast_ticket_bought), null);
				Intent mainActivityIntent = new Intent(this, ActivityMain.class);
				// CLEAR_TOP brings an existing main activity forward and closes the activities
				// above it, this one included.
				mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				mainActivityIntent.putExtra("fragment_type", 1);
				startActivity(mainActivityIntent);
			}
			// An error occurred or the user has not finished the payment process
			else {
				// Positive reopens the payment-type dialog for the same ticket, so the user can
				// choose another method. Negative only closes the alert.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							onBuy(selectedTicket);
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// Becomes " (message)" only when the server sent an error message. The format
				// string is filled with this value, so an empty string adds nothing.
				String messageMid = "";
				if (errorMessage != null) {
					messageMid = " (" + errorMessage + ")";
				}
				builder.setMessage(String.format(getString(R.string.vipps_payment_failed_choose_another_payment_option), messageMid))
					.setPositiveButton(R.string.ok_caption, onClickListener).setNegativeButton(R.string.cancel_caption, onClickListener)
					.show();

			}
		}
		catch (Exception e) {
			String debugMessage = "Error in onNewIntent: " + e;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.facebook.appevents.AppEventsLogger.deactivateApp(this);
	}

	/**
	 * Each pending request is either still running, and its listener is re-attached, or finished
	 * while paused. A finished request gets its cached result delivered and is removed from the
	 * list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (pendingRequests != null && pendingRequests.size() > 0) {
			for (int i = 0; i < pendingRequests.size(); i++) {
				Request q = pendingRequests.get(i);
				if (requestManager.isRequestInProgress(q)) {
					requestManager.addRequestListener(this, q);
				}
				else {
					requestManager.callListenerWithCachedData(this, q);
					// Steps the index back because removing the element shifts the rest left. For
					// [A, B] with A finished, i goes to -1, then A is removed, and the next pass
					// reads B at index 0.
					--i;
					pendingRequests.remove(q);
					dismissResult(RESULT_OK, null);
				}
			}
		}
		// Pairs with deactivateApp in onPause, so app events are only active while the activity is
		// in the foreground.
		com.facebook.appevents.AppEventsLogger.activateApp(this);
	}

	/**
	 * Sends request type 8 for pendingTicket with the stored credentials, the device hash and the
	 * payment type. It is reached directly from prepareAndBuy, or from onInputOk after the PIN is
	 * accepted. The request is tracked in pendingRequests so onResume can re-attach to it.
	 */
	public void buyTicket() {
		if (pendingTicket == null) {
			return;
		}
		UiHelper.showProgressDialogWithText(this, null, 0, getString(R.string.ticket),
				getString(R.string.progress_dialog_buying_ticket), false);
		TicketDataContainer data = new TicketDataContainer();
		data.ticketFeeData = pendingTicket.getTicketTypeData();
		// Keeps the same list that goes into the request, so the analytics built after success
		// match the fees that were bought.
		ticketFees = data.ticketFeeData;
		data.ticket = pendingTicket;
		// Request type 8: buy product
		Request uiRequest = new Request(8);
		uiRequest.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", data);
        if (chosenLine != null) {
            uiRequest.put("request_extra_company_id", chosenLine.company_id);
        }
		uiRequest.put("no.dalletro.mobileticket.extras.crudTicketUsername", sessionStore.getUsername());
		uiRequest.put("no.dalletro.mobileticket.extras.crudTicketPwd", sessionStore.getPassword());
		uiRequest.put("no.dalletro.mobileticket.extras.deviceHash", DeviceInfo.getHashedDeviceId());

		// Maps the int choice to the server's payment string. Any value other than 1 or 2 is sent
		// as CARD.
		switch (paymentType) {
			case 1:
				uiRequest.put("PAYMENT_TYPE_TO_SERVER", "VIPPS_INAPP");
				// Only the app payment gets a fallback URL.
				uiRequest.put("fallbackurl", PaymentHelper.getFallbackUrl());
				break;
			case 2:
				uiRequest.put("PAYMENT_TYPE_TO_SERVER", "dibs_masterpass");
				break;
			case 0:
			default:
				uiRequest.put("PAYMENT_TYPE_TO_SERVER", "CARD");
	    		break;
	    }
		
		requestManager.execute(uiRequest, this);
		pendingRequests.add(uiRequest);
	}
	
	/**
	 * Asks for the product's line list by its wsId and topology name. The progress dialog is
	 * dismissed in onRequestResult, where case 16 shows the first fragment, or in onRequestError.
	 */
	public void loadProductTopology() {
		UiHelper.showProgressDialogWithText(this, null, 0, getString(R.string.ticket),
				getString(R.string.loading_busstops), false);
		String productWsid = String.valueOf(chosenProduct.wsId);
		String topologyType = chosenProduct.topologyType;
		Request serviceJob = RequestFactory.createLineListRequest();
		serviceJob.put("product_id", productWsid);
		serviceJob.put("product_topology_name", topologyType);
		requestManager.execute(serviceJob, this);
		pendingRequests.add(serviceJob);
	}

	/*
	 * Receives the selected stop and hands it to the stop fragment
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		BusStop busStop = data.getParcelableExtra("intent_bus_stop_object");
		int direction = data.getIntExtra("selected_direction", 0);
		int stopSpinner = data.getIntExtra("selected_stop_spinner", -1);
		
		if (busStop != null) {
			PurchaseStopFragment busStopFragment = (PurchaseStopFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// Drops the stop when the container fragment is gone or detached.
			if (busStopFragment == null || busStopFragment.isDetached()) {
				return;
			}
			busStopFragment.selectStopFromMap(busStop, direction, stopSpinner);
		}
		
	}

	/**
	 * With the direction chooser enabled, back from a visible stop fragment rebuilds the chooser
	 * instead of leaving the activity.
	 */
	@Override
	public void onBackPressed() {
		if (AppConfig.Settings.isDirectionChooserEnabled() && busStopFragment != null && busStopFragment.isVisible()) {
			showPurchaseFragment(-1, true);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Fills the caller's bundle, or a new one, with the line, the round-trip flag and a direction,
	 * and records the fragment in busStopFragment. A favorite ticket's direction of 0 or more
	 * overrides the argument. Only 0 maps to 0; any other value maps to 1, so a favorite with
	 * direction 0 and an argument of 1 gives 0, and -1 gives 1.
	 */
	public Fragment createBusStopFragment(int direction, Bundle bundle) {
		busStopFragment = new PurchaseStopFragment();
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putParcelable("chosen_line_object", chosenLine);
		bundle.putBoolean("show_round_trip_checkbox", showRoundTrip);

		if (favoriteTicket != null && -1 < favoriteTicket.favorite_ticket_direction) {
			direction = favoriteTicket.favorite_ticket_direction;
		}
		switch (direction) {

			case 0:
				bundle.putInt("bus_stop_direction", 0);
				break;
			case 1:
				bundle.putInt("bus_stop_direction", 1);
				break;
			default:
				bundle.putInt("bus_stop_direction", 1);
		}
		
		busStopFragment.setArguments(bundle);
		return busStopFragment;
	}

	/**
	 * Replaces the fragment container based on topology type and type code, both compared without
	 * case. The transaction is skipped when the activity is not active or is finishing. A
	 * combination matching no branch commits an empty transaction and leaves the container as it
	 * is.
	 */
	private void showPurchaseFragment(int direction, boolean fromDirectionChooser) {

		if (isActive() && !isFinishing()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			Bundle bundle = new Bundle();
			bundle.putParcelable("chosen_product_object", chosenProduct);
			if (favoriteTicket != null) {
				bundle.putParcelable("is_favorite_ticket", favoriteTicket);
			}

			// Stop-based single and transfer tickets go through a chooser step. A call with true
			// shows the chooser; a later call with false shows the stop fragment.
			if ((chosenProduct.topologyType.equalsIgnoreCase("stop_stop") ||
					chosenProduct.topologyType.equalsIgnoreCase("zone_zone_simple")) &&
					(chosenProduct.typeCode.equalsIgnoreCase("single_ticket") ||
							chosenProduct.typeCode.equalsIgnoreCase("transfer_ticket"))
			) {
				// The direction chooser wins when both choosers are enabled. It is created without
				// arguments.
				if (fromDirectionChooser && AppConfig.Settings.isDirectionChooserEnabled()) {
					// Direction chooser
					paymentFragment = new DirectionChooserFragment();
					ft.replace(R.id.fragment_container, paymentFragment);
				}
				else if (fromDirectionChooser && AppConfig.Settings.isLineChooserEnabled()) {
					// Line fragment
					paymentFragment = new LineChooserFragment();
					paymentFragment.setArguments(bundle);
					ft.replace(R.id.fragment_container, paymentFragment);
				}
				else if (!fromDirectionChooser && AppConfig.Settings.isDirectionChooserEnabled()) {
					// Stop chooser
					if (chosenProduct.typeCode.equalsIgnoreCase("single_ticket") && direction == 0) {
						ft.replace(R.id.fragment_container, createBusStopFragment(0, bundle));
					}
					else {
						ft.replace(R.id.fragment_container, createBusStopFragment(1, bundle));
					}
				}
				else if (!fromDirectionChooser && AppConfig.Settings.isLineChooserEnabled()) {
					// Stop chooser
					if (chosenProduct.typeCode.equalsIgnoreCase("single_ticket") && direction == 0) {
						ft.replace(R.id.fragment_container, createBusStopFragment(0, bundle));
					}
					else {
						ft.replace(R.id.fragment_container, createBusStopFragment(1, bundle));
					}
				}

			}
			else if (chosenProduct.topologyType.equalsIgnoreCase("line") &&
					chosenProduct.typeCode.equalsIgnoreCase("period_ticket_30_day")) {
				ticketFragment = new PeriodTicketFragment();
				ticketFragment.setArguments(bundle);
				ft.replace(R.id.fragment_container, ticketFragment);
			}
			else if (chosenProduct.topologyType.equalsIgnoreCase("line") &&
					chosenProduct.typeCode.equalsIgnoreCase("value_card")) {
				ticketFragment = new ValueCardFragment();
				ticketFragment.setArguments(bundle);
				ft.replace(R.id.fragment_container, ticketFragment);
			}
			ft.commit();
		}
	}

	/*
	 * A direction was selected from the direction picker fragment
	 */

	@Override
	public void selectDirection(int direction) {
		showPurchaseFragment(direction, false);
	}

	/**
	 * Compares tickets by how many of each fee, keyed by fee wsId, they hold, ignoring fees with a
	 * zero counter. So {5:2, 7:0} matches {5:2}, but {5:2} differs from {5:1}. A repeated wsId in
	 * one ticket keeps the later counter. Any exception, for example a null fee list, falls
	 * through to true.
	 */
	boolean isSameTicket(Ticket ticket1, Ticket ticket2) {
		try {
			HashMap<Integer, Integer> hashMap1 = new HashMap<>();
			HashMap<Integer, Integer> hashMap2 = new HashMap<>();
			for (Fee fee : ticket1.getTicketTypeData()) {
				if (fee.getTicketCounter() != 0) {
					hashMap1.put(fee.getTicketWsId(), fee.getTicketCounter());
				}
			}
			for (Fee fee : ticket2.getTicketTypeData()) {
				if (fee.getTicketCounter() != 0) {
					hashMap2.put(fee.getTicketWsId(), fee.getTicketCounter());
				}
			}

			// With equal sizes, one key set containing the other means both maps have the same
			// keys.
			if (hashMap1.size() != hashMap2.size()) {
				return false;
			}
			if (!hashMap1.keySet().containsAll(hashMap2.keySet())) {
				return false;
			}
			// Checks that every shared key has the same counter in both tickets.
			for (Map.Entry<Integer, Integer> fee1 : hashMap1.entrySet()) {
				for (Map.Entry<Integer, Integer> fee2 : hashMap2.entrySet()) {
					if (fee1.getKey().equals(fee2.getKey())) {
						if (!fee1.getValue().equals(fee2.getValue())) {
							return false;
						}
					}
				}
			}
		}
		catch (Exception e) {}
		return true;
	}

	/**
	 * Dismisses the progress dialog for every result, then handles buy (8), password reset (12)
	 * and topology (16) results.
	 */
	@Override
	public void onRequestResult(Request request, Bundle resultData) {
		super.onRequestResult(request, resultData);
		UiHelper.dismissProgressDialog();
		switch (request.getRequestType()) {
			case 8: // buy product
				Ticket ticket = resultData.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData");
				// The payment app is opened on the returned terminal URL. The outcome comes back
				// later as a data intent handled by onNewIntent.
				if (paymentType == 1) {
					String url = resultData.getString("terminal_url");
					Intent vippsIntent = new Intent(Intent.ACTION_VIEW);
					vippsIntent.setData(Uri.parse(url));
					startActivityForResult(vippsIntent, 1000);
				}
				else if (paymentType == 2) {
					String url = resultData.getString("terminal_url");
					final AlertDialog alertDlg = new AlertDialog.Builder(ActivityTicketPurchase.this).create();
					final ProgressDialog loadingDlg = ProgressDialog.show(ActivityTicketPurchase.this, "Loading", "Please wait for a moment...");
					final WebView webView = new WebView(ActivityTicketPurchase.this);
					alertDlg.setTitle("Masterpass Payment");
					LinearLayout linearLayout = new LinearLayout(ActivityTicketPurchase.this);
					EditText editText = new EditText(ActivityTicketPurchase.this);
					editText.setVisibility(View.GONE);

					webView.getSettings().setJavaScriptEnabled(true);
					webView.loadUrl(url);
					webView.requestFocus(View.FOCUS_DOWN);

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							if (loadingDlg.isShowing())
								loadingDlg.dismiss();
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {

							if (!loadingDlg.isShowing())
								loadingDlg.show();
							view.loadUrl(url);

							int redirectResult = parseMasterpassRedirect(url);

							if (redirectResult == 1) {
								alertDlg.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTicketPurchase.this);
								builder.setMessage("Masterpass encountered an error! Click OK to refresh!").setCancelable(false)
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														Intent intent = new Intent(ActivityTicketPurchase.this, ActivityMain.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
														intent.putExtra("fragment_type", 1);
														startActivity(intent);
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
							else if (redirectResult == 2) {
								alertDlg.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTicketPurchase.this);
								builder.setMessage("The MasterPass payment was successfull. Click ok.").setCancelable(false)
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														Intent intent = new Intent(ActivityTicketPurchase.this, ActivityMain.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
														intent.putExtra("fragment_type", 1);
														startActivity(intent);
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}

							return true;
						}
					});


					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					linearLayout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					// The second setView replaces this one, so the dialog shows the vertical
					// layout that holds the web view.
					alertDlg.setView(webView);
					alertDlg.setCancelable(false);
					alertDlg.setView(linearLayout);
					alertDlg.show();
				}
				else if (paymentType == 0 && ticket != null) {
					try {
						List<AnalyticsItem> ticketsToSendToAnalytics =
								buildAnalyticsItems(ticketFees, ticket.getProductId(),
								ticket.getTypeCode(), ticket.getTicketsTotalPrice() / 100);
						for (AnalyticsItem item : ticketsToSendToAnalytics) {
							logPurchaseToFacebookAnalytics(item);
							logPurchaseToGoogleAnalytics(item);
						}
					}
					catch (Exception exc) {
						String debugMessage = "Exception in onRequestFinished tracking: " + exc;
					}
					ToastUtil.showToast(this, getString(R.string.toast_title_ticket_bought),
							getString(R.string.toast_ticket_bought), null);
					Intent mainActivityIntent = new Intent(this, ActivityMain.class);
					mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					mainActivityIntent.putExtra("fragment_type", 1);
					startActivity(mainActivityIntent);
				}
				break;
			// A completed reset ends the session: the user is logged out and the app restarts.
			case 12: // reset password
				ToastUtil.showToast(this, null, getString(R.string.dialog_password_has_been_reset_logout), null);
				// Logout and restart
				SessionManager.logoutAndRestart(this, sessionStore);

				break;

			// Passing -1 with true starts at the chooser step, or directly at the period or
			// value-card fragment.
			case 16: // product topology

				showPurchaseFragment(-1, true);
				break;

			}
	}

	/**
	 * Splits the URI fragment on '/' and returns 1 if a segment is "error", 2 if a segment matches
	 * the success word below, and 0 otherwise. The success check runs second, so it wins when both
	 * appear. Fragment "a/error" gives 1. A URL without a fragment, or one that fails to parse,
	 * gives 0.
	 */
	public int parseMasterpassRedirect(String str) {
		int success = 0;
		try {
			Uri uri = Uri.parse(str);
			if (uri.getFragment() != null) {
				String[] splits = uri.getFragment().split("/");

				ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(splits));
				if (arrayList.contains("error")) {
					success = 1;
				}
				if (arrayList.contains("succes")) {
					success = 2;
				}
			}
		}
		catch (Exception e) {
			String debugMessage = "Exception in handleMasterpassRedirectURLFromWebView: " + e;
		}
		return success;
	}

	/**
	 * Called when a copied favorite is bought. The result of the comparison and the summary fees
	 * are stored for prepareAndBuy. If the tickets differ, a dialog lists the summary fees and
	 * their total, and OK continues with the original ticket. With equal tickets, or on any
	 * exception, it goes straight to onBuy.
	 */
	@Override
	public void onBuyWithCopy(Ticket originalTicket, Ticket summaryTicket) {
		try {
			sameAsSummary = isSameTicket(originalTicket, summaryTicket);
			summaryFees = summaryTicket.getTicketTypeData(); // Save the fees for comparison when buy is pressed
			if (!sameAsSummary) {
				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_fee_type_summary);
				dialog.setTitle(R.string.dialog_fee_type_summary_title);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int price = 0;
				int size = summaryTicket.getTicketTypeData().size();
				for (int i = 0; i < size; ++i) {
					// Sums each fee's total cost, using round-trip pricing when the original
					// ticket's isRoundTrip is 1.
					price += summaryTicket.getTicketTypeData().get(i).getTotalCost(originalTicket.isRoundTrip == 1);
				}
				ListView listView = (ListView) (dialog.findViewById(R.id.dialogFeeTypeListView));
				listView.setAdapter(new FeeTypeAdapter(this, R.layout.dialog_fee_type_item, summaryTicket.getTicketTypeData(), originalTicket));
				TextView tv = (TextView) dialog.findViewById(R.id.dialog_fee_type_summary_sum);
				if (tv != null) {
					// A total of 150 is shown as "150,-".
					tv.setText(String.format("%s,-", price));
				}
				dialog.findViewById(R.id.button_ok_dialog_fee_type_summary).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						// Since sameAsSummary is now false, prepareAndBuy will total summaryFees
						// for the PIN threshold.
						onBuy(originalTicket);
					}
				});
				dialog.findViewById(R.id.button_cancel_dialog_fee_type_summary).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}
			onBuy(originalTicket);
		}
		catch (Exception e) {
			onBuy(originalTicket);
		}
	}

	/**
	 * Records the ticket in selectedTicket for the payment-app return path and opens the
	 * payment-type dialog. Each button calls prepareAndBuy with its type.
	 */
	@Override
	public void onBuy(final Ticket ticket) {
		selectedTicket = ticket;
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_payment_type_selection);
		dialog.setTitle(R.string.please_select_payment_type);

		ImageButton paymentCard = (ImageButton) dialog.findViewById(R.id.paymentMethod_card);
		LinearLayout paymentMasterpass = (LinearLayout) dialog.findViewById(R.id.paymentMethod_Masterpass);
		ImageButton paymentMasterpassButton = (ImageButton) dialog.findViewById(R.id.paymentMethod_masterpassButton);

		ImageButton paymentViaVipps = (ImageButton) dialog.findViewById(R.id.paymentMethod_vippsButton);
		paymentCard.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Card payment needs either the user's card permission or a stored card number.
				// Otherwise a toast asks the user to register one, and the dialog still closes.
				if (sessionStore.getUser().canCard == 0 && StringUtils.isEmpty(sessionStore.getUser().cardNumber)) {
						Toast.makeText(getApplicationContext(), getString(R.string.no_paytype_found_register_new), Toast.LENGTH_LONG).show();
				}
				else {
					prepareAndBuy(ticket, 0);
				}
				dialog.dismiss();
			}
		});

		paymentMasterpassButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareAndBuy(ticket, 2);
				dialog.dismiss();
			}
		});

        // Hides the container of the type-2 button, so this dialog offers card and, when
        // available, the app payment.
        paymentMasterpass.setVisibility(View.GONE);
		if (PaymentHelper.isVippsAvailable()) {
			paymentViaVipps.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the payment app is missing, the store page opens and the dialog stays up,
					// so the user can choose again after installing it.
					if (PaymentHelper.isVippsInstalled(ActivityTicketPurchase.this)) {
						prepareAndBuy(ticket, 1);
						dialog.dismiss();
					}
					else {
						openPlayStore();
					}
				}
			});
		}
		else {
			LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.paymentMethod_Vipps);
			ll.setVisibility(View.GONE);
		}
		dialog.show();
	}
	
	/**
	 * Carries one fee line for analytics. Callers pass the ticket's type code into the email
	 * field, which is sent as the Google category and printed as codeType.
	 */
	private class AnalyticsItem {
		int id;
		String name;
		double price;
		int quantity;
		String email;
		
		public AnalyticsItem(int id, String name, double price, int quantity, String email) {
			this.id = id;
			this.name = name;
			this.price = price;
			this.quantity = quantity;
			this.email = email;
		}
		
		public String getEmail() {
			return email;
		}
		
		public int getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public double getPrice() {
			return price;
		}
		
		public int getQuantity() {
			return quantity;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "TicketToSendToAnalytics{id=%d, name='%s', price=%f, quantity=%d, codeType='%s'}", id, name, price, quantity, email);
		}
	}
	
	/**
	 * Builds a purchase product action for one item, with the transaction id made from the product
	 * id, so 42 gives "TransId@42". It sets the currency to NOK, sends a plain screen view, then
	 * sends the hit that carries the product. Any failure is caught and dropped.
	 */
	public void logPurchaseToGoogleAnalytics(AnalyticsItem singleTicket) {
		try {
			
			com.google.android.gms.analytics.ecommerce.Product googleTicketItem =
					new com.google.android.gms.analytics.ecommerce.Product()
							.setId(Integer.toString(singleTicket.id))
							.setName(singleTicket.name)
							.setCategory(singleTicket.email)
							.setPrice(singleTicket.price)
							.setQuantity(singleTicket.quantity);
			
			com.google.android.gms.analytics.ecommerce.ProductAction googleBuildAndSendTicketPurchased =
					new com.google.android.gms.analytics.ecommerce.ProductAction("purchase")
					.setTransactionId("TransId@" + Integer.toString(singleTicket.id))
					.setTransactionAffiliation("Farebox Android");
			
			com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder buildAndSendTransaction =
					(com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder) new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
					.addProduct(googleTicketItem)
					.setProductAction(googleBuildAndSendTicketPurchased);
			
			com.google.android.gms.analytics.Tracker googleAnalyticsTracker =
					((RRApp) getApplication()).getTracker(RRApp.TrackerId.APP_TRACKER);
			googleAnalyticsTracker.setScreenName("Farebox Android Ticket Purchase");
			googleAnalyticsTracker.set("&cu", "NOK");
			googleAnalyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
			googleAnalyticsTracker.send(buildAndSendTransaction.build());
		}
		catch (Exception e) {
			String debugMessage = "logPurchaseToGoogleAnalytics exception: " + e;
		}
	}
	
	public void logPurchaseToFacebookAnalytics(AnalyticsItem singleTicket) {
		try {
			com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(this);
			
			// Logs the line total, so a price of 35.0 and a quantity of 2 give 70.0 NOK.
			double price = singleTicket.price * singleTicket.quantity;
			BigDecimal converted = new BigDecimal(price);
			
			Bundle params = new Bundle();
			params.putString("productId", Integer.toString(singleTicket.id));
			params.putString("description", singleTicket.name); // in String format
			logger.logPurchase(converted, Currency.getInstance("NOK"), params);
		}
		catch (Exception e) {
			String debugMessage = "Exception in logPurchaseToFacebookAnalytics: " + e;
		}
	}
	
	/**
	 * Makes one item per fee with a count of at least 1. Each price is the fee's price divided by
	 * 100, so 3500 with a count of 2 gives price 35.0 and quantity 2. An empty list gives an empty
	 * result. A null list throws, and both callers catch that.
	 */
	public ArrayList<AnalyticsItem> buildAnalyticsItems(ArrayList<Fee> ticketsToAdd, int productId, String email,
	                                                    double price) {
		ArrayList<AnalyticsItem> ticketItemsToSendToAnalytics = new ArrayList<>();
		for (Fee fee : ticketsToAdd) {
			if (fee.count < 1) {
				continue;
			}
			AnalyticsItem ticket = new AnalyticsItem(productId, fee.name, fee.price / 100f, fee.count,
					email);
			ticketItemsToSendToAnalytics.add(ticket);
		}
		
		return ticketItemsToSendToAnalytics;
	}
	
	
	/**
	 * Resets activation, regenerates the hash and sets the device hash before sending. It fixes
	 * paymentType first, then returns silently if the ticket has no fees. If the public key fails,
	 * an error dialog is shown; otherwise the ticket becomes pendingTicket and its total decides
	 * between a PIN check and buying at once.
	 */
	private void prepareAndBuy(Ticket chosenTicket, int chosenPaymentType) {
		chosenTicket.setTicketActivated(0);
		chosenTicket.generateHash();
		chosenTicket.device_hash = DeviceInfo.getHashedDeviceId();

		switch (chosenPaymentType) {
			case 1:
				paymentType = 1;
				break;
			case 2:
				paymentType = 2;
				break;
				case 0:
				default:
					paymentType = 0;
		}
		if (chosenTicket.getTicketTypeData() == null || chosenTicket.getTicketTypeData().size() == 0) {
			return;
		}

		String keyToEncodeToken;
		try {
			keyToEncodeToken = CryptoUtil.getPublicKeyPem(this);
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("onBuyTickets: could not generate private key");
			keyToEncodeToken = null;
		}

		if (keyToEncodeToken != null) {
			chosenTicket.public_key = keyToEncodeToken;
			pendingTicket = chosenTicket;
			int bigTotalPrice = 0;
			// Uses the summary fees only after onBuyWithCopy found a difference; otherwise it
			// totals the pending ticket's own fees.
			if (summaryFees != null && !sameAsSummary) {
				int feeCount = summaryFees.size();
				for (int s = 0; s < feeCount; ++s) {
					bigTotalPrice += summaryFees.get(s).getTotalCost(pendingTicket.isRoundTrip == 1);
				}
			}
			else {
				int feeCount = pendingTicket.getTicketTypeData().size();
				for (int s = 0; s < feeCount; ++s) {
					bigTotalPrice += pendingTicket.getTicketTypeData().get(s).getTotalCost(pendingTicket.isRoundTrip == 1);
				}
			}
			// For example, fees of 150 and 100 give 250, which opens the PIN dialog. onInputOk
			// then calls buyTicket, and onInputFailed offers a password reset. A total of 200 or
			// less buys at once.
			if (bigTotalPrice > 200) {
				DialogFragment dialog = PinDialogFragment.newInstance(PinDialogFragment.PinDialogType.PINCODE, "", sessionStore.getPassword());
				dialog.setCancelable(true);
				dialog.show(getSupportFragmentManager(), "confirm_pin_form");
			}
			else {
				buyTicket();
			}

		}
		else {
			DialogFragment dialog = ErrorDialogFragment.newInstance(getString(R.string.dialog_error_title_application_error),
					getString(R.string.dialog_error_application_security_error_message), null, null, true);
			dialog.setCancelable(true);
			dialog.show(getSupportFragmentManager(), "errormessage");
		}
	}

	/**
	 * Opens the payment app's store entry through the market scheme. It falls back to the store's
	 * web page when no activity handles that scheme.
	 */
	private void openPlayStore() {
		String packageName = PaymentHelper.getVippsPackageName(true);
		
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		try {
			goToMarket.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e) {
			goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			startActivity(goToMarket);
		}
	}
	
	/**
	 * Lists the summary fees, one row each, as "count name" and count × unit price. The unit price
	 * uses round-trip pricing when the given ticket's isRoundTrip is 1, so 2 × 35 shows "70,-".
	 * Recycled row views are reused.
	 */
	private class FeeTypeAdapter extends ArrayAdapter<Fee> {
		private Context context;
		private int resourceId;
		private Ticket ticket;
		
		private FeeTypeAdapter(Context context, int resource, List<Fee> objects, Ticket ticket) {
			super(context, resource, objects);
			resourceId = resource;
			this.context = context;
			this.ticket = ticket;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(resourceId, null);
			}
			Fee fee = getItem(position);
			if (fee != null) {
				TextView tvNumberAndName = (TextView) convertView.findViewById(R.id.dialog_fee_type_item_counter_and_name);
				TextView tvPrice = (TextView) convertView.findViewById(R.id.dialog_fee_type_item_price);
				if (tvNumberAndName != null) {
					tvNumberAndName.setText(String.format("%s %s", fee.count, fee.name));
				}
				if (tvPrice != null) {
					tvPrice.setText(String.format("%s%s", fee.count * fee.getTicketPrice(ticket.isRoundTrip == 1), ",-"));
				}
			}
			return convertView;
		}
	}

	/**
	 * Reached from the wrong-PIN dialog. Opens the reset dialog filled with the username from
	 * ProfileSettingsFragment.
	 */
	@Override
	public void onForgotPassword() {
		DialogFragment fragment = ResetPasswordDialogFragment.newInstance(ProfileSettingsFragment.getUsername());
		fragment.setCancelable(true);
		fragment.show(getSupportFragmentManager(), "reset_password");
	}

	/**
	 * Sends request type 12. On success, onRequestResult logs the user out and restarts the app.
	 */
	private void requestPasswordReset(String username) {
		UiHelper.showProgressDialogWithText(this, null, 0, null,
				getString(R.string.progress_reset_password), true);

		// Request type 12: reset password
		Request r = new Request(12);
		r.put("no.dalletro.mobileticket.extras.userName", username);
		requestManager.execute(r, this);
		pendingRequests.add(r);
	}

    /**
     * A wrong PIN opens a confirm dialog, which offers the forgot-password path.
     */
    @Override
	public void onInputFailed() {
		DialogFragment dialog = PinConfirmDialogFragment.newInstance();
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "wrong_password");
	}
	
	/**
	 * The accepted PIN only unblocks the purchase; buyTicket sends the ticket stored in
	 * pendingTicket.
	 */
	@Override
	public void onInputOk(int type, String phrase) {
		buyTicket();
	}

	/**
	 * Forwards location updates only while the container holds the stop fragment.
	 */
	@Override
	protected void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		Fragment busStopFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (busStopFragment instanceof PurchaseStopFragment) {
			((PurchaseStopFragment) busStopFragment).updateLocation(location);
		}
	}

	/**
	 * Shows the error only while the activity is active, and always stops listening for this
	 * request.
	 */
	@Override
	public void onRequestError(Request request, Bundle resultData) {
		UiHelper.dismissProgressDialog();
		if (isActive()) {
			ErrorDialogFragment.showError(this, requestManager, null, null, request, resultData, true);
		}
		requestManager.removeRequestListener(this, request);
	}

	@Override
	public void onResetRequested(final String userName) {
		requestPasswordReset(userName);
	}

    /**
     * Called by the line chooser. The line is stored first, so the stop fragment built next
     * receives it.
     */
    @Override
    public void onLineChanged(Line line, boolean showStops) {
		chosenLine = line;
		if (showStops) {
			showPurchaseFragment(0, false);
		}
    }

	private void dismissResult(int result, Bundle data) {
	}
}
