/*
 * A plain holder for one commerce type's settings. Each of its nine fields is read and written
 * only through a matching getter and setter, which store or return the reference as given. There
 * are no checks, defaults or derived values, so a property stays null until its setter is called.
 */
package atg.commerce.csr.order;

import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.web.PageFragment;

/**
 * Holds the page fragments, resource bundle and resource keys used to add, edit, display
 * and show an image for a commerce type.
 *
 */
public class CommerceTypeConfiguration extends ApplicationLoggingImpl {

   public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CommerceTypeConfiguration.java#3 $$Change: 1174351 $";

   /**
    * The four fragments are separate fields, so a type may supply some and leave the rest null;
    * nothing here requires any of them.
    */
   protected PageFragment mAddPageFragment;
    protected PageFragment mEditPageFragment;
    protected PageFragment mDisplayPageFragment;
    protected PageFragment mImagePageFragment;

    /**
     * The bundle is kept as a name string, not a loaded ResourceBundle, and the three key fields
     * below it are plain strings that this class never resolves.
     */
    protected String mResourceBundle;
    /**
     * The type value is never checked, so an empty or duplicate type is accepted as given.
     */
    protected String mType;
    protected String mAddPageFragmentTitleKey;
    protected String mEditPageFragmentTitleKey;
    protected String mImageHoverTextKey;

    public PageFragment getAddPageFragment() {
        return mAddPageFragment;
    }

    /**
     * The setter keeps the caller's PageFragment reference rather than a copy, so later changes to
     * that object show through this getter.
     */
    public void setAddPageFragment(PageFragment pAddPageFragment) {
        mAddPageFragment = pAddPageFragment;
    }

    public PageFragment getEditPageFragment() {
        return mEditPageFragment;
    }

    public void setEditPageFragment(PageFragment pEditPageFragment) {
        mEditPageFragment = pEditPageFragment;
    }


     public PageFragment getDisplayPageFragment() {
        return mDisplayPageFragment;
    }

    public void setDisplayPageFragment(PageFragment pDisplayPageFragment) {
        mDisplayPageFragment = pDisplayPageFragment;
    }

   public PageFragment getImagePageFragment() {
       return mImagePageFragment;
   }

   public void setImagePageFragment(PageFragment pImagePageFragment) {
       mImagePageFragment = pImagePageFragment;
   }

   public String getResourceBundle() {
        return mResourceBundle;
    }

    public void setResourceBundle(String pResourceBundle) {
        mResourceBundle = pResourceBundle;
    }

    public String getType() {
        return mType;
    }

    public void setType(String pType) {
        mType = pType;
    }

    public String getAddPageFragmentTitleKey() {
        return mAddPageFragmentTitleKey;
    }

    public void setAddPageFragmentTitleKey(String pAddPageFragmentTitleKey) {
        mAddPageFragmentTitleKey = pAddPageFragmentTitleKey;
    }

    public String getEditPageFragmentTitleKey() {
        return mEditPageFragmentTitleKey;
    }

    public void setEditPageFragmentTitleKey(String pEditPageFragmentTitleKey) {
        mEditPageFragmentTitleKey = pEditPageFragmentTitleKey;
    }

    public String getImageHoverTextKey() {
        return mImageHoverTextKey;
    }

    public void setImageHoverTextKey(String pImageHoverTextKey) {
        mImageHoverTextKey = pImageHoverTextKey;
    }
}
