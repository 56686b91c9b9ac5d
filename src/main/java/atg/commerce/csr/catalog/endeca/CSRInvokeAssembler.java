package atg.commerce.csr.catalog.endeca;

import atg.core.net.URLUtils;
import atg.core.util.StringUtils;
import atg.endeca.assembler.droplet.InvokeAssembler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;

import com.endeca.infront.assembler.AssemblerException;
import com.endeca.infront.assembler.ContentItem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * This extends the InvokeAssembler. In addition to calling the Endeca
 * Assembler, it parses the output content and places the content items in a map
 * keyed on the @type property. This simplifies the process of view parsing to
 * only view content items of a particular type.
 *
 * The map is placed on the request with the name contentItemMap.
 */
public class CSRInvokeAssembler extends InvokeAssembler {

    /**
     * The class version string.
     */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/CSRInvokeAssembler.java#3 $$Change: 1174351 $";

    /** Map with content items */
    public static final String CONTENT_ITEM_MAP = "contentItemMap";

    /** Environment tools */
    protected EnvironmentTools mEnvironmentTools;

    /**
     * This gets the environment tools.
     *
     * @return the environment tools
     */
    public EnvironmentTools getEnvironmentTools() {
        return mEnvironmentTools;
    }

    /**
     * This sets the environment tools.
     *
     * @param pEnvironmentTools
     *            the environmental tools
     */
    public void setEnvironmentTools(final EnvironmentTools pEnvironmentTools) {
        this.mEnvironmentTools = pEnvironmentTools;
    }

    /**
     * This is the servlet service method. It handles query parameters in the
     * provided content path and resets the request URI and query string before
     * invoking the assembler.
     *
     * @param pRequest
     *            The servlet's request
     * @param pResponse
     *            The servlet's response
     * @exception ServletException
     *                An error has occurred in the servlet processing
     * @exception IOException
     *                An error has occurred reading from a stream
     */
    @Override
    public void service(final DynamoHttpServletRequest pRequest, final DynamoHttpServletResponse pResponse)
        throws ServletException, IOException {
        EndecaRequestWrapper requestWrapper = null;
        boolean framePushed = false;
        try {
            final String contentURI = pRequest.getParameter(InvokeAssembler.INCLUDE_PATH);
            final String contentCollection = pRequest.getParameter(InvokeAssembler.CONTENT_COLLECTION);
            // The request is rewritten only when a content path or collection is supplied;
            // otherwise the superclass sees the request unchanged.
            if (!StringUtils.isEmpty(contentURI) || !StringUtils.isEmpty(contentCollection)) {
                final String contentPath = (contentURI != null) ? contentURI : contentCollection;
                if (isLoggingDebug()) {
                    logDebug("contentPath is: " + contentPath);
                }
                // The fixed host only lets the relative content path parse as an absolute URL so
                // it can be split. For example, "/browse?Ntt=shoes" gives path "/browse" and query
                // "Ntt=shoes". A path that cannot form a URL throws MalformedURLException, an
                // IOException, out of service.
                URL myURL = new URL("http://example.com" + contentPath);
                String queryString = myURL.getQuery();
                String uri = myURL.getPath();
                requestWrapper = new EndecaRequestWrapper(pRequest);
                // The wrapper becomes the current request so code that reads it sees the rewritten
                // URI and query string instead of the outer request's.
                ServletUtil.setCurrentRequest(requestWrapper);
                requestWrapper.setRequestURI(uri);
                requestWrapper.setQueryString(queryString);
                // The frame is pushed before any parameters are pushed or overwritten, so popFrame
                // in finally discards all of them. framePushed records this so a failure earlier
                // never pops a frame that was not pushed.
                pRequest.pushFrame();
                framePushed = true;
                if (queryString != null) {
                    if (isLoggingDebug()) {
                        logDebug("Query URI is: " + queryString);
                    }
                    // Parameters from the content path's query string are pushed onto the request
                    // so the assembler can read them like ordinary request parameters.
                    final Hashtable params = URLUtils.parseQueryString(queryString);
                    pRequest.pushParameters(params);
                }
                if (!StringUtils.isEmpty(contentURI)) {
                    // The parameter is replaced with the bare path, so the assembler no longer
                    // sees the query string inside it.
                    pRequest.setParameter(InvokeAssembler.INCLUDE_PATH.getName(), uri);
                } else {
                    pRequest.setParameter(InvokeAssembler.CONTENT_COLLECTION.getName(), uri);
                }
            }
            super.service(pRequest, pResponse);
        } finally {
            // Cleanup runs in reverse order of setup and also on exceptions. The frame is popped
            // first, then the outer request is restored as current.
            if (framePushed) {
                pRequest.popFrame();
            }
            if (requestWrapper != null) {
                ServletUtil.setCurrentRequest(requestWrapper.getWrappedRequest());
            }
        }
    }

    /**
     * This is the actual call to the Endeca Assembler. Subclasses can override
     * this method to perform other manipulations. This method stores the
     * result's content items in a map keyed on the content item's type property
     * so that they can be more easily parsed in the rendering logic.
     *
     * @param pRequest
     *            the invoke assembler request
     * @param pResponse
     *            the invoke assembler response
     * @param pContentItem
     *            the invoke assembler content item
     * @return the content item
     */
    @Override
    protected ContentItem invokeAssembler(final DynamoHttpServletRequest pRequest,
                                          final DynamoHttpServletResponse pResponse, final ContentItem pContentItem)
        throws AssemblerException {
        final ContentItem response = super.invokeAssembler(pRequest, pResponse, pContentItem);
        final Map map = parseContentByType(response);
        // The grouped map is placed on the request only after the superclass call returns
        // normally. If the assembler throws, contentItemMap is not set by this call.
        pRequest.setParameter(CONTENT_ITEM_MAP, map);
        return response;
    }

    /**
     * This starts the parsing of the content items.
     *
     * @param pContentItem
     *            the content item
     * @return the map
     */
    protected Map parseContentByType(final ContentItem pContentItem) {
        // A new map is built on every call, so results never carry over between requests.
        final Map result = new HashMap();
        addContentItem(pContentItem, result);
        return result;
    }

    /**
     * This adds the content item under its type and then recurses into its
     * nested content items.
     *
     * @param pContentItem
     *            The content item
     * @param pContentItemMap
     *            Map of content items
     */
    @SuppressWarnings("unchecked")
    private void addContentItem(final ContentItem pContentItem, final Map pContentItemMap) {
        // An item with no type is not recorded, but its nested items are still visited.
        String type = pContentItem.getType();
        if (type != null) {
            // Each type keeps its items in visit order: depth first, with a parent before its
            // nested items.
            if (!pContentItemMap.containsKey(type)) {
                pContentItemMap.put(type, new ArrayList<ContentItem>());
            }
            List<ContentItem> typeList = (List<ContentItem>) pContentItemMap.get(type);
            typeList.add(pContentItem);
        }
        Collection values = pContentItem.values();
        Iterator valuerator = values.iterator();
        while (valuerator.hasNext()) {
            Object value = valuerator.next();
            // Only List and ContentItem values are descended into; other values, including plain
            // Maps, are ignored. Nothing tracks visited items, so an item reachable by two paths
            // is added twice.
            if (value instanceof List) {
                addContentItems((List) value, pContentItemMap);
            } else if (value instanceof ContentItem) {
                addContentItem( (ContentItem) value, pContentItemMap);
            }
        }

    }

    /**
     * Loop through a list of content items.
     *
     * @param pList The list
     * @param pContentItemMap The content item map
     */
    private void addContentItems(final List pList, final Map pContentItemMap) {
        // Elements that are not ContentItems are skipped, including nested Lists, which are not
        // descended into.
        Iterator listerator = pList.iterator();
        while (listerator.hasNext()) {
            Object obj = listerator.next();
            if (obj instanceof ContentItem) {
                addContentItem( (ContentItem) obj, pContentItemMap);
            }
        }
    }
}
