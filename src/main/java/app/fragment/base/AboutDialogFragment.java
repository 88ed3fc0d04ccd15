/*
 * Shows the about dialog: the app's version name, a tappable link, a log-out button that restarts
 * the app, a long press on that button that toasts the version code, and an image that switches on
 * the developer stage once it has been tapped eleven times. All state is the per-instance tap
 * counter, so a newly created dialog starts counting again from zero.
 */
package app.fragment.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

@SuppressLint("ValidFragment")
public class AboutDialogFragment extends DialogFragment {

		/**
		 * Counts taps on the image. Taps 8, 9 and 10 toast the taps still needed (2, 1, 0), and
		 * tap 11 switches the developer stage on.
		 */
		public int clickCount = 0;

		public AboutDialogFragment() {}

		/**
		 * The repository argument is not kept; this behaves the same as the no-argument
		 * constructor.
		 */
		public AboutDialogFragment(DataRepository session) {}

		/**
		 * The system calls this to get the DialogFragment's layout, regardless
		 * of whether it's being displayed as a dialog or an embedded fragment.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
														 Bundle savedInstanceState) {
				getDialog().setTitle("About");
				View rootView = inflater.inflate(R.layout.about_view, container, false);
				Button button = (Button) rootView.findViewById(R.id.buttonLogOut);
				button.setOnClickListener(restartListener);

				String versionName = "";
				TextView versionText = (TextView) rootView.findViewById(R.id.textViewVersion);
				try {
						// If the package lookup fails, the version text keeps its layout default
						// and the dialog still opens.
						versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
						versionText.setText("Version " + versionName);
				} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
				}

				TextView textViewBralevelLink = (TextView) rootView.findViewById(R.id.textViewBralevelLink);
				// Without LinkMovementMethod, links inside the TextView's text would not react to
				// taps.
				textViewBralevelLink.setMovementMethod(LinkMovementMethod.getInstance());
				button.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
								String versionCode = "";
								try {
										versionCode = String.valueOf(getActivity().getPackageManager()
												.getPackageInfo(getActivity().getPackageName(), 0).versionCode);
										Toast.makeText(getActivity(), "Version Code: " + versionCode, Toast.LENGTH_SHORT).show();
								} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
								}
								return true;
						}
				});

				ImageView button1 = (ImageView) rootView.findViewById(R.id.imageButton1);
				button1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
								clickCount++;
								// Only taps 8 to 10 give feedback, showing 10 - clickCount, so the
								// user sees 2, 1 and 0 before the switch.
								if (clickCount <= 10 && clickCount > 7) {
										Toast.makeText(getActivity(), String.valueOf(10 - clickCount), Toast.LENGTH_SHORT).show();
								}
								// The connected check makes the switch happen once: later taps
								// with the flag already true change nothing, and the drawer is
								// rebuilt so it reflects the flag.
								if (clickCount > 10 && !DashfaceApplication.instance.connected) {
										DashfaceApplication.instance.connected = true;
										Toast.makeText(getActivity(), "Congrats! You entered developer stage!", Toast.LENGTH_SHORT).show();
										((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
								}
						}
				});

				return rootView;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				// setStyle has to run before the dialog is built, so it comes before
				// super.onCreate.
				setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				super.onCreate(savedInstanceState);
		}


		/**
		 * Closes the offline database first, then starts the app's launch activity with CLEAR_TOP
		 * and finishes the current activity, which logs the user out through a fresh start.
		 */
		public final View.OnClickListener restartListener = new View.OnClickListener() {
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
}
