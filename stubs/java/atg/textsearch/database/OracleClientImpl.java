/* Stand-in for the ATG platform's atg.textsearch.database.OracleClientImpl: the Oracle Text client. Its tokens are
   escaped in braces, with the operation's postfix (the "%" wildcard) after them: {firstNamejo}%. */
package atg.textsearch.database;

import atg.core.util.StringUtils;
import atg.textsearch.client.Field;

public class OracleClientImpl extends DatabaseClientImpl {
  @Deprecated
  @Override
  public String buildSingleSearchPart(Field pField, String pFieldName, String pFieldValue) {
    return "{" + StringUtils.replace(pFieldName, ".", "") + pFieldValue.replace("}", "") + "}" + getFieldOperationPostFix(pField);
  }
}
