/* Stand-in for the ATG platform's atg.commerce.gifts.GiftlistTools: where gift lists are kept ("gift-list" and
   "gift-item" items of giftlistRepository, the profile repository) and the names of their properties. */
package atg.commerce.gifts;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import javax.servlet.ServletException;

public class GiftlistTools extends GenericService {
  private MutableRepository mGiftlistRepository;

  public MutableRepository getGiftlistRepository() { return mGiftlistRepository; }
  public void setGiftlistRepository(MutableRepository pRepository) { mGiftlistRepository = pRepository; }
  /**
   * The item descriptor and property names are fixed strings in this stub; in ATG they are
   * GiftlistTools properties set in the component's configuration.
   */
  public String getGiftlistItemDescriptor() { return "gift-list"; }
  public String getGiftItemDescriptor() { return "gift-item"; }
  public String getOwnerProperty() { return "owner"; }
  public String getPublicProperty() { return "public"; }
  public String getPublishedProperty() { return "published"; }
  public String getEventNameProperty() { return "eventName"; }
  public String getEventDateProperty() { return "eventDate"; }
  public String getEventTypeProperty() { return "eventType"; }
  public String getDescriptionProperty() { return "description"; }
  public String getCommentsProperty() { return "comments"; }
  public String getInstructionsProperty() { return "instructions"; }
  public String getShippingAddressProperty() { return "shippingAddress"; }
  public String getSiteProperty() { return "siteId"; }
  public String getGiftlistItemsProperty() { return "giftlistItems"; }
  public String getDisplayNameProperty() { return "displayName"; }

  /** The gift list of the id; null when there is none. */
  public RepositoryItem getGiftlist(String pGiftlistId) throws CommerceException {
    return item(pGiftlistId, getGiftlistItemDescriptor());
  }

  /** The gift item of the id; null when there is none. */
  public RepositoryItem getGiftitem(String pGiftItemId) throws CommerceException {
    return item(pGiftItemId, getGiftItemDescriptor());
  }

  private RepositoryItem item(String pId, String pDescriptor) throws CommerceException {
    try {
      return pId == null ? null : getGiftlistRepository().getItem(pId, pDescriptor);
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  /** The address (contactInfo item) of the id; null for none. */
  public RepositoryItem getAddress(String pAddressId) throws ServletException {
    try {
      return pAddressId == null ? null : getGiftlistRepository().getItem(pAddressId, "contactInfo");
    } catch (RepositoryException e) {
      throw new ServletException(e);
    }
  }
}
