package atg.commerce.csr.catalog;

import java.util.Map;

/**
 * This MRUList holds Maps and evaluates object equality using test keys
 * provided by the user, after first trying the standard equality test of
 * the superclass.
 *
 * @see atg.commerce.csr.catalog.MRUList
 *
 */
public class MapElementMRUList extends MRUList<Map> {

    /**
     * The class version string.
     */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/MapElementMRUList.java#3 $$Change: 1174351 $";

    /**
     * This contains the keys to use when performing equality tests on Maps.
     */
    private String[] mEqualityTestKeys;

    /**
     * This sets the keys used to perform equality tests when two objects are
     * Java Maps.
     *
     * @param pEqualityTestKeys
     *            the equality test keys
     */
    public void setEqualityTestKeys(final String[] pEqualityTestKeys) {
        this.mEqualityTestKeys = pEqualityTestKeys;
    }

    /**
     * This gets the keys used to perform equality tests when two objects are
     * Java Maps.
     *
     * @return the equality test keys
     */
    public String[] getEqualityTestKeys() {
        return this.mEqualityTestKeys;
    }

    /**
     * This determines if two objects are equal.
     *
     * It first performs the superclass equality test. If that fails and both
     * objects are Maps, it only checks equality of the map elements pointed
     * to by the equality test keys. Otherwise the objects are not equal.
     *
     * @param pElement1
     *            the first element for comparison
     * @param pElement2
     *            the second element for comparison
     * @return true if the two objects are equal, otherwise false
     */
    @Override
    public boolean equals(final Object pElement1, final Object pElement2) {
        // Any pair the superclass test already accepts counts as equal, whatever the test keys
        // say; the key comparison runs only when that test fails.
        if (super.equals(pElement1, pElement2)) {
            return true;
        } else if (pElement1 instanceof Map && pElement2 instanceof Map) {
            final Map m1 = (Map) pElement1;
            final Map m2 = (Map) pElement2;
            // The test keys must be set before Maps are compared. A null array makes this loop
            // throw NullPointerException, and an empty array makes every pair of Maps equal.
            for (final String key : getEqualityTestKeys()) {
                final Object val1 = m1.get(key);
                final Object val2 = m2.get(key);
                // A key that is missing or maps to null in the first Map makes the pair unequal.
                // This holds even when the second Map also has null there, so two Maps that both
                // lack a key never match on it.
                if (val1 == null || !val1.equals(val2)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
