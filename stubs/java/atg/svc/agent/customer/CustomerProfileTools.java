/* Stand-in for the ATG platform's atg.svc.agent.customer.CustomerProfileTools: the agent application's profile tools
   for customers; the commerce profile tools' work as it is. */
package atg.svc.agent.customer;

import atg.commerce.profile.CommerceProfileTools;

public class CustomerProfileTools extends CommerceProfileTools {
}
