/*
 * Binds the login screen's views to fields of LoginScreenActivity and wires two click handlers:
 * one checks the form and starts a login, the other fills demo credentials or first asks before
 * replacing an existing configuration. The constructor finds each view in source, casts it and
 * stores it on target, and the handlers then read and write those same fields. On a valid login
 * the entered values go into target.loginData.config before any login task starts.
 * target.syncRequired records whether any config setter reported a change.
 */
package de.bralevel.dashface;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import de.infonova.ifas.R;

import app.util.ClearDataTask;
import login.HandshakeTask;

public class LoginScreenActivity_ViewBinding implements Unbinder {

	@UiThread
	public LoginScreenActivity_ViewBinding(final LoginScreenActivity target, View source) {
		// findRequiredViewAsType throws if the id is missing from source or the view has another
		// type; the quoted string names the field in that error message.
		target._serviceTextLayout = Utils.findRequiredViewAsType(source, R.id.input_service_layout, "field '_serviceTextLayout'", TextInputLayout.class);
		target._clientTextLayout = Utils.findRequiredViewAsType(source, R.id.input_client_layout, "field '_clientTextLayout'", TextInputLayout.class);
		target._emailTextLayout = Utils.findRequiredViewAsType(source, R.id.input_email_layout, "field '_emailTextLayout'", TextInputLayout.class);
		target._passwordTextLayout = Utils.findRequiredViewAsType(source, R.id.input_password_layout, "field '_passwordTextLayout'", TextInputLayout.class);
		target._serviceText = Utils.findRequiredViewAsType(source, R.id.input_service, "field '_serviceText'", EditText.class);
		target._clientText = Utils.findRequiredViewAsType(source, R.id.input_client, "field '_clientText'", EditText.class);
		target._emailText = Utils.findRequiredViewAsType(source, R.id.input_email, "field '_emailText'", EditText.class);
		target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", EditText.class);
		// The button is looked up once as a plain View, so the same instance fills _loginButton
		// and also receives the click listener.
		View source2 = Utils.findRequiredView(source, R.id.btn_login, "field '_loginButton' and method 'login'");
		target._loginButton = Utils.castView(source2, R.id.btn_login, "field '_loginButton'", Button.class);
		// The handler uses _llError and _progressLogin, which are bound further down; this works
		// because a click can only arrive after the constructor has returned.
		source2.setOnClickListener(new DebouncingOnClickListener() {


			@Override
			public void doClick(View v) {
				Log.d("LoginActivity", "Login");
				DashfaceApplication.instance.hideKeyboard((ViewGroup) target.findViewById(android.R.id.content));
				target._llError.setVisibility(View.GONE);
				// valid starts true and any empty field clears it, but every check still runs, so
				// all empty fields get their error at once: a blank user name and a blank password
				// are both marked.
				boolean valid = true;
				// Service URL and client are only required when a custom service is configured
				if (target.app.getSyncHelper().isCustomServiceEnabled()) {
					if (target._serviceText.getText().toString().isEmpty()) {
						target._serviceText.setError(target.getString(R.string.service_url_missing));
						valid = false;
					} else {
						target._serviceText.setError(null);
					}
					if (target._clientText.getText().toString().isEmpty()) {
						target._clientText.setError(target.getString(R.string.client_missing));
						valid = false;
					} else {
						target._clientText.setError(null);
					}
				}
				String userName = target._emailText.getText().toString();
				String password = target._passwordText.getText().toString();
				if (userName.isEmpty()) {
					target._emailText.setError(target.getString(R.string.user_name_missing));
					valid = false;
				} else {
					target._emailText.setError(null);
				}
				if (password.isEmpty()) {
					target._passwordText.setError(target.getString(R.string.password_missing));
					valid = false;
				} else {
					target._passwordText.setError(null);
				}
				if (!valid) {
					target.showError("");
				} else {
					// Disabling the button and showing progress stop a second login from starting
					// while one runs; syncRequired is reset so it reflects only this attempt.
					target._loginButton.setEnabled(false);
					target._progressLogin.setVisibility(View.VISIBLE);
					target.syncRequired = false;
					String newUserName = target._emailText.getText().toString();
					// Each config setter returns a boolean that is ORed in, so syncRequired ends
					// true if any one setter returns true: false from setUserName and true from
					// setServiceUrl gives true.
					target.syncRequired |= target.loginData.config.setUserName(newUserName);
					// The masked placeholder keeps the stored password
					if (!target._passwordText.getText().toString().equals("********")) {
						// The field's characters are copied into a new char array of the field's
						// length and passed to config without first becoming a String.
						int length = target._passwordText.length();
						char[] passwordChars = new char[length];
						target._passwordText.getText().getChars(0, length, passwordChars, 0);
						target.loginData.config.setPasswordChars(passwordChars);
					}
					// Config is filled before either task starts; the handshake task gets
					// loginData, reports back through handleLoginResult and runs on the shared
					// thread pool instead of AsyncTask's default serial executor.
					if (target.app.getSyncHelper().isCustomServiceEnabled()) {
						target.syncRequired |= target.loginData.config.setServiceUrl(target._serviceText.getText().toString());
						target.syncRequired |= target.loginData.config.setClientName(target._clientText.getText().toString());
						target.startLoginTask();
					} else {
						new HandshakeTask(target.loginData, (result, details) -> target.handleLoginResult(result, details))
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});
		target._signupLink = Utils.findRequiredViewAsType(source, R.id.link_signup, "field '_signupLink'", TextView.class);
		View source3 = Utils.findRequiredView(source, R.id.link_demo, "field '__demoLink' and method 'linkLoadDemoClick'");
		target.__demoLink = Utils.castView(source3, R.id.link_demo, "field '__demoLink'", TextView.class);
		// Debounced like the login button, this handler fills the demo credentials directly unless
		// archive files exist and a service URL is set; in that case a dialog that cannot be
		// cancelled offers onDemoDialogCancelled or onDialogIgnored.
		source3.setOnClickListener(new DebouncingOnClickListener() {


			@Override
			public void doClick(View v) {
				// Ask before an existing configuration is replaced by the demo
				if (ClearDataTask.hasArchiveFiles() && !target.loginData.config.getServiceUrl().equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(target);
					builder.setTitle(R.string.information).setMessage(R.string.demo_overwrite_configuration)
							.setCancelable(false)
							.setPositiveButton(R.string.yes, (dialog, which) -> target.onDemoDialogCancelled(dialog, which))
							.setNegativeButton(android.R.string.cancel, LoginScreenActivity::onDialogIgnored);
					builder.create().show();
				} else {
					target.fillDemoCredentials();
				}
			}
		});
		// The remaining views are bound after the listeners; _vErrorBorder and _vHintBorder stay
		// plain Views because no cast type is given.
		target._progressLogin = Utils.findRequiredViewAsType(source, R.id.progress_login, "field '_progressLogin'", ProgressBar.class);
		target._savePassword = Utils.findRequiredViewAsType(source, R.id.checkBox_savePassword, "field '_savePassword'", CheckBox.class);
		target._error_details = Utils.findRequiredViewAsType(source, R.id.error_detail, "field '_error_details'", TextView.class);
		target._llError = Utils.findRequiredViewAsType(source, R.id.fl_error, "field '_llError'", FrameLayout.class);
		target._vErrorBorder = Utils.findRequiredView(source, R.id.view_error_border, "field '_vErrorBorder'");
		target._hint_details = Utils.findRequiredViewAsType(source, R.id.hint_detail, "field '_hint_details'", TextView.class);
		target._llHint = Utils.findRequiredViewAsType(source, R.id.fl_hint, "field '_llHint'", FrameLayout.class);
		target._vHintBorder = Utils.findRequiredView(source, R.id.view_hint_border, "field '_vHintBorder'");
		
	}

	@Override
	public void unbind() {
	}
}
