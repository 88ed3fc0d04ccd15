/*
 * Dialog with a seek bar for picking a stroke width. OK passes the bar's position to the listener
 * as a float, and Cancel just closes the dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import de.infonova.ifas.R;

public class StrokeWidthDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public final StrokeWidthListener listener;
	public final SeekBar seekBar;
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// Progress is an int, so the listener always gets a whole number.
			float width = seekBar.getProgress();
			listener.onStrokeWidthSet(width);
		}
	}
	
	public StrokeWidthDialog(Context context, String title, float current, StrokeWidthListener listener)
	{
		super(context);
		
		this.listener = listener;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		View intron = inflater.inflate(R.layout.edit_stroke_dialog, null);
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener)null);
		
		setTitle(title);
		
		seekBar = (SeekBar)intron.findViewById(R.id.seekBar1);
		// The cast cuts off the fraction, so 3.7 shows as 3.
		seekBar.setProgress((int)current);
		
		setView(intron);
	}
	
	public static interface StrokeWidthListener
	{
		void onStrokeWidthSet(float width);
	}
}
