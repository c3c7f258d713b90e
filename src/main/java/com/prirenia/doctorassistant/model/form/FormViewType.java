/*
 * Two ways to lay out a form: in a view pager or on a single page.
 */
package com.prirenia.doctorassistant.model.form;

public enum FormViewType {
    VIEW_PAGER, SINGLE_PAGE
}
