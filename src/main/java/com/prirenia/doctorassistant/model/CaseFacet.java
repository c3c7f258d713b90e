/*
 * Pairs a case ID with two lists, one of facet keys and one of facet values, and prints all three
 * in toString.
 */
package com.prirenia.doctorassistant.model;

import java.util.ArrayList;

public class CaseFacet {

	private ArrayList<String> facetKeys;
	private ArrayList<String> facetValues;
	private long caseID;

	public CaseFacet() {

	}

	/**
	 * Stores the caller's lists as given, not copies, so later changes to them show here; the
	 * no-argument constructor leaves both lists null.
	 */
	public CaseFacet(long caseID, ArrayList<String> fKeys,
			ArrayList<String> fVals) {

		this.caseID = caseID;
		this.facetKeys = fKeys;
		this.facetValues = fVals;
	}
	
	
	// getters

	public ArrayList<String> getFacetKeys() {
		return facetKeys;
	}

	public ArrayList<String> getFacetValues() {
		return facetValues;
	}

	
	//setters
	
	public void setFacetKeys(ArrayList<String> facetKeys) {
		this.facetKeys = facetKeys;
	}

	public void setFacetValues(ArrayList<String> facetValues) {
		this.facetValues = facetValues;
	}
	
	public long getCaseID() {
		return caseID;
	}

	public void setCaseID(long caseID) {
		this.caseID = caseID;
	}

	@Override
	public String toString() {
		return "CaseFacet [facetKeys=" + facetKeys + ", facetValues="
				+ facetValues + ", caseID=" + caseID + "]";
	}
	
	
}
