/* Stand-in for the ATG platform's atg.commerce.order.OrderHolder: the shopping cart: the profile's current order
   (created through the OrderManager when first asked for) and the orders it set aside (saved). */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import javax.servlet.ServletException;

public class OrderHolder extends GenericService {
  private OrderManager mOrderManager;
  private RepositoryItem mProfile;
  private Order mCurrent;
  private Collection mSaved = new ArrayList();
  private Appeasement mAppeasement;

  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }
  /** The profile whose cart this is. */
  public RepositoryItem getProfile() { return mProfile; }
  public void setProfile(RepositoryItem pProfile) { mProfile = pProfile; }
  public Collection getSaved() { return mSaved; }
  public void setSaved(Collection pSaved) { mSaved = pSaved; }
  public void setAppeasement(Appeasement pAppeasement) { mAppeasement = pAppeasement; }
  public Appeasement getAppeasement() { return mAppeasement; }

  /** The current order; a new one is created for the profile when there is none. */
  public synchronized Order getCurrent() { return getCurrent(true); }

  /** The current order; when there is none, a new one (made the current order through setCurrent) if pCreate, else
      null. */
  public synchronized Order getCurrent(boolean pCreate) {
    if (mCurrent == null && pCreate) {
      try {
        setCurrent(createInitialOrder(getProfile()));
      } catch (CommerceException e) {
        if (isLoggingError()) logError("Cannot create an order for the cart", e);
      }
    }
    return mCurrent;
  }

  public synchronized void setCurrent(Order pCurrent) { mCurrent = pCurrent; }

  private Order mLast;
  /** The order last submitted from this cart. */
  public Order getLast() { return mLast; }
  public void setLast(Order pLast) { mLast = pLast; }

  /** A new order of the profile, kept by the OrderManager. */
  protected Order createInitialOrder(RepositoryItem pProfile) throws CommerceException {
    if (pProfile == null) throw new InvalidParameterException("The cart has no profile");
    return getOrderManager().createOrder(pProfile.getRepositoryId());
  }

  /** Sets the current order aside among the saved ones (when it has items) and starts a new current order. */
  public boolean handleCreate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    synchronized (this) {
      if (mCurrent != null && mCurrent.getCommerceItemCount() > 0) mSaved.add(mCurrent);
      mCurrent = null;
      return getCurrent(true) != null;
    }
  }

  /** After the session comes back, takes the current order again from the OrderManager. */
  public synchronized void sessionRestored() {
    if (mCurrent == null) return;
    try {
      mCurrent = getOrderManager().loadOrder(mCurrent.getId());
    } catch (CommerceException e) {
      if (isLoggingError()) logError("Cannot reload order " + mCurrent.getId(), e);
    }
  }
}
