/* Stand-in for the ATG platform's atg.repository.QueryBuilder: builds the queries that a view executes. The
   comparison and pattern-match operators are the numbers that the callers pass. */
package atg.repository;

public interface QueryBuilder {
  int EQUALS = 4;
  int NOT_EQUALS = 5;
  int LESS_THAN = 6;
  int GREATER_THAN = 7;
  int LESS_THAN_OR_EQUALS = 8;
  int GREATER_THAN_OR_EQUALS = 9;
  int CONTAINS = 10;
  int STARTS_WITH = 11;
  int ENDS_WITH = 12;

  QueryExpression createPropertyQueryExpression(String pPropertyName) throws RepositoryException;
  QueryExpression createConstantQueryExpression(Object pValue) throws RepositoryException;
  Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) throws RepositoryException;
  Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation)
      throws RepositoryException;
  Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation,
                                boolean pIgnoreCase) throws RepositoryException;
  Query createIsNullQuery(QueryExpression pProperty) throws RepositoryException;
  Query createNotQuery(Query pQuery) throws RepositoryException;
  Query createAndQuery(Query[] pQueries) throws RepositoryException;
  Query createOrQuery(Query[] pQueries) throws RepositoryException;
  Query createUnconstrainedQuery() throws RepositoryException;
  Query createIdMatchingQuery(String[] pIds) throws RepositoryException;
  /** pCollection (a collection or array) includes the value of pValue. */
  Query createIncludesQuery(QueryExpression pCollection, QueryExpression pValue) throws RepositoryException;
  /** The collection pProperty includes any of the values of pValues. */
  Query createIncludesAnyQuery(QueryExpression pProperty, QueryExpression pValues) throws RepositoryException;
  /** The item property pProperty (or one of the items it holds) satisfies pQuery. */
  Query createIncludesItemQuery(QueryExpression pProperty, Query pQuery) throws RepositoryException;
  /** Full-text match of the search string's terms in pProperty (any string property when null). */
  Query createTextSearchQuery(QueryExpression pProperty, QueryExpression pSearchString, QueryExpression pFormat)
      throws RepositoryException;
  Query createTextSearchQuery(QueryExpression pProperty, QueryExpression pSearchString, QueryExpression pFormat,
                              QueryExpression pMinScore) throws RepositoryException;
}
