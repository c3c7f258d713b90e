/*
 * Request body for a check-in sync, serialized by Gson under the snake_case names given in
 * @SerializedName. Callers fill checkins and cases through the setters, while batch_size is fixed.
 */
package com.prirenia.doctorassistant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class SyncCheckinsRequest {

    /**
     * Final and always 1000 with no setter, so every request asks for the same batch size.
     */
    @SerializedName("batch_size")
    @Expose
    private final int batchSize = 1000;

    /**
     * Gson writes map keys as JSON object names, so each Long key appears as a string, e.g. {"12":
     * 34}.
     */
    @SerializedName("checkins")
    @Expose
    private Map<Long, Long> checkins;

    @SerializedName("cases")
    @Expose
    private ArrayList<Long> cases;


    /**
     * @return The checkins
     */
    public Map<Long, Long> getCheckins() {
        return checkins;
    }

    /**
     * @param checkins The checkins
     */
    public void setCheckins(Map<Long, Long> checkins) {
        this.checkins = checkins;
    }

    /**
     * @return The cases
     */
    public ArrayList<Long> getCases() {
        return cases;
    }

    /**
     * @param cases The cases
     */
    public void setCases(ArrayList<Long> cases) {
        this.cases = cases;
    }

}
