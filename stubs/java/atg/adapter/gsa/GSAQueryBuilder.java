/* Stand-in for the ATG platform's atg.adapter.gsa.GSAQueryBuilder, the query builder of a GSA view: each query it builds is a condition evaluated on an
   item in memory (SQL's rule kept: a comparison with a null value is false). Values compare as numbers, dates,
   strings, or an item with its id. */
package atg.adapter.gsa;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryItem;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each query here is a Java predicate tested on items in memory, unlike the real GSA query
 * builder, which turns queries into SQL for the database; string comparisons therefore follow
 * String.compareTo and Locale.ROOT lower-casing, not the database's collation or case rules.
 */
public class GSAQueryBuilder implements QueryBuilder {
  static final GSAQueryBuilder INSTANCE = new GSAQueryBuilder();
  private static final Pattern TEXT_TERM = Pattern.compile("\\(\\?([^)]*)\\)");

  private static class Expr implements QueryExpression {
    final String mText;
    final Function<RepositoryItem, Object> mValue;
    Expr(String pText, Function<RepositoryItem, Object> pValue) { mText = pText; mValue = pValue; }
    public Object evaluate(RepositoryItem pItem) { return mValue.apply(pItem); }
    public String toString() { return mText; }
  }

  private static class Cond implements Query {
    final String mText;
    final Predicate<RepositoryItem> mTest;
    Cond(String pText, Predicate<RepositoryItem> pTest) { mText = pText; mTest = pTest; }
    public boolean matches(RepositoryItem pItem) { return mTest.test(pItem); }
    public String toString() { return mText; }
  }

  /** The value of the dotted property path pPath of pItem; null when a step is null. */
  static Object path(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String step : pPath.split("\\.")) {
      if (value == null) return null;
      value = ((RepositoryItem) value).getPropertyValue(step);
    }
    return value;
  }

  /** Orders two values: numbers, dates, items by id, else their strings; null first. */
  static int compare(Object pA, Object pB) {
    if (pA == null || pB == null) return pA == null ? (pB == null ? 0 : -1) : 1;
    if (pA instanceof Number && pB instanceof Number) {
      return new BigDecimal(pA.toString()).compareTo(new BigDecimal(pB.toString()));
    }
    if (pA instanceof Date && pB instanceof Date) return Long.compare(((Date) pA).getTime(), ((Date) pB).getTime());
    if (pA instanceof Boolean && pB instanceof Boolean) return ((Boolean) pA).compareTo((Boolean) pB);
    return text(pA).compareTo(text(pB));
  }

  private static String text(Object pValue) {
    return pValue instanceof RepositoryItem ? ((RepositoryItem) pValue).getRepositoryId() : pValue.toString();
  }

  /** The values of a collection, array or map (its values), else null. */
  private static Collection<?> values(Object pValue) {
    if (pValue instanceof Collection) return (Collection<?>) pValue;
    if (pValue instanceof Object[]) return Arrays.asList((Object[]) pValue);
    if (pValue instanceof Map) return ((Map<?, ?>) pValue).values();
    return null;
  }

  private static boolean contains(Collection<?> pValues, Object pValue) {
    for (Object value : pValues) if (value != null && pValue != null && compare(value, pValue) == 0) return true;
    return false;
  }

  public QueryExpression createPropertyQueryExpression(String pPropertyName) {
    return new Expr(pPropertyName, item -> path(item, pPropertyName));
  }

  public QueryExpression createConstantQueryExpression(Object pValue) {
    Object[] array = pValue instanceof Object[] ? (Object[]) pValue : null;
    return new Expr(array != null ? Arrays.toString(array) : "\"" + pValue + "\"", item -> pValue);
  }

  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) {
    String[] ops = {"=", "!=", "<", ">", "<=", ">="};
    if (pOperation < EQUALS || pOperation > GREATER_THAN_OR_EQUALS) {
      throw new IllegalArgumentException("Unknown comparison " + pOperation);
    }
    return new Cond(pLeft + " " + ops[pOperation - EQUALS] + " " + pRight, item -> {
      Object left = pLeft.evaluate(item);
      Object right = pRight.evaluate(item);
      if (left == null || right == null) return false;
      int c = compare(left, right);
      switch (pOperation) {
        case EQUALS: return c == 0;
        case NOT_EQUALS: return c != 0;
        case LESS_THAN: return c < 0;
        case GREATER_THAN: return c > 0;
        case LESS_THAN_OR_EQUALS: return c <= 0;
        default: return c >= 0;
      }
    });
  }

  public Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation) {
    return createPatternMatchQuery(pProperty, pPattern, pOperation, false);
  }

  public Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation,
                                       boolean pIgnoreCase) {
    if (pOperation < CONTAINS || pOperation > ENDS_WITH) {
      throw new IllegalArgumentException("Unknown pattern match " + pOperation);
    }
    String[] ops = {"CONTAINS", "STARTS WITH", "ENDS WITH"};
    return new Cond(pProperty + " " + ops[pOperation - CONTAINS] + " " + pPattern + (pIgnoreCase ? " IGNORECASE" : ""),
                    item -> {
      Object value = pProperty.evaluate(item);
      Object pattern = pPattern.evaluate(item);
      if (value == null || pattern == null) return false;
      String v = pIgnoreCase ? value.toString().toLowerCase(Locale.ROOT) : value.toString();
      String p = pIgnoreCase ? pattern.toString().toLowerCase(Locale.ROOT) : pattern.toString();
      return pOperation == CONTAINS ? v.contains(p) : pOperation == STARTS_WITH ? v.startsWith(p) : v.endsWith(p);
    });
  }

  public Query createIsNullQuery(QueryExpression pProperty) {
    return new Cond(pProperty + " IS NULL", item -> pProperty.evaluate(item) == null);
  }

  public Query createNotQuery(Query pQuery) {
    return new Cond("NOT (" + pQuery + ")", item -> !pQuery.matches(item));
  }

  public Query createAndQuery(Query[] pQueries) {
    return new Cond(join(pQueries, " AND "), item -> {
      for (Query q : pQueries) if (!q.matches(item)) return false;
      return true;
    });
  }

  public Query createOrQuery(Query[] pQueries) {
    return new Cond(join(pQueries, " OR "), item -> {
      for (Query q : pQueries) if (q.matches(item)) return true;
      return false;
    });
  }

  private static String join(Query[] pQueries, String pSeparator) {
    List<String> parts = new ArrayList<>();
    for (Query q : pQueries) parts.add("(" + q + ")");
    return String.join(pSeparator, parts);
  }

  public Query createUnconstrainedQuery() { return new Cond("ALL", item -> true); }

  public Query createIdMatchingQuery(String[] pIds) {
    List<String> ids = Arrays.asList(pIds);
    return new Cond("ID IN " + ids, item -> ids.contains(item.getRepositoryId()));
  }

  public Query createIncludesQuery(QueryExpression pCollection, QueryExpression pValue) {
    return new Cond(pCollection + " INCLUDES " + pValue, item -> {
      Collection<?> collection = values(pCollection.evaluate(item));
      Object value = pValue.evaluate(item);
      if (collection == null || value == null) return false;
      Collection<?> wanted = values(value);
      if (wanted == null) return contains(collection, value);
      for (Object one : wanted) if (!contains(collection, one)) return false;
      return true;
    });
  }

  public Query createIncludesAnyQuery(QueryExpression pProperty, QueryExpression pValues) {
    return new Cond(pProperty + " INCLUDES ANY " + pValues, item -> {
      Collection<?> collection = values(pProperty.evaluate(item));
      Object value = pValues.evaluate(item);
      Collection<?> wanted = values(value);
      if (collection == null || value == null) return false;
      for (Object one : wanted == null ? Collections.singleton(value) : wanted) if (contains(collection, one)) return true;
      return false;
    });
  }

  public Query createIncludesItemQuery(QueryExpression pProperty, Query pQuery) {
    return new Cond(pProperty + " INCLUDES ITEM (" + pQuery + ")", item -> {
      Object value = pProperty.evaluate(item);
      Collection<?> collection = values(value);
      for (Object one : collection == null ? Collections.singleton(value) : collection) {
        if (one instanceof RepositoryItem && pQuery.matches((RepositoryItem) one)) return true;
      }
      return false;
    });
  }

  public Query createTextSearchQuery(QueryExpression pProperty, QueryExpression pSearchString,
                                     QueryExpression pFormat) {
    return createTextSearchQuery(pProperty, pSearchString, pFormat, null);
  }

  /** Matches when any term of the search string (the "(?term)" parts, else its words) is in the property's text,
      ignoring case; without a property, in any string property of the item. The score is not used; with the format
      "WORDS" the search string's words must be words of the property's text, in a row, the last one as a prefix
      when the string ends in "*". */
  public Query createTextSearchQuery(QueryExpression pProperty, QueryExpression pSearchString,
                                     QueryExpression pFormat, QueryExpression pMinScore) {
    // The real GSA hands text searches to the database, so the matching rules in the comment above
    // hold only in this stub.
    return new Cond("TEXT " + (pProperty == null ? "*" : pProperty) + " MATCHES " + pSearchString, item -> {
      String search = Objects.toString(pSearchString.evaluate(item), "");
      if (pFormat != null && "WORDS".equals(pFormat.evaluate(item))) {
        Object text = pProperty == null ? null : pProperty.evaluate(item);
        return text instanceof String && wordsMatch((String) text, search);
      }
      List<String> terms = new ArrayList<>();
      Matcher m = TEXT_TERM.matcher(search);
      while (m.find()) terms.add(m.group(1).toLowerCase(Locale.ROOT));
      if (terms.isEmpty()) for (String t : search.trim().split("\\s+")) if (!t.isEmpty()) terms.add(t.toLowerCase(Locale.ROOT));
      List<Object> texts = new ArrayList<>();
      if (pProperty != null) texts.add(pProperty.evaluate(item));
      else for (String name : ((GSAItem) item).getItemDescriptor().getPropertyNames()) texts.add(item.getPropertyValue(name));
      for (Object text : texts) {
        if (!(text instanceof String)) continue;
        String lower = ((String) text).toLowerCase(Locale.ROOT);
        for (String term : terms) if (lower.contains(term)) return true;
      }
      return false;
    });
  }

  private static boolean wordsMatch(String pText, String pSearch) {
    boolean prefix = pSearch.endsWith("*");
    List<String> want = words(prefix ? pSearch.substring(0, pSearch.length() - 1) : pSearch);
    List<String> have = words(pText);
    for (int i = 0; !want.isEmpty() && i + want.size() <= have.size(); i++) {
      int j = 0;
      while (j < want.size() && (have.get(i + j).equals(want.get(j))
             || prefix && j == want.size() - 1 && have.get(i + j).startsWith(want.get(j)))) j++;
      if (j == want.size()) return true;
    }
    return false;
  }

  private static List<String> words(String pText) {
    List<String> words = new ArrayList<>();
    for (String w : pText.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
    return words;
  }
}
