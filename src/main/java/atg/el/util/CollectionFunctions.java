package atg.el.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * A class that defines several functions that implement selected 
 * java.util.Collection instance methods
 */

public class CollectionFunctions {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/el/util/CollectionFunctions.java#3 $$Change: 1174351 $";




  /**
   * Creates a new instance of CollectionFunctions
   */
  public CollectionFunctions() {
  }

  /**
   * Ensures that this collection contains the specified element.
   * @param collection the collection the function will be invoked on
   * @param element element whose presence in this collection is to be ensured
   * @return true if this collection changed as a result of the call
   */
  public static boolean add(Collection collection, Object element) {
    // Each function passes straight through to the matching Collection method. A null collection
    // throws NullPointerException, and an unmodifiable collection throws its own exception
    // unchanged.
    return collection.add(element);
  }

  /**
   * Adds all of the elements of <tt>otherCollection</tt> to <tt>collection</tt>
   * @param collection the collection the function will be invoked on
   * @param otherCollection the Collection of  elements to be added to this collection
   * @return true if this collection changed as a result of the call
   */
  public static boolean addAll(Collection collection, Collection otherCollection) {
    // The result only says whether the collection changed. For a Set, adding elements it already
    // holds returns false.
    return collection.addAll(otherCollection);
  }

  /**
   * Removes all of the elements from this collection
   * @param collection the collection the function will be invoked on
   */
  public static void clear(Collection collection) {
    // The argument is emptied in place, so every holder of the same reference sees the change.
    collection.clear();
  }

  /**
   * Returns true if the collection contains the specified element.
   * @param collection the collection the function will be invoked on
   * @param element element whose presence in this collection is to be tested
   * @return true if the collection contains the specified element, false otherwise
   */
  public static boolean contains(Collection collection, Object element) {
    return collection.contains(element);
  }

  /**
   * Returns true if this collection contains all of the elements in the specified collection.
   * @param collection the collection the function will be invoked on
   * @param otherCollection Collection to be checked for containment in this collection
   * @return true if this collection contains all of the elements in the specified collection
   */
  public static boolean containsAll(Collection collection, Collection otherCollection) {
    return collection.containsAll(otherCollection);
  }

  /**
   * Returns true if this collection contains no elements.
   * @param collection the collection the function will be invoked on
   * @return true if this collection contains no elements
   */
  public static boolean isEmpty(Collection collection) {
    return collection.isEmpty();
  }

  /**
   * Returns an Iterator over the elements contained in this collection.
   * @param collection the collection the function will be invoked on
   * @return An Iterator over the elements contained in this collection
   */
  public static Iterator iterator(Collection collection) {
    // The iterator is live. Changing the collection through the other functions here while
    // iterating can make standard collections throw ConcurrentModificationException.
    return collection.iterator();
  }

  /**
   * Removes a single instance of the specified element from this collection, if it is present.
   * @param collection the collection the function will be invoked on
   * @param element element to be removed from this collection, if present.
   * @return true if this collection changed as a result of the call
   */
  public static boolean remove(Collection collection, Object element) {
    // At most one instance is removed, matched by equals. For a List holding ["a","a"], one "a"
    // stays.
    return collection.remove(element);
  }

  /**
   * Remove all this collection's elements that are also contained in the specified collection.
   * @param collection the collection the function will be invoked on
   * @param otherCollection Collection that defines which elements will be removed
   * @return true if this collection changed as a result of the call
   */
  public static boolean removeAll(Collection collection, Collection otherCollection) {
    // Every instance of each matched element is removed, not just one.
    return collection.removeAll(otherCollection);
  }

  /**
   * Retains only the elements in this collection that are also contained in the specified collection.
   * @param collection the collection the function will be invoked on
   * @param otherCollection Collection that defines which elements will be retained
   * @return true if this collection changed as a result of the call
   */
  public static boolean retainAll(Collection collection, Collection otherCollection) {
    // An empty otherCollection leaves the collection empty.
    return collection.retainAll(otherCollection);
  }

  /**
   * Returns the number of elements in this collection.
   * @param collection the collection the function will be invoked on
   * @return The number of elements in this collection
   */
  public static int size(Collection collection) {
    // By the Collection contract, the size is capped at Integer.MAX_VALUE.
    return collection.size();
  }

}
