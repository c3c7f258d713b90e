/*
 * No-argument callback signalling that a case edit has finished.
 */
package com.prirenia.doctorassistant.interfaces;

public interface CaseEditListener {
	public void caseEditDone();
}
