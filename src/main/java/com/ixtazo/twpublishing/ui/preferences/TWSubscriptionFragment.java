/*
 * Shows either a login form or the signed-in account, depending on the login state that
 * TWLoginHelper reports, and lets the user sign in, sign out or recover a password. onCreateView
 * inflates the layout, picks the subscription description from the "aboType" argument, and wires
 * the confirm button, the password field's Go action and the forgot-password link.
 * onActivityCreated then calls updateViewForUser, which swaps the two layouts and the button
 * label. onAuthenticateClick checks the fields locally before starting a TWLoginHelper
 * authentication, whose listener either refreshes the view or shows an error toast.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Fragment to log in or out.
 */
public class TWSubscriptionFragment extends SherlockFragment {

    /**
     * UI references.
     */
    private EditText txtEmail;
    private EditText txtPassword;
    private LinearLayout layoutLoggedIn;
    private LinearLayout layoutNotLoggedIn;
    private Button btnConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscription_layout, null);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle. An aboType other than paper, digital or all (compared
        // case-insensitively) keeps the layout's default description text.
        if (getArguments().getString("aboType") != null) {
            if (getArguments().getString("aboType").equalsIgnoreCase("paper")) {
                ((TextView) v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_paper));
            } else if (getArguments().getString("aboType").equalsIgnoreCase("digital")) {
                ((TextView) v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_digital));
            }
            else if (getArguments().getString("aboType").equalsIgnoreCase("all")) {
                ((TextView) v.findViewById(R.id.txtDescriptionAbo)).setText(getString(R.string.subscription_alltypes));
            }
        }

        txtEmail = (EditText) v.findViewById(R.id.txtEmail);

        txtPassword = (EditText) v.findViewById(R.id.txtPassword);

        layoutLoggedIn = (LinearLayout) v.findViewById(R.id.layoutLoggedIn);
        layoutNotLoggedIn = (LinearLayout) v.findViewById(R.id.layoutNotLoggedIn);


        // Pressing the keyboard's Go action on the password field runs the same validation and
        // login as the button. Returning false lets the default editor-action handling still run.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });
        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        // The button toggles on the current state: when logged in it logs out, shows a toast and
        // refreshes the view; otherwise it attempts a login.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    new TWToast(getActivity(), R.string.logged_out).show();
                    updateViewForUser();
                } else {
                    onAuthenticateClick();
                }
            }
        });
        TextView txtForgetPassword = (TextView) v.findViewById(R.id.txtForgetPassword);
        // When recovery is unavailable the link is only hidden; its underline and click listener
        // are still set up below.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }
        // The existing text is wrapped in a SpannableString so that one UnderlineSpan covering its
        // whole length makes the label look like a link.
        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty recovery URL is opened with an ACTION_VIEW intent. A null or empty
                // URL falls back to the in-app TWForgetPasswordDialogFragment, which is only shown
                // while the fragment is attached.
                String lostpasswordUrl = TWAppManager.getPasswordRecoveryUrl(getActivity());
                if (lostpasswordUrl != null && lostpasswordUrl.length() > 0) {
                    // Open in a browser
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(lostpasswordUrl));
                    startActivity(i);
                }else{
                    if (getActivity() != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        new TWForgetPasswordDialogFragment().show(ft, "forgetpassword");
                    } else {
                        Log.e("SubscriptionFragment", "no activity");
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are assigned and the activity is attached by this point, so the initial login
        // state can be reflected.
        updateViewForUser();
    }

    /**
     * Does nothing once the fragment is detached, for example when a login callback arrives after
     * the fragment was removed. When logged in, it shows the logout label and the logged-in layout
     * with the stored email. Otherwise it shows the confirm label and the form.
     */
    private void updateViewForUser() {
        if (getActivity() != null) {
            boolean validUser = TWLoginHelper.isLoggedIn(getActivity());

            if (validUser) {
                btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
                layoutLoggedIn.setVisibility(View.VISIBLE);
                layoutNotLoggedIn.setVisibility(View.GONE);

                TextView txtLoggedIn = (TextView) layoutLoggedIn.findViewById(R.id.txtLoggedInUsername);

                txtLoggedIn.setText(TWLoginHelper.getEmail(getActivity()));

            } else {
                if (getActivity() != null) {
                    btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
                }

                layoutLoggedIn.setVisibility(View.GONE);
                layoutNotLoggedIn.setVisibility(View.VISIBLE);

                // Both fields are emptied, so after a logout the previous credentials are not left
                // in the form.
                txtEmail.setText("");
                txtPassword.setText("");
            }
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void onAuthenticateClick() {
        // An empty email always fails. The format check applies only when
        // TWAppManager.isSubscriptionValidateEmail is true. Only the first failing field gets an
        // error, because the password is checked only after the email passes. The server call
        // happens only when both pass.
        if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText())))
            txtEmail.setError(getSherlockActivity().getString(R.string.login_email_validation_error));
        else if (txtPassword.getText().length() == 0)
            txtPassword.setError(getSherlockActivity().getString(R.string.login_password_validation_error));
        else {
            // Make remote call on server
            TWLoginHelper loginManager = new TWLoginHelper(getActivity());
            // The callbacks may arrive after the fragment has been detached, which is why each one
            // checks getActivity() before using it.
            loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {

                @Override
                public void onLoginResult() {
                    updateViewForUser();
                    if (getActivity() != null) {
                        new TWToast(getActivity(), R.string.login_ok).show();
                    }
                }

                @Override
                public void onApiException(TWApiException exception) {
                    if (exception != null && getActivity() != null) {

                        // When TWUtils has no specific message for the exception, the generic
                        // login_failed string is shown instead.
                        String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                        if (errorMessage == null)
                            errorMessage = getResources().getString(R.string.login_failed);

                        new TWToast(getActivity(), errorMessage).show();
                    }
                }
            });
            // The raw text of both fields is passed; the email is not trimmed.
            loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString());
        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

}
