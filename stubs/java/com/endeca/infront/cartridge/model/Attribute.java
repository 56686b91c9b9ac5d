/* Stand-in for Endeca's com.endeca.infront.cartridge.model.Attribute: the values of one property of a record; its
   text is its values joined by commas. */
package com.endeca.infront.cartridge.model;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class Attribute extends ArrayList<Object> {
  public String toString() { return stream().map(String::valueOf).collect(Collectors.joining(",")); }
}
