/* Stand-in for Endeca's com.endeca.infront.assembler.ContentItem: a piece of assembled content - a map of its
   properties (nested content items, lists of them, records, values) with its type under "@type". */
package com.endeca.infront.assembler;

import java.util.LinkedHashMap;

public class ContentItem extends LinkedHashMap<String, Object> {
  public static final String TYPE = "@type";

  public ContentItem(String pType) { put(TYPE, pType); }
  public String getType() { return (String) get(TYPE); }
}
