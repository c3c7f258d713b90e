/*
 * StateLostError subtype; all of its reporting comes from the parent's constructor.
 */
package com.prirenia.doctorassistant.errors;

public class NoViableActivityFromBackgroundError extends StateLostError {

  public NoViableActivityFromBackgroundError(String s) {
    super(s);
  }
}
