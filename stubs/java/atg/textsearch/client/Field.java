/* Stand-in for the ATG platform's atg.textsearch.client.Field: one field of a text search - the indexed name (a
   property path, or a comma list of them), the operation and the value (a comma list for several values). */
package atg.textsearch.client;

public class Field {
  /** EQUAL and STARTS match the text; the comparisons are for date fields. */
  public enum Op { EQUAL, STARTS, GREATER, GREATEREQ, LESS, LESSEQ }

  private String mName;
  private Op mOp = Op.EQUAL;
  private String mValue;

  public Field() {}

  public Field(String pName, Op pOp, String pValue) {
    mName = pName;
    mOp = pOp;
    mValue = pValue;
  }

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public Op getOp() { return mOp; }
  public void setOp(Op pOp) { mOp = pOp; }
  public String getValue() { return mValue; }
  public void setValue(String pValue) { mValue = pValue; }
  public String toString() { return mName + " " + mOp + " " + mValue; }
}
