/*
 * Holds one patient row for an online search list, built from a JSON node, a local Patient or raw
 * values; the title joins last and first name, and the subtitle passes through unchanged.
 */
package com.prirenia.doctorassistant.model;

import com.fasterxml.jackson.databind.JsonNode;

public class PatientOnlineSearchResult {

    private long id;
    private String firstName;
    private String lastName;
    private String listSubtitle;

    public PatientOnlineSearchResult(long id, String firstName, String lastName, String listSubtitle) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.listSubtitle = listSubtitle;
    }

    /**
     * Absent keys yield a missing node, so id becomes 0 and each text field becomes an empty
     * string rather than null.
     */
    public PatientOnlineSearchResult(JsonNode jsonNode){
        this.id = jsonNode.path("id").asLong();
        this.firstName = jsonNode.path("first_name").asText();
        this.lastName = jsonNode.path("last_name").asText();
        this.listSubtitle = jsonNode.path("list_subtitle").asText();
    }

    public PatientOnlineSearchResult(Patient patient) {
        this.id = patient.getPatientID();
        this.firstName = patient.getFirstName();
        this.lastName = patient.getLastName();
        this.listSubtitle = patient.getListSubtitle();
    }

    public long getId() {
        return this.id;
    }

    public String getListTitle(){
        // With lastName B and firstName A this gives "B, A"; a null name prints as "null".
        String suffix = this.lastName + ", " + this.firstName;
        return suffix;
    }

    public String getListSubtitle(){
        return this.listSubtitle;
    }


}
