/* Stand-in for the ATG platform's atg.beans.DynamicPropertyDescriptor: a property's name, display name (its name
   unless set), type and a property editor for its type. */
package atg.beans;

import java.beans.FeatureDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

public class DynamicPropertyDescriptor extends FeatureDescriptor {
  private Class<?> mPropertyType;
  private boolean mWritable = true;

  public DynamicPropertyDescriptor(String pName, Class<?> pPropertyType) {
    setName(pName);
    mPropertyType = pPropertyType;
  }

  public Class<?> getPropertyType() { return mPropertyType; }
  public boolean isWritable() { return mWritable; }
  public void setWritable(boolean pWritable) { mWritable = pWritable; }

  /** An editor that converts text to a value of the property's type, or null when the type has none. */
  public PropertyEditor createPropertyEditor() {
    return mPropertyType == null ? null : PropertyEditorManager.findEditor(mPropertyType);
  }
}
