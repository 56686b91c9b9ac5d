/* Stand-in for the ATG platform's atg.commerce.gifts.GiftlistManager: the gifts of an order: the gift list handling
   instructions on its shipping groups. */
package atg.commerce.gifts;

import atg.commerce.CommerceException;
import atg.commerce.order.InvalidParameterException;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GiftlistManager extends GenericService {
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
