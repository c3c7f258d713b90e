/*
 * StateLostError subtype; its parent's constructor records whether the auth token is set.
 */
package com.prirenia.doctorassistant.errors;

public class HomeActivityNullError extends StateLostError {

  public HomeActivityNullError(String s) {
    super(s);
  }
}
