/* Stand-in for the ATG platform's atg.userprofiling.address.AddressBook: the addresses of a profile, found at the
   configured property paths (PropertyCollector paths such as "secondaryAddresses[]"), keyed by the address item's id.
   A new address is checked for its required properties (each missing one told to the validation listeners), stored,
   and put in each of its target properties: under a nickname from the nickname generator in a map property, as the
   value of an item property. An address is updated in place (renamed through the generator), or copied. */
package atg.userprofiling.address;

import atg.beans.propertycollector.CollectedProperty;
import atg.beans.propertycollector.PropertyCollector;
import atg.beans.propertycollector.PropertyCollectorException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.userprofiling.Profile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddressBook extends GenericService {
  private Profile mProfile;
  private AddressNicknameGenerator mNicknameGenerator;
  private String[] mAddressProperties = new String[0];
  private String[] mNewAddressDestinations = new String[0];
  private String[] mRequiredProperties = new String[0];
  private String mAddressItemDescriptorName = "contactInfo";
  private final List<AddressValidationListener> mListeners = new ArrayList<>();

  public Profile getProfile() { return mProfile; }
  public void setProfile(Profile pProfile) { mProfile = pProfile; }
  public AddressNicknameGenerator getNicknameGenerator() { return mNicknameGenerator; }
  public void setNicknameGenerator(AddressNicknameGenerator pGenerator) { mNicknameGenerator = pGenerator; }
  public String[] getAddressProperties() { return mAddressProperties; }
  public void setAddressProperties(String[] pPaths) { mAddressProperties = pPaths; }
  public String[] getNewAddressDestinations() { return mNewAddressDestinations; }
  public void setNewAddressDestinations(String[] pNames) { mNewAddressDestinations = pNames; }
  public String[] getRequiredProperties() { return mRequiredProperties; }
  public void setRequiredProperties(String[] pNames) { mRequiredProperties = pNames; }
  public String getAddressItemDescriptorName() { return mAddressItemDescriptorName; }
  public void setAddressItemDescriptorName(String pName) { mAddressItemDescriptorName = pName; }

  public void addAddressValidationListener(AddressValidationListener pListener) {
    if (!mListeners.contains(pListener)) mListeners.add(pListener);
  }

  private MutableRepository repository() { return (MutableRepository) getProfile().getRepository(); }

  /** The profile's addresses by item id, each with the paths that refer to it and its nickname (its map key). */
  public Map<String, AddressMetaInfo> getAddressMetaInfos() {
    Map<String, AddressMetaInfo> infos = new LinkedHashMap<>();
    try {
      for (String path : getAddressProperties()) {
        for (CollectedProperty cp : new PropertyCollector().getPropertyValues(getProfile(), path)) {
          if (!(cp.getPropertyValue() instanceof MutableRepositoryItem)) continue;
          MutableRepositoryItem item = (MutableRepositoryItem) cp.getPropertyValue();
          AddressMetaInfo ami = infos.computeIfAbsent(item.getRepositoryId(), id -> new AddressMetaInfo(item));
          RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) cp.getPropertyDescriptor();
          ami.addReferencingPropertyPath(cp.getPropertyPath(), pd != null && pd.getCascadeDelete());
          if (cp.getMapKey() != null) ami.setNickname(cp.getMapKey().toString());
        }
      }
    } catch (PropertyCollectorException e) {
      if (isLoggingError()) logError("Unable to collect the addresses of " + getProfile(), e);
    }
    return infos;
  }

  /** A new, not yet stored address, to go to the newAddressDestinations properties. */
  public AddressMetaInfo getNewAddressMetaInfoForAdd() throws AddressBookException {
    try {
      AddressMetaInfo ami = new AddressMetaInfo(repository().createItem(getAddressItemDescriptorName()));
      ami.setTargetProperties(new LinkedHashSet<>(Arrays.asList(getNewAddressDestinations())));
      return ami;
    } catch (RepositoryException e) {
      throw new AddressBookException("Unable to create an address", e);
    }
  }

  /** Stores the new address pMetaInfo and puts it in its target properties. */
  public void addAddress(AddressMetaInfo pMetaInfo) throws AddressBookException {
    validate(pMetaInfo);
    try {
      repository().addItem((MutableRepositoryItem) pMetaInfo.getAddressRepositoryItem());
      MutableRepositoryItem user = userForUpdate();
      for (String name : pMetaInfo.getTargetProperties()) {
        Object current = user.getPropertyValue(name);
        if (current instanceof Map) {
          Map map = new LinkedHashMap((Map) current);
          pMetaInfo.setNickname(getNicknameGenerator().getNickname(pMetaInfo, new HashSet<>(map.keySet())));
          map.put(pMetaInfo.getNickname(), pMetaInfo.getAddressRepositoryItem());
          user.setPropertyValue(name, map);
        } else {
          user.setPropertyValue(name, pMetaInfo.getAddressRepositoryItem());
        }
      }
      repository().updateItem(user);
    } catch (RepositoryException e) {
      throw new AddressBookException("Unable to add the address " + pMetaInfo, e);
    }
  }

  /** Stores the changes of the address pMetaInfo; when its nickname was changed, renames its map entries to the
      nickname the generator gives (not one of the map's other keys). */
  public void updateAddress(AddressMetaInfo pMetaInfo) throws AddressBookException {
    validate(pMetaInfo);
    RepositoryItem item = pMetaInfo.getAddressRepositoryItem();
    try {
      repository().updateItem((MutableRepositoryItem) item);
      MutableRepositoryItem user = userForUpdate();
      for (String name : user.getItemDescriptor().getPropertyNames()) {
        if (!(user.getPropertyValue(name) instanceof Map)) continue;
        Map map = new LinkedHashMap((Map) user.getPropertyValue(name));
        if (!map.containsValue(item) || pMetaInfo.getNickname() == null || map.get(pMetaInfo.getNickname()) == item) continue;
        map.values().removeIf(v -> v == item);
        pMetaInfo.setNickname(getNicknameGenerator().getNickname(pMetaInfo, new HashSet<>(map.keySet())));
        map.put(pMetaInfo.getNickname(), item);
        user.setPropertyValue(name, map);
      }
      repository().updateItem(user);
    } catch (RepositoryException e) {
      throw new AddressBookException("Unable to update the address " + pMetaInfo, e);
    }
  }

  /** A stored copy of the address, in no property of the profile. */
  public AddressMetaInfo makeCopy(AddressMetaInfo pMetaInfo) throws AddressBookException {
    try {
      RepositoryItem source = pMetaInfo.getAddressRepositoryItem();
      MutableRepositoryItem copy = repository().createItem(getAddressItemDescriptorName());
      for (String name : source.getItemDescriptor().getPropertyNames()) {
        if (!"id".equals(name)) copy.setPropertyValue(name, source.getPropertyValue(name));
      }
      repository().addItem(copy);
      AddressMetaInfo ami = new AddressMetaInfo(copy);
      ami.setNickname(pMetaInfo.getNickname());
      return ami;
    } catch (RepositoryException e) {
      throw new AddressBookException("Unable to copy the address " + pMetaInfo, e);
    }
  }

  private MutableRepositoryItem userForUpdate() throws RepositoryException {
    MutableRepositoryItem user = repository().getItemForUpdate(getProfile().getRepositoryId(),
        getProfile().getItemDescriptor().getItemDescriptorName());
    if (user == null) throw new RepositoryException("The profile " + getProfile().getRepositoryId() + " is not stored");
    return user;
  }

  private void validate(AddressMetaInfo pMetaInfo) throws AddressBookException {
    boolean valid = true;
    for (String name : getRequiredProperties()) {
      Object value = pMetaInfo.getAddressRepositoryItem().getPropertyValue(name);
      if (value == null || value.toString().trim().isEmpty()) {
        valid = false;
        for (AddressValidationListener l : mListeners) l.validationError(pMetaInfo, name, name + " is required", null);
      }
    }
    if (!valid) throw new AddressBookException("The address " + pMetaInfo + " is incomplete");
  }
}
