package atg.commerce.csr.order;

import atg.web.PageFragment;

/**
 * Holds, for one payment group type, the page fragments used to edit and display its refund and
 * appeasement methods, plus a title key for each edit fragment. Every property is null until it is
 * set, and no setter checks its value.
 */
public class PaymentGroupTypeConfiguration extends CommerceTypeConfiguration {

  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/PaymentGroupTypeConfiguration.java#4 $$Change: 1179550 $";

  //-------------------------------------
  // property: editRefundMethodPageFragment
  protected PageFragment mEditRefundMethodPageFragment;

  /**
   * @return Returns the editRefundMethodPageFragment.
   */
  public PageFragment getEditRefundMethodPageFragment() {
    return mEditRefundMethodPageFragment;
  }

  /**
   * @param pEditRefundMethodPageFragment The editRefundMethodPageFragment to set.
   */
  public void setEditRefundMethodPageFragment(PageFragment pEditRefundMethodPageFragment) {
    // Setting the edit fragment leaves its title key unchanged, because the two are set
    // separately.
    mEditRefundMethodPageFragment = pEditRefundMethodPageFragment;
  }

  //-------------------------------------
  // property: displayRefundMethodPageFragment
  protected PageFragment mDisplayRefundMethodPageFragment;

  /**
   * @return Returns the displayRefundMethodPageFragment.
   */
  public PageFragment getDisplayRefundMethodPageFragment() {
    return mDisplayRefundMethodPageFragment;
  }

  /**
   * @param pDisplayRefundMethodPageFragment The displayRefundMethodPageFragment to set.
   */
  public void setDisplayRefundMethodPageFragment(PageFragment pDisplayRefundMethodPageFragment) {
    mDisplayRefundMethodPageFragment = pDisplayRefundMethodPageFragment;
  }

  //-------------------------------------

  /**
   * @return the edit refund method page fragment title key for this configuration 
   */
  public String getEditRefundMethodPageFragmentTitleKey() {
    return mEditRefundMethodPageFragmentTitleKey;
  }

  /**
   * @param pEditRefundMethodPageFragmentTitleKey the edit refund method page fragment title key to set
   * for this configuration
   */
  public void setEditRefundMethodPageFragmentTitleKey(String pEditRefundMethodPageFragmentTitleKey) {
    mEditRefundMethodPageFragmentTitleKey = pEditRefundMethodPageFragmentTitleKey;
  }

  /** the edit refund method page fragment title key  */
  protected String mEditRefundMethodPageFragmentTitleKey;
  
  //-------------------------------------
  // property: editAppeasementMethodPageFragment
  protected PageFragment mEditAppeasementMethodPageFragment;

  /**
   * @return Returns the editAppeasementMethodPageFragment.
   */
  public PageFragment getEditAppeasementMethodPageFragment() {
    return mEditAppeasementMethodPageFragment;
  }

  /**
   * @param pEditAppeasementMethodPageFragment The editAppeasementMethodPageFragment to set.
   */
  public void setEditAppeasementMethodPageFragment(PageFragment pEditAppeasementMethodPageFragment) {
    // The appeasement fragments and title key mirror the refund ones but are independent of them.
    // Configuring one set leaves the other set null.
    mEditAppeasementMethodPageFragment = pEditAppeasementMethodPageFragment;
  }

  //-------------------------------------
  // property: displayAppeasementMethodPageFragment
  protected PageFragment mDisplayAppeasementMethodPageFragment;

  /**
   * @return Returns the displayAppeasementMethodPageFragment.
   */
  public PageFragment getDisplayAppeasementMethodPageFragment() {
    return mDisplayAppeasementMethodPageFragment;
  }

  /**
   * @param pDisplayAppeasementMethodPageFragment The displayAppeasementMethodPageFragment to set.
   */
  public void setDisplayAppeasementMethodPageFragment(PageFragment pDisplayAppeasementMethodPageFragment) {
    mDisplayAppeasementMethodPageFragment = pDisplayAppeasementMethodPageFragment;
  }

  //-------------------------------------

  /**
   * @return the edit appeasement method page fragment title key for this configuration 
   */
  public String getEditAppeasementMethodPageFragmentTitleKey() {
    return mEditAppeasementMethodPageFragmentTitleKey;
  }

  /**
   * @param pEditAppeasementMethodPageFragmentTitleKey the edit appeasement method page fragment title key to set
   * for this configuration
   */
  public void setEditAppeasementMethodPageFragmentTitleKey(String pEditAppeasementMethodPageFragmentTitleKey) {
    mEditAppeasementMethodPageFragmentTitleKey = pEditAppeasementMethodPageFragmentTitleKey;
  }

  /** the edit appeasement method page fragment title key  */
  protected String mEditAppeasementMethodPageFragmentTitleKey;
  
}
