/*
 * One section of a page: an optional header, its own GridX/GridY position on the page, and a list
 * of fields laid out on the same kind of grid. As in the page model, getGridYCount must be called
 * before getSortedGridYRows, because it sets mHasFieldOrder and mY_Values.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "Section")
@Order(elements = {
	"Header", "GridX", "GridY", "Fields"
})
public class DocumentSectionModel {
	@Element(name="Header", required=false)
	public String mHeader;

	@Element(name="GridX", required=false, type=Integer.class)
	public int mGridX;

	@Element(name="GridY", required=false, type=Integer.class)
	public int mGridY;

	@ElementList(name="Fields")
	public ArrayList<DocumentFieldModel> mFields;

	public List<Integer> mY_Values;
	public boolean mHasFieldOrder;

	public ArrayList<DocumentFieldModel> getFields ()
	{
		return mFields;
	}

	public int getGridX ()
	{
		return mGridX;
	}

	public int getGridY ()
	{
		return mGridY;
	}

	// Counts rows. If all fields are at grid 0,0, each field is a row; otherwise there is one row
	// per distinct GridY, stored in ascending order in mY_Values. Example: fields at Y 1, 1, 3
	// give [1, 3] and a count of 2. mHasFieldOrder only ever goes from false to true.
	public int getGridYCount()
	{
		for(DocumentFieldModel field : mFields){
			if(field.getGridY() != 0 || field.getGridX() != 0){
				mHasFieldOrder = true;
				break;
			}
		}

		ArrayList list;

		if(!mHasFieldOrder) {
			list = this.mFields;
		} else {
			list = new ArrayList<Integer>();
			for(DocumentFieldModel field : mFields){
				if(!list.contains(field.getGridY()))
					list.add(field.getGridY());
			}
			Collections.sort(list);
			mY_Values = list;
		}

		return list.size();
	}

	public String getHeader ()
	{
		return mHeader;
	}

	// Returns just the y-th field when there is no grid order. Otherwise it returns every field on
	// the GridY at mY_Values[y], ordered by GridX; fields with equal GridX keep their list order,
	// since Collections.sort is stable.
	public List<DocumentFieldModel> getSortedGridYRows(int y)
	{
		ArrayList<DocumentFieldModel> fields = new ArrayList<>();

		if(!mHasFieldOrder){
			fields.add(mFields.get(y));
			return fields;
		}

		for(DocumentFieldModel field : mFields){
			if(field.getGridY() == mY_Values.get(y)){
				fields.add(field);
			}
		}

		Collections.sort(fields, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				DocumentFieldModel field1 = (DocumentFieldModel) lhs;
				DocumentFieldModel field2 = (DocumentFieldModel) rhs;

				if(field1.getGridX() < field2.getGridX())
					return  -1;

				if(field1.getGridX() > field2.getGridX())
					return  1;

				return  0;
			}
		});

		return fields;
	}

	public void setFields (ArrayList<DocumentFieldModel> fields)
	{
		this.mFields = fields;
	}

	public void setGridX (int gridX)
	{
		this.mGridX = gridX;
	}

	public void setGridY (int gridY)
	{
		this.mGridY = gridY;
	}

	public void setHeader (String header)
	{
		this.mHeader = header;
	}
}
