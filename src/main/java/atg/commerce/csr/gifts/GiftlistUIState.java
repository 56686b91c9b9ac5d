package atg.commerce.csr.gifts;

import atg.nucleus.GenericService;

/**
 * The agent's gift list screens' state: the gift list being worked on (the one last created or added to).
 */
public class GiftlistUIState extends GenericService {
  protected String mWorkingGiftlistId;

  public String getWorkingGiftlistId() {
    return mWorkingGiftlistId;
  }

  public void setWorkingGiftlistId(String pWorkingGiftlistId) {
    mWorkingGiftlistId = pWorkingGiftlistId;
  }
}
