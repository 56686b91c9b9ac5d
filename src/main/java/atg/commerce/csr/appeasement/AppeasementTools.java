package atg.commerce.csr.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.Refund;
import atg.commerce.order.StoreCreditRefund;
import atg.nucleus.GenericService;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The back end of the appeasement service: finds the appeasement items of the order repository, by id, by order
 * or by customer, and loads them into Appeasement objects with their refund methods. The subclass
 * (atg.commerce.csr.order.appeasement.CSRAppeasementTools) supplies the order manager and the names of the
 * appeasement item descriptor and of its properties.
 */
public abstract class AppeasementTools extends GenericService {

  protected AppeasementStates mAppeasementStates;
  public AppeasementStates getAppeasementStates() { return mAppeasementStates; }
  public void setAppeasementStates(AppeasementStates pAppeasementStates) { mAppeasementStates = pAppeasementStates; }

  protected String mOriginOfAppeasementPropertyName;
  public String getOriginOfAppeasementPropertyName() { return mOriginOfAppeasementPropertyName; }
  public void setOriginOfAppeasementPropertyName(String pName) { mOriginOfAppeasementPropertyName = pName; }

  protected String mRefundMethodsPropertyName;
  /** The appeasement item's property holding its refund items. */
  public String getRefundMethodsPropertyName() { return mRefundMethodsPropertyName; }
  public void setRefundMethodsPropertyName(String pName) { mRefundMethodsPropertyName = pName; }

  protected Properties mRefundTypeClassMap = new Properties();
  /** The Refund class of each refund type (creditCard=atg.commerce.order.CreditCardRefund, ...). */
  public Properties getRefundTypeClassMap() { return mRefundTypeClassMap; }
  public void setRefundTypeClassMap(Properties pMap) { mRefundTypeClassMap = pMap; }

  // Supplied by the subclass
  public abstract OrderManager getOrderManager();
  public abstract String getAppeasementItemDescriptorName();
  public abstract String getOrderIdPropertyName();
  public abstract String getProfileIdPropertyName();
  public abstract String getAppeasementTypePropertyName();
  public abstract String getAppeasementAmountPropertyName();
  public abstract String getAppeasementReasonCodePropertyName();
  public abstract String getAppeasementCommentsPropertyName();
  public abstract String getAppeasementStatePropertyName();
  public abstract String getAgentIdPropertyName();
  public abstract String getProcessedPropertyName();

  protected Repository getAppeasementRepository() {
    return getOrderManager().getOrderTools().getOrderRepository();
  }

  /** A new refund of pRefundType, of the class that refundTypeClassMap names for it. */
  public Refund createRefundInstance(String pRefundType) throws CommerceException {
    String className = pRefundType == null ? null : getRefundTypeClassMap().getProperty(pRefundType);
    if (className == null) throw new CommerceException("No refund class for refund type " + pRefundType);
    try {
      return (Refund) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CommerceException("Unable to create a refund of type " + pRefundType, e);
    }
  }

  /** The appeasement item with id pAppeasementId, or null. */
  public RepositoryItem getAppeasementById(String pAppeasementId) throws RepositoryException {
    return getAppeasementRepository().getItem(pAppeasementId, getAppeasementItemDescriptorName());
  }

  /** The appeasement items whose pPropertyName is pValue, oldest first; an empty array when there is none. */
  protected RepositoryItem[] findAppeasements(String pPropertyName, String pValue) throws RepositoryException {
    RepositoryView view = getAppeasementRepository().getView(getAppeasementItemDescriptorName());
    QueryBuilder qb = view.getQueryBuilder();
    RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(qb.createPropertyQueryExpression(pPropertyName),
        qb.createConstantQueryExpression(pValue), QueryBuilder.EQUALS));
    if (items == null) return new RepositoryItem[0];
    // repository ids grow as items are added
    Arrays.sort(items, Comparator.comparing((RepositoryItem item) -> item.getRepositoryId().length())
        .thenComparing(RepositoryItem::getRepositoryId));
    return items;
  }

  /** The appeasement items of the order. */
  public List<RepositoryItem> getAppeasementsByOrderId(String pOrderId) throws RepositoryException {
    return new ArrayList<RepositoryItem>(Arrays.asList(findAppeasements(getOrderIdPropertyName(), pOrderId)));
  }

  /** The appeasement items of the order. */
  public RepositoryItem[] getAppeasements(String pOrderId) throws CommerceException {
    try {
      return findAppeasements(getOrderIdPropertyName(), pOrderId);
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * The appeasement items of the order (pRestrictToOrder) or of all the orders of its customer, newest first,
   * only those in state pState when it is given.
   */
  public Object[] generateSortedAppeasements(String pOrderId, boolean pRestrictToOrder, String pState)
      throws RepositoryException {
    RepositoryItem[] items = findAppeasements(getOrderIdPropertyName(), pOrderId);
    if (!pRestrictToOrder && items.length > 0) {
      items = findAppeasements(getProfileIdPropertyName(), (String) items[0].getPropertyValue(getProfileIdPropertyName()));
    }
    List<RepositoryItem> sorted = new ArrayList<RepositoryItem>();
    for (int i = items.length - 1; i >= 0; i--) {
      if (pState == null || pState.equalsIgnoreCase((String) items[i].getPropertyValue(getAppeasementStatePropertyName()))) {
        sorted.add(items[i]);
      }
    }
    return sorted.toArray();
  }

  /** An Appeasement made from the appeasement item, with its order, its customer and its refund methods. */
  public Appeasement loadAppeasement(RepositoryItem pItem) throws CommerceException {
    Appeasement appeasement = new Appeasement();
    appeasement.setAppeasementId(pItem.getRepositoryId());
    appeasement.setOrderId((String) pItem.getPropertyValue(getOrderIdPropertyName()));
    appeasement.setAppeasementType((String) pItem.getPropertyValue(getAppeasementTypePropertyName()));
    Double amount = (Double) pItem.getPropertyValue(getAppeasementAmountPropertyName());
    appeasement.setAppeasementAmount(amount == null ? 0.0 : amount);
    appeasement.setReasonCode((String) pItem.getPropertyValue(getAppeasementReasonCodePropertyName()));
    appeasement.setAppeasementNotes((String) pItem.getPropertyValue(getAppeasementCommentsPropertyName()));
    appeasement.setState((String) pItem.getPropertyValue(getAppeasementStatePropertyName()));
    appeasement.setAgentId((String) pItem.getPropertyValue(getAgentIdPropertyName()));
    appeasement.setOriginOfAppeasement((String) pItem.getPropertyValue(getOriginOfAppeasementPropertyName()));
    appeasement.setProcessed(Boolean.TRUE.equals(pItem.getPropertyValue(getProcessedPropertyName())));

    Order order = getOrderManager().loadOrder(appeasement.getOrderId());
    appeasement.setOriginatingOrder(order);
    try {
      String profileId = (String) pItem.getPropertyValue(getProfileIdPropertyName());
      if (profileId != null) {
        Repository profiles = getOrderManager().getOrderTools().getProfileRepository();
        appeasement.setProfile(profiles.getItem(profileId, getOrderManager().getOrderTools().getDefaultProfileType()));
      }
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }

    Collection<?> refundItems = (Collection<?>) pItem.getPropertyValue(getRefundMethodsPropertyName());
    if (refundItems != null) {
      for (Object refundItem : refundItems) {
        RepositoryItem item = (RepositoryItem) refundItem;
        Refund refund = createRefundInstance((String) item.getPropertyValue(Refund.REFUND_TYPE));
        refund.loadRefund(item, order);
        appeasement.getRefundList().add(refund);
        if (refund instanceof StoreCreditRefund) appeasement.setStoreCreditRefund((StoreCreditRefund) refund);
      }
    }
    return appeasement;
  }
}
