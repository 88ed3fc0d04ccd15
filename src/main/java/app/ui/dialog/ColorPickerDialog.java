/*
 * Alert dialog that holds a colour wheel with a shade slider and an opacity slider. The
 * constructor inflates the layout, links the sliders to the wheel, and sets the start colour and
 * alpha. Pressing OK saves the wheel and shade positions in static fields and passes the chosen
 * colour and alpha to the listener. Cancel only cancels the dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

import de.infonova.ifas.R;

/**
 * The chosen color and alpha are handed to the listener (ImageEditActivity.ColorListener).
 */
public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public final ColorPickListener listener;
	/**
	 * Shared by all instances, so the next dialog opens at the last accepted position. -1 means
	 * none has been saved yet. Only OK updates these.
	 */
	public static int savedColorPosition = -1, savedShadePosition = -1;
	public final LobsterPicker colorPicker;
	public final LobsterShadeSlider shadeSlider;
	public final LobsterOpacitySlider opacitySlider;
	
	public ColorPickerDialog(Context context, ColorPickListener listener, int color, int alpha)
	{
		super(context);
		
		this.listener = listener;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		View intron = inflater.inflate(R.layout.colorpicker, null);
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
		
		colorPicker = intron.findViewById(R.id.lobsterpicker);
		shadeSlider = intron.findViewById(R.id.shadeslider);
		
		opacitySlider = intron.findViewById(R.id.opacityslider);
		
		// The slider holds 255 minus alpha, and onClick reverses this. For example, alpha 200 is
		// stored as 55 and read back as 200.
		opacitySlider.setOpacity(255 - alpha);
		
		// attach both sliders to the picker once
		colorPicker.addDecorator(shadeSlider);
		colorPicker.addDecorator(opacitySlider);
		
		colorPicker.setColorHistoryEnabled(true);
		colorPicker.setHistory(color);
		
		if (savedColorPosition > -1)
			colorPicker.setColorPosition(savedColorPosition);
		
		if (savedShadePosition > -1)
			shadeSlider.setShadePosition(savedShadePosition);
		
		setView(intron);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// cancel() rather than a plain dismiss, so any cancel listener set on the dialog also
		// runs.
		if (which == DialogInterface.BUTTON_NEGATIVE)
			cancel();
		else if (which == DialogInterface.BUTTON_POSITIVE && listener != null)
		{
			// Saved before the listener is called, so the positions stay saved even if the
			// listener throws.
			savedColorPosition = colorPicker.getColorPosition();
			savedShadePosition = shadeSlider.getShadePosition();
			int color = colorPicker.getColor();
			int alpha = 255 - opacitySlider.getOpacity();
			listener.onColorPicked(color, alpha);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.settings_bg_color_dialog);
	}
	
	public static interface ColorPickListener
	{
		void onColorPicked(int color, int alpha);
	}
}
