/*
 * No-argument callback signalling that case creation has finished.
 */
package com.prirenia.doctorassistant.interfaces;

public interface CaseCreationListener {
	public void caseCreationDone();
}
