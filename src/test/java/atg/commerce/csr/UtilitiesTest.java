/*
 * Tests start Nucleus from the stub and main configuration roots and check that every configured
 * component resolves. They then run the utility droplets that pages use and read back what each
 * one rendered. They also check the collection helpers used by pages and the values that rendering
 * and fractional-units components take from configuration. service() is the shared path for
 * droplet tests: it fills a request with parameters, makes it the current request, services the
 * named component and returns the request for inspection.
 */
package atg.commerce.csr;

import static org.junit.Assert.*;

import atg.commerce.units.FractionalUnitsConfiguration;
import atg.el.util.CollectionFunctions;
import atg.nucleus.Nucleus;
import atg.commerce.csr.rendering.SkuRenderInfo;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.ServletUtil;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, and the utilities that pages call. */
public class UtilitiesTest {
  static Nucleus sNucleus;

  @BeforeClass
  public static void start() {
    // Started once for the class; every test resolves components from this instance.
    sNucleus = Nucleus.startNucleus("stubs/config", "config");
  }

  /**
   * Parameters come in name and value pairs, and names are cast to String. The request is made
   * current before service so that code reading the current request sees this one. The returned
   * request carries the renderings the droplet produced.
   */
  static DynamoHttpServletRequest service(String pPath, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    for (int i = 0; i < pParams.length; i += 2) request.setParameter((String) pParams[i], pParams[i + 1]);
    ServletUtil.setCurrentRequest(request);
    ((DynamoServlet) sNucleus.resolveName(pPath)).service(request, new DynamoHttpServletResponse());
    return request;
  }

  @Test
  public void startResolvesEveryComponent() throws Exception {
    // The path is the failure message, so a component that does not resolve is named in the
    // report.
    for (String path : sNucleus.getConfiguredPaths()) {
      assertNotNull(path, sNucleus.resolveOrFail(path));
    }
  }

  @Test
  public void altColorRendersOddEvenOrUnset() throws Exception {
    // The value may arrive as the String "3" or the Integer 4, and both render by parity; with no
    // value the droplet renders unset.
    assertEquals("odd", service("/atg/commerce/custsvc/util/AltColor", "value", "3").getRenderings().get(0).getName());
    assertEquals("even", service("/atg/commerce/custsvc/util/AltColor", "value", 4).getRenderings().get(0).getName());
    assertEquals("unset", service("/atg/commerce/custsvc/util/AltColor").getRenderings().get(0).getName());
  }

  @Test
  public void monthNamesFollowTheLocaleParameter() throws Exception {
    String[] months = (String[]) service("/atg/commerce/custsvc/util/I18nMonthNames", "locale", "fr_FR")
        .getRendering("output").getParameter("monthNames");
    // With locale fr_FR, index 0 (the first month) comes out in French.
    assertEquals("janvier", months[0]);
  }

  @Test
  public void stateDescriptionRendersOutputErrorOrUnset() throws Exception {
    String path = "/atg/commerce/custsvc/util/OrderStateDescription";
    // elementName chooses the parameter name, so the text is read from the output rendering under
    // "description".
    DynamoHttpServletRequest request = service(path, "state", "SUBMITTED", "elementName", "description");
    assertEquals("Submitted", request.getRendering("output").getParameter("description"));
    // An unknown state renders error, while an empty state renders unset.
    assertNotNull(service(path, "state", "NO_SUCH_STATE").getRendering("error"));
    assertNotNull(service(path, "state", "").getRendering("unset"));
  }

  @Test
  public void collectionFunctionsWorkOnThePageCollection() {
    List<Object> items = new ArrayList<>();
    // add returns true and the list grows, so contains and size see the new item.
    assertTrue(CollectionFunctions.add(items, "sku1"));
    assertTrue(CollectionFunctions.contains(items, "sku1"));
    assertEquals(1, CollectionFunctions.size(items));
  }

  @Test
  public void renderInfoAndFractionalUnitsComeFromConfig() {
    SkuRenderInfo sku = (SkuRenderInfo) sNucleus.resolveName("/atg/commerce/custsvc/rendering/SkuRenderInfo");
    // The display-name map is keyed by property name, and exactly three properties are configured.
    assertEquals("Price", sku.getDisplayName().get("listPrice"));
    assertEquals(3, sku.getProperties().length);
    FractionalUnitsConfiguration units =
        (FractionalUnitsConfiguration) sNucleus.resolveName("/atg/commerce/units/FractionalUnitsConfiguration");
    assertTrue(units.getInvalidMessage().contains("three decimal places"));
  }
}
