/* Stand-in for the ATG platform's atg.commerce.claimable.ClaimableTools: the claimable repository (gift certificates,
   store credits, coupons, each found by its claim code: a coupon's is its id, a gift certificate's or store credit's
   is kept apart from its id, as the host keeps it) and the names of their properties. */
package atg.commerce.claimable;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

public class ClaimableTools extends GenericService {
  private Repository mClaimableRepository;
  private String[] mClaimableItemDescriptorNames = {"giftCertificate", "storeCredit", "coupon"};
  private String mGiftCertificateItemDescriptorName = "giftCertificate";
  private String mStoreCreditItemDescriptorName = "storeCredit";
  private String mAmountRemainingPropertyName = "amountRemaining";
  private String mStoreCreditOwnerIdPropertyName = "ownerId";
  private boolean mStrictAuthorization;

  public Repository getClaimableRepository() { return mClaimableRepository; }
  public void setClaimableRepository(Repository pRepository) { mClaimableRepository = pRepository; }
  /** The item descriptors searched for a claim code, in order. */
  public String[] getClaimableItemDescriptorNames() { return mClaimableItemDescriptorNames; }
  public void setClaimableItemDescriptorNames(String[] pNames) { mClaimableItemDescriptorNames = pNames; }
  public String getGiftCertificateItemDescriptorName() { return mGiftCertificateItemDescriptorName; }
  public void setGiftCertificateItemDescriptorName(String pName) { mGiftCertificateItemDescriptorName = pName; }
  public String getStoreCreditItemDescriptorName() { return mStoreCreditItemDescriptorName; }
  public void setStoreCreditItemDescriptorName(String pName) { mStoreCreditItemDescriptorName = pName; }
  public String getAmountRemainingPropertyName() { return mAmountRemainingPropertyName; }
  public void setAmountRemainingPropertyName(String pName) { mAmountRemainingPropertyName = pName; }
  public String getGiftCertificateAmountPropertyName() { return "amount"; }
  public String getGiftCertificateAmountAuthorizedPropertyName() { return "amountAuthorized"; }
  public String getStoreCreditAmountPropertyName() { return "amount"; }
  public String getStoreCreditAmountAuthorizedPropertyName() { return "amountAuthorized"; }
  public String getStoreCreditOwnerIdPropertyName() { return mStoreCreditOwnerIdPropertyName; }
  public String getUsesPropertyName() { return "uses"; }
  public String getMaxUsesPropertyName() { return "maxUses"; }
  public String getPromotionsPropertyName() { return "promotions"; }
  public String getClaimCodePropertyName() { return "claimCode"; }
  /** True when a claimable's authorized amount is taken off what remains as soon as it is authorized. */
  public boolean getStrictAuthorization() { return mStrictAuthorization; }
  public void setStrictAuthorization(boolean pStrict) { mStrictAuthorization = pStrict; }

  /** The claimable whose claim code (its claimCode property, else its id: a payment group may name its claimable by
      id) is pClaimCode as typed, else upper-cased (codes are kept upper-case), of the first descriptor that has one;
      null when none has. */
  public RepositoryItem getClaimableItem(String pClaimCode) throws RepositoryException {
    if (pClaimCode == null) return null;
    for (String code : new String[] {pClaimCode, pClaimCode.toUpperCase()}) {
      for (String descriptor : getClaimableItemDescriptorNames()) {
        if (!getClaimableRepository().getItemDescriptor(descriptor).hasProperty(getClaimCodePropertyName())) continue;
        RepositoryView view = getClaimableRepository().getView(descriptor);
        QueryBuilder qb = view.getQueryBuilder();
        RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(
            qb.createPropertyQueryExpression(getClaimCodePropertyName()), qb.createConstantQueryExpression(code),
            QueryBuilder.EQUALS));
        if (items != null && items.length > 0) return items[0];
      }
      for (String descriptor : getClaimableItemDescriptorNames()) {
        RepositoryItem item = getClaimableRepository().getItem(code, descriptor);
        if (item != null) return item;
      }
    }
    return null;
  }

  /** What remains to spend of a gift certificate or store credit. */
  public double getRemainingAmount(RepositoryItem pClaimable) {
    Object value = pClaimable.getPropertyValue(getAmountRemainingPropertyName());
    return value == null ? 0 : ((Number) value).doubleValue();
  }

  /** Stores a claimable created transient. */
  public RepositoryItem persistTransientClaimableItem(RepositoryItem pItem) throws RepositoryException {
    return ((MutableRepository) getClaimableRepository()).addItem((atg.repository.MutableRepositoryItem) pItem);
  }
}
