/*
 * Copies the query-history entry at the tapped item's index into the SQL text field, then closes
 * the dialog. The dialog's items must be in the same order as queryHistory.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import de.bralevel.dashface.SQLiteLogActivity;
import de.infonova.ifas.R;

public class HistoryPickListener implements DialogInterface.OnClickListener
{
	public final SQLiteLogActivity activity;
	
	public HistoryPickListener(SQLiteLogActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		((EditText)activity.findViewById(R.id.txtsql)).setText(SQLiteLogActivity.queryHistory.get(which));
		dialog.dismiss();
	}
}
