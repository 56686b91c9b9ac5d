/* Stand-in for Endeca's com.endeca.infront.cartridge.model.Record: one search result with its attributes by
   property name. */
package com.endeca.infront.cartridge.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {
  private final Map<String, Attribute> mAttributes = new LinkedHashMap<>();

  public Map<String, Attribute> getAttributes() { return mAttributes; }
  public String toString() { return "Record" + mAttributes; }
}
