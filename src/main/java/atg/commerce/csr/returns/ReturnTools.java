package atg.commerce.csr.returns;

import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The return requests kept in the order repository (item descriptor returnRequestItemDescriptorName,
 * with the original and the replacement order's ids), and whether an order can take a return.
 */
public class ReturnTools extends GenericService {
  protected Repository mReturnRequestRepository;
  public Repository getReturnRequestRepository() { return mReturnRequestRepository; }
  public void setReturnRequestRepository(Repository pRepository) { mReturnRequestRepository = pRepository; }

  protected String mReturnRequestItemDescriptorName = "returnRequest";
  public String getReturnRequestItemDescriptorName() { return mReturnRequestItemDescriptorName; }
  public void setReturnRequestItemDescriptorName(String pName) { mReturnRequestItemDescriptorName = pName; }

  protected String mOriginalOrderIdPropertyName = "orderId";
  public String getOriginalOrderIdPropertyName() { return mOriginalOrderIdPropertyName; }
  public void setOriginalOrderIdPropertyName(String pName) { mOriginalOrderIdPropertyName = pName; }

  protected String mReplacementOrderIdPropertyName = "replacementOrderId";
  public String getReplacementOrderIdPropertyName() { return mReplacementOrderIdPropertyName; }
  public void setReplacementOrderIdPropertyName(String pName) { mReplacementOrderIdPropertyName = pName; }

  /** The states of a shipping group whose items have been shipped and so can come back. */
  protected String[] mReturnableShippingGroupStates = {};
  public String[] getReturnableShippingGroupStates() { return mReturnableShippingGroupStates; }
  public void setReturnableShippingGroupStates(String[] pStates) { mReturnableShippingGroupStates = pStates; }

  /** The return requests made on the order. */
  public List getReturnRequestsByOrderId(String pOrderId) throws ReturnException {
    return findReturnRequests(getOriginalOrderIdPropertyName(), pOrderId);
  }

  /** The return requests whose replacement order is the order. */
  public List getReturnRequestsByReplacementOrderId(String pOrderId) throws ReturnException {
    return findReturnRequests(getReplacementOrderIdPropertyName(), pOrderId);
  }

  protected List findReturnRequests(String pPropertyName, String pOrderId) throws ReturnException {
    try {
      RepositoryView view = getReturnRequestRepository().getView(getReturnRequestItemDescriptorName());
      QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(
          qb.createPropertyQueryExpression(pPropertyName), qb.createConstantQueryExpression(pOrderId),
          QueryBuilder.EQUALS));
      return items == null ? new ArrayList() : new ArrayList(Arrays.asList(items));
    } catch (RepositoryException e) {
      throw new ReturnException(e);
    }
  }

  /** True when one of the order's shipping groups is in a returnable (shipped) state. */
  public boolean isReturnable(Order pOrder) throws ReturnException {
    for (Object group : pOrder.getShippingGroups()) {
      String state = StateDefinitions.SHIPPINGGROUPSTATES.getStateString(((ShippingGroup) group).getState());
      for (String returnable : getReturnableShippingGroupStates()) {
        if (returnable.equalsIgnoreCase(state)) return true;
      }
    }
    return false;
  }
}
