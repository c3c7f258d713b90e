package com.prirenia.doctorassistant.model;

/**
 * One possible value of a facet, as stored in the facet_values table, with the names of the facet
 * it belongs to (parent) and of that facet's parent (grand parent).
 */
public class FacetValue {

    private String name;
    private String parentId;
    private String parentName;
    private String grandParentName;
    private String parentTitle;

    public FacetValue() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getGrandParentName() {
        return grandParentName;
    }

    public void setGrandParentName(String grandParentName) {
        this.grandParentName = grandParentName;
    }

    public String getParentTitle() {
        return parentTitle;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }
}
