/*
 * Maps one form field of the document XML onto Java fields through Simple XML annotations and
 * exposes them with plain getters and setters. On write, the child elements come out in the @Order
 * sequence. On read, only Type is mandatory: a missing optional boolean or grid coordinate keeps
 * the Java default of false or 0, and a missing list stays null until its getter is called.
 * Instances sit inside section models and are parsed or written as part of the whole document.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Field")
@Order(elements = {
	"FieldId", "Name", "Label", "Type", "GridX", "GridY", "Enabled", "Visible", "Required", "Image", "Keys", "Options", "SelectedValues"
})
public class DocumentFieldModel {
	// Read from the Type element text by constant name, so the XML must match these spellings
	// exactly, including case.
	public enum FieldType {
		Text, TextRegion, ComboBox, Checkbox_Single, Checkbox_Multi, Date, Time, Signature, Image
	}

	@Element(name="FieldId", required=false)
	public String mFieldId;

	@Element(name="Name", required=false)
	public String mName;

	// When the element is absent this stays false, so a field without Enabled reads as disabled;
	// Visible and Required behave the same way.
	@Element(name="Enabled", required=false, type=Boolean.class)
	public boolean mEnabled;

	@Element(name="Label", required=false)
	public String mLabel;

	// Marked required, so a Field without a Type element makes the whole document fail to parse.
	@Element(name="Type", required=true)
	public FieldType mFieldType;

	@Element(name="GridX", required=false, type=Integer.class)
	public int mGridX;

	@Element(name="GridY", required=false, type=Integer.class)
	public int mGridY;

	@Element(name="Visible", required=false, type=Boolean.class)
	public boolean mVisible;

	@Element(name="Required", required=false, type=Boolean.class)
	public boolean mRequired;

	@Element(name="Image", required=false, type=String.class)
	public String mImage;

	// Stays null when the Keys element is absent; getKeys returns a non-null list instead.
	@ElementList(name="Keys", required=false)
	public ArrayList<String> mKeys;

	@ElementList(name="Options", required=false)
	public ArrayList<String> mOptions;

	@ElementList(name="SelectedValues", required=false)
	public ArrayList<String> mSelectedValues;

	public String getFieldId ()
	{
		return mFieldId;
	}

	public FieldType getFieldType ()
	{
		return mFieldType;
	}

	public int getGridX ()
	{
		return mGridX;
	}

	public int getGridY ()
	{
		return mGridY;
	}

	public String getImage ()
	{
		return mImage;
	}

	// Replaces a null list with a new empty one and stores it, so items added to the returned list
	// stay on this model and are written by the next serialization; getOptions and
	// getSelectedValues work the same way.
	public ArrayList<String> getKeys ()
	{
		if(mKeys == null)
			mKeys = new ArrayList<>();
		return mKeys;
	}

	public String getLabel ()
	{
		return mLabel;
	}

	public String getName ()
	{
		return mName;
	}

	public ArrayList<String> getOptions()
	{
		if(mOptions == null)
			mOptions = new ArrayList<>();
		return mOptions;
	}

	public ArrayList<String> getSelectedValues ()
	{
		if(mSelectedValues == null)
			mSelectedValues = new ArrayList<>();
		return mSelectedValues;
	}

	public boolean isEnabled ()
	{
		return mEnabled;
	}

	public boolean isRequired ()
	{
		return mRequired;
	}

	public boolean isVisible ()
	{
		return mVisible;
	}

	public void setEnabled (boolean enabled)
	{
		this.mEnabled = enabled;
	}

	public void setFieldId (String fieldId)
	{
		this.mFieldId = fieldId;
	}

	public void setFieldType (FieldType fieldType)
	{
		this.mFieldType = fieldType;
	}

	public void setGridX (int gridX)
	{
		this.mGridX = gridX;
	}

	public void setGridY (int gridY)
	{
		this.mGridY = gridY;
	}

	public void setImage (String image)
	{
		this.mImage = image;
	}

	public void setKeys (ArrayList<String> keys)
	{
		this.mKeys = keys;
	}

	public void setLabel (String label)
	{
		this.mLabel = label;
	}

	public void setName (String name)
	{
		this.mName = name;
	}

	public void setOptions (ArrayList<String> options)
	{
		this.mOptions = options;
	}

	public void setRequired (boolean required)
	{
		this.mRequired = required;
	}

	public void setSelectedValues (ArrayList<String> selectedValues)
	{
		this.mSelectedValues = selectedValues;
	}

	public void setVisible (boolean visible)
	{
		this.mVisible = visible;
	}
}
