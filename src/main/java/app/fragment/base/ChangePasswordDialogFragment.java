/*
 * Provides a password change form with old, new and repeated new password fields, plus cancel and
 * log-out buttons. OK runs submitPasswordChange, which checks the input locally against the
 * session's stored password hash and, if every check passes, starts a ChangePasswordTask that
 * posts both SHA-1 hashes to the service. The plain new password is kept in pendingPassword until
 * the task succeeds; only then is it written into the session config and the fields cleared. Every
 * failure ends in showErrorDialog with a string resource or the service's own message.
 */
package app.fragment.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.ui.progress.FeatureFlag;
import app.model.BaseResult;
import app.model.DataRepository;
import app.net.request.ChangePasswordRequest;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.util.Map;

import org.json.JSONException;

@SuppressLint("ValidFragment")
public class ChangePasswordDialogFragment extends DialogFragment {
		public EditText textOldPW;
		public EditText textNewPW;
		public EditText textRepeatNewPW;
		/**
		 * Holds the plain new password between submitting and success; the task's success path
		 * stores it into the session config.
		 */
		public String pendingPassword;
		public DataRepository session;

		/**
		 * When the system recreates the fragment it uses this constructor, so the session comes
		 * from the application's data store.
		 */
		public ChangePasswordDialogFragment() {
				// Recreated by the system: the session is the app's, as RootViewActivity hands on.
				this(DashfaceApplication.instance.getDataStore());
		}

		public ChangePasswordDialogFragment(DataRepository session) {
				this.session = session;
		}

		/**
		 * The system calls this to get the DialogFragment's layout, regardless
		 * of whether it's being displayed as a dialog or an embedded fragment.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
														 Bundle savedInstanceState) {
				String titleText = getString(R.string.change_password);
				getDialog().setTitle(titleText);

				View rootView = inflater.inflate(R.layout.change_password_view, container, false);
				Button button;

				button = (Button) rootView.findViewById(R.id.buttonLogOut);
				button.setOnClickListener(logoutListener);

				button = (Button) rootView.findViewById(R.id.buttonCancel);
				button.setOnClickListener(cancelListener);

				button = (Button) rootView.findViewById(R.id.buttonOK);
				button.setOnClickListener(okListener);

				textOldPW = (EditText) rootView.findViewById(R.id.textOldPW);
				textNewPW = (EditText) rootView.findViewById(R.id.textNewPW);
				textRepeatNewPW = (EditText) rootView.findViewById(R.id.textRepeatNewPW);

				return rootView;
		}

		/**
		 * Validation stops at the first failure, in order: feature support, empty old password,
		 * old hash mismatch, new password length, repeat mismatch. For example, a correct old
		 * password with new "abc1234" (7 chars) gives password_too_short, and "abc12345" against a
		 * repeat of "abc12346" gives passwords_dont_match. While the app is downloading it returns
		 * silently with no dialog.
		 */
		public static void submitPasswordChange(ChangePasswordDialogFragment frag) {
				// Do nothing if the app is in the process of synchronization.
				if (DashfaceApplication.instance.downloading)
						return;

				// Reset the error.
				String errorText = "";

				String normalOldHash;
				String newHash;
				String oldPassword = frag.textOldPW.getText().toString();
				String newPassword = frag.textNewPW.getText().toString();
				String repeatNewPassword = frag.textRepeatNewPW.getText().toString();

				if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Change_Password)) {
						// An empty old password counts as wrong.
						if (oldPassword.length() == 0) {
								errorText = frag.getString(R.string.old_password_wrong);
						}
						// Check whether the old password is correct.
						else {
								char[] oldPasswordArray = oldPassword.toCharArray();
								// The old password is checked by comparing its SHA-1 hex hash with
								// the value returned by session.config.getPassword().
								normalOldHash = AppUtils.sha1Hex(oldPasswordArray);
								if (!normalOldHash.equals(frag.session.config.getPassword())) {
										errorText = frag.getString(R.string.old_password_wrong);
								} else {
										// If the new password is too short.
										if (newPassword.length() < 8) {
												errorText = frag.getString(R.string.password_too_short);
										}
										// If the new passwords don't match.
										else if (!newPassword.equals(repeatNewPassword)) {
												errorText = frag.getString(R.string.passwords_dont_match);
										}
										// Finally, we instantiate a submit.
										else {
												// Backup the new password.
												frag.pendingPassword = newPassword;

												// Hash the new password.
												char[] newPasswordArray = newPassword.toCharArray();
												// The service receives only hashes: both the old and
												// the new hash go to the task.
												newHash = AppUtils.sha1Hex(newPasswordArray);

												ChangePasswordTask task = frag.new ChangePasswordTask(normalOldHash, newHash);

												task.execute();
												DashfaceApplication.instance.hideKeyboard((ViewGroup) frag.getView());
												// This return skips the error dialog at the end, so
												// that dialog appears only when a check has failed.
												return;
										}
								}
						}
				} // Service version is too small.
				else {
						errorText = frag.getString(R.string.service_version_too_small);
				}

				// Show the possible error of the change password form.
				frag.showErrorDialog(errorText);
		}

		/**
		 * Every error path uses this modal dialog; it is not cancelable, so OK is the only way to
		 * close it.
		 */
		public final void showErrorDialog(String text) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
				alertDialog.setTitle(R.string.error_header).setMessage(text).setCancelable(false).setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
							}
					}
				);
				AlertDialog errorDialog = alertDialog.create();
				errorDialog.show();
		}

		/**
		 * Closes the offline database, then restarts the app from its launch intent with CLEAR_TOP
		 * and finishes the current activity, so the user returns to the starting screen.
		 */
		public final View.OnClickListener logoutListener = new View.OnClickListener() {
				public void onClick(View v) {

						// Close the database gracefully.
						OfflineSyncManager.closeDatabase();

						// Restart the application to log out.
						Intent i = getActivity().getBaseContext().getPackageManager()
										.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						getActivity().finish();

				}
		};

		public final View.OnClickListener cancelListener = new View.OnClickListener() {
				public void onClick(View v) {
						dismiss();
				}
		};

		public final View.OnClickListener okListener = new View.OnClickListener() {
				public void onClick(View v) {
						submitPasswordChange(ChangePasswordDialogFragment.this);
				}
		};

		/**
		 * Sends the password change request in the background.
		 */
		public class ChangePasswordTask extends AsyncTask<Void, Integer, Object> {
				/**
				 * Built in the task's constructor from the fragment's session. Its oldPassword and
				 * newPassword fields carry the SHA-1 hashes, not plain text.
				 */
				public final ChangePasswordRequest request;
				@Override
				public Object doInBackground(Void... params) {
						ChangePasswordRequest req = request;
						try {
								// If filling a parameter throws JSONException, the stack trace is
								// printed and the request is still posted with whatever parameters
								// were set.
								req.params.put("username", req.app.config.userName);
								req.params.put("oldHash", req.oldPassword);
								req.params.put("newHash", req.newPassword);
								req.params.put("groupId", req.app.config.groupId);
								req.params.put("languageKey", AppUtils.getLocaleTag());
						} catch (JSONException e) {
								e.printStackTrace();
						}
						req.post(req.app.config.getServiceUrl(), "iphone/password", 0);
						// The returned result decides the UI outcome: onPostExecute acts only when
						// it is a Map.
						return request.result;
				}

				@Override
				public void onPostExecute(Object result) {
						super.onPostExecute(result);

						// A result that is not a Map shows nothing: there is no success dialog, no
						// error dialog and no change to the stored password.
						if (result instanceof Map<?, ?>) {
								BaseResult changePassworResult = request.changePasswordResult;
								if (changePassworResult.succeeded) {

										// The success dialog needs an attached activity as its
										// context, so it is skipped when the fragment has been
										// detached.
										if (getActivity() != null) {
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
										alertDialog.setTitle(R.string.status_success).setMessage(R.string.password_changed).setCancelable(false).setNegativeButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
														}
												}
										);
										AlertDialog errorDialog = alertDialog.create();
										errorDialog.show();
										}

										textOldPW.setText("");
										textNewPW.setText("");
										textRepeatNewPW.setText("");

										// The session now holds the new password, so a later
										// change in this session checks the old password against
										// the new one.
										session.config.setPasswordChars(pendingPassword.toCharArray());

								} else if (getActivity() != null) {
										// The service's message is put into the localized error
										// template through String.format.
										String errorMessage = String.format(getString(R.string.password_change_service_error), changePassworResult.message);
										showError(ChangePasswordDialogFragment.this, errorMessage);
								}
						}
				}

				/**
				 * Being an inner class, the task reads the fragment's session here and its fields
				 * and views after the request finishes.
				 */
				public ChangePasswordTask(String oldPW, String newPW) {
						super();
						request = new ChangePasswordRequest(session);
						request.newPassword = newPW;
						request.oldPassword = oldPW;
				}
		}

		public static void showError(ChangePasswordDialogFragment frag, String text) {
				frag.showErrorDialog(text);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				// setStyle only has an effect before the dialog exists, so it is called before
				// super.onCreate.
				setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				super.onCreate(savedInstanceState);
		}
}
