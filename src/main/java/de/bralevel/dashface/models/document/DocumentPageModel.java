/*
 * One page of the document: a numbered list of sections, plus a grid view over them. getGridYCount
 * must run before getSortedGridYRows, because it sets mHasSectionOrder and fills mY_Values, and
 * the row lookup reads both.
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

@Root(name = "Page")
@Order(elements = {
	"Number", "Sections"
})
public class DocumentPageModel {
	@Element(name="Number", type=Integer.class)
	public int mNumber;

	@ElementList(name="Sections")
	public ArrayList<DocumentSectionModel> mSections;

	public List<Integer> mY_Values;
	public boolean mHasSectionOrder;

	public int getNumber ()
	{
		return mNumber;
	}

	public ArrayList<DocumentSectionModel> getSections ()
	{
		return mSections;
	}

	// If every section sits at GridX 0 and GridY 0, each section is its own row and the count
	// equals the section count. Otherwise the count is the number of distinct GridY values.
	// Example: sections at Y 2, 0, 2 give mY_Values [0, 2] and a count of 2. mHasSectionOrder is
	// never reset here, so once true it stays true.
	public int getGridYCount()
	{
		for(DocumentSectionModel section : mSections){
			if(section.getGridY() != 0 || section.getGridX() != 0){
				mHasSectionOrder = true;
				break;
			}
		}

		ArrayList list;

		if(!mHasSectionOrder) {
			list = this.mSections;
		} else {
			list =  new ArrayList<Integer>();
			for(DocumentSectionModel section : mSections){
				if(!list.contains(section.getGridY()))
					list.add(section.getGridY());
			}
			Collections.sort(list);
			mY_Values = list;
		}

		return list.size();
	}

	// Without grid order, row y is just the y-th section. With grid order, row y holds every
	// section whose GridY equals mY_Values[y], sorted by ascending GridX; with the example above,
	// y = 1 returns both Y 2 sections.
	public List<DocumentSectionModel> getSortedGridYRows(int y)
	{
		ArrayList<DocumentSectionModel> sections = new ArrayList<>();

		if(!mHasSectionOrder){
			sections.add(mSections.get(y));
			return sections;
		}

		for(DocumentSectionModel section : mSections){
			if(section.getGridY() == mY_Values.get(y)){
				sections.add(section);
			}
		}

		Collections.sort(sections, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				DocumentSectionModel section1 = (DocumentSectionModel) lhs;
				DocumentSectionModel section2 = (DocumentSectionModel) rhs;

				if(section1.getGridX() < section2.getGridX())
					return  -1;

				if(section1.getGridX() > section2.getGridX())
					return  1;

				return  0;
			}
		});

		return sections;
	}


	public void setNumber (int number)
	{
		this.mNumber = number;
	}

	public void setSections (ArrayList<DocumentSectionModel> sections)
	{
		this.mSections = sections;
	}
}
