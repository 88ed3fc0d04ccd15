/*
 * Root of the page layout model: a Jackson-mapped object whose "Pages" array holds SectionData
 * entries, with null fields left out on output.
 */
package app.model.pages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonPropertyOrder("Pages")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PageData {

    @JsonProperty("Pages")
    public List<SectionData> sections;

    public PageData() {
        // An empty list rather than null means a page with no sections still serializes as
        // "Pages": [].
        this.sections = new ArrayList<>();
        new HashMap<>();
    }
}
