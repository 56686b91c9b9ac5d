/* Stand-in for the ATG platform's atg.repository.RepositoryItemDescriptor: an item type, its properties and its
   view. */
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

public interface RepositoryItemDescriptor {
  String getItemDescriptorName();
  String[] getPropertyNames();
  /** The descriptor of property pName (a RepositoryPropertyDescriptor), or null. */
  DynamicPropertyDescriptor getPropertyDescriptor(String pName);
  boolean hasProperty(String pName);
  Repository getRepository();
  RepositoryView getRepositoryView();
  /** True when pObject is an item of this descriptor or of one of its sub-types. */
  boolean isInstance(Object pObject);
}
