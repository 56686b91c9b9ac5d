/* Stand-in for the ATG platform's atg.security.AccessRight: a named right (to approve orders, ...). */
package atg.security;

public interface AccessRight {
  String getName();
}
