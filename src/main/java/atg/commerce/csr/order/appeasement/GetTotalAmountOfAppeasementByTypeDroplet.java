/*
 * Looks up the total value of one appeasement type on an order and publishes that total to the
 * page. Both orderId and appeasementType are required, and if either is missing, service returns
 * without rendering any open parameter. Otherwise getTotalAppeasementsValueForOrder supplies a
 * Double, which is set under the elementName parameter (default "element"), and then "output"
 * renders. Any exception raised by the lookup or by rendering "output" is logged and turns into
 * the "error" open parameter, with a localized message in "errorMsg".
 */
package atg.commerce.csr.order.appeasement;

import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

public class GetTotalAmountOfAppeasementByTypeDroplet extends DynamoServlet {
    public static final String CLASS_VERSION = " $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/GetTotalAmountOfAppeasementByTypeDroplet.java#3 $$Change: 1191436 $";

    static final String RESOURCE_NAME = "atg.commerce.csr.order.appeasement.UserMessages";


    /* Resource Bundle for this class */
    protected static ResourceBundle sResourceBundle =
            ResourceUtils.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());

    static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");

    static final ParameterName ORDER_ID = ParameterName.getParameterName("orderId");

    static final ParameterName APPEASEMENT_TYPE = ParameterName.getParameterName("appeasementType");

    static final String ELEMENT = "element";

    static final String ERROR = "error";

    static final String OUTPUT_OPARAM = "output";

    static final String ERROR_MESSAGE = "errorMsg";

    protected AppeasementManager mAppeasementManager;

    public void setAppeasementManager(AppeasementManager pAppeasementManager) {
        this.mAppeasementManager = pAppeasementManager;
    }

    public AppeasementManager getAppeasementManager() {
        return mAppeasementManager;
    }

    @Override
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {

        String orderId = (String) pRequest.getParameter(ORDER_ID);
        String appeasementType = (String) pRequest.getParameter(APPEASEMENT_TYPE);

        // When input is missing, nothing renders at all, not even "error", so the page gets no
        // output from this droplet.
        if ((orderId == null) || (appeasementType == null)) {
            return;
        }

        try {
            // The result is kept as a Double object and set exactly as the manager returned it,
            // with no unboxing or default value.
            Double amount = getAppeasementManager().getTotalAppeasementsValueForOrder(orderId, appeasementType);

            String elementName = (String) pRequest.getParameter(ELEMENT_NAME);

            if (elementName == null) {
                elementName = ELEMENT;
            }

            pRequest.setParameter(elementName, amount);
            // This call sits inside the try block, so an exception thrown while rendering "output"
            // is also caught and followed by rendering "error".
            pRequest.serviceLocalParameter(OUTPUT_OPARAM, pRequest, pResponse);

        } catch (Exception e) {
            if (isLoggingError()) logError(e);
            String msg = (String) ResourceUtils.getMsgResource("unableToFindItemBalance", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle);
            pRequest.setParameter(ERROR_MESSAGE, msg);
            pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
            return;
        }
    }
}
