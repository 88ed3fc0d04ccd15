/*
 * Sets the activity's database mode from the tapped item, refreshes the statement label and closes
 * the dialog. which indexes DbMode.values(), so the items must be listed in the enum's declaration
 * order.
 */
package app.ui;

import android.content.DialogInterface;

import de.bralevel.dashface.SQLiteLogActivity;

public class SelectModeListener implements DialogInterface.OnClickListener
{
	public final SQLiteLogActivity activity;
	
	public SelectModeListener(SQLiteLogActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.dbMode = SQLiteLogActivity.DbMode.values()[which];
		activity.updateStatementLabel();
		dialog.dismiss();
	}
}
