/* Stand-in for the ATG platform's atg.commerce.order.CommerceIdentifier: an object of an order with an id. */
package atg.commerce.order;

public interface CommerceIdentifier {
  String getId();
  void setId(String pId);
}
