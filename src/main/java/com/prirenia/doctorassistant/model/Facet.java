/*
 * Holds one facet record as four strings that are filled one by one through the setters after the
 * no-argument constructor; the class does not check or derive any value.
 */
package com.prirenia.doctorassistant.model;

/**
 * A case facet (a category cases are grouped by) as stored in the facet table.
 */
public class Facet {

    private String id;
    private String title;
    private String parentId;
    private String parentName;

    /**
     * Every field starts as null, and no setter checks its argument, so null or empty values are
     * kept as given.
     */
    public Facet() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
