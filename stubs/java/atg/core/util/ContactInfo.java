/* Stand-in for the ATG platform's atg.core.util.ContactInfo: an address with the ways to reach its person. */
package atg.core.util;

public class ContactInfo extends Address {
}
