/*
 * Shows a login and paywall dialog with three ways in: an email and password login, a subscription
 * banner page in a WebView whose links are routed by URL, and in-app billing buttons for a one-off
 * day purchase or a monthly subscription. onCreateView builds the form and the WebView routing.
 * onActivityCreated then sets the button for the login state, loads the banner, looks up the
 * content package from the arguments and starts billing setup; the views and billing callbacks all
 * read the package it finds. A purchase runs as a server order request, then the billing purchase
 * flow, then a consume or subscription call, then a server authorization, and finally a callback
 * to the listener. The waiting overlay, mHelper, mBillingSupported and isConsumingPurchase are
 * shared across these asynchronous steps.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts must call setOnLoginDialogListener before showing the dialog: the banner form path calls
 * the listener without checking it, and login, purchase and cancel results are reported only
 * through it.
 */
@TargetApi(11)
public class TWLoginDialogFragment extends DialogFragment {
	
    private static final String TAG = "TWLoginDialogFragment";
    
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnConfirm;
    private ScrollView mScrollviewWall;
    private ViewGroup mContainerView;
    /**
     * Overlay shown through setWaitScreen while a login, billing setup, inventory query, order
     * request or server authorization is pending.
     */
    private RelativeLayout waitingLayout;
    private RelativeLayout billingLayout;
    
    /**
     * Set by updateGooglePlaySubscriptionView to the last channel product whose reference contains
     * "month"; monthSubscriptionClick reads its reference, so that layout must have been built
     * first.
     */
    private TWChannelProduct productMonth;
    private WebView mWebview;
    /**
     * Banner page URL, chosen in onActivityCreated from the tablet or smartphone string resource;
     * a link back to exactly this URL is swallowed by shouldOverrideUrlLoading.
     */
    private String mSubscriptionAboBannerUrl;
    private OnLoginDialogListener listener;
    /**
     * Resolved in onActivityCreated from the "contentPackageId" argument; the day price, inventory
     * check, orders and payloads all dereference it, so the dialog expects that argument.
     */
    private ContentPackage mContentPackage;
    
    /**
     * Becomes true only when IabHelper setup reports success; both purchase buttons check it and
     * show a toast instead of ordering while it is false.
     */
    private boolean mBillingSupported = false;
    /**
     * Set when the inventory query finds an already owned day purchase. The consume callback then
     * only clears the overlay and resets the flag instead of requesting a download.
     */
    private boolean isConsumingPurchase = false;
    
	 // The helper object
    private IabHelper mHelper;
    static final int RC_REQUEST = 10001; // request code for the purchase flow
    
    
    /**
     * Callbacks to the host: login success (also sent after a paid subscription), API errors, a
     * completed day purchase with its download authorized, and the paywall being closed.
     */
    public static abstract class OnLoginDialogListener {
    	public abstract void onLoginSuccess();
    	public abstract void onApiException(TWApiException exception);
    	public abstract void onInAppPurchaseSuccess();
    	public abstract void onPayWallClosed();
    }    
    
    public void setOnLoginDialogListener(OnLoginDialogListener listener){
    	this.listener = listener;
    }

    /**
     * Builds the form, the WebView routing, and the login, logout and forgot-password actions.
     * Billing views are appended later by the setup callback, so the container only holds the
     * login parts at this point.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	final View root = inflater.inflate(R.layout.login_dialog_layout, container);
        
        mContainerView = (ViewGroup) root.findViewById(R.id.containerLayout);
        mScrollviewWall = (ScrollView) root.findViewById(R.id.scrollviewWall);
        
        mWebview = (WebView) root.findViewById(R.id.aboBannerWebview);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript is on because the banner page's form submit arrives here as a navigation that
        // shouldOverrideUrlLoading inspects.
        webSettings.setJavaScriptEnabled(true);
        // Clear any loaded cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               Log.e(TAG, "SUBSCRIPTION PAGE FINISHED");
               // After any page loads, the WebView is resized to wrap its content and its
               // visibility is set to GONE then VISIBLE, ending visible. The overlay raised by a
               // banner navigation is then cleared.
               mWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
               mWebview.setVisibility(View.GONE);
               mWebview.setVisibility(View.VISIBLE);
               
               setWaitScreen(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "Error in webview: " + description);
            }   
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               Log.e(TAG, "SUBSCRIPTION PAGE STARTED " + url);
            }
            
            // URL checks run in order, so the first match wins: a URL containing both
            // "twipeexternalurl" and "email" opens the in-app web activity and is never treated as
            // a form. Returning false lets the WebView load the URL itself; true means it was
            // handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.e(TAG, "START URL " + url);
            	// An in-banner navigation raises the overlay and hides the login inputs and
            	// subscription text, then lets the WebView load; onPageFinished clears the
            	// overlay.
            	if (url.contains("twipeabobannerurl")) {
            		setWaitScreen(true);
            		LinearLayout linLayout = (LinearLayout) root.findViewById(R.id.LoginInputLayout);
            		linLayout.setVisibility(View.GONE);
            		
            		TextView txtSubscription = (TextView) root.findViewById(R.id.txtSubscriptionInfo);
            		txtSubscription.setVisibility(View.GONE);
            		return false;
            	}
            	else if (url.contains("twipeexternalurl")){
            		Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
            		intent.putExtra(TWWebviewActivity.WEB_URL, url);
					startActivity(intent);
					return true;
            	}  
            	else if (url.contains("email")) {
            		sendAboBannerFormWithUrl(url);
            		return false;
            	}
                else if (url.equals(mSubscriptionAboBannerUrl)) {
                	return true;
                } else {
					// All remaining links leave the app through an ACTION_VIEW intent.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}
             }  
         });
      
        
        // Touching outside cancels the dialog, which reaches onCancel and reports onPayWallClosed.
        getDialog().setCanceledOnTouchOutside(true);
        
        txtEmail = (EditText) root.findViewById(R.id.txtEmail);
        
        txtPassword = (EditText) root.findViewById(R.id.txtPassword);
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// The keyboard's Go action on the password field runs the same login as the
            	// button; returning false keeps the default editor handling as well.
            	if (actionId == EditorInfo.IME_ACTION_GO) {
					onAuthenticateClick();
				}

				return false;
			}
        });
        
        btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	hideKeybord(v);
            	btnConfirm.requestFocus();
            	
            	// The confirm button doubles as logout when a user is logged in; updateViewForUser
            	// then switches the label back and shows the email field again.
            	if (TWLoginHelper.isLoggedIn(getActivity())) {
            		// logout
            		TWLoginHelper.logoutUser(getActivity());
            		new TWToast(getActivity(), R.string.logged_out).show();
            		updateViewForUser();
            	} else {
            		onAuthenticateClick();
            	}
            	
            }
        });
        // add link text
        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtForgetPassword);
        // The link is only hidden when recovery is unavailable; its underline and click handler
        // are still set up below.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
        	txtForgetPassword.setVisibility(View.GONE);
        }
        // Underlines the whole existing text, from index 0 to its length, so the label reads as a
        // link.
        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);
        
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	// A non-empty recovery URL opens externally; otherwise the in-app forgot-password
            	// dialog is shown, but only while the fragment is attached.
            	String passwordUrl = TWAppManager.getPasswordRecoveryUrl(getActivity());
            	if (passwordUrl != null && passwordUrl.length() > 0) {
            		 Intent i = new Intent(Intent.ACTION_VIEW);
                     i.setData(Uri.parse(passwordUrl));
                     startActivity(i);
            	} else if (getActivity() != null) {
            		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();  
	                TWForgetPasswordDialogFragment fragment = new TWForgetPasswordDialogFragment();
	        		fragment.show(transaction, "forgetpassword");
            	}else {
        			Log.e(TAG, "no activity");
        		}
            }
        });
        
        waitingLayout = (RelativeLayout) root.findViewById(R.id.layoutWaiting);

        // Hides the subscription login block when the app config turns subscriptions off.
        if (!TWAppManager.getSubscriptionAvailable(getActivity())) {
        	root.findViewById(R.id.subscriptionLoginLayout).setVisibility(View.GONE);
        }
        
        return root;
    }
    
    /**
     * Closes the soft keyboard using the window token of the tapped view.
     */
    private void hideKeybord(View view) {
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    /**
     * Sends the banner form fields to the server, then closes the dialog whatever the outcome.
     * Nothing is sent when the email is absent or empty.
     */
    private void sendAboBannerFormWithUrl(String url) {
    	Log.d(TAG, "sendAboBannerFormWithUrl " + url);
    	Uri uri = Uri.parse(url);
		String email = uri.getQueryParameter("email");
		
		Log.e(TAG, "email " + email);
		
		if ((email == null) || (email.length() == 0)) return;
		
		// voornaam = +, hier spatie van maken
		String voornaam = Uri.encode(uri.getQueryParameter("voornaam").replace("+", " "));
		String naam = Uri.encode(uri.getQueryParameter("naam").replace("+", " "));
		
		// User and session ids come from preferences stored by the login flow.
		int userId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");
		int sessionId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");

		// The values are sent as path segments, not query parameters, so each text value is
		// encoded to keep "/" and spaces from breaking the path.
		String updateUserString = TWApiClient.getApiUrl(getActivity()) + "Session/SessionService.svc/json/UpdateUser/" + userId + "/" + sessionId + "/" + Uri.encode(email) + "/" + voornaam + "/" + naam + "/" + 30; 
		Log.d(TAG, "updateUserString " + updateUserString);
		try {
			// On success, a case-insensitive "ok" ReturnCode stores Credits as the free download
			// count. A JSON error is only printed. Success, failure and JSON errors all end with
			// onPayWallClosed and dismiss.
			RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

				@Override
				public void onQuerySuccess(JSONObject json) {
					try {
			              // parse JSON data
							if (json.getString("ReturnCode").equalsIgnoreCase("ok")) {
								//show credits
								int credits = json.getInt("Credits");
								TWPreferencesHelper.saveIntValue(getActivity(), credits, "UD_NUMBER_FREE_DOWNLOADS");
							}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// close dialog
					TWLoginDialogFragment.this.listener.onPayWallClosed();
					TWLoginDialogFragment.this.dismiss();
				}

				@Override
				public void onQueryFailure() {
					// close dialog
					TWLoginDialogFragment.this.listener.onPayWallClosed();
					TWLoginDialogFragment.this.dismiss();
				}
			};

			TWApiClient client = new TWApiClient(getActivity());
			client.executeAsync(updateUserString, JSONObject.class, queryListener);
		} catch (Exception exception) {
			listener.onPayWallClosed();
			dismiss();
		}
    }
    
    /**
     * Fills the monthly price and binds the month button. It relies on TWUtils.getChannelProducts
     * returning a list, which may be empty.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup v) {
    	TextView txtBillingMonth = (TextView) v.findViewById(R.id.txtBillingMonth);

		ArrayList<TWChannelProduct> channelProducts = TWUtils.getChannelProducts(getActivity());
		for (TWChannelProduct product : channelProducts) {
    		if (product.getChannelProductReference().contains("month")) {
    			// The stored price is divided by 100 before display: "499" gives 4.99, shown as
    			// "4.99". String.format uses the default locale, so the separator may be a comma.
    			float price = Float.parseFloat(product.getChannelProductPrice()) / 100;
    			txtBillingMonth.setText(Html.fromHtml("&#8364; " + String.format("%.2f", price)));
    			productMonth = product;
    		}
    	}

        Button btnMonth = (Button) v.findViewById(R.id.btnBillingMonth);
        btnMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            		monthSubscriptionClick();
            }
        });
      	
    } 
    
    
    private void sendScroll() {
    	final Handler handler = new Handler();

    	 new Thread(new Runnable() {
    	     public void run() {
    	         try {
    	             Thread.sleep(400);
    	         } catch (InterruptedException e) {
    	         }
    	         
    	         // scroll to the bottom on the UI thread
    	         handler.post(new Runnable() {
	                 public void run() {
	                	 mScrollviewWall.fullScroll(ScrollView.FOCUS_DOWN);
	                 }
                 });
    	     }   
    	 }).start();
    	 
    }
    
    /**
     * Records a page view each time the dialog starts, including after returning from the purchase
     * flow.
     */
    @Override
    public void onStart() {
        super.onStart();

		// send a screenview event for analytics
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("LoginDialog");
    }

    /**
     * Runs after the views exist. updateViewForUser needs btnConfirm, and the content package must
     * be loaded before setupInAppBilling, because the setup callback builds views from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateViewForUser();
        
        // Tablets load the tablet banner resource and other devices the smartphone one.
        if (TWUtils.isHoneycombTablet(getActivity())) {
        	if (getResources().getString(R.string.subscription_url) != null) {
                mSubscriptionAboBannerUrl = getResources().getString(R.string.subscription_url);
            }
        }else {
        	if (getResources().getString(R.string.subscription_smartphone_url) != null) {
                mSubscriptionAboBannerUrl = getResources().getString(R.string.subscription_smartphone_url);
            }
		}
       
        if (mSubscriptionAboBannerUrl != null) {
            mWebview.loadUrl(mSubscriptionAboBannerUrl);
        }

		if (getArguments() != null) {
			// get package
			int contentPackageId = (int)getArguments().getLong("contentPackageId");
			mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
		}
        
        setupInAppBilling();
        
     }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);  
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * Does nothing unless the app config enables in-app billing, so mHelper stays null in that
     * case. Otherwise it raises the overlay and starts an asynchronous setup with the app's public
     * key.
     */
    private void setupInAppBilling() {
    	// start in-app billing
		if (TWAppManager.isInAppBillingAvailable(getActivity())) {
    		setWaitScreen(true);
			
			String base64EncodedPublicKey = TWAppManager.getBillingPublicKey(getActivity());
		     
	        // Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
	        
			// enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true);
	        
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                Log.d(TAG, "Setup finished.");
	                
	                // The purchase views are added before the result is checked, so the buttons
	                // exist even after a failed setup; they then refuse through mBillingSupported.
	                if (TWAppManager.isInAppSubscriptionAvailable(getActivity())) {
	                	showGooglePlayViewWithSubscription();
	                } else {
	                	showGooglePlayView();
	                }
	                
	                // On failure the user sees an alert, billing stays marked unsupported and the
	                // overlay is cleared.
	                if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
	                    complain("Problem setting up in-app billing: " + result);
	                    mBillingSupported = false;
	                    
	                	setWaitScreen(false);
	                    return;
	                }
	                
	                mBillingSupported = true;

	                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	                checkItemsAlreadyOnwed();
	            }
	        });
        }
    }
    
    /**
     * Starts the inventory query with the overlay up. A helper already disposed makes it throw
     * IllegalStateException, and in that case the overlay is cleared here instead of in the
     * listener.
     */
    private void checkItemsAlreadyOnwed() {
		Log.d(TAG, "Setup successful. Querying inventory.");
		setWaitScreen(true);
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}catch (IllegalStateException e) {
			// disposed
			e.printStackTrace();
			setWaitScreen(false);
		}
    }
    
    /**
     * Appends the combined month and day purchase layout after the existing children of the
     * container.
     */
    private void showGooglePlayViewWithSubscription() {
    	ViewGroup newView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_layout, mContainerView, false);
		mContainerView.addView(newView, mContainerView.getChildCount());
    	
    	updateGooglePlaySubscriptionView(newView);
        updateDailyPurchaseView(newView);
    }
    
    /**
     * Appends the day-only purchase layout when subscriptions are off.
     */
    private void showGooglePlayView() {
    	ViewGroup newView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_day_layout, mContainerView, false);
		mContainerView.addView(newView, mContainerView.getChildCount());
		
		updateDailyPurchaseView(newView);
    }

	/** Here we show the price if in-app day subsciption is available + button action */
	private void updateDailyPurchaseView(View view) {
		// get price for content package
		if (mContentPackage.getContentPackagePrice() != null) {
			float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
			TextView txtBillingDay = (TextView) view.findViewById(R.id.txtBillingDay);
			txtBillingDay.setText(Html.fromHtml("&#8364; " + String.format("%.2f", price)));
		}

		Button btnDay = (Button) view.findViewById(R.id.button1);
		btnDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	daySubscriptionClick();
            }
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) {
            	// it might be that in-app billing is not supported
                return;
            }
            
            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            
            // check for Day subscription
            Purchase dayPurchase = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
            boolean userHasDaySubscription = (dayPurchase != null && Security.verifyDeveloperPayload(dayPurchase));
            Log.d(TAG, "User has " + (userHasDaySubscription ? "DAILY" : "NO DAILY"));
            
            // Start consuming
            if (userHasDaySubscription) {
            	isConsumingPurchase = true;
                // Consume it!
                mHelper.consumeAsync(dayPurchase, mConsumeFinishedListener);
            } else {
            	setWaitScreen(false);
            }
            
        }
    };
    
 // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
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

            Log.d(TAG, "Purchase successful of " + purchase.getSku());
            
            String sku =  mContentPackage.getContentPackageiTunesID();
            if (purchase.getSku().equals(sku)) {
            	// consume
            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
           	}
            else if (purchase.getSku().contains("subscription")){
            	DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
            	requestInAppSubscription(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
            }
        }
    };
    
 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // With isConsumingPurchase set, this was the inventory cleanup and only the overlay is
        // cleared. Otherwise a successful consume decodes the payload built in
        // startBillingForInAppPurchase and requests the download authorization with the purchase
        // token.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);
            if (isConsumingPurchase) {
            	setWaitScreen(false);
            	isConsumingPurchase = false;
            }else {
                if (result.isSuccess()) {
                	// successfully consumed, so request the download for the purchased content package
                	Log.d(TAG, "Consumption successful. Provisioning.");
                	DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
                	requestDownloadForInAppPurchase(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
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
     * Logged-in users see the logout label and no email field; others see the confirm label and
     * the email field.
     */
    private void updateViewForUser() {
    	boolean validUser = TWLoginHelper.isLoggedIn(getActivity());
    	if (validUser) {
    		btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
    		txtEmail.setVisibility(View.GONE);
    	} else {
    		btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
    		txtEmail.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * A null input is rejected; otherwise the whole text must match the platform's EMAIL_ADDRESS
     * pattern, not just a part of it.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) return false;
        
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    /**
     * An empty email is always rejected, but the email format is checked only when the app config
     * asks for it. The password only needs to be non-empty. The callbacks check getActivity
     * because the result can arrive after the dialog has detached.
     */
    public void onAuthenticateClick() {
		if ( (txtEmail.getText().length() == 0) || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText()))) {
			txtEmail.setError(getActivity().getString(R.string.login_email_validation_error));
			return;
		}
		
		if (txtPassword.getText().length() == 0) {
			txtPassword.setError(getActivity().getString(R.string.login_password_validation_error));
			return;
		}
		
		setWaitScreen(true);
			
		TWLoginHelper loginManager = new TWLoginHelper(getActivity());
		loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
        	@Override
			public void onLoginResult() {
        		if (getActivity() != null) {
        			setWaitScreen(false);
		    		new TWToast(getActivity(), R.string.login_ok).show();
		    		if (TWLoginDialogFragment.this.listener != null) {
		    			listener.onLoginSuccess();	
	        		}
        		}
        	}
        	
        	@Override
			public void onApiException(TWApiException exception) {
        		if (getActivity() != null) {
        			setWaitScreen(false);
        			
        			String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
        			// Falls back to the generic login failure text when no message is mapped for
        			// the exception.
        			if (errorMessage == null) {
        				errorMessage = getResources().getString(R.string.login_failed);
        			}
        			
        			new TWToast(getActivity(), errorMessage).show();
        		}
        	}
		});
		loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString());

    }
       
    /**
     * Checks the network, then billing support, and only then raises the overlay and asks the
     * server for an order.
     */
    public void daySubscriptionClick() {
    	if (!TWUtils.haveNetworkConnection(getActivity())) {
    		new TWToast(getActivity(), R.string.no_internet).show();
            return;
    	}
    	
    	if (mBillingSupported) {
			setWaitScreen(true);
			requestOrder();
		} else {
			new TWToast(getActivity(), R.string.google_play_billing_not_supported).show();
		}
    }
    
    /**
     * Same checks as the day purchase; it relies on productMonth having been set when the
     * subscription layout was built.
     */
    public void monthSubscriptionClick() {
    	if (!TWUtils.haveNetworkConnection(getActivity())) {
    		new TWToast(getActivity(), R.string.no_internet).show();
            return;
    	}
    	if (mBillingSupported) {
    		setWaitScreen(true);
    		requestOrderForSubscription(productMonth.getChannelProductReference());
    	} else {
			new TWToast(getActivity(), R.string.google_play_billing_not_supported).show();
		}
    }
    
    /**
     * Asks the server about an order for the package and month product first. Only an unpaid
     * answer starts the subscription purchase flow, and only while mHelper still exists.
     */
    private void requestOrderForSubscription(final String monthProductId) {
    	TWRequestOrderHelper requestSubscriptionHelper = new TWRequestOrderHelper(getActivity());
        requestSubscriptionHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
			public void onAuthorizeDidSucceed(boolean payed) {
            	Log.e(TAG, "onAuthorizeDidSucceed " + payed);
				if (payed) {
					Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
					setWaitScreen(false);
            	} else {
            		//start google play billing
            		Log.e(TAG, "go to billing");
            		if (mHelper != null) {
            			startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProductId);
            		}
            	}
            	
            }
			
            @Override
			public void onApiException(TWApiException exception) {
            	if (getActivity() != null) {
            		setWaitScreen(false);
	            	exception.printStackTrace();
	            }
			}
        });
        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
        	requestSubscriptionHelper.requestOrderForInAppPurchaseSubscription((int)mContentPackage.getContentPackageID(), monthProductId);
        }
    }
    
    /**
     * A paid answer skips billing and goes straight to download authorization with a null payment
     * reference. An unpaid answer starts the one-off purchase flow.
     */
    private void requestOrder() {
        TWRequestOrderHelper requestSubscriptionHelper = new TWRequestOrderHelper(getActivity());
        requestSubscriptionHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
			public void onAuthorizeDidSucceed(boolean payed) {
            	Log.e(TAG, "onAuthorizeDidSucceed " + payed);
            	if (payed) {
            		Log.e(TAG, "skip payment - start download!");
            		requestDownloadForInAppPurchase((int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(), null);
            	} else {
            		//start google play billing
            		Log.e(TAG, "go to billing");
            		if (mHelper != null) {
            			startBillingForInAppPurchase();
            		}
            	}
            	
            }
			
            @Override
			public void onApiException(TWApiException exception) {
            	if (getActivity() != null) {
            		setWaitScreen(false);
	            	exception.printStackTrace();
	            }
			}
        });
        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
        	requestSubscriptionHelper.requestOrderForInAppPurchase((int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID());
        }else {
        	Log.e(TAG, "no Cp info");
        }
    }
    
    /**
     * Purchase flow results come back here under RC_REQUEST. The helper handles the ones it
     * recognises, which ends in mPurchaseFinishedListener; others go to the default handling. The
     * host activity must pass its results to this fragment.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
    // Enters the purchase flow with Google Play Billing
    private void startBillingForInAppPurchase() {
    	Log.d(TAG, "Launching purchase flow in app purchase");
        
    	String sku = mContentPackage.getContentPackageiTunesID();
    	
    	DeveloperPayload devPayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
    	String payload = devPayload.getPayload();
    	 Log.e(TAG, "payload " + payload);
        try {
        	mHelper.flagEndAsync();
        	mHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, mPurchaseFinishedListener, payload);
        	
        } catch (Exception e1) {
        	Log.e(TAG, "exception " + e1.getLocalizedMessage());
        }
    }
    
 // Enters the purchase flow with Google Play Billing
    private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String paymentReference) {
    	if (!mHelper.subscriptionsSupported()) {
    		setWaitScreen(false);
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }
    	
    	DeveloperPayload devPayload = new DeveloperPayload(paymentReference, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
    	String payload = "";
    	try {
        	mHelper.flagEndAsync();
        	payload = devPayload.getPayload();
        	mHelper.launchPurchaseFlow(getActivity(), paymentReference, "subs",
                    RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (Exception e) {
        	Log.e(TAG, "exception " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Confirms a subscription purchase with the server using the purchase token and product id. A
     * paid answer is reported as onLoginSuccess, because the subscription grants access like a
     * login. No request is made without a reference.
     */
    private void requestInAppSubscription(final int cpId, final String productId, final String paymentConfirmationReference) {
    	Log.e(TAG, "requestInAppSubscription!!");
    	TWRequestSubscriptionHelper requestSubscriptionHelper = new TWRequestSubscriptionHelper(getActivity());
    	requestSubscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
            @Override
			public void onAuthorizeDidSucceed(boolean payed) {
            	Log.e(TAG, "onAuthorizeDidSucceed " + payed);
            	Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(getActivity()) + " type " + TWLoginHelper.getSubscriptionType(getActivity()) );
            	
            	setWaitScreen(false);
				if (payed) {
	            	// report back to listener
					if (listener != null) {
	    				listener.onLoginSuccess();
	    			}
            	}
            }
			
            @Override
			public void onApiException(TWApiException exception) {
            	setWaitScreen(false);
			}
		});
    	Log.e(TAG, "paymentConfirmationReference " + paymentConfirmationReference);
    	if (paymentConfirmationReference != null) {
    		requestSubscriptionHelper.requestSubscription(paymentConfirmationReference, productId);
    	}
    }
    
    /**
     * Asks the server to authorize the package download; the reference is null when the order
     * request already reported the package as paid. Success clears the overlay and reports
     * onInAppPurchaseSuccess, but only when a listener is set.
     */
    private void requestDownloadForInAppPurchase(final int cpId, String productId, String paymentConfirmationReference) {
    	Log.e(TAG, "requestDownloadForInAppPurchase " + cpId);
    	TWDownloadAuthorizerHelper downloadHelper = new TWDownloadAuthorizerHelper(getActivity());
        downloadHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
			public void onAuthorizeDidSucceed() {
				// report back to listener
        		if (listener != null) {
        			setWaitScreen(false);
        			listener.onInAppPurchaseSuccess();
        		}
            }
			
            @Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
            }
		});
    	downloadHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpId, productId, paymentConfirmationReference);
    }
    
    
    /**
     * Disposes the billing helper only when billing is enabled, printing any error. Nulling it
     * makes later order callbacks skip the purchase flow through their mHelper checks.
     */
    @Override
    public void onDestroy() {
    	if (TWAppManager.isInAppBillingAvailable(getActivity())) {
	    	   // very important:
	        if (mHelper != null) {
	        	try {
	        		mHelper.dispose();
	        	}catch (Exception e) {
	        		e.printStackTrace();
				}
	        }
	        mHelper = null;
    	}
        
        super.onDestroy();
    }

    /**
     * true leaves the waiting overlay visible and false hides it; of the two calls, the second
     * sets the final state.
     */
    void setWaitScreen(boolean set) {
    	waitingLayout.setVisibility(set ? View.GONE: View.VISIBLE);
    	waitingLayout.setVisibility(!set ?  View.GONE : View.VISIBLE);
    }
    
    /**
     * Logs the message with a fixed prefix and shows it to the user in an alert.
     */
    void complain(String message) {
    	Log.e(TAG, "**** TWPublishing Error: " + message);
    	alert(message);
    }

    /**
     * Shows a plain alert whose OK button only dismisses it; it needs the fragment to be attached
     * to an activity.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Runs on back press or an outside touch, not on dismiss(), which is why
     * sendAboBannerFormWithUrl reports onPayWallClosed itself.
     */
    @Override
	public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    	if (listener != null) {
    		listener.onPayWallClosed();
    	}
    	
    }
    
}
