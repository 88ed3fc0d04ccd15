/*
 * A text or numeric search criterion made of a label, an input field and an optional barcode
 * button. Each text change makes searchController refresh its button states, and the caller's
 * editor-action listener handles the search key. The field hides the soft keyboard when it loses
 * focus. The barcode button registers this view as the scan handler on the current
 * RootViewActivity and starts a ZXing scan. onScanResult writes the scanned contents into the
 * field and marks barcodeSearch.
 */
package app.search.criteria;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.aggregation.SearchMetaFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import ui.callbacks.ScanResultListener;

public class TextCriteriaView extends SearchCriteriaView implements ScanResultListener {

	/**
	 * Becomes true after a scan; only setBarcodeSearch sets it back.
	 */
	public boolean barcodeSearch = false;
	
	public final TextView titleView;
	public final EditText inputField;
	public final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				InputMethodManager imm = (InputMethodManager) DashfaceApplication.instance.getSystemService(
						DashfaceApplication.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	};
	
	public TextCriteriaView(Context context, SearchCriteria c, TextView.OnEditorActionListener listener, SearchMetaFragment controller2, boolean numeric) {
		searchCriteria = c;
		// Set before the text watcher and the config lookup below, both of which read it.
		searchController = controller2;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.search_criteria_string_view, this, true);
		titleView = (TextView)view.findViewById(android.R.id.text1);
		inputField = (EditText)view.findViewById(android.R.id.edit);
		titleView.setText(searchCriteria.label);
		if (numeric) {
			System.out.print(searchCriteria.label + ": Numeric");
			// Numeric criteria accept digits plus a decimal point.
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			inputField.setRawInputType(3);
		}
		inputField.setOnFocusChangeListener(focusListener);
		inputField.setOnEditorActionListener(listener);
		inputField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The current activity must be a RootViewActivity, or this cast fails when the view is
		// built.
		inputField.setImeActionLabel(((RootViewActivity)DashfaceApplication.instance.currentActivity).getText(R.string.search), EditorInfo.IME_ACTION_SEARCH);
		inputField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				searchController.updateButtonStates(TextCriteriaView.this);
			}
		});
		ImageButton barcodeButton = (ImageButton)view.findViewById(R.id.buttonBarcode);
		// With barcode search off in the controller's config, the button is hidden and gets no
		// listener.
		if (searchController.config.enableBarcodeSearch) {
			barcodeButton.setOnClickListener(barcodeClickListener);
		} else {
			barcodeButton.setVisibility(View.GONE);
		}
		
	}
	
	public final OnClickListener barcodeClickListener = new OnClickListener() {
		public void onClick(View v) {
			((RootViewActivity)DashfaceApplication.instance.currentActivity).barcodeResultHandler = TextCriteriaView.this;
			IntentIntegrator integrator = new IntentIntegrator(((RootViewActivity)DashfaceApplication.instance.currentActivity));
			  integrator.initiateScan();
		}	
	};
	
	@Override
	public void onScanResult(IntentResult scanresult) {
		barcodeSearch = true;
		// setText fires the text watcher, so a scan also refreshes the controller's button states.
		inputField.setText(scanresult.getContents());
	}

	public String getTitle() {
		return null;
	}

	@Override
	public void setSearchValue(Object value) {
		// Values that are neither Integer nor String clear the field.
		String resultValue = "";
		if (value instanceof Integer) {
			resultValue = String.valueOf(value);
		} else if (value instanceof String) {
			resultValue = (String)value;
		}
		inputField.setText(resultValue);
	}

	@Override
	public String getSearchValue() {
		return inputField.getText().toString();
	}
	
	public void setBarcodeSearch(boolean bc) {
		this.barcodeSearch = bc;
	}
}
