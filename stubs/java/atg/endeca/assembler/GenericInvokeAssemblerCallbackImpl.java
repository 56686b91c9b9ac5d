/* Stand-in for the ATG platform's atg.endeca.assembler.GenericInvokeAssemblerCallbackImpl: a hook the assembler
   calls before (preInvoke) and after (postInvoke, with what preInvoke returned) each content request. */
package atg.endeca.assembler;

import atg.nucleus.GenericService;
import com.endeca.infront.assembler.AssemblerException;
import com.endeca.infront.assembler.ContentItem;

public class GenericInvokeAssemblerCallbackImpl extends GenericService {
  public Object preInvoke(ContentItem pContentItem) throws AssemblerException { return null; }
  public void postInvoke(ContentItem pResponseContentItem, Object pPreInvokeObject) {}
}
