/*
 * Alert dialog with one text field, set up by constructor flags for number, autocorrect,
 * single-line, maximum-length and password input. The flags are applied in order, and later
 * setInputType calls replace earlier input types: number replaces the earlier flags, and password
 * replaces everything. show() fills in the initial text and, after 200 ms, focuses the field,
 * opens the keyboard and sets ready. Only after that does the optional ValueListener get edits. OK
 * and the keyboard's Done action both send the field to the TextInputListener; Done also closes
 * the dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.helper.LimitedEditText;
import de.infonova.ifas.R;

import ui.callbacks.ValueListener;
import app.util.AppUtils;
import app.util.BackspaceTrackingWatcher;

public class TextInputDialog extends AlertDialog implements DialogInterface.OnClickListener, TextView.OnEditorActionListener
{
	public final String title;
	public String initialText;
	public final TextInputListener listener;
	public boolean password, ready;
	public final LimitedEditText editText;
	
	public TextInputDialog(Context context, TextInputListener listener, String title, String initialText,
			boolean number, boolean autoCorrect, boolean singleLine, int maxLength, boolean password)
	{
		// Same as the full constructor, but with no ValueListener.
		this(context, listener, null, title, initialText, number, autoCorrect, singleLine, maxLength, password);
	}
	
	public TextInputDialog(Context context, TextInputListener listener, ValueListener valueListener, String title, String initialText,
			boolean number, boolean autoCorrect, boolean singleLine, int maxLength)
	{
		// Same as the full constructor, with password off.
		this(context, listener, valueListener, title, initialText, number, autoCorrect, singleLine, maxLength, false);
	}
	
	public TextInputDialog(Context context, TextInputListener listener, ValueListener valueListener, String title, String initialText,
			boolean number, boolean autoCorrect, boolean singleLine, int maxLength, boolean password)
	{
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View wrapper = inflater.inflate(R.layout.edit_text_dialog, null);
		
		this.listener = listener;
		this.title = title;
		this.initialText = initialText;
		this.password = password;
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener)null);
		
		setTitle(this.title);
		
		editText = wrapper.findViewById(R.id.edit1);
		
		// Zero or less means no length limit. Suggestions are turned off whenever a limit is set.
		if (maxLength > 0)
		{
			editText.setMaxTextSize(maxLength);
			editText.setInputType(editText.getInputType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		if (singleLine)
		{
			editText.setMaxLines(1);
			editText.setSingleLine();
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			editText.setOnEditorActionListener(this);
		}
		
		if (autoCorrect)
			editText.setRawInputType(InputType.TYPE_CLASS_TEXT | editText.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		
		// Accepts any text in the field, but OK is only enabled while the field is empty or holds
		// a localized number.
		if (number)
		{
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.addTextChangedListener(new BackspaceTrackingWatcher()
			{
				@Override
				public void afterTextChanged(Editable txt)
				{
					getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(txt.toString().equals("") ||
							AppUtils.isLocalizedNumber(txt.toString()));
				}
			});
		}
		
		// Guarded by ready, so the initial text appended in show() is never reported. The third
		// argument is lastDeletedChar, or -1 when it is null. The second is that character as a
		// string only when not deleting, and an empty string otherwise.
		if (valueListener != null)
		{
			editText.addTextChangedListener(new BackspaceTrackingWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if (ready)
					{
						// pass the last typed character, or an empty string when it was removed
						String typed = "";
						
						if (lastDeletedChar != null)
						{
							if (!deleting)
								typed = lastDeletedChar.toString();
							valueListener.onValue(s.toString(), typed, lastDeletedChar.charValue());
						}
						else
							valueListener.onValue(s.toString(), typed, -1);
					}
				}
			});
		}

		// Comes last, so its input type wins over the number and autocorrect settings, though any
		// number watcher stays attached.
		if (password)
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		setView(wrapper);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (listener != null)
		{
			editText.clearFocus();
			// In password mode the text is null, so the listener must read the field it is given.
			listener.onTextEntered(editText, password ? null : editText.getText().toString());
		}
	}
	
	/**
	 * Widens the dialog to the full screen width and makes it resize when the keyboard appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void show()
	{
		super.show();
		
		if (initialText != null)
			editText.append(initialText);
		
		// The 200 ms delay comes after super.show(), before ready is set. Clearing focus first
		// makes requestFocus take effect even if the field already has focus.
		editText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				editText.clearFocus();
				editText.requestFocus();
				((InputMethodManager)DashfaceApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				ready = true;
			}
		}, 200);
	}
	
	public static interface TextInputListener
	{
		public void onTextEntered(EditText field, String text);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			if (listener != null)
			{
				editText.clearFocus();
				listener.onTextEntered(editText, password ? null : editText.getText().toString());
			}
			dismiss();
		}
		// Returns true for every action, so the field consumes all editor actions. Only Done
		// submits and closes the dialog.
		return true;
	}
}
