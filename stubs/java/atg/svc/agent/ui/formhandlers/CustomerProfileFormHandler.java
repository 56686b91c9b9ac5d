/* Stand-in for the ATG platform's atg.svc.agent.ui.formhandlers.CustomerProfileFormHandler: the agent's form for a
   customer's profile. Besides the profile's own values (ProfileForm), it stores the form's addresses through the
   customer's address book once the user item is stored: each a dictionary of address values, with NICKNAME for the
   nickname wanted and REPOSITORYID for an address of the book to update; a new address or a changed nickname is
   named by the book's nickname generator. */
package atg.svc.agent.ui.formhandlers;

import atg.droplet.DropletException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.ProfileForm;
import atg.userprofiling.address.AddressBook;
import atg.userprofiling.address.AddressBookException;
import atg.userprofiling.address.AddressMetaInfo;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

public class CustomerProfileFormHandler extends ProfileForm {
  private AddressBook mAddressBook;
  private List<Dictionary> mAddresses = Collections.emptyList();

  public AddressBook getAddressBook() { return mAddressBook; }
  public void setAddressBook(AddressBook pAddressBook) { mAddressBook = pAddressBook; }
  public List<Dictionary> getAddresses() { return mAddresses; }
  public void setAddresses(List<Dictionary> pAddresses) { mAddresses = pAddresses; }

  @Override
  protected void saveUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RepositoryException {
    for (Dictionary values : getAddresses()) {
      try {
        Object id = values.get("REPOSITORYID");
        AddressMetaInfo ami = id == null ? getAddressBook().getNewAddressMetaInfoForAdd()
            : getAddressBook().getAddressMetaInfos().get(id.toString());
        if (ami == null) throw new AddressBookException("No address " + id + " in the customer's address book");
        RepositoryFormHandler.applyValues((MutableRepositoryItem) ami.getAddressRepositoryItem(), values);
        if (values.get("NICKNAME") != null) ami.setNickname(values.get("NICKNAME").toString());
        if (id == null) getAddressBook().addAddress(ami);
        else getAddressBook().updateAddress(ami);
      } catch (AddressBookException e) {
        addFormException(new DropletException(e.getMessage(), e));
      }
    }
  }
}
