/*
 * Dialog that asks for an email address and requests a password reset when the keyboard's Go
 * action is pressed. The request goes through TWLoginHelper.sendPassword, and its outcome arrives
 * on listener callbacks. Success and error both dismiss the dialog and show a toast, with a
 * server-specific or generic error text. A page view is tracked each time the dialog starts.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper.onSubscriptionsHelperListener;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

public class TWForgetPasswordDialogFragment extends DialogFragment implements OnEditorActionListener {

	private EditText mEditText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.forgetpassword_layout, container);

		mEditText = (EditText) v.findViewById(R.id.txtForgetEmail);
		getDialog().setTitle(getString(R.string.forget_password_title));
		// Focus goes to the email field so the user can type at once, and its editor actions are
		// routed to onEditorAction.
		mEditText.requestFocus();
		mEditText.setOnEditorActionListener(this);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("ForgetPassword");
	}
	
	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action sends the request; any other action returns false so the default
        // editor handling applies.
        if (EditorInfo.IME_ACTION_GO == actionId) {
        	TWLoginHelper loginManager = new TWLoginHelper(getActivity());
        	loginManager.setOnSubscriptionsHelperListener(new onSubscriptionsHelperListener() {


				@Override
				public void onApiException(TWApiException exception) {
					// Both the dialog and the activity are null-checked because the result can
					// arrive after the dialog is dismissed or the fragment is detached.
					if(getDialog() != null) {
						getDialog().dismiss();
					}
					if(getActivity() != null) {						
						String msg = TWUtils.getErrorMessageForException(exception, getActivity());
						// When TWUtils maps no message for the exception, the generic
						// lost-password failure text is used.
						if(msg == null){
							msg = getResources().getString(R.string.lost_password_fail);
						}
						new TWToast(getActivity(), msg).show();
					}
				}

				@Override
				public void onLoginResult() {
					if(getActivity() != null) {
						new TWToast(getActivity(), R.string.lost_password_success).show();
					}
					if(getDialog() != null) {
						getDialog().dismiss();
					}
				}
        	});
        	// The field text is passed as typed, and returning true marks the Go action as
        	// consumed.
        	loginManager.sendPassword(mEditText.getText().toString());
        	return true;
        }
        return false;
    }

}
