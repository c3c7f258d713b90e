package com.prirenia.doctorassistant.activities;

import android.support.v4.app.Fragment;

import com.prirenia.doctorassistant.utils.Utils;

// This class can be extended by all other fragment classes in the application

public class BaseFragment extends Fragment {

  private boolean isBroken = false;

  public boolean isBroken() {
    return isBroken;
  }

  /**
   * Marking one fragment broken also clears the global current user, which every screen reads.
   */
  public void setBroken() {
    isBroken = true;
    Utils.currentUser = null;
  }
}
