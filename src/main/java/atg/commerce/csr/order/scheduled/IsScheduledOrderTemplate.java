package atg.commerce.csr.order.scheduled;

import atg.commerce.order.Order;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p/>
 * <p/>
 * This class will return the open parameter TRUE if the input order of open
 * parameter ORDER is a scheduled order template, or FALSE otherwise.
 * <p/>
 * <p/>
 *
 */
public class IsScheduledOrderTemplate  extends DynamoServlet {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/IsScheduledOrderTemplate.java#3 $$Change: 1174351 $";

    /**
     * Input parameter name for the order.
     */
    public static final ParameterName ORDER = ParameterName.getParameterName("order");

    /**
     * Output parameter name when order is a scheduled order template.
     */
    public static final ParameterName TRUE = ParameterName.getParameterName("true");

    /**
     * Output parameter name when order is NOT a scheduled order template.
     */
    public static final ParameterName FALSE = ParameterName.getParameterName("false");

    //--------------------------------------------------------------------------------------------------------------
    // Property : CSRScheduledOrderTools
    //--------------------------------------------------------------------------------------------------------------

    protected CSRScheduledOrderTools mCSRScheduledOrderTools;

    public CSRScheduledOrderTools getCSRScheduledOrderTools() {
        return mCSRScheduledOrderTools;
    }

    public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) {
        mCSRScheduledOrderTools = pCSRScheduledOrderTools;
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Checks if the input order is a scheduled order template or not.
     */
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws ServletException,
        IOException {
        // Accepts either an Order or a RepositoryItem, and each is checked with the matching
        // isScheduledOrderTemplate overload.
        Object orderObj = pRequest.getObjectParameter(ORDER);

        // Validate that we have a non-null order ...
        if (orderObj == null) {
            if (isLoggingDebug())
                logDebug("No order provided");
            // With no order, neither open parameter is rendered, so this droplet outputs nothing.
            return;
        }

        // If we got an order, let's see if it's a template or not.
        if (isLoggingDebug())
            logDebug("Checking the order state");
        // Order is tested first, so an object that is both an Order and a RepositoryItem uses the
        // Order overload.
        if (orderObj instanceof Order) {
            if (!getCSRScheduledOrderTools().isScheduledOrderTemplate((Order) orderObj)) {
                pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
                return;
            }
        } else if (orderObj instanceof RepositoryItem) {
            if (!getCSRScheduledOrderTools().isScheduledOrderTemplate((RepositoryItem) orderObj)) {
                pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
                return;
            }
        } else {
            if (isLoggingDebug())
                logDebug("Order type must be Order or RepositoryItem");
            // A value of any other type renders FALSE rather than nothing, unlike a missing order.
            pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
            return;
        }

        // If we made it to here, then we've got a scheduled order template.
        pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
    }

}
