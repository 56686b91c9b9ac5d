/* Stand-in for the ATG platform's atg.json.JSONException: a JSON object could not be built; org.json's exception. */
package atg.json;

public class JSONException extends org.json.JSONException {
  public JSONException(String pMessage) { super(pMessage); }
}
