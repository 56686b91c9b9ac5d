package atg.commerce.csr.catalog;

import java.util.LinkedList;

/**
 * List with the most recently used element first and an optional size limit. Subclasses can refuse
 * elements in adding and observe evictions in removed.
 */
public class MRUList<E> {

  /* Used to identify the version of this class */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/MRUList.java#3 $$Change: 1174351 $";

  private LinkedList<E> mHistory = new LinkedList<E>();
  private int mMaxSize = Integer.MAX_VALUE;

  public MRUList() {
  }

  public int getMaxSize() {
    return mMaxSize;
  }

  public void setMaxSize(int pMaxSize) {
    mMaxSize = pMaxSize;
    // Lowering the limit evicts at once. Example: with five entries, setMaxSize(3) removes the two
    // oldest and calls removed for each.
    shrinkIfNeeded();
  }

  public LinkedList<E> getHistory() {
    return mHistory;
  }

  /**
   * Add pElement into the MRU List. If the element is already in the list, it will not be added,
   * but will be moved to the head of the list.
   * @param pElement the element to add
   */
  public void addFirst(E pElement) {
    int pos = find(pElement);
    if (pos == -1) {
      if (adding(pElement)) { // If the element can be added...
        getHistory().addFirst(pElement);
        // Example: maxSize 3 with [c, b, a]. addFirst(d) gives [d, c, b] and calls removed(a).
        shrinkIfNeeded();
      }
    } else {
      // Moving an entry keeps the size the same, so no shrink happens and neither adding nor
      // removed is called. The passed instance replaces the stored equal one.
      getHistory().remove(pos);
      getHistory().addFirst(pElement);
    }
  }

  /**
   * Always returns true, even when adding refuses the element.
   */
  public boolean add(E pElement) {
    addFirst(pElement);
    return true;
  }

  /**
   * Trims the size of the MRU list based on maxsize
   */
  protected void shrinkIfNeeded() {
    LinkedList<E> h = getHistory();
    while (h.size() > getMaxSize()) {
      removed(h.removeLast());
    }
  }

  /**
   * This call back method is invoked whenver an entry is removed from the list.
   * @param pElement the removed element
   */
  protected void removed(E pElement) {

  }

  /**
   * This is a callback method that is invoked whenever an entry is to be added into the list.
   * If this method returns false, then the object is NOT added into the list otherwise it is added
   * into the list.
   * @param pElement the element to be added
   * @return true if the element may be added
   */
  protected boolean adding(E pElement) {
    return true;
  }

  /**
   * Finds an element in the list.
   * @param pElement the element to look for
   * @return position of the element if found, -1 otherwise
   */
  public int find(E pElement) {
    int ii = 0;
    for (E e: getHistory()) {
      if (equals(pElement, e)) {
        return ii;
      }
      ++ii;
    }
    return -1;
  }

  /**
   * Same as add element, but it is provided for clarity
   * @param pElement the element to put on top
   */
  public void setTop(E pElement) {
    add(pElement);
  }


  /**
   * Getter for the element at the top of the list.
   * @return element or null if list is empty
   */
  public E getTop() {
    if (getHistory().size() != 0) {
      return getHistory().getFirst();
    }
    return null;
  }

  public boolean equals(Object pA, Object pB) {
    // null never matches here, so find(null) is -1 and each addFirst(null) inserts another null.
    return pA != null && pA.equals(pB);
  }

}
