/*
 * Jackson-mapped middle level of the layout tree: a "Sections" array of ElementData nodes, with
 * null fields omitted when written.
 */
package app.model.pages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonPropertyOrder("Sections")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SectionData {

    @JsonProperty("Sections")
    public List<ElementData> elements;

    public SectionData() {
        // Initialized empty so elements can be appended directly; an empty list is still written
        // because only nulls are skipped.
        this.elements = new ArrayList<>();
        new HashMap<>();
    }
}
