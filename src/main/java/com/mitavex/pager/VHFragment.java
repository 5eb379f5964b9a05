package com.mitavex.pager;

import android.support.v4.app.Fragment;

/**
 * Base for pager pages. title is used as the page title, and the swipe hooks do nothing unless a
 * subclass overrides them.
 */
public class VHFragment extends Fragment {

  public String title = "";

  public void swipeRight() {

  }

  /*
   * Swip Left action
   */
  public void swipeLeft() {

  }

  /*
   * Swip Down action
   */
  public void swipeDown() {

  }

  /*
   * Swip up action
   */
  public void swipeUp() {

  }
}
