/* Stand-in for the ATG platform's atg.repository.QueryExpression: a property of the item (a dotted path follows
   item references) or a constant, evaluated on an item. */
package atg.repository;

public interface QueryExpression {
  Object evaluate(RepositoryItem pItem);
}
