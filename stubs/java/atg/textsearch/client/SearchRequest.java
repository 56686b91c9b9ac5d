/* Stand-in for the ATG platform's atg.textsearch.client.SearchRequest: the fields of one text search, and the
   repository items it searches (repository, item type, and the indexed tokens that are not property paths). */
package atg.textsearch.client;

import atg.repository.Repository;
import java.util.Map;

public class SearchRequest {
  private Field[] mFields = new Field[0];
  private Repository mRepository;
  private String mItemDescriptorName;
  private Map<String, String> mTokenProperties;
  private Map<String, String> mTokenDefaults;

  public Field[] getFields() { return mFields; }
  public void setFields(Field[] pFields) { mFields = pFields; }
  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemDescriptorName() { return mItemDescriptorName; }
  public void setItemDescriptorName(String pItemDescriptorName) { mItemDescriptorName = pItemDescriptorName; }
  /** Indexed token prefix -> item property path, for fields that are not named after a property (e.g. pfrm=realmId). */
  public Map<String, String> getTokenProperties() { return mTokenProperties; }
  public void setTokenProperties(Map<String, String> pTokenProperties) { mTokenProperties = pTokenProperties; }
  /** Indexed token prefix -> the value that the index holds when the item's property is empty (e.g. pfrm=dft). */
  public Map<String, String> getTokenDefaults() { return mTokenDefaults; }
  public void setTokenDefaults(Map<String, String> pTokenDefaults) { mTokenDefaults = pTokenDefaults; }
}
