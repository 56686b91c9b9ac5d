/* Stand-in for the ATG platform's atg.repository.servlet.RepositoryFormHandler: creates, updates and deletes an item of
   a repository from the form's value dictionary (property names in any case; an item property takes a nested
   dictionary, with REPOSITORYID naming the item it refers to), running the subclass's pre/post hooks around each
   operation in one transaction (the post hook runs unless the pre hook reported errors, and sees the operation's
   errors), and cancels an edit. */
package atg.repository.servlet;

import atg.beans.DynamicPropertyDescriptor;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * Each of create, update and delete takes the transaction from ensureTransaction and commits it in
 * a finally block, even when a hook or the redirect throws, and before that finish marks the
 * transaction rollback-only whenever the form holds errors, so a failed operation or a post hook
 * that adds an error undoes the work. Repository and conversion failures become form exceptions
 * rather than escaping. applyValues converts empty text for a non-String property to null and
 * recurses into nested dictionaries, storing a newly created nested item before linking it.
 * Deleting with reference removal clears only values identical to the deleted item, one holder
 * update per referring item. Cancel clears the values outside any transaction.
 */
public class RepositoryFormHandler extends GenericFormHandler {
  private MutableRepository mRepository;
  private String mItemDescriptorName;
  private String mRepositoryId;
  private final Hashtable mValue = new FormHashtable();
  private boolean mRemoveReferencesToDeletedItems;
  private String mCreateSuccessURL, mCreateErrorURL, mUpdateSuccessURL, mUpdateErrorURL;
  private String mDeleteSuccessURL, mDeleteErrorURL, mCancelURL;

  public MutableRepository getRepository() { return mRepository; }
  public void setRepository(MutableRepository pRepository) { mRepository = pRepository; }
  public String getItemDescriptorName() { return mItemDescriptorName; }
  public void setItemDescriptorName(String pName) { mItemDescriptorName = pName; }
  public String getRepositoryId() { return mRepositoryId; }
  public void setRepositoryId(String pId) { mRepositoryId = pId; }
  /** The form's values, keyed by property name in upper case. */
  public Dictionary getValue() { return mValue; }
  public boolean getRemoveReferencesToDeletedItems() { return mRemoveReferencesToDeletedItems; }
  public void setRemoveReferencesToDeletedItems(boolean pRemove) { mRemoveReferencesToDeletedItems = pRemove; }
  public String getCreateSuccessURL() { return mCreateSuccessURL; }
  public void setCreateSuccessURL(String pURL) { mCreateSuccessURL = pURL; }
  public String getCreateErrorURL() { return mCreateErrorURL; }
  public void setCreateErrorURL(String pURL) { mCreateErrorURL = pURL; }
  public String getUpdateSuccessURL() { return mUpdateSuccessURL; }
  public void setUpdateSuccessURL(String pURL) { mUpdateSuccessURL = pURL; }
  public String getUpdateErrorURL() { return mUpdateErrorURL; }
  public void setUpdateErrorURL(String pURL) { mUpdateErrorURL = pURL; }
  public String getDeleteSuccessURL() { return mDeleteSuccessURL; }
  public void setDeleteSuccessURL(String pURL) { mDeleteSuccessURL = pURL; }
  public String getDeleteErrorURL() { return mDeleteErrorURL; }
  public void setDeleteErrorURL(String pURL) { mDeleteErrorURL = pURL; }
  public String getCancelURL() { return mCancelURL; }
  public void setCancelURL(String pURL) { mCancelURL = pURL; }

  /** The item of repositoryId, or null. */
  public RepositoryItem getRepositoryItem() {
    if (getRepositoryId() == null || getRepositoryId().isEmpty()) return null;
    try {
      return getRepository().getItem(getRepositoryId(), getItemDescriptorName());
    } catch (RepositoryException e) {
      return null;
    }
  }

  protected void preCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void postCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void preUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void postUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void preDeleteItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void postDeleteItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Creates an item of the descriptor from the values; repositoryId is then its id. */
  public boolean handleCreate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      preCreateItem(pRequest, pResponse);
      boolean preFailed = getFormError();
      if (!preFailed) {
        try {
          MutableRepositoryItem item = getRepository().createItem(getItemDescriptorName());
          applyValues(item, getValue());
          setRepositoryId(getRepository().addItem(item).getRepositoryId());
        } catch (RepositoryException | IllegalArgumentException e) {
          addFormException(new DropletException("Unable to create the item: " + e.getMessage(), e));
        }
      }
      if (!preFailed) postCreateItem(pRequest, pResponse);
      return finish(getCreateSuccessURL(), getCreateErrorURL(), pRequest, pResponse);
    } finally {
      commitTransaction(tr);
    }
  }

  /** Writes the values into the item of repositoryId. */
  public boolean handleUpdate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      preUpdateItem(pRequest, pResponse);
      boolean preFailed = getFormError();
      if (!preFailed) {
        try {
          MutableRepositoryItem item = getRepository().getItemForUpdate(getRepositoryId(), getItemDescriptorName());
          if (item == null) throw new RepositoryException("No item " + getItemDescriptorName() + ":" + getRepositoryId());
          applyValues(item, getValue());
          getRepository().updateItem(item);
        } catch (RepositoryException | IllegalArgumentException e) {
          addFormException(new DropletException("Unable to update the item: " + e.getMessage(), e));
        }
      }
      if (!preFailed) postUpdateItem(pRequest, pResponse);
      return finish(getUpdateSuccessURL(), getUpdateErrorURL(), pRequest, pResponse);
    } finally {
      commitTransaction(tr);
    }
  }

  /** Removes the item of repositoryId (and, when removeReferencesToDeletedItems, the references to it). */
  public boolean handleDelete(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      preDeleteItem(pRequest, pResponse);
      boolean preFailed = getFormError();
      if (!preFailed) {
        try {
          RepositoryItem item = getRepository().getItem(getRepositoryId(), getItemDescriptorName());
          if (item == null) throw new RepositoryException("No item " + getItemDescriptorName() + ":" + getRepositoryId());
          if (getRemoveReferencesToDeletedItems()) removeReferences(item);
          getRepository().removeItem(getRepositoryId(), getItemDescriptorName());
        } catch (RepositoryException e) {
          addFormException(new DropletException("Unable to delete the item: " + e.getMessage(), e));
        }
      }
      if (!preFailed) postDeleteItem(pRequest, pResponse);
      return finish(getDeleteSuccessURL(), getDeleteErrorURL(), pRequest, pResponse);
    } finally {
      commitTransaction(tr);
    }
  }

  /** Drops the edit: clears the values and redirects to cancelURL. */
  public boolean handleCancel(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    mValue.clear();
    return checkFormRedirect(getCancelURL(), getCancelURL(), pRequest, pResponse);
  }

  private boolean finish(String pSuccessURL, String pErrorURL, DynamoHttpServletRequest pRequest,
                         DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    if (getFormError() && getTransactionManager() != null) {
      try {
        if (getTransactionManager().getTransaction() != null) getTransactionManager().setRollbackOnly();
      } catch (Exception e) {
        if (isLoggingError()) logError(e);
      }
    }
    return checkFormRedirect(pSuccessURL, pErrorURL, pRequest, pResponse);
  }

  private void removeReferences(RepositoryItem pItem) throws RepositoryException {
    for (Object o : atg.adapter.util.RepositoryUtils.getItemsWithReference(pItem)) {
      RepositoryItem holder = (RepositoryItem) o;
      MutableRepositoryItem mutable = getRepository().getItemForUpdate(holder.getRepositoryId(),
          holder.getItemDescriptor().getItemDescriptorName());
      for (String name : holder.getItemDescriptor().getPropertyNames()) {
        Object value = mutable.getPropertyValue(name);
        if (value == pItem) mutable.setPropertyValue(name, null);
        else if (value instanceof Map) ((Map) value).values().removeIf(v -> v == pItem);
        else if (value instanceof Collection) ((Collection) value).removeIf(v -> v == pItem);
      }
      getRepository().updateItem(mutable);
    }
  }

  /** Writes the dictionary's values into pItem: each key names a property in any case; a text value is converted to
      the property's type; a nested dictionary sets an item property to the item its REPOSITORYID names, or else
      writes its values into the item the property holds (a new stored item when it holds none). */
  public static void applyValues(MutableRepositoryItem pItem, Dictionary pValues) throws RepositoryException {
    RepositoryItemDescriptor desc = pItem.getItemDescriptor();
    for (Enumeration keys = pValues.keys(); keys.hasMoreElements(); ) {
      String key = keys.nextElement().toString();
      String name = null;
      for (String candidate : desc.getPropertyNames()) if (candidate.equalsIgnoreCase(key)) name = candidate;
      if (name == null || name.equalsIgnoreCase("repositoryId")) continue;
      RepositoryPropertyDescriptor prop = (RepositoryPropertyDescriptor) desc.getPropertyDescriptor(name);
      Object value = pValues.get(key);
      if (value instanceof Dictionary && prop.getPropertyItemDescriptor() != null) {
        Dictionary nested = (Dictionary) value;
        MutableRepository repository = (MutableRepository) pItem.getRepository();
        String itemType = prop.getPropertyItemDescriptor().getItemDescriptorName();
        Object id = nested.get("REPOSITORYID");
        if (id != null && !id.toString().isEmpty()) {
          RepositoryItem target = repository.getItem(id.toString(), itemType);
          if (target == null) throw new RepositoryException("No item " + itemType + ":" + id);
          pItem.setPropertyValue(name, target);
          continue;
        }
        RepositoryItem current = (RepositoryItem) pItem.getPropertyValue(name);
        MutableRepositoryItem target = current == null ? repository.createItem(itemType)
            : repository.getItemForUpdate(current.getRepositoryId(), itemType);
        applyValues(target, nested);
        if (current == null) pItem.setPropertyValue(name, repository.addItem(target));
        else repository.updateItem(target);
        continue;
      }
      pItem.setPropertyValue(name, convert(prop, value));
    }
  }

  private static Object convert(DynamicPropertyDescriptor pProp, Object pValue) {
    if (!(pValue instanceof String) || pProp.getPropertyType() == String.class) return pValue;
    if (((String) pValue).isEmpty()) return null;
    PropertyEditor editor = pProp.createPropertyEditor();
    if (editor == null) return pValue;
    editor.setAsText((String) pValue);
    return editor.getValue();
  }

  /** A Hashtable whose keys are kept in upper case, as the form's value dictionary. */
  public static class FormHashtable extends Hashtable {
    private static final long serialVersionUID = 1L;
    private static Object upper(Object pKey) { return pKey instanceof String ? ((String) pKey).toUpperCase() : pKey; }
    public synchronized Object put(Object pKey, Object pValue) { return super.put(upper(pKey), pValue); }
    public synchronized Object get(Object pKey) { return super.get(upper(pKey)); }
    public synchronized Object remove(Object pKey) { return super.remove(upper(pKey)); }
    public synchronized boolean containsKey(Object pKey) { return super.containsKey(upper(pKey)); }
  }
}
