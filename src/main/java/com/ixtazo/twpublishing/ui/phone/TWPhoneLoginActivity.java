/*
 * Lets a reader unlock a content package, whose id comes from the launching intent, either by
 * signing in with email and password or by paying through Google Play in-app billing. Sign-in goes
 * through TWLoginHelper. A single-package purchase first asks the server via TWRequestOrderHelper
 * whether payment is needed, then runs the Play purchase flow, consumes the bought item and asks
 * TWDownloadAuthorizerHelper to authorize the download with the purchase token. Subscriptions take
 * the same order request but finish in TWRequestSubscriptionHelper. Successful paths report
 * through setResult and close the screen, and the wait overlay is shown around each asynchronous
 * call.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class TWPhoneLoginActivity extends SherlockFragmentActivity {

	private static final String TAG = "TWPhoneLoginActivity";

	/**
	 * Result codes for the caller; within this class only LOGIN_OK and LOGIN_INAPP_PURCHASE_OK are
	 * passed to setResult.
	 */
	public final static int LOGIN = 1;
	public final static int LOGIN_OK = 2;
	public final static int LOGIN_INAPP_PURCHASE_OK = 3;
	public final static int LOGIN_FAILED = 4;
	
	/**
	 * Stays null when in-app billing is off for the app, because only setupInAppBilling creates
	 * it; onDestroy disposes it.
	 */
	private IabHelper mHelper;
	/**
	 * Set by the billing setup callback, true only when setup succeeded; daySubscriptionClick and
	 * monthSubscriptionClick check it before starting an order.
	 */
	private boolean mBillingSupported;

	/**
	 * Filled by updateGooglePlaySubscriptionView from the cached channel product whose reference
	 * contains "month", so it is null until that view has been opened.
	 */
	private TWChannelProduct productMonth;

	/**
	 * Read by yearhSubscriptionClick for its product reference.
	 */
	private TWChannelProduct productYear;
	
	/**
	 * Package being unlocked, looked up from the "contentPackageId" extra; it stays null when the
	 * intent has no extras, and requestOrder and requestOrderForSubscription only place an order
	 * when it is set.
	 */
	private ContentPackage mContentPackage;
	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnConfirm;
	private ScrollView mScrollviewWall;
	private ViewGroup mContainerView; 
	private WebView mWebview;
	private ProgressDialog progressDialog;
	
	/**
	 * flag set while a purchase found by the inventory query is being
	 * consumed, so that its consumption does not start a download
	 */
	private boolean isConsumingPurchase;
	
	/**
	 * The lint warning is suppressed because JavaScript is switched on for the banner WebView
	 * below.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog_layout);
		
		getSupportActionBar().setTitle(R.string.login_download_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mWebview = (WebView) findViewById(R.id.aboBannerWebview);
		mContainerView = (ViewGroup) findViewById(R.id.containerLayout);
		mScrollviewWall= (ScrollView) findViewById(R.id.scrollviewWall); 
		
		if(getResources().getString(R.string.subscription_smartphone_url)!=null) {
			mWebview.loadUrl(getResources().getString(R.string.subscription_smartphone_url));
		} else if(getResources().getString(R.string.subscription_url)!=null) {
			mWebview.loadUrl(getResources().getString(R.string.subscription_smartphone_url));
		}
		if (getIntent().getExtras() != null) {
			// The id travels as a long extra but is narrowed to int for the lookup, so a value
			// above Integer.MAX_VALUE would wrap.
			int contentPackageId = (int) getIntent().getExtras().getLong("contentPackageId");
			mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this);
		} 
		
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setPluginState(PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes the banner come from the network on every load rather than from the
		// WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action on the password field runs the same validation and
				// login as the button; returning false leaves the event unconsumed.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					onAuthenticateClick();
				}
				return false;
			}
		});
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The same button logs out when a user is already signed in; updateViewForUser
				// then relabels it and shows the email field again.
				if(TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)) {
					TWLoginHelper.logoutUser(TWPhoneLoginActivity.this);
					new TWToast(TWPhoneLoginActivity.this,R.string.logged_out).show();
					updateViewForUser();
				} else {
					onAuthenticateClick();
				}
			}
		});
		
		TextView txtForgetPassword = (TextView) findViewById(R.id.txtForgetPassword);

		if(!TWAppManager.forgetPasswordAvailable(TWPhoneLoginActivity.this)) {
			txtForgetPassword.setVisibility(View.GONE);
		}
		
		// Underlines the whole label so it reads as a link; the span covers index 0 to the text
		// length.
		SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtForgetPassword.setText(content);
		txtForgetPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String passwordUrl = TWAppManager.getPasswordRecoveryUrl(TWPhoneLoginActivity.this);
				// A configured recovery URL is opened in the browser; a null or empty URL falls
				// back to the in-app forgotten-password dialog.
				if (passwordUrl != null && passwordUrl.length() > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(passwordUrl));
					startActivity(i);
				} else {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					TWForgetPasswordDialogFragment pwdFragment = new TWForgetPasswordDialogFragment();
					pwdFragment.show(ft,"forgetpassword");
				}
			}
		});
		
		// Final so the click listener can refer to it; tapping appends the Google Play
		// subscription block.
		final TextView txtGooglePlaySubscribe = (TextView) findViewById(R.id.txtGooglePlaySubscribe);
		SpannableString contentGooglePlay = new SpannableString(txtGooglePlaySubscribe.getText().toString());
		contentGooglePlay.setSpan(new UnderlineSpan(), 0, contentGooglePlay.length(), 0);
		txtGooglePlaySubscribe.setText(contentGooglePlay);
		txtGooglePlaySubscribe.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openGooglePlaySubscriptionView();
			}
		});

		if(!TWAppManager.isInAppSubscriptionAvailable(TWPhoneLoginActivity.this)) {
			txtGooglePlaySubscribe.setVisibility(View.GONE);
		} 
		
		if(TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)) {
			((TextView) findViewById(R.id.txtSubscriptionInfo)).setVisibility(View.VISIBLE);
		} else  {
			((TextView) findViewById(R.id.txtSubscriptionInfo)).setVisibility(View.GONE);
		}
		
		// Keeps the soft keyboard hidden when the screen opens, even though it holds text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if(!TWAppManager.getSubscriptionAvailable(TWPhoneLoginActivity.this)) {
			findViewById(R.id.subscriptionLayout).setVisibility(View.GONE);
		}
		
		// Runs last so every view it touches is already bound.
		setupInAppBilling();
	}
	
	/**
	 * The link is hidden before the block is inflated; the block is inflated without attaching
	 * (false) and then added as the last child of the container.
	 */
	private void openGooglePlaySubscriptionView() {
		((TextView) findViewById(R.id.txtGooglePlaySubscribe)).setVisibility(View.GONE);
		ViewGroup newView = (ViewGroup) LayoutInflater.from(TWPhoneLoginActivity.this).inflate(R.layout.login_googleplay_subscription_layout, mContainerView, false);
		mContainerView.addView(newView,mContainerView.getChildCount());
		
		updateGooglePlaySubscriptionView(newView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Purchase-flow results for RC_REQUEST are consumed by IabHelper; anything it does not
		// handle goes to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	private void updateGooglePlaySubscriptionView(ViewGroup v) {
		TextView txtBillingMonth = (TextView) v.findViewById(R.id.txtBillingMonth);

		// Channel products are read from the cached JSON string stored under "channelProducts" and
		// parsed with Gson into TWChannelProducts.
		String channelProductsString = TWPreferencesHelper.getStringValue(TWPhoneLoginActivity.this, "channelProducts");
		InputStream is = new ByteArrayInputStream(channelProductsString.getBytes());
		Reader reader = new InputStreamReader(is);
		Gson gson = new Gson(); 
		TWChannelProducts response = gson.fromJson(reader, TWChannelProducts.class);
		ArrayList<TWChannelProduct> channelProducts = response.getChannelProducts(TWPhoneLoginActivity.this);

		// Every product whose reference contains "month" overwrites the label and productMonth, so
		// the last match in the list wins.
		for(TWChannelProduct product : channelProducts) {
			if(product.getChannelProductReference().contains("month")) {
				// Prices are stored in cents as text: "499" becomes 4.99f and is shown as the euro
				// sign followed by "4.99", with the decimal separator taken from the default
				// locale.
				float price = Float.parseFloat(product.getChannelProductPrice()) / 100;
				txtBillingMonth.setText(Html.fromHtml("&#8364; "+String.format("%.2f", price)));
				productMonth = product;
			}
		}
		
		Button btnMonth = (Button) v.findViewById(R.id.btnBillingMonth);
		btnMonth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				monthSubscriptionClick();
			}
		});
	}
	
	/**
	 * Sleeps 400 ms on a background thread, then posts the scroll to the bottom through a Handler
	 * bound to the thread that called this method, so the scroll itself runs there.
	 */
	private void sendScroll() {
		final Handler handler = new Handler();
	    Thread thread = new Thread(new Runnable() {
	        public void run() {
	            try {
	                Thread.sleep(400);
	            } catch (InterruptedException e) {
	            }
	            handler.post(new Runnable() {
	                public void run() {
	                	mScrollviewWall.fullScroll(View.FOCUS_DOWN);
	                }
	            });
	        }
	    });
	    thread.start();
	}
	
	/**
	 * Binds the single-package (day) buy button to daySubscriptionClick.
	 */
	private void setupInAppViews() {
		Button btnDay = (Button) findViewById(R.id.button1);
		btnDay.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			daySubscriptionClick();
		}
		});
	}
	
	private void setupInAppProducts() {
		// Unlike channel products, the package price is parsed as is, without dividing by 100:
		// "1.99" is shown as the euro sign followed by "1.99".
		float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
		((TextView) findViewById(R.id.txtBillingDay)).setText(Html.fromHtml("&#8364; "+String.format("%.2f", price)));
	}
	
	private void setupInAppBilling() {
		if (TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)) {
			((RelativeLayout) findViewById(R.id.billingLayout)).setVisibility(View.VISIBLE);
			// The overlay stays up until billing setup, and then the inventory query, report back.
			setWaitScreen(true);

			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(TWPhoneLoginActivity.this, TWAppManager.getBillingPublicKey(TWPhoneLoginActivity.this));

			// enable debug logging (for a production application, you should set this to false)
			mHelper.enableDebugLogging(true);
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					// Buttons and prices are set up before the result is checked, so they are
					// shown even when setup fails.
					setupInAppViews();
					setupInAppProducts();
					
					// The subscription block opens at once when subscriptions are off for the app
					// or are configured to show immediately.
					if(!TWAppManager.getSubscriptionAvailable(TWPhoneLoginActivity.this) ||
							TWAppManager.doShowInAppSubscriptionImmediately(TWPhoneLoginActivity.this)) {
						openGooglePlaySubscriptionView();
					}
					
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						mBillingSupported = false;
						setWaitScreen(false);
						return;
					}
					mBillingSupported = true;
					// Only after a successful setup are owned items queried.
					checkItemsAlreadyOnwed();
				}
			});
			
		} else {
			((RelativeLayout) findViewById(R.id.billingLayout)).setVisibility(View.GONE);
		}
	}

	/**
	 * Queries owned items so that a day purchase left unconsumed can be consumed before a new one
	 * is bought.
	 */
	private void checkItemsAlreadyOnwed() {
		Log.d(TAG, "Setup successful. Querying inventory.");
		setWaitScreen(true);
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Inventory query result handler; on success it looks up the purchase stored under the
		// package's iTunes ID.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check the
			 * developer payload to see if it's correct! See verifyDeveloperPayload().
			 */

			// Do we have the daily pass?
			Purchase dayPurchase = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
			// A purchase counts only when its developer payload also passes
			// Security.verifyDeveloperPayload.
			boolean hasDaily = (dayPurchase != null && Security.verifyDeveloperPayload(dayPurchase));
			Log.d(TAG, "User has " + (hasDaily ? "DAILY" : "NO DAILY"));

			if (hasDaily) {
				//consume
				isConsumingPurchase = true;
				mHelper.consumeAsync(dayPurchase, mConsumeFinishedListener);
			} else
				setWaitScreen(false);
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the screen to EasyTracker analytics; paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		TWApplication myApp = (TWApplication) TWPhoneLoginActivity.this.getApplication();
		// Stops the application's transition timer; onPause starts it again.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		TWApplication myApp = (TWApplication) TWPhoneLoginActivity.this.getApplication();
		myApp.startActivityTransitionTimer();
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		// Disposal follows the same billing check as creation.
		if(TWAppManager.isInAppBillingAvailable(TWPhoneLoginActivity.this)) {
			// very important:
			if (mHelper != null) mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Switches the confirm button between logout and confirm labels and hides the email field
	 * while a user is signed in.
	 */
	private void updateViewForUser() {
		boolean validUser = TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this);
		if (validUser) {
			btnConfirm.setText(getString(R.string.subscription_logout));
			txtEmail.setVisibility(View.GONE);
		} else {
			btnConfirm.setText(getString(R.string.subscription_confirm));
			txtEmail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null is rejected; otherwise the whole text must match Android's Patterns.EMAIL_ADDRESS.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * on authentication click
	 */
	public void onAuthenticateClick() {
		// An empty email is always rejected, while its format is checked only when the app
		// requires email validation; only the first failing field gets an error.
		if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(this) && isValidEmail(txtEmail.getText()) == false)) {
			txtEmail.setError(getString(R.string.login_email_validation_error));
		} else if (txtPassword.getText().length() == 0) {
			txtPassword.setError(getString(R.string.login_password_validation_error));
		} else {
			setWaitScreen(true);

			// A new helper is made on each attempt, and its listener is attached before
			// authenticate is called so the result is not missed.
			TWLoginHelper loginManager = new TWLoginHelper(TWPhoneLoginActivity.this);
			loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
				@Override
				public void onLoginResult() {
					setWaitScreen(false);
					new TWToast(TWPhoneLoginActivity.this,R.string.login_ok).show();
					setResult(LOGIN_OK);
					finish();
				}

				@Override
				public void onApiException(TWApiException exception) {
					setWaitScreen(false);
					// Falls back to the generic login-failed text when no message is mapped for
					// the exception.
					String errorMessage = TWUtils.getErrorMessageForException(exception, TWPhoneLoginActivity.this);				
					if(errorMessage==null) {
						errorMessage = TWPhoneLoginActivity.this.getResources().getString(R.string.login_failed);
					}
					new TWToast(TWPhoneLoginActivity.this,errorMessage).show();
				}
			});
			loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString());
		}
	}

	/**
	 * launch daily subscription after user confirmation
	 */
	public void daySubscriptionClick() {
		// The network check comes first, so the billing-support message only appears when online.
		if (!TWUtils.haveNetworkConnection(TWPhoneLoginActivity.this)) {
			new TWToast(TWPhoneLoginActivity.this,R.string.no_internet).show();
		} else {
			if(mBillingSupported) {
				setWaitScreen(true);
				requestOrder();
			} else {
				new TWToast(TWPhoneLoginActivity.this,R.string.google_play_billing_not_supported).show();
			}
		}
	}

	/**
	 * launch monthly subscription after user confirmation
	 */
	public void monthSubscriptionClick() {
		if (!TWUtils.haveNetworkConnection(TWPhoneLoginActivity.this)) {
			new TWToast(TWPhoneLoginActivity.this,R.string.no_internet).show();
		} else {
			if(mBillingSupported) {
				setWaitScreen(true);
				// productMonth is set only once the subscription block has been opened and filled.
				requestOrderForSubscription(productMonth.getChannelProductReference());
			} else {
				new TWToast(TWPhoneLoginActivity.this,R.string.google_play_billing_not_supported).show();
			}
		}
	}

	/**
	 * launch yearly subscription after user confirmation
	 */
	public void yearhSubscriptionClick() {
		if (!TWUtils.haveNetworkConnection(TWPhoneLoginActivity.this)) {
			new TWToast(TWPhoneLoginActivity.this,R.string.no_internet).show();
		} else {
			// Unlike the day and month paths, mBillingSupported is not checked here.
			setWaitScreen(true);
			requestOrderForSubscription(productYear.getChannelProductReference());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
	/**
	 * The parameter carries any subscription product reference, not only the monthly one. An
	 * authorize of true only hides the overlay, while false launches the Play subscription
	 * purchase for that reference.
	 */
	private void requestOrderForSubscription(String monthProductId) {
		TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(this);
		final String monthProduct = monthProductId;

		orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
			
			@Override
			public void onAuthorizeDidSucceed(boolean authorize) {
				Log.e(TAG, "onAuthorizeDidSucceed "+authorize);
				if (authorize) {
					Log.e(TAG,"SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
					setWaitScreen(false);
				} else {
					Log.e(TAG, "go to billing");
					startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProduct);
				}
			}
			
			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
				exception.printStackTrace();
			}
		});
		if (mContentPackage != null) {
			// The package id is narrowed to int for the server call.
			orderHelper.requestOrderForInAppPurchaseSubscription((int) mContentPackage.getContentPackageID(),monthProductId);
		}
	}

	/**
	 * Asks the server whether the package is already granted. True skips payment and requests the
	 * download with a null payment reference, while false starts the Play purchase flow.
	 */
	private void requestOrder() {
		TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(this);

		orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
			
			@Override
			public void onAuthorizeDidSucceed(boolean authorize) {
				Log.e(TAG, "onAuthorizeDidSucceed "+authorize);
				if (authorize) {
					Log.e(TAG,"skip payment - start download!");
					requestDownloadForInAppPurchase((int) mContentPackage.getContentPackageID(),mContentPackage.getContentPackageiTunesID() ,null);
				} else {
					Log.e(TAG, "go to billing");
					startBillingForInAppPurchase();
				}
			}
			
			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
				if (TWPhoneLoginActivity.this != null) {
					exception.printStackTrace();
				}
			}
		});
		Log.e(TAG, "mContentPackage "+mContentPackage);
		if (mContentPackage != null) {
			orderHelper.requestOrderForInAppPurchase((int) mContentPackage.getContentPackageID(),mContentPackage.getContentPackageiTunesID());
		} else {
			Log.e(TAG, "no Cp info");
		}
	}
	
	/**
	 * Registers the Play subscription with the server using the purchase token as payment
	 * reference. On success it returns LOGIN_OK and closes, and on an API error it only hides the
	 * overlay.
	 */
	private void requestInAppSubscription(int cpId, String productId, String paymentConfirmationReference) {
		Log.e(TAG, "requestInAppSubscription!!");

		TWRequestSubscriptionHelper subscriptionHelper = new TWRequestSubscriptionHelper(this);

		subscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
			
			@Override
			public void onAuthorizeDidSucceed(boolean authorize) {
				Log.e(TAG, "onAuthorizeDidSucceed "+authorize);
				Log.e(TAG,"LoggedIn? "+TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)+" type "+TWLoginHelper.getSubscriptionType(TWPhoneLoginActivity.this));
				setWaitScreen(false);
				setResult(LOGIN_OK);
				finish();
			}
			
			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
			}	
		});
		subscriptionHelper.requestSubscription(paymentConfirmationReference,productId);
	}

	/**
	 * Asks the server to authorize the download. paymentConfirmationReference is the Play purchase
	 * token, or null when requestOrder found no payment needed. Success returns
	 * LOGIN_INAPP_PURCHASE_OK and closes.
	 */
	private void requestDownloadForInAppPurchase(int cpId, String productId, String paymentConfirmationReference) {
		TWDownloadAuthorizerHelper authorizerHelper = new TWDownloadAuthorizerHelper(this);

		authorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
			
			@Override
			public void onAuthorizeDidSucceed() {
				setWaitScreen(false);
				setResult(LOGIN_INAPP_PURCHASE_OK);
				finish();
			}
			
			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
			}
		});
		authorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpId,productId,paymentConfirmationReference);
	}

	/**
	 * onActivityResult hands results for this code to IabHelper.handleActivityResult.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase activity

	// Enables in-app purchase
	private void startBillingForInAppPurchase() {
		Log.d(TAG, "Launching purchase flow in app purchase");

		// Create developer payload
		String sku = mContentPackage.getContentPackageiTunesID();
		DeveloperPayload devPayload = new DeveloperPayload(sku,mContentPackage.getContentPackageID(),mContentPackage.getDownloadToken());
		String payload = devPayload.getPayload();
		
		Log.e(TAG,"payload created for "+sku );

		mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String paymentReference) {
		// Subscription support is checked before launching, and the overlay is hidden before the
		// alert.
		if (!mHelper.subscriptionsSupported()) {
			setWaitScreen(false);
	        complain("Subscriptions not supported on your device yet. Sorry!");
	        return;
	    }
		
		// Create developer payload
		DeveloperPayload devPayload = new DeveloperPayload(paymentReference,mContentPackage.getContentPackageID(),mContentPackage.getDownloadToken());
		String payload = devPayload.getPayload();

		// The "subs" item type makes Play run a subscription purchase rather than a one-time item.
		mHelper.launchPurchaseFlow(this, paymentReference, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Failed purchases and payloads that fail verification end with an alert. A purchase of
		// the package SKU is consumed with the flag left false, so consumption starts the
		// download, while a SKU containing "subscription" goes to the server subscription request
		// with its token.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!Security.verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful of "+purchase.getSku());
			
			String sku = mContentPackage.getContentPackageiTunesID();
			if (purchase.getSku().equals(sku)) {
				// bought the content package, so consume it.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if (purchase.getSku().contains("subscription")) {
				DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
				requestInAppSubscription(developerPayload.getContentPackageId().intValue(),developerPayload.getProductId(),purchase.getToken());
			}
		}
	};


	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// When isConsumingPurchase is set, the consumption only clears the leftover purchase;
		// otherwise a successful consumption rebuilds the package id and product id from the
		// developer payload and requests the download with the purchase token.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			Log.e(TAG,"isConsumingPurchase "+isConsumingPurchase);
			if (isConsumingPurchase) {
				setWaitScreen(false);
				isConsumingPurchase = false;
			} else {
				if (result.isSuccess()) {				
					Log.d(TAG, "Consumption successful. Provisioning.");

					//need to reissue authorization call and get download token and start download...
					DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
					requestDownloadForInAppPurchase(developerPayload.getContentPackageId().intValue(),developerPayload.getProductId(),purchase.getToken());
				}
				else {
					setWaitScreen(false);
					complain("Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
			}
		}
	};

	/**
	 * The second call decides the outcome: true leaves the waiting layout visible and false leaves
	 * it gone.
	 */
	void setWaitScreen(boolean set) {
		findViewById(R.id.layoutWaiting).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.layoutWaiting).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	/**
	 * Logs the message and shows it to the user.
	 */
	void complain(String message) {
		// Logs the message before showing it in a dialog through alert.
		Log.e(TAG, "**** TWPublishing Error: " + message);
		alert(message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// The null listener means the OK button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
