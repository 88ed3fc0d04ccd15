/*
 * Reads the selected printer type once, at construction, from the app's default shared
 * preferences.
 */
package app.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ui.PreferenceStore;

public class PrinterSettings extends PreferenceStore
{
	public enum PrinterType
	{
		SYSTEM,
		STARMICRONICS;
	}
	
	public PrinterType printerType;
	
	public PrinterSettings(Context context)
	{
		super(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// A missing PRINTER_SETTING value gives SYSTEM; a stored string that names no constant
		// makes valueOf throw.
		printerType = PrinterType.valueOf(prefs.getString("PRINTER_SETTING", "SYSTEM"));
	}
}
