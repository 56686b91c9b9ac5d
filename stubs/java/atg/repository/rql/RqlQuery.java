/* Stand-in for the ATG platform's atg.repository.rql.RqlQuery: the query part of a parsed RQL statement, turned into
   a Query by a view's QueryBuilder with the statement's parameters. */
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryView;

public class RqlQuery {
  interface Node {
    Query build(QueryBuilder pBuilder, Object[] pParams) throws RepositoryException;
  }

  private final Node mNode;
  private final String mText;

  RqlQuery(Node pNode, String pText) {
    mNode = pNode;
    mText = pText;
  }

  public Query createQuery(QueryBuilder pBuilder, RepositoryView pView, Object[] pParams) throws RepositoryException {
    return mNode.build(pBuilder, pParams);
  }

  public String toString() { return mText; }
}
