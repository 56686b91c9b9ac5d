/* Stand-in for the ATG platform's atg.json.JSONObject: a JSON object written to the response; the work is org.json's. */
package atg.json;

public class JSONObject extends org.json.JSONObject {
}
