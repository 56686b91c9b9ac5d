package atg.commerce.csr.catalog.endeca;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.droplet.ForEach;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.PageFragment;

import com.endeca.infront.assembler.ContentItem;
import com.endeca.infront.cartridge.model.Attribute;
import com.endeca.infront.cartridge.model.Record;

import java.util.Collection;
import java.util.Map;

/**
 * <p>This droplet is used to display the results of a Endeca
 * {@link Record} collection property, and a {@link RepositoryItem} collection
 * property. The Endeca Record collection can be accessed from any component in
 * the content item supplied as the 'contentItem' request parameter. The display
 * for each element of the RepositoryItem collection or Record collection is
 * specified independently based on the object type.</p>

 * <p>The default property name for the collection is <code>records</code>.
 * This can be changed per content item type using the
 * <code>collectionPropertyNames</code> map of the {@link Configuration}.</p>
 *
 */
@SuppressWarnings("rawtypes")
public class ContentItemResultsDroplet extends ForEach {

  /**
   * Class version string.
   */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/"
        + "endeca/ContentItemResultsDroplet.java#3 $$Change: 1174351 $";

  /**
   * Name of the input parameter for the object to be iterated over.
   */
  public static final String CONTENT_ITEM = "contentItem";

  /**
   * Name of the output parameter containing the rendering page fragment for the
   * current element of the array being iterated over.
   */
  public static final String RENDERING_PAGE_FRAGMENT = "renderingPageFragment";

  /**
   * Name of the outout parameter containing the object type of the current
   * element of the array being iterated over.
   */
  public static final String OBJECT_TYPE = "objectType";

  /**
   * Value for the {@link #OBJECT_TYPE} outout parameter when current element of
   * the array being iterated over is a {@link RepositoryItem}.
   */
  public static final String REPOSITORYITEM_OBJECTTYPE = "RepositoryItem";

  /**
   * Value for the {@link #OBJECT_TYPE} outout parameter when current element of
   * the array being iterated over is a {@link Record}.
   */
  public static final String RECORD_OBJECTTYPE = "Record";

  //-------------------------------------
  // property: configuration
  //-------------------------------------

  /**
   * The {@link #getConfiguration() configuration} property.
   */
  protected Configuration mConfiguration;

  /**
   * returns value for mConfiguration field.
   * @return the mConfiguration
   */
  public Configuration getConfiguration() {
    return mConfiguration;
  }

  /**
   * initialize mConfiguration field.
   * @param pConfiguration the mConfiguration to set
   */
  public void setConfiguration(Configuration pConfiguration) {
    this.mConfiguration = pConfiguration;
  }

  /**
   * Gets the collection (REPOSITORY or Record) to iterate over.
   * @param pContentItem Endeca content item
   * @param pRequest First input parameter.
   * @return The collection of objects
   */
  @SuppressWarnings("unchecked")
  protected Collection getCollection(ContentItem pContentItem,
      DynamoHttpServletRequest pRequest) {
    // The configuration and its collectionPropertyNames map are both dereferenced here, so both
    // must be set before the droplet runs; the map is keyed by content item type.
    String contentType = pContentItem.getType();
    String propName =  (String)getConfiguration()
        .getCollectionPropertyNames().get(contentType);
    // A type with no entry in the map falls back to the "records" property, the default named in
    // the class comment.
    if (propName == null) {
      propName = "records";
    }
    try {
      // The property name is resolved through DynamicBeans as a sub-property path, so a mapped
      // name can reach into a nested component of the content item.
      Collection coll = (Collection)DynamicBeans.getSubPropertyValue(
          pContentItem, propName);
      return coll;
    } catch (PropertyNotFoundException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
    return null;
  }

  /**
   * Returns the item descriptor name of the <code>pObjectInCollection</code>
   * repository item or returns the record type attribute of the
   * <code>pObjectInCollection</code> record, otherwise it returns
   * <code>null</code>.
   *
   * @param pObjectInCollection A single object from the collection.
   * @param pRequest Second input parameter.
   * @return Item descriptor name (type) of the object in collection.
   */
  @SuppressWarnings("unchecked")
  private String getObjectType(Object pObjectInCollection,
      DynamoHttpServletRequest pRequest) {
    if (pObjectInCollection instanceof RepositoryItem) {
      // For repository items, the item descriptor name is the type key used to look up a page
      // fragment.
      try {
        return ((RepositoryItem)pObjectInCollection).getItemDescriptor()
            .getItemDescriptorName();
      } catch (RepositoryException e) {
        // A descriptor that cannot be read yields no type, so the element is rendered with the
        // default fragment.
        if (isLoggingError()) {
          logError(e);
        }
        return null;
      }
    } else if (pObjectInCollection instanceof Record) {
      Configuration config = getConfiguration();
      // A record has a type only when recordTypePropertyName is configured and the record carries
      // that attribute; the attribute's string form becomes the lookup key.
      if (config.getRecordTypePropertyName() != null &&
          ((Record)pObjectInCollection).getAttributes()
            .containsKey(config.getRecordTypePropertyName())) {
        return ((Attribute)((Record)pObjectInCollection)
            .getAttributes()
            .get(config.getRecordTypePropertyName())).toString();
      }
    }
    // Elements of any other class, and records without the type attribute, get no type.
    return null;
  }

  /**
   * Returns the {@link PageFragment} to be rendered for the object type.
   * @param pObjectInCollection A single object from the collection.
   * @param pRequest Second input parameter.
   * @return Page layout for the object type determined by {@link #getObjectType(Object, DynamoHttpServletRequest)}.
   */
  protected PageFragment getPageFragment(Object pObjectInCollection,
      DynamoHttpServletRequest pRequest) {
    String type = getObjectType(pObjectInCollection, pRequest);
    Configuration config = getConfiguration();
    Map pageFragmentMap = config.getObjectRenderingPageFragmentsByType();
    PageFragment defaultPageFragment = config.getDefaultObjectRenderingPageFragment();
    // A null type, a null map or an unmapped type all fall through to the default fragment, which
    // may itself be null.
    if (type != null && pageFragmentMap!=null && pageFragmentMap.containsKey(type)) {
      return (PageFragment)pageFragmentMap.get(type);
    } else {
      return defaultPageFragment;
    }
  }

  /**
   * Get the array to iterate over from the contentItem request parameter.
   * @param pRequest Second input parameter.
   * @return The array to iterate over.
   */
  public Object getArray(DynamoHttpServletRequest pRequest) {
    // The contentItem parameter must be present, because getCollection calls getType on it without
    // a null check.
    ContentItem contentItem = (ContentItem)pRequest.getObjectParameter(CONTENT_ITEM);
    return getCollection(contentItem, pRequest);
  }

  /**
   * Set the parameters for an element in its array in request parameters and
   * call super class implementation.
   * @param pRequest Second input parameter.
   * @param pElementName First ouput parameter.
   * @param pValue The value of an element in the array being iterated over.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void setElementParameter(DynamoHttpServletRequest pRequest,
      String pElementName, Object pValue) {
    // The fragment and object type are set on each element before delegating, so the output for
    // each element sees the values for that element.
    PageFragment fragment = getPageFragment(pValue, pRequest);
    pRequest.setParameter(RENDERING_PAGE_FRAGMENT, fragment);
    setObjectTypeParameter(pRequest, pValue);
    super.setElementParameter(pRequest, pElementName, pValue);
  }

  /**
   * Sets parameter for obect type.
   * @param pRequest request
   * @param pObjectValue value
   */
  @SuppressWarnings("unchecked")
  protected void setObjectTypeParameter(DynamoHttpServletRequest pRequest,
      Object pObjectValue) {
    // Only repository items and records set objectType; other element classes leave the parameter
    // untouched.
    if (pObjectValue instanceof RepositoryItem) {
      pRequest.setParameter(OBJECT_TYPE, REPOSITORYITEM_OBJECTTYPE);
    } else if (pObjectValue instanceof Record) {
      pRequest.setParameter(OBJECT_TYPE, RECORD_OBJECTTYPE);
    }
  }
}
