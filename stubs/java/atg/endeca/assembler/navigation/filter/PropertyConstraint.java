/* Stand-in for the ATG platform's atg.endeca.assembler.navigation.filter.PropertyConstraint: a record filter that
   keeps the records whose property has the value. */
package atg.endeca.assembler.navigation.filter;

public class PropertyConstraint {
  private final String mPropertyName;
  private final String mValue;

  public PropertyConstraint(String pPropertyName, String pValue) {
    mPropertyName = pPropertyName;
    mValue = pValue;
  }
  public String getPropertyName() { return mPropertyName; }
  public String getValue() { return mValue; }
}
