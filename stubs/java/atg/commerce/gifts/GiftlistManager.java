/* Stand-in for the ATG platform's atg.commerce.gifts.GiftlistManager: a customer's gift lists and their items (kept
   through GiftlistTools), the quantities wanted; and the gifts of an order: the gift list handling instructions on its
   shipping groups. */
package atg.commerce.gifts;

import atg.commerce.CommerceException;
import atg.commerce.order.InvalidParameterException;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GiftlistManager extends GenericService {
  private GiftlistTools mGiftlistTools;

  public GiftlistTools getGiftlistTools() { return mGiftlistTools; }
  public void setGiftlistTools(GiftlistTools pGiftlistTools) { mGiftlistTools = pGiftlistTools; }

  /** Stores a new gift list of the profile with the values given; its id. */
  public String createGiftlist(String pProfileId, Boolean pPublished, String pEventName, Date pEventDate,
      String pEventType, String pDescription, String pComments, String pShippingAddressId, String pInstructions,
      String pSiteId) throws CommerceException {
    GiftlistTools t = getGiftlistTools();
    try {
      MutableRepositoryItem list = repository().createItem(t.getGiftlistItemDescriptor());
      list.setPropertyValue(t.getOwnerProperty(), repository().getItem(pProfileId, "user"));
      list.setPropertyValue(t.getSiteProperty(), pSiteId);
      setValues(list, pPublished, pEventName, pEventDate, pEventType, pDescription, pComments, pShippingAddressId,
                pInstructions);
      return repository().addItem(list).getRepositoryId();
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** Changes the gift list's values to those given. */
  public void updateGiftlist(String pGiftlistId, Boolean pPublished, String pEventName, Date pEventDate,
      String pEventType, String pDescription, String pComments, String pShippingAddressId, String pInstructions)
      throws CommerceException {
    MutableRepositoryItem list = forUpdate(pGiftlistId, getGiftlistTools().getGiftlistItemDescriptor());
    setValues(list, pPublished, pEventName, pEventDate, pEventType, pDescription, pComments, pShippingAddressId,
              pInstructions);
    update(list);
  }

  private void setValues(MutableRepositoryItem pList, Boolean pPublished, String pEventName, Date pEventDate,
      String pEventType, String pDescription, String pComments, String pShippingAddressId, String pInstructions)
      throws CommerceException {
    GiftlistTools t = getGiftlistTools();
    pList.setPropertyValue(t.getPublishedProperty(), Boolean.TRUE.equals(pPublished));
    pList.setPropertyValue(t.getEventNameProperty(), pEventName);
    pList.setPropertyValue(t.getEventDateProperty(), pEventDate == null ? null : new java.sql.Timestamp(pEventDate.getTime()));
    pList.setPropertyValue(t.getEventTypeProperty(), pEventType);
    pList.setPropertyValue(t.getDescriptionProperty(), pDescription);
    pList.setPropertyValue(t.getCommentsProperty(), pComments);
    pList.setPropertyValue(t.getInstructionsProperty(), pInstructions);
    try {
      pList.setPropertyValue(t.getShippingAddressProperty(), t.getAddress(pShippingAddressId));
    } catch (javax.servlet.ServletException e) {
      throw new CommerceException(e);
    }
  }

  /** Removes the gift list and its items. */
  public void removeGiftlist(String pGiftlistId) throws CommerceException {
    GiftlistTools t = getGiftlistTools();
    try {
      for (Object item : getGiftlistItems(pGiftlistId)) {
        repository().removeItem(((RepositoryItem) item).getRepositoryId(), t.getGiftItemDescriptor());
      }
      repository().removeItem(pGiftlistId, t.getGiftlistItemDescriptor());
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** Adds pQuantity of the SKU to the gift list's wanted quantity (a new gift item when the list has none of it). */
  public String addCatalogItemToGiftlist(String pSkuId, String pProductId, String pGiftlistId, String pSiteId,
      long pQuantity) throws CommerceException {
    GiftlistTools t = getGiftlistTools();
    for (Object o : getGiftlistItems(pGiftlistId)) {
      RepositoryItem item = (RepositoryItem) o;
      if (pSkuId.equals(item.getPropertyValue("catalogRefId"))) {
        setGiftlistItemQuantityDesired(pGiftlistId, item.getRepositoryId(),
                                       (Long) item.getPropertyValue("quantityDesired") + pQuantity);
        return item.getRepositoryId();
      }
    }
    MutableRepositoryItem list = forUpdate(pGiftlistId, t.getGiftlistItemDescriptor());
    try {
      MutableRepositoryItem item = repository().createItem(t.getGiftItemDescriptor());
      item.setPropertyValue("catalogRefId", pSkuId);
      item.setPropertyValue("productId", pProductId);
      item.setPropertyValue(t.getSiteProperty(), pSiteId);
      item.setPropertyValue("quantityDesired", pQuantity);
      RepositoryItem stored = repository().addItem(item);
      ((List) list.getPropertyValue(t.getGiftlistItemsProperty())).add(stored);
      update(list);
      return stored.getRepositoryId();
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** Sets the quantity wanted of the gift list's item. */
  public void setGiftlistItemQuantityDesired(String pGiftlistId, String pGiftItemId, long pQuantity)
      throws CommerceException {
    MutableRepositoryItem item = listItem(pGiftlistId, pGiftItemId);
    item.setPropertyValue("quantityDesired", pQuantity);
    update(item);
  }

  /** Takes the item out of the gift list and removes it. */
  public void removeItemFromGiftlist(String pGiftlistId, String pGiftItemId)
      throws CommerceException, RepositoryException {
    GiftlistTools t = getGiftlistTools();
    listItem(pGiftlistId, pGiftItemId);
    MutableRepositoryItem list = forUpdate(pGiftlistId, t.getGiftlistItemDescriptor());
    ((List) list.getPropertyValue(t.getGiftlistItemsProperty())).removeIf(
        item -> ((RepositoryItem) item).getRepositoryId().equals(pGiftItemId));
    update(list);
    repository().removeItem(pGiftItemId, t.getGiftItemDescriptor());
  }

  /** The gift list's items; empty when there is no such list. */
  public List getGiftlistItems(String pGiftlistId) {
    RepositoryItem list = giftlist(pGiftlistId);
    return list == null ? new ArrayList() : new ArrayList((List) list.getPropertyValue(getGiftlistTools().getGiftlistItemsProperty()));
  }

  public String getGiftlistEventName(String pGiftlistId) {
    RepositoryItem list = giftlist(pGiftlistId);
    return list == null ? null : (String) list.getPropertyValue(getGiftlistTools().getEventNameProperty());
  }

  /** True for a gift list, false for a wish list. */
  public boolean isGiftlistPublic(String pGiftlistId) {
    RepositoryItem list = giftlist(pGiftlistId);
    return list != null && Boolean.TRUE.equals(list.getPropertyValue(getGiftlistTools().getPublicProperty()));
  }

  public String getGiftlistItemCatalogRefId(String pGiftItemId) { return (String) giftitemValue(pGiftItemId, "catalogRefId"); }
  public Long getGiftlistItemQuantityDesired(String pGiftItemId) { return (Long) giftitemValue(pGiftItemId, "quantityDesired"); }
  public Double getGiftlistItemQuantityWithFractionDesired(String pGiftItemId) {
    return (Double) giftitemValue(pGiftItemId, "quantityWithFractionDesired");
  }

  private Object giftitemValue(String pGiftItemId, String pProperty) {
    try {
      RepositoryItem item = getGiftlistTools().getGiftitem(pGiftItemId);
      return item == null ? null : item.getPropertyValue(pProperty);
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  private RepositoryItem giftlist(String pGiftlistId) {
    try {
      return getGiftlistTools().getGiftlist(pGiftlistId);
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** The gift list's item of the id, for update; an item not in the list is refused. */
  private MutableRepositoryItem listItem(String pGiftlistId, String pGiftItemId) throws CommerceException {
    for (Object item : getGiftlistItems(pGiftlistId)) {
      if (((RepositoryItem) item).getRepositoryId().equals(pGiftItemId)) {
        return forUpdate(pGiftItemId, getGiftlistTools().getGiftItemDescriptor());
      }
    }
    throw new CommerceException("No item " + pGiftItemId + " in gift list " + pGiftlistId);
  }

  private MutableRepository repository() { return getGiftlistTools().getGiftlistRepository(); }

  private MutableRepositoryItem forUpdate(String pId, String pDescriptor) throws CommerceException {
    try {
      MutableRepositoryItem item = pId == null ? null : repository().getItemForUpdate(pId, pDescriptor);
      if (item == null) throw new CommerceException("No " + pDescriptor + " " + pId);
      return item;
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  private void update(MutableRepositoryItem pItem) throws CommerceException {
    try {
      repository().updateItem(pItem);
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** The gift list handling instructions of all the order's shipping groups. */
  public Collection getAllGiftHandlingInstructions(Order pOrder) {
    List instructions = new ArrayList();
    for (Object group : pOrder.getShippingGroups()) {
      for (Object instruction : ((ShippingGroup) group).getHandlingInstructions()) {
        if (instruction instanceof GiftlistHandlingInstruction) instructions.add(instruction);
      }
    }
    return instructions;
  }

  /** Marks pQuantity of the order's item, shipped in pShippingGroup, as a gift from the gift list's item. */
  public void addGiftToOrder(RepositoryItem pProfile, Order pOrder, String pCommerceItemId, ShippingGroup pShippingGroup,
                             long pQuantity, String pGiftlistId, String pGiftlistItemId) throws CommerceException {
    if (!pOrder.getShippingGroups().contains(pShippingGroup)) {
      throw new InvalidParameterException("The shipping group is not in order " + pOrder.getId());
    }
    pOrder.getCommerceItem(pCommerceItemId);
    GiftlistHandlingInstruction instruction = new GiftlistHandlingInstruction();
    instruction.setShippingGroupId(pShippingGroup.getId());
    instruction.setCommerceItemId(pCommerceItemId);
    instruction.setQuantity(pQuantity);
    instruction.setGiftlistId(pGiftlistId);
    instruction.setGiftlistItemId(pGiftlistItemId);
    pShippingGroup.getHandlingInstructions().add(instruction);
  }
}
