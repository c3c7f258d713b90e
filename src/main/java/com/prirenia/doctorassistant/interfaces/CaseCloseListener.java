/*
 * Callback told that a case was closed, receiving that case's ID string.
 */
package com.prirenia.doctorassistant.interfaces;

public interface CaseCloseListener {
	public void caseCloseDone(String caseID);
}
