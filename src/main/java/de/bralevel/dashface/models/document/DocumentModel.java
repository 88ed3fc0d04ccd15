/*
 * Top-level model of a document: it parses the document from XML text stored on a data object and
 * can write it back as an XML string. getDocument looks in the object's template for a field of
 * type DOCUMENT, reads the object's value under that field's name and parses it with Simple XML;
 * toXmlString does the reverse. Setting strict=false on the root lets reading skip elements the
 * model does not map.
 */
package de.bralevel.dashface.models.document;

import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;

import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name="Document", strict=false)
@Order(elements={
	"Layout", "Title", "Pages"
})
public class DocumentModel {
	// Layout and Pages have no required=false, so a document missing either one fails to parse and
	// getDocument returns null.
	@Element(name="Layout")
	public LayoutType mLayout;

	@Element(name="Title", required=false)
	public String mTitle;

	@ElementList(name="Pages")
	public ArrayList<DocumentPageModel> mPages;

	public enum LayoutType {
		GRID
	}

	public DocumentModel ()
	{

	}

	// Returns null when the template has no DOCUMENT field or the XML cannot be parsed. If several
	// fields qualify, the first one in the iteration order of the template's field map wins.
	public static DocumentModel getDocument(MetaObject2 object)
	{
		DataRepository store = DashfaceApplication.instance.getDataStore();

		store.loadTemplates();

		// find the template field that holds the document
		MetaField imageField = null;

		ArrayList<MetaField> textTemplateHeaderColumns = new ArrayList<>(store.templates.get(object.metaObjectId).fields.values());

		for(MetaField headerField : textTemplateHeaderColumns) {
			if(headerField.fieldType == MetaField.FieldType.DOCUMENT) {
				imageField = headerField;
				break;
			}
		}

		if(imageField == null)
			return null;

		// retrieve the document XML
		String objectDocument = object.dataFields.get(imageField.name);

		Serializer serializer = new Persister();
		try
		{
			return serializer.read(DocumentModel.class, objectDocument);
		}
		catch (Exception e)
		{
			if(e.getMessage() != null && e.getMessage().length() > 0)
				Log.v("dashface", e.getMessage());
			if(e.toString().length() > 0)
				Log.v("dashface", e.toString());
		}
		return null;
	}

	public ArrayList<DocumentPageModel> getPages()
	{
		return mPages;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setPages (ArrayList<DocumentPageModel> pages)
	{
		this.mPages = pages;
	}

	// Returns null, after printing the stack trace, when serialization throws.
	public String toXmlString()
	{
		Serializer serializer = new Persister();
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			serializer.write(this, os);
			return new String(os.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
