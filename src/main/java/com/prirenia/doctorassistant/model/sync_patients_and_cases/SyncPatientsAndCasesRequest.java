/*
 * Request body that Gson writes as JSON under the keys batch_size, patients and cases. batchSize
 * starts at 200, and each map stays null until its setter is called.
 */
package com.prirenia.doctorassistant.model.sync_patients_and_cases;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SyncPatientsAndCasesRequest {
  /**
   * This field has a setter but no getter, so its value is read only when Gson serializes the
   * object.
   */
  @Expose
  @SerializedName("batch_size")
  private int batchSize = 200;

  @Expose
  @SerializedName("patients")
  private Map<Long, Long> patients;

  @Expose
  @SerializedName("cases")
  private Map<Long, Long> cases;

  public Map<Long, Long> getPatients() {
    return patients;
  }

  public void setPatients(Map<Long, Long> patients) {
    this.patients = patients;
  }

  public Map<Long, Long> getCases() {
    return cases;
  }

  public void setCases(Map<Long, Long> cases) {
    this.cases = cases;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }
}
