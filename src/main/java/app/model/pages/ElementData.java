/*
 * Jackson-mapped node of a page layout tree. Each node carries a view reference and a list of
 * nested nodes of the same type, and null fields are left out when it is serialized.
 */
package app.model.pages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonPropertyOrder({"Width", "Height", "OrientationVertical", "ViewRef", "SubSections"})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ElementData {

    @JsonProperty("SubSections")
    public List<ElementData> subSections;

    @JsonProperty("ViewRef")
    public String viewRef;

    public ElementData() {
        // Starts as an empty list so children can be added without a null check; NON_NULL omits
        // only nulls, so an empty list is still written as "SubSections": [].
        this.subSections = new ArrayList<>();
        new HashMap<>();
    }
}
