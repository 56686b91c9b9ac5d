/* Stand-in for the ATG platform's atg.commerce.order.edit.CloneEditManager: edits a submitted order on a clone.
   initializeOrderEdit copies the order (same ids, transient, so the OrderManager keeps the order itself; a transient
   order item with the order's comments) and runs the initialize chain named for the order's state; reconcileOrder
   has each edit handler find the clone's changes, runs the reconcile chain named for the order's state and, when it
   leaves no error, has the handlers apply the changes, puts the clone's items, groups, adjustments and price into
   the order and updates it. */
package atg.commerce.order.edit;

import atg.commerce.CommerceException;
import atg.commerce.order.AuxiliaryData;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.order.OrderManager;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.states.StateDefinitions;
import atg.core.util.Address;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.userprofiling.PropertyUpdate;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.PipelineResultImpl;
import atg.service.pipeline.RunProcessException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CloneEditManager extends GenericService {
  private OrderManager mOrderManager;
  private PipelineManager mPipelineManager;
  private CloneEditHandler[] mCloneEditHandlers;
  private Properties mInitializeEditChains = new Properties();
  private Properties mReconcileOrderChains = new Properties();

  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }
  public PipelineManager getPipelineManager() { return mPipelineManager; }
  public void setPipelineManager(PipelineManager pPipelineManager) { mPipelineManager = pPipelineManager; }
  public CloneEditHandler[] getCloneEditHandlers() { return mCloneEditHandlers; }
  public void setCloneEditHandlers(CloneEditHandler[] pHandlers) { mCloneEditHandlers = pHandlers; }
  /** The chain that starts an edit, by order state name (SUBMITTED=...). */
  public Map getInitializeEditChains() { return mInitializeEditChains; }
  public void setInitializeEditChains(Properties pChains) { mInitializeEditChains = pChains; }
  /** The chain that reconciles an edit, by order state name. */
  public Map getReconcileOrderChains() { return mReconcileOrderChains; }
  public void setReconcileOrderChains(Properties pChains) { mReconcileOrderChains = pChains; }

  private static String stateName(Order pOrder) {
    return StateDefinitions.ORDERSTATES.getStateString(pOrder.getState());
  }

  public String getInitializeOrderEditChainId(Order pOrder) {
    return (String) getInitializeEditChains().get(stateName(pOrder));
  }

  public String getReconcileOrderChainId(Order pOrder) {
    return (String) getReconcileOrderChains().get(stateName(pOrder));
  }

  /** Starts an edit of the order on a clone; null when the initialize chain reports an error. */
  public CloneEditState initializeOrderEdit(Order pOrder) throws CommerceException {
    CloneEditState state = new CloneEditState(pOrder, cloneOrder(pOrder));
    PipelineResult result = runChain(getInitializeOrderEditChainId(pOrder), state, state.getCloneOrder(), null);
    return result.hasErrors() ? null : state;
  }

  /** Reconciles the edit's clone with its order (see above); the chain's result tells of errors. */
  public PipelineResult reconcileOrder(CloneEditState pCloneEditState, Map pExtraParameters) throws CommerceException {
    Order original = pCloneEditState.getOriginalOrder();
    CloneEditHandler[] handlers = getCloneEditHandlers() == null ? new CloneEditHandler[0] : getCloneEditHandlers();
    for (CloneEditHandler handler : handlers) handler.computeChanges(pCloneEditState);
    PipelineResult result = runChain(getReconcileOrderChainId(original), pCloneEditState, original, pExtraParameters);
    if (result.hasErrors()) return result;
    for (CloneEditHandler handler : handlers) handler.reconcile(pCloneEditState);
    Order clone = pCloneEditState.getCloneOrder();
    replace(original.getCommerceItems(), clone.getCommerceItems());
    replace(original.getShippingGroups(), clone.getShippingGroups());
    replace(original.getPaymentGroups(), clone.getPaymentGroups());
    replace(original.getManualAdjustments(), clone.getManualAdjustments());
    original.setPriceInfo(clone.getPriceInfo());
    getOrderManager().updateOrder(original);
    pCloneEditState.setAlreadyReconciled(true);
    return result;
  }

  private static void replace(List pTarget, List pSource) {
    pTarget.clear();
    pTarget.addAll(pSource);
  }

  private PipelineResult runChain(String pChainId, CloneEditState pState, Order pOrder, Map pExtraParameters)
      throws CommerceException {
    if (pChainId == null) return new PipelineResultImpl();
    Map params = pExtraParameters == null ? new HashMap() : new HashMap(pExtraParameters);
    params.put("CloneEditState", pState);
    params.put("cloneEditState", pState); // the name the CSC's processors read
    params.put("cloneEditManager", this);
    params.put("Order", pOrder);
    params.put("OrderManager", getOrderManager());
    try {
      return getPipelineManager().runProcess(pChainId, params);
    } catch (RunProcessException e) {
      throw new CommerceException(e);
    }
  }

  /** A transient copy of the order with copies of its items, groups and the relationships between them. */
  protected Order cloneOrder(Order pOrder) throws CommerceException {
    Map<Object, Object> copies = new IdentityHashMap<>();
    Order clone = (Order) copy(pOrder, copies);
    clone.setTransient(true);
    if (clone instanceof OrderImpl) ((OrderImpl) clone).setRepositoryItem(cloneOrderItem((OrderImpl) pOrder));
    for (List list : new List[] {clone.getCommerceItems(), clone.getShippingGroups(), clone.getPaymentGroups()}) {
      for (int i = 0; i < list.size(); i++) list.set(i, copy(list.get(i), copies));
    }
    for (Object g : clone.getShippingGroups()) {
      List rels = ((ShippingGroup) g).getCommerceItemRelationships();
      for (int i = 0; i < rels.size(); i++) {
        ShippingGroupCommerceItemRelationship rel = (ShippingGroupCommerceItemRelationship) copy(rels.get(i), copies);
        rel.setShippingGroup((ShippingGroup) copies.get(rel.getShippingGroup()));
        rel.setCommerceItem((CommerceItem) copies.get(rel.getCommerceItem()));
        rels.set(i, rel);
      }
    }
    for (Object item : clone.getCommerceItems()) {
      List rels = ((CommerceItem) item).getShippingGroupRelationships();
      for (int i = 0; i < rels.size(); i++) rels.set(i, copies.get(rels.get(i)));
    }
    return clone;
  }

  /** A transient order item for the clone, with the original's comments (when it has an item); null otherwise. */
  private MutableRepositoryItem cloneOrderItem(OrderImpl pOrder) throws CommerceException {
    if (pOrder.getRepositoryItem() == null) return null;
    try {
      MutableRepositoryItem item = ((MutableRepository) getOrderManager().getOrderTools().getOrderRepository())
          .createItem(pOrder.getId(), "order");
      item.setPropertyValue("comments", new ArrayList((List) pOrder.getRepositoryItem().getPropertyValue("comments")));
      return item;
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** The update of the property pPropertyName among pUpdates (PropertyUpdates); null when there is none. */
  public PropertyUpdate findPropertyUpdate(String pPropertyName, java.util.Collection pUpdates) {
    if (pUpdates != null) {
      for (Object u : pUpdates) if (pPropertyName.equals(((PropertyUpdate) u).getPropertyName())) return (PropertyUpdate) u;
    }
    return null;
  }

  /** A copy of pObject's fields (lists, an item's AuxiliaryData and a group's Address copied), made once per object. */
  private static Object copy(Object pObject, Map<Object, Object> pCopies) throws CommerceException {
    if (pCopies.containsKey(pObject)) return pCopies.get(pObject);
    try {
      Object copy = pObject.getClass().getDeclaredConstructor().newInstance();
      pCopies.put(pObject, copy);
      for (Class c = pObject.getClass(); c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers())) continue;
          field.setAccessible(true);
          Object value = field.get(pObject);
          if (value instanceof List) value = new ArrayList((List) value);
          else if (value instanceof AuxiliaryData || value instanceof Address) value = copy(value, pCopies);
          field.set(copy, value);
        }
      }
      return copy;
    } catch (ReflectiveOperationException e) {
      throw new CommerceException("Cannot copy " + pObject, e);
    }
  }
}
