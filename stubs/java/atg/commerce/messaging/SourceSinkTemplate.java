/* Stand-in for the ATG platform's atg.commerce.messaging.SourceSinkTemplate: a message source that sends objects as
   JMS ObjectMessages through the patch bay once startMessageSource has been called. */
package atg.commerce.messaging;

import atg.dms.patchbay.PatchBay;
import atg.nucleus.GenericService;
import java.io.Serializable;
import javax.jms.JMSException;

public class SourceSinkTemplate extends GenericService {
  private PatchBay mPatchBay;
  private boolean mSourceStarted;

  public PatchBay getPatchBay() { return mPatchBay; }
  public void setPatchBay(PatchBay pPatchBay) { mPatchBay = pPatchBay; }

  public void startMessageSource() { mSourceStarted = true; }
  public boolean isSourceStarted() { return mSourceStarted; }

  /** Sends pObject with JMS type pType on pPortName; fails while the source is not started. */
  public void sendObjectMessage(Serializable pObject, String pType, String pPortName) throws JMSException {
    if (!mSourceStarted || mPatchBay == null) throw new JMSException("Message source " + getAbsoluteName() + " not started");
    mPatchBay.sendObjectMessage(pObject, pType, pPortName);
  }
}
