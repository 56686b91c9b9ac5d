/* Stand-in for the ATG platform's atg.security.GenericAccessRight: an access right known by its name. */
package atg.security;

public class GenericAccessRight implements AccessRight {
  private final String mName;

  public GenericAccessRight(String pName) { mName = pName; }
  public String getName() { return mName; }
}
