/* Stand-in for the ATG platform's atg.repository.rql.RqlStatement: a parsed RQL statement. The grammar kept is
   the one the callers build: conditions joined by AND / OR / NOT and parentheses; a property compared (=, ==, !=,
   <, <=, >, >=) with a value; CONTAINS, STARTS WITH, ENDS WITH with [IGNORECASE]; IS NULL; INCLUDES value,
   INCLUDES ANY value, INCLUDES ITEM (condition); ALL. A value is ?n (a parameter), a quoted string, a number, TRUE,
   FALSE, or a bare word read as a string. */
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RqlStatement {
  private static final Pattern TOKEN =
      Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\?\\d+|==|!=|<=|>=|=|<|>|\\(|\\)|[^\\s()=!<>\"]+)");
  private final RqlQuery mQuery;
  private final List<String> mTokens = new ArrayList<>();
  private int mPos;

  private RqlStatement(String pText) throws RepositoryException {
    Matcher m = TOKEN.matcher(pText);
    int end = 0;
    while (m.find() && m.start() == end) {
      mTokens.add(m.group(1));
      end = m.end();
    }
    if (!pText.substring(end).trim().isEmpty()) throw new RepositoryException("Can't parse RQL at: " + pText.substring(end));
    RqlQuery.Node node = or();
    // Trailing clauses such as ORDER BY or RANGE stop the parse here with a RepositoryException,
    // whereas ATG's RQL accepts them after the query.
    if (mPos < mTokens.size()) throw new RepositoryException("Unexpected " + mTokens.get(mPos) + " in RQL: " + pText);
    mQuery = new RqlQuery(node, pText);
  }

  public static RqlStatement parseRqlStatement(String pText) throws RepositoryException {
    return new RqlStatement(pText);
  }

  public RqlQuery getQuery() { return mQuery; }

  private String peek() { return mPos < mTokens.size() ? mTokens.get(mPos) : ""; }
  private boolean accept(String pWord) {
    if (!peek().equalsIgnoreCase(pWord)) return false;
    mPos++;
    return true;
  }
  private String next() throws RepositoryException {
    if (mPos >= mTokens.size()) throw new RepositoryException("Unexpected end of RQL");
    return mTokens.get(mPos++);
  }
  private void expect(String pWord) throws RepositoryException {
    if (!accept(pWord)) throw new RepositoryException("Expected " + pWord + " in RQL, found " + peek());
  }

  private RqlQuery.Node or() throws RepositoryException {
    List<RqlQuery.Node> parts = new ArrayList<>();
    parts.add(and());
    while (accept("OR")) parts.add(and());
    if (parts.size() == 1) return parts.get(0);
    return (qb, p) -> qb.createOrQuery(build(parts, qb, p));
  }

  private RqlQuery.Node and() throws RepositoryException {
    List<RqlQuery.Node> parts = new ArrayList<>();
    parts.add(unary());
    while (accept("AND")) parts.add(unary());
    if (parts.size() == 1) return parts.get(0);
    return (qb, p) -> qb.createAndQuery(build(parts, qb, p));
  }

  private static Query[] build(List<RqlQuery.Node> pParts, QueryBuilder pBuilder, Object[] pParams)
      throws RepositoryException {
    Query[] queries = new Query[pParts.size()];
    for (int i = 0; i < queries.length; i++) queries[i] = pParts.get(i).build(pBuilder, pParams);
    return queries;
  }

  private RqlQuery.Node unary() throws RepositoryException {
    if (accept("NOT")) {
      RqlQuery.Node inner = unary();
      return (qb, p) -> qb.createNotQuery(inner.build(qb, p));
    }
    if (accept("(")) {
      RqlQuery.Node inner = or();
      expect(")");
      return inner;
    }
    if (accept("ALL")) return (qb, p) -> qb.createUnconstrainedQuery();
    String property = next();
    String op = next();
    switch (op.toUpperCase()) {
      case "=": case "==": return comparison(property, QueryBuilder.EQUALS);
      case "!=": return comparison(property, QueryBuilder.NOT_EQUALS);
      case "<": return comparison(property, QueryBuilder.LESS_THAN);
      case ">": return comparison(property, QueryBuilder.GREATER_THAN);
      case "<=": return comparison(property, QueryBuilder.LESS_THAN_OR_EQUALS);
      case ">=": return comparison(property, QueryBuilder.GREATER_THAN_OR_EQUALS);
      case "CONTAINS": return pattern(property, QueryBuilder.CONTAINS);
      case "STARTS": expect("WITH"); return pattern(property, QueryBuilder.STARTS_WITH);
      case "ENDS": expect("WITH"); return pattern(property, QueryBuilder.ENDS_WITH);
      case "IS":
        expect("NULL");
        return (qb, p) -> qb.createIsNullQuery(qb.createPropertyQueryExpression(property));
      case "INCLUDES":
        if (accept("ITEM")) {
          expect("(");
          RqlQuery.Node inner = or();
          expect(")");
          return (qb, p) -> qb.createIncludesItemQuery(qb.createPropertyQueryExpression(property), inner.build(qb, p));
        }
        boolean any = accept("ANY");
        String value = next();
        return (qb, p) -> any
            ? qb.createIncludesAnyQuery(qb.createPropertyQueryExpression(property), constant(value, qb, p))
            : qb.createIncludesQuery(qb.createPropertyQueryExpression(property), constant(value, qb, p));
      default: throw new RepositoryException("Unknown RQL operator " + op);
    }
  }

  private RqlQuery.Node comparison(String pProperty, int pOperation) throws RepositoryException {
    String value = next();
    return (qb, p) -> qb.createComparisonQuery(qb.createPropertyQueryExpression(pProperty), constant(value, qb, p),
                                               pOperation);
  }

  private RqlQuery.Node pattern(String pProperty, int pOperation) throws RepositoryException {
    String value = next();
    // IGNORECASE is read only after the value, as in name STARTS WITH "h" IGNORECASE; ATG's RQL
    // puts it before the value (name STARTS WITH IGNORECASE "h"), which this stub reads as the
    // bare-word value IGNORECASE and then rejects at the leftover "h".
    boolean ignoreCase = accept("IGNORECASE");
    return (qb, p) -> qb.createPatternMatchQuery(qb.createPropertyQueryExpression(pProperty), constant(value, qb, p),
                                                 pOperation, ignoreCase);
  }

  private static QueryExpression constant(String pToken, QueryBuilder pBuilder, Object[] pParams)
      throws RepositoryException {
    Object value;
    if (pToken.startsWith("?")) {
      int index = Integer.parseInt(pToken.substring(1));
      if (pParams == null || index >= pParams.length) throw new RepositoryException("No RQL parameter " + pToken);
      value = pParams[index];
    } else if (pToken.startsWith("\"")) {
      value = pToken.substring(1, pToken.length() - 1).replaceAll("\\\\(.)", "$1");
    } else if (pToken.equalsIgnoreCase("TRUE") || pToken.equalsIgnoreCase("FALSE")) {
      value = Boolean.valueOf(pToken);
    } else if (pToken.matches("-?\\d+")) {
      value = Long.valueOf(pToken);
    } else if (pToken.matches("-?\\d*\\.\\d+")) {
      value = Double.valueOf(pToken);
    } else {
      value = pToken;
    }
    return pBuilder.createConstantQueryExpression(value);
  }
}
