/*
 * Base activity that receives NFC tags through foreground dispatch and hands each tag intent to a
 * subclass's processIntent. onCreate builds the adapter, the pending intent and the filters, but
 * only when the device reports the NFC feature. onResume turns dispatch on and onPause turns it
 * off, with foregroundEnabled stopping a double enable or disable. A new tag reaches onNewIntent,
 * which clears intentHandled, so the next onResume processes that intent exactly once. Without the
 * NFC feature, nfcAdapter stays null and all dispatch is skipped, but the launch intent is still
 * checked.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import de.bralevel.dashface.BaseActivity;

public abstract class NfcBaseActivity extends BaseActivity
{
	public static final String TAG = NfcBaseActivity.class.getName();
	
	public NfcAdapter nfcAdapter;

	public PendingIntent pendingIntent;
	public IntentFilter[] techFilters;
	public boolean foregroundEnabled = false;
	public boolean intentHandled = false;
	public boolean nfcEnabled = false;
	
	/**
	 * Subclasses set this to false to keep foreground dispatch off. It is read only in onResume,
	 * so it must be set before the activity resumes.
	 */
	public boolean foregroundAllowed = true;
	
	public abstract void processIntent(Intent intent, String action);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		if (!getPackageManager().hasSystemFeature("android.hardware.nfc"))
			Log.d(TAG, "NFC feature not found");
		else
		{
			Log.d(TAG, "NFC feature found");

			nfcAdapter = NfcAdapter.getDefaultAdapter(this);

			// SINGLE_TOP sends each tag to the running instance through onNewIntent instead of
			// starting a new one. The intent must be mutable so the system can add the tag extras
			// to it.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

			IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			techFilters = new IntentFilter[] { ndefFilter, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
			
			if (nfcAdapter != null && nfcAdapter.isEnabled())
				Log.d(TAG, "NFC is enabled");
			else
				Log.d(TAG, "NFC is disabled");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (nfcAdapter != null)
		{
			if (foregroundEnabled)
			{
				Log.d(TAG, "Disable nfc forground mode");
				nfcAdapter.disableForegroundDispatch(this);
				foregroundEnabled = false;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (nfcAdapter != null)
		{
			// nfcEnabled then records the adapter state seen on this resume.
			if (nfcAdapter.isEnabled() && foregroundAllowed && !foregroundEnabled)
			{
				Log.d(TAG, "Enable nfc forground mode");
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters, null);
				foregroundEnabled = true;
			}
			
			boolean nfcState = nfcAdapter.isEnabled();
			
			if (nfcEnabled != nfcState)
			{
				nfcEnabled = nfcState;
			}
		}			

		// The intent that started the activity, or the one set by onNewIntent, is handled only
		// once. Intents whose action is not one of the three NFC discovery actions are logged and
		// skipped.
		if (!intentHandled)
		{
			intentHandled = true;

			Intent intent = getIntent();
			String action = null;

			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
			{
				Log.d(TAG, "Process NDEF discovered action");
				action = NfcAdapter.ACTION_NDEF_DISCOVERED;
			}
			else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
			{
				Log.d(TAG, "Process TAG discovered action");
				action = NfcAdapter.ACTION_TAG_DISCOVERED;
			}
			else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
			{
				Log.d(TAG, "Process TECH discovered action");
				action = NfcAdapter.ACTION_TECH_DISCOVERED;
			}
			else
			{
				Log.d(TAG, "Ignore action " + intent.getAction());
				return;
			}

			processIntent(intent, action);
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Log.d(TAG, "onNewIntent");

		// Only records the intent here. onResume follows onNewIntent and does the dispatch.
		intentHandled = false;
		setIntent(intent);
	}
}
