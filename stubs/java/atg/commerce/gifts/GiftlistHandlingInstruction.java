/* Stand-in for the ATG platform's atg.commerce.gifts.GiftlistHandlingInstruction: the handling instruction on a
   shipping group that a (whole) quantity of a commerce item is a gift bought from an item of a gift list. */
package atg.commerce.gifts;

import atg.commerce.order.HandlingInstruction;
import java.util.concurrent.atomic.AtomicLong;

public class GiftlistHandlingInstruction implements HandlingInstruction {
  private static final AtomicLong sNextId = new AtomicLong(1);
  private final String mId = "hi" + sNextId.getAndIncrement();
  private String mShippingGroupId;
  private String mCommerceItemId;
  private long mQuantity;
  private String mGiftlistId;
  private String mGiftlistItemId;

  public String getId() { return mId; }
  public String getShippingGroupId() { return mShippingGroupId; }
  public void setShippingGroupId(String pId) { mShippingGroupId = pId; }
  public String getCommerceItemId() { return mCommerceItemId; }
  public void setCommerceItemId(String pId) { mCommerceItemId = pId; }
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public double getQuantityWithFraction() { return mQuantity; }
  public boolean isFractional() { return false; }
  public String getGiftlistId() { return mGiftlistId; }
  public void setGiftlistId(String pId) { mGiftlistId = pId; }
  public String getGiftlistItemId() { return mGiftlistItemId; }
  public void setGiftlistItemId(String pId) { mGiftlistItemId = pId; }
}
