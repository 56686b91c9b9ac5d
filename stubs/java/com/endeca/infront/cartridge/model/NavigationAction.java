/* Stand-in for Endeca's com.endeca.infront.cartridge.model.NavigationAction: a link to other content - its content
   path and navigation state (the query string). */
package com.endeca.infront.cartridge.model;

public class NavigationAction {
  private final String mContentPath;
  private final String mNavigationState;

  public NavigationAction(String pContentPath, String pNavigationState) {
    mContentPath = pContentPath;
    mNavigationState = pNavigationState;
  }
  public String getContentPath() { return mContentPath; }
  public String getNavigationState() { return mNavigationState; }
}
