/* Stand-in for the ATG platform's atg.repository.Query: a condition on the items of a view, made by a QueryBuilder.
   In memory it is evaluated on each item. */
package atg.repository;

public interface Query {
  /** True when pItem satisfies this query. */
  boolean matches(RepositoryItem pItem);
}
