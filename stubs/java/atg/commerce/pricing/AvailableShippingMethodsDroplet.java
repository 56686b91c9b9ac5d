/* Stand-in for the ATG platform's atg.commerce.pricing.AvailableShippingMethodsDroplet: the droplet that tells the
   shipping methods of a shipping group; the inputs it reads from the page (shippingGroup, profile, pricingModels,
   locale) and its shipping pricing engine. */
package atg.commerce.pricing;

import atg.commerce.order.ShippingGroup;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.util.Collection;
import java.util.Locale;
import javax.servlet.ServletException;

/**
 * Unlike the platform droplet, this stub has no service method, so it lists no shipping methods;
 * it only reads its inputs.
 */
public class AvailableShippingMethodsDroplet extends DynamoServlet {
  private ShippingPricingEngine mShippingPricingEngine;
  public ShippingPricingEngine getShippingPricingEngine() { return mShippingPricingEngine; }
  public void setShippingPricingEngine(ShippingPricingEngine pEngine) { mShippingPricingEngine = pEngine; }

  protected ShippingGroup getShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException {
    return (ShippingGroup) pRequest.getObjectParameter("shippingGroup");
  }

  protected RepositoryItem getProfile(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException {
    return (RepositoryItem) pRequest.getObjectParameter("profile");
  }

  /** The page's pricingModels: a collection, or the shipping models of a PricingModelHolder. */
  protected Collection getPricingModels(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException {
    Object models = pRequest.getObjectParameter("pricingModels");
    return models instanceof PricingModelHolder ? ((PricingModelHolder) models).getShippingPricingModels()
        : (Collection) models;
  }

  /** The page's locale (a Locale or its name), else the request's. */
  protected Locale getUserLocale(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException {
    Object locale = pRequest.getObjectParameter("locale");
    if (locale instanceof Locale) return (Locale) locale;
    if (locale instanceof String) return Locale.forLanguageTag(((String) locale).replace('_', '-'));
    return pRequest.getLocale();
  }
}
