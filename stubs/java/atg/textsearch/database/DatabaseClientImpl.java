/* Stand-in for the ATG platform's atg.textsearch.database.DatabaseClientImpl: the base text search client. It builds
   the full-text expression of a request (each text field a token of its name without dots and its value, between
   the token character, with the postfix of its operation; fields joined by AND, several names or values by OR;
   fields whose operation has no postfix, such as dates, left out), then the repository query: the expression's
   terms as text search queries on the property each token names (the repository matches their words), joined as
   the expression joins them (an indexed token's default value also matching an empty property), ANDed with the
   queries that afterBuildFTSQuery adds. */
package atg.textsearch.database;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.textsearch.client.Field;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseClientImpl extends GenericService implements DatabaseClient {
  /** The repository's text search format that matches the words of a property. */
  public static final String WORD_FORMAT = "WORDS";
  private static final Pattern TOKEN =
      Pattern.compile("[()+]|\"[^\"]*\"[^\\s()]*|\\{[^}]*\\}[^\\s()]*|[^\\s()+\"{]+");

  private Map<String, String> mFieldOperationPostFixMap = new LinkedHashMap<>();
  private String mTokenPreAndPostCharacter = "";

  /** Operation name (Field.Op) -> the postfix of its tokens; only the operations listed are searched as text. */
  public Map<String, String> getFieldOperationPostFixMap() { return mFieldOperationPostFixMap; }
  public void setFieldOperationPostFixMap(Map<String, String> pMap) { mFieldOperationPostFixMap = pMap; }
  public String getTokenPreAndPostCharacter() { return mTokenPreAndPostCharacter; }
  public void setTokenPreAndPostCharacter(String pCharacter) { mTokenPreAndPostCharacter = pCharacter; }

  public String getFieldOperationPostFix(Field pField) {
    String postFix = mFieldOperationPostFixMap.get(pField.getOp().toString());
    return postFix == null ? "" : postFix;
  }

  /** The token without the token character, which would end it. */
  public String escapeField(String pToken) {
    return mTokenPreAndPostCharacter.isEmpty() ? pToken : StringUtils.replace(pToken, mTokenPreAndPostCharacter, "");
  }

  @Deprecated
  public String buildSingleSearchPart(Field pField, String pFieldName) {
    return buildSingleSearchPart(pField, pFieldName, pField.getValue());
  }

  @Deprecated
  public String buildSingleSearchPart(Field pField, String pFieldName, String pFieldValue) {
    return mTokenPreAndPostCharacter + escapeField(StringUtils.replace(pFieldName, ".", "") + pFieldValue)
        + getFieldOperationPostFix(pField) + mTokenPreAndPostCharacter;
  }

  public String buildExpression(SearchRequest pRequest) {
    List<String> parts = new ArrayList<>();
    for (Field field : pRequest.getFields()) {
      if (field == null || field.getName() == null || !mFieldOperationPostFixMap.containsKey(field.getOp().toString())) continue;
      boolean names = field.getName().contains(",");
      if (names || field.getValue().contains(",")) {
        List<String> or = new ArrayList<>();
        for (String one : (names ? field.getName() : field.getValue()).split(",")) {
          or.add(names ? buildSingleSearchPart(field, one.trim()) : buildSingleSearchPart(field, field.getName(), one.trim()));
        }
        parts.add("(" + String.join(" OR ", or) + ")");
      } else {
        parts.add(buildSingleSearchPart(field, field.getName()));
      }
    }
    return String.join(" AND ", parts);
  }

  /** Queries to AND with the full-text query; none here. */
  public List<Query> afterBuildFTSQuery(QueryBuilder pQueryBuilder, SearchRequest pRequest) throws RepositoryException {
    return null;
  }

  public SearchResponse search(SearchRequest pRequest) throws RepositoryException {
    RepositoryView view = pRequest.getRepository().getView(pRequest.getItemDescriptorName());
    QueryBuilder qb = view.getQueryBuilder();
    String expression = buildExpression(pRequest);
    List<Query> parts = new ArrayList<>();
    if (!expression.trim().isEmpty()) {
      Matcher m = TOKEN.matcher(expression);
      List<String> tokens = new ArrayList<>();
      while (m.find()) tokens.add(m.group());
      Map<String, String> defaults = pRequest.getTokenDefaults();
      parts.add(new ExpressionParser(tokens, qb, namedProperties(pRequest), defaults == null ? Map.of() : defaults).or());
    }
    List<Query> after = afterBuildFTSQuery(qb, pRequest);
    if (after != null) parts.addAll(after);
    Query query = parts.isEmpty() ? qb.createUnconstrainedQuery()
        : parts.size() == 1 ? parts.get(0) : qb.createAndQuery(parts.toArray(new Query[0]));
    if (isLoggingDebug()) logDebug("Text search " + expression + " as " + query);
    RepositoryItem[] items = view.executeQuery(query);
    return new SearchResponse(expression, items == null ? Collections.emptyList() : Arrays.asList(items));
  }

  /** Token prefix (a text field's property path without dots, or an indexed token) -> property path. */
  private Map<String, String> namedProperties(SearchRequest pRequest) {
    Map<String, String> named = new LinkedHashMap<>();
    for (Field field : pRequest.getFields()) {
      if (field == null || field.getName() == null || !mFieldOperationPostFixMap.containsKey(field.getOp().toString())) continue;
      for (String name : field.getName().split(",")) named.put(name.trim().replace(".", ""), name.trim());
    }
    if (pRequest.getTokenProperties() != null) named.putAll(pRequest.getTokenProperties());
    return named;
  }

  /** Reads an expression: terms joined by AND (or side by side, each maybe marked "+") and OR, in parentheses. */
  private static class ExpressionParser {
    final List<String> mTokens;
    final QueryBuilder mBuilder;
    final Map<String, String> mNamed;
    final Map<String, String> mDefaults;
    int mPos;

    ExpressionParser(List<String> pTokens, QueryBuilder pBuilder, Map<String, String> pNamed, Map<String, String> pDefaults) {
      mTokens = pTokens;
      mBuilder = pBuilder;
      mNamed = pNamed;
      mDefaults = pDefaults;
    }

    String peek() { return mPos < mTokens.size() ? mTokens.get(mPos) : null; }

    Query or() throws RepositoryException {
      List<Query> any = new ArrayList<>(List.of(and()));
      while ("OR".equals(peek())) { mPos++; any.add(and()); }
      return any.size() == 1 ? any.get(0) : mBuilder.createOrQuery(any.toArray(new Query[0]));
    }

    Query and() throws RepositoryException {
      List<Query> all = new ArrayList<>();
      while (peek() != null && !")".equals(peek()) && !"OR".equals(peek())) {
        String token = mTokens.get(mPos++);
        if (token.equals("AND") || token.equals("+")) continue;
        if (token.equals("(")) {
          all.add(or());
          mPos++;
        } else {
          all.add(term(token));
        }
      }
      return all.size() == 1 ? all.get(0) : mBuilder.createAndQuery(all.toArray(new Query[0]));
    }

    /** A text search on the property that the term's prefix names, for the rest of the term ("*" or "%" at its end:
        a prefix); on every named property when no prefix names one. */
    Query term(String pToken) throws RepositoryException {
      String term = pToken.replaceAll("[\"{}]", "");
      boolean prefix = term.endsWith("*") || term.endsWith("%");
      if (prefix) term = term.substring(0, term.length() - 1);
      String best = null;
      for (String name : mNamed.keySet()) {
        if (term.length() > name.length() && term.regionMatches(true, 0, name, 0, name.length())
            && (best == null || name.length() > best.length())) best = name;
      }
      List<Query> any = new ArrayList<>();
      for (Map.Entry<String, String> named : mNamed.entrySet()) {
        if (best != null && !best.equals(named.getKey())) continue;
        String words = best == null ? term : term.substring(best.length());
        QueryExpression property = mBuilder.createPropertyQueryExpression(named.getValue());
        any.add(mBuilder.createTextSearchQuery(property, mBuilder.createConstantQueryExpression(words + (prefix ? "*" : "")),
            mBuilder.createConstantQueryExpression(WORD_FORMAT)));
        if (best != null && words.equalsIgnoreCase(mDefaults.get(best))) any.add(mBuilder.createIsNullQuery(property));
      }
      return any.size() == 1 ? any.get(0) : mBuilder.createOrQuery(any.toArray(new Query[0]));
    }
  }
}
