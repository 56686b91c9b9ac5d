package atg.commerce.csr.search;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlQuery;
import atg.repository.rql.RqlStatement;

import java.beans.PropertyEditor;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class RepositorySearcher extends ApplicationLoggingImpl {
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/RepositorySearcher.java#3 $$Change: 1174351 $";

	protected static final String SEARCHRESOURCES = "atg.commerce.csr.search.UserResources";
	/**
	 * The bundle is loaded once, in the JVM default locale, when the class loads.
	 */
	protected static final ResourceBundle sResourceBundle = ResourceBundle.getBundle(SEARCHRESOURCES, Locale.getDefault());
	String mLoggingIdentifier = "Repository Search";
	String mSearchStringFormat;
	String mTextSearchStringFormat;
	boolean mTrimString;
	Integer mMinScore;

	public void setLoggingIdentifier(String pLoggingIdentifier) {
		mLoggingIdentifier = pLoggingIdentifier;
	}

	public String getLoggingIdentifier() {
		return mLoggingIdentifier;
	}

	/**
	 * A format string passed to text search queries
	 *
	 */
	public void setSearchStringFormat(String pSearchStringFormat)
	{
		mSearchStringFormat = pSearchStringFormat;
	}

	/**
	 * @return a format string passed to text search queries
	 *
	 */
	public String getSearchStringFormat()
	{
		return mSearchStringFormat;
	}

	/**
	 * A format string for text searches. Note that the search string is split at white space,
	 * each token is written as format(?token), and the results are joined together with "OR".
	 *
	 */
	public void setTextSearchStringFormat(String pTextSearchStringFormat)
	{
		mTextSearchStringFormat = pTextSearchStringFormat;
	}

	/**
	 * @return a format string for text searches
	 *
	 */
	public String getTextSearchStringFormat()
	{
		return mTextSearchStringFormat;
	}

	/**
	 * set if we should trim the search string or not
	 */
	public void setTrimString(boolean pTrimString) {
		mTrimString = pTrimString;
	}

	/**
	 * returns if we should trim the search string or not
	 */
	public boolean getTrimString() {
		return mTrimString;
	}

	public void setMinScore(Integer pMinScore) {
		mMinScore = pMinScore;
	}

	public Integer getMinScore() {
		return mMinScore;
	}

	protected void init() {
	}

	/**
	 * Invalid arguments and lookup failures are logged and give null instead of a thrown
	 * RepositoryException.
	 */
	public RepositoryView getRepositoryView(Repository pRepository, String pViewName) throws RepositoryException {
		try {
			if (pRepository == null || StringUtils.isEmpty(pViewName)) {
				throw new RepositoryException();
			}

			return pRepository.getView(pViewName);
		} catch (RepositoryException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
		}

		return null;
	}

	protected RepositoryItemDescriptor getRepositoryItemDescriptor(RepositoryView pView) throws RepositoryException {
		return pView.getItemDescriptor();
	}

	public QueryBuilder getQueryBuilder(RepositoryView pView) throws RepositoryException {
		return pView.getQueryBuilder();
	}

	/**
	 * Given a display name for a property, get the repository name for the
	 * repository property this represents
	 *
	 * @param displayName - the display name of the property
	 * @param pView a RepositoryView
	 * @return the repository name of the repository property
	 */
	protected String getPropertyName(String displayName, RepositoryView pView) {
		String propertyName = displayName;

		try {
			RepositoryItemDescriptor rDesc = getRepositoryItemDescriptor(pView);
			String[] propertyNames = rDesc.getPropertyNames();

			if (propertyNames != null) {
				for (int i = 0; i < propertyNames.length; i++) {
					DynamicPropertyDescriptor pDesc = rDesc.getPropertyDescriptor(propertyNames[i]);

					// The first property whose display name equals the given one wins. If none
					// matches, or the descriptor lookup fails, the display name is used as the
					// repository name.
					if (pDesc != null && displayName.compareTo(pDesc.getDisplayName()) == 0) {
						return pDesc.getName();
					}
				}
			}
		} catch (RepositoryException e) {
		}

		return propertyName;
	}

	/**
	 * Given a display name for a property, get a property editor for the
	 * repository property this represents
	 *
	 * @param displayName - the display name of the property
	 * @param pView a RepositoryView
	 * @return the property editor of the repository property, or null
	 */
	protected PropertyEditor getPropertyEditor(String displayName, RepositoryView pView) {
		try {
			RepositoryItemDescriptor rDesc = getRepositoryItemDescriptor(pView);
			String[] propertyNames = rDesc.getPropertyNames();

			if (propertyNames != null) {
				for (int i = 0; i < propertyNames.length; i++) {
					DynamicPropertyDescriptor pDesc = rDesc.getPropertyDescriptor(propertyNames[i]);

					// Null is returned when no display name matches or the lookup throws a
					// RepositoryException.
					if (pDesc != null && displayName.compareTo(pDesc.getDisplayName()) == 0) {
						return pDesc.createPropertyEditor();
					}
				}
			}
		} catch (RepositoryException e) {
		}

		return null;
	}

	/**
	 * Checks if a property is a multi-value property: either a Collection, array, or Map.
	 *
	 * @param pPropertyName the repository property name
	 * @param pView a RepositoryView
	 * @return <code>true</code> if the property is multi-valued
	 */
	boolean isMultiValueProperty(String pPropertyName, RepositoryView pView) {
		if (isLoggingDebug()) {
			logDebug("is property '" + pPropertyName + "' multi-value?");
		}

		try {
			RepositoryItemDescriptor itemDescriptor = getRepositoryItemDescriptor(pView);
			DynamicPropertyDescriptor propertyDescriptor = itemDescriptor.getPropertyDescriptor(pPropertyName);
			
		    if (propertyDescriptor == null)
		    	return false;
			
			Class<?> propertyType = propertyDescriptor.getPropertyType();

			if (isLoggingDebug()) {
				logDebug("property='" + propertyDescriptor.getName() + "'; class=" + propertyType + "; Collection? " + Collection.class.isAssignableFrom(propertyType) + "; Array? " + propertyType.isArray() + "; Map? " + Map.class.isAssignableFrom(propertyType));
			}

			// Collections, arrays and maps count as multi-valued. A missing descriptor, a missing
			// type or a lookup error count as single-valued.
			if (propertyType == null)
				return false;
			else if (Collection.class.isAssignableFrom(propertyType))
				return true;
			else if (propertyType.isArray())
				return true;
			else if (Map.class.isAssignableFrom(propertyType))
				return true;
			else
				return false;
		} catch (RepositoryException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
			return false;
		}
	}

	/**
	 * Split the name of a search attribute into property names.
	 *
	 * @param pSearchAttribute - The search attribute object.
	 * @return - String array
	 */
	protected String[] getMutiPropertyName(SearchAttribute pSearchAttribute) {

		if (pSearchAttribute.getName() == null) {
			return null;
		}

		// A null name gives null. Otherwise the name is split at the attribute's multi-value
		// separator.
		return StringUtils.splitStringAtCharacter(pSearchAttribute.getName(), pSearchAttribute.getMultiValueInputSeparator());
	}

	public Query createAndQuery(Query[] pAndableQueries, Repository pRepository, String pViewName) throws RepositoryException {
		QueryBuilder qb = getQueryBuilder(getRepositoryView(pRepository, pViewName));

		// One query is returned as is. Any other count, including zero, goes to createAndQuery.
		if (pAndableQueries.length == 1) {
			return pAndableQueries[0];
		} else {
			return qb.createAndQuery(pAndableQueries);
		}

	}

	/**
	 * generate a search query for an array of SearchAttribute generated from the search form.
	 *
	 * @param pSearchAttributes the array of SearchAttributes
	 * @param pSearchRepository the repository to search on
	 * @param pViewName the repository view to search on
	 * @return a search query for the array of SearchAttributes
	 */
	@SuppressWarnings("deprecation")
	public Query generateSearchQuery(SearchAttribute[] pSearchAttributes, Repository pSearchRepository, String pViewName, Locale locale) throws RepositoryException {

		if ((pSearchAttributes == null) ||
			(StringUtils.isEmpty(pViewName))||
			(pSearchRepository == null))
			return null;

		RepositoryView searchView = getRepositoryView(pSearchRepository, pViewName);
		int length = pSearchAttributes.length;
		QueryBuilder qb = getQueryBuilder(searchView);
		Query subQuery = null;
		int queryArrayIndex = 0;
		Vector<Query> tempVector = new Vector<Query>();
		boolean isOpenEndedSearch = true;

		// Each attribute and its values array must be non-null. An attribute with no values is
		// skipped.
		for (int index=0; index<length; index++) {
			//Ignore null searches so things don't die for open-ended searches
			if (pSearchAttributes[index].getValues().length < 1)
				continue;

			//Check for empty string input
			int valueArraySize = pSearchAttributes[index].getValues().length;
			// A single value counts as blank when it is null or only white space. With several
			// values, the attribute is skipped only when every value is judged empty.
			if (valueArraySize < 2) {
				if (pSearchAttributes[index].getValue() == null || pSearchAttributes[index].getValue().trim().length() == 0)
					continue;
			} else {
				boolean bEmptyArray = true;
				for (int i = 0; i < valueArraySize; i++) {
					if (pSearchAttributes[index].getValues(i) == null || pSearchAttributes[index].getValues(i).trim().length() != 0)
						bEmptyArray = false;
				}

				if (bEmptyArray)
					continue;
			}

			// Any attribute that gets past the blank checks marks the search as constrained, even
			// if its generator later returns null.
			isOpenEndedSearch = false;

			int searchMethod = pSearchAttributes[index].getMethod();

			if (isLoggingDebug()) {
				logDebug("pSearchAttributes[index].DAtaType = "+pSearchAttributes[index].getDataType());
			}

			if (isLoggingDebug()) {
				logDebug("getTrimString() = "+getTrimString());
			}

			if ("string".equals(pSearchAttributes[index].getDataType()) && getTrimString()) {
				//Trim the search string
				if (isLoggingDebug()) {
					logDebug("Trim the string");
				}

				// Only the first value is trimmed, and only for "string" attributes when trimming
				// is on.
				if (pSearchAttributes[index].getValue() != null) pSearchAttributes[index].setValues(0, pSearchAttributes[index].getValue().trim());
			}

			// dispatch on the search method of the attribute
			if (searchMethod == 0) {
				subQuery = generateValueSearchQuery(pSearchAttributes[index], qb, searchView, locale);

			} else if (searchMethod == 3) {
				subQuery = generateTextSearchQuery(pSearchAttributes[index], qb, searchView);

			} else if (searchMethod == 2) {
				subQuery = generateAdvancedSearchQuery(pSearchAttributes[index], qb, searchView);

			} else if (searchMethod == 1) {
				subQuery = generateKeywordSearchQuery(pSearchAttributes[index], qb, searchView);

			} else if (searchMethod == 4) {
				subQuery = generateKeywordSearchQuery(pSearchAttributes[index], qb, searchView);

			} else if (searchMethod == 5) {
				subQuery = generateSubQuery(pSearchAttributes[index], qb, searchView);

			} else if (searchMethod == 6) {
				subQuery = generateSubtypeQuery(pSearchAttributes[index], qb, searchView, pSearchRepository);

				// A null subtype query ends the whole search with null rather than skipping this
				// attribute.
				if (subQuery == null)
					return null;
			}

			if (subQuery != null) {
				if (isLoggingDebug()) {
					logDebug("subQuery[" + queryArrayIndex + "] =" + subQuery);
				}
				tempVector.add(subQuery);
				queryArrayIndex++;
			}
		}

		Query[] andableQueries = new Query[tempVector.size()];
		tempVector.copyInto(andableQueries);

		if (isLoggingDebug()) {
			logDebug(" SearchAttributes array size =" + andableQueries.length);
		}

		// One subquery is returned unwrapped. With no subqueries, an open-ended search matches
		// every item.
		if (andableQueries.length == 1) {
			return andableQueries[0];
		}

		if (isOpenEndedSearch)
			return qb.createUnconstrainedQuery();
		else
			return qb.createAndQuery(andableQueries);
	}


	/**
	 * generate search result based on query parameter.
	 *
	 * @param pQuery search query to search with
	 * @param pQueryOptions search query options
	 * @param pSearchRepository the repository to search on
	 * @param pViewName the repository view to search on
	 * @return search result
	 */
	public Collection<RepositoryItem> generateSearchResult(Query pQuery, QueryOptions pQueryOptions, Repository pSearchRepository, String pViewName) throws RepositoryException {
		if (isLoggingDebug()) {
			logDebug("search query=" + pQuery);
		}

		RepositoryView searchView = getRepositoryView(pSearchRepository, pViewName);

		if (pQuery != null) {
			// A null query gives null, not an empty collection.
			RepositoryItem[] items = searchView.executeQuery(pQuery, pQueryOptions);

			if (items != null) {
				// The list is a fixed-size view over the returned array.
				return Arrays.asList(items);
			}
		}

		return null;
	}

	/**
	 * count the search result based on query parameter.
	 *
	 * @param pQuery search query to search with
	 * @param pSearchRepository the repository to search on
	 * @param pViewName the repository view to search on
	 * @return search result count
	 */
	public int generateSearchResultCount(Query pQuery, Repository pSearchRepository, String pViewName) throws RepositoryException {
		if (isLoggingDebug()) {
			logDebug("search query=" + pQuery);
		}

		RepositoryView searchView = getRepositoryView(pSearchRepository, pViewName);

		if (pQuery != null) {
			// A null query counts as zero matches without touching the repository.
			return searchView.executeCountQuery(pQuery);
		}

		return 0;
	}

	/**
	 * @param pAttribute
	 * @param pView
	 * @param locale 
	 * @return the value for the repositoryItem property, if not null or empty.
	 * @throws IllegalArgumentException
	 * @throws RepositoryException
	 */
	protected Object getSearchAttributeValue(SearchAttribute pAttribute, RepositoryView pView, Locale locale) throws IllegalArgumentException,
			RepositoryException {
		Object value = null;
		RepositoryItemDescriptor iDesc = null;
		DynamicPropertyDescriptor pDesc = null;
		PropertyEditor pEditor = null;

		// A null, empty or all-white-space value yields null, which the value search turns into an
		// "is null" query.
		if (pAttribute.getValue() != null && !"".equals(pAttribute.getValue())) {
			value = pAttribute.getValue();

			if (((String) value).trim().length() == 0) {
				return null;
			}

			iDesc = getRepositoryItemDescriptor(pView);
			// The attribute name is a display name and is mapped to the repository name before
			// lookup.
			pDesc = iDesc.getPropertyDescriptor(getPropertyName(pAttribute.getName(), pView));

			if (pDesc != null)
				{
				// Parse DATE properties with the locale's short date format
				if(pDesc.getPropertyType().equals(java.util.Date.class) ||
						pDesc.getPropertyType().equals(java.sql.Timestamp.class) ||
						pDesc.getPropertyType().equals(java.sql.Date.class))
					{
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,locale);

					try
					{	
						java.util.Date sd = (java.util.Date)df.parse(pAttribute.getValue());
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(sd);
						if ("<=".equals(pAttribute.getRelation())) {
							// For "<=" the bound moves to the day after the entered one, at the
							// time the short format parsed, so items stamped at any time during
							// the entered day still compare as less or equal.
							cal.add(Calendar.DAY_OF_MONTH, 1);
							if (isLoggingDebug()) {
								logDebug("After day = "+ cal.get(Calendar.DAY_OF_MONTH));
								}
						}
	
						// The result is always a java.sql.Date, even for Timestamp or
						// java.util.Date properties. On a ParseException the error is logged and
						// the text falls through to the property editor below.
						return new java.sql.Date(cal.getTime().getTime());
					}
					catch (ParseException exc)
					{
						if (isLoggingError())
						{
							logError(exc);
						}
					}
				}
  				pEditor = pDesc.createPropertyEditor();
				if(pEditor != null)
				{
	  				// The editor converts the text to the property's type. An
	  				// IllegalArgumentException it throws is turned into a RepositoryException by
	  				// generateValueSearchQuery.
	  				pEditor.setAsText(pAttribute.getValue());
	  				value = pEditor.getValue();
				}
			}
		}

		return value;
	}

	/**
	 * generate a QueryExpression for a search attribute for VALUE searches
	 */
	@SuppressWarnings("deprecation")
	protected Query generateValueSearchQuery(SearchAttribute pAttribute, QueryBuilder pQueryBuilder, RepositoryView pView, Locale locale) throws RepositoryException {
		Query query = null;

		if (isLoggingDebug()) {
			logDebug("Enter generateValueSearchQuery");
		}

		try {
			QueryExpression expr1 = null;
			QueryExpression expr2 = null;
			Object value = null;

			expr1 = pQueryBuilder.createPropertyQueryExpression(getPropertyName(pAttribute.getName(), pView));

			if (isLoggingDebug()) {
				logDebug("expr1 = "+expr1);
			}

			value = getSearchAttributeValue(pAttribute, pView, locale);

			if (isLoggingDebug()) {
				logDebug("value = "+value);
			}

			// Handle the null value

			if (value == null) {
				query = pQueryBuilder.createIsNullQuery(expr1);
			} else {
				// Handle case sensitive: 3 converts to lower case, 2 to upper case
				if (value instanceof String) {
					if (pAttribute.getCaseSensitive() == 3) {
						value = ((String)value).toLowerCase();
					} else if (pAttribute.getCaseSensitive() == 2) {
						value = ((String)value).toUpperCase();
					}
				}

				if (isLoggingDebug()) {
					logDebug("Get expr2 and query");
				}

				expr2 = pQueryBuilder.createConstantQueryExpression(value);
				query = pQueryBuilder.createComparisonQuery(expr1, expr2, pAttribute.getQueryBuilderRelation());
            }
		} catch (IllegalArgumentException e) {
			throw new RepositoryException();
		}

		if (isLoggingDebug()) {
			logDebug("Return the query");
		}

		return query;
	}

	/**
	 * Generate a text search query for the Search Attribute <p>
	 *
	 * A full text search query uses a search string, the repository item property to search on,
	 * the search string format and the minimum score.
	 * In the search String, each token is wrapped with the text search string format and then all tokens are
	 * joined together with OR. Without an attribute name the query is not restricted to a property.
	 */
	protected Query generateTextSearchQuery(SearchAttribute pAttribute, QueryBuilder pQueryBuilder, RepositoryView pView) throws RepositoryException {
		if (pAttribute == null)
			return null;

		QueryExpression searchString = pQueryBuilder.createConstantQueryExpression(formatSearchString(pAttribute.getValue(), getTextSearchStringFormat()));
		QueryExpression searchStringFormat = null;

		if (getSearchStringFormat() != null)
			searchStringFormat = pQueryBuilder.createConstantQueryExpression(getSearchStringFormat());

		// Without a property, no minimum score is passed either.
		if (pAttribute.getName() == null)
			return pQueryBuilder.createTextSearchQuery(null, searchString, searchStringFormat);

		QueryExpression property = pQueryBuilder.createPropertyQueryExpression(getPropertyName(pAttribute.getName(), pView));
		// The minimum score is passed as configured and may be null.
		QueryExpression minScore = pQueryBuilder.createConstantQueryExpression(getMinScore());

		return pQueryBuilder.createTextSearchQuery(property, searchString, searchStringFormat, minScore);
	}

	/**
	 * Take search string and format it for the text search
	 */
	protected String formatSearchString(String pSearchString, String pFormatString) {
		String s = "";
		int i = 0;

		// Tokens are split at white space. For example, "red shoe" with format "f" gives "f(?red)
		// OR f(?shoe)". A blank search string gives "".
		StringTokenizer st = new StringTokenizer(pSearchString);

		while(st.hasMoreTokens()) {
			// Every token except the first is preceded by " OR ".
			if (i++ > 0)
				s += " OR ";

			s += pFormatString + "(?" + st.nextToken() + ")";
        }

		if (isLoggingDebug()) {
			logDebug(" Text search string = " + s);
		}

		return s;
	}

	/**
	 * create an advanced search query, which is an in list of values
	 */
	protected Query generateAdvancedSearchQuery(SearchAttribute pAttribute, QueryBuilder pQueryBuilder, RepositoryView pView) throws RepositoryException {
		String propertyName = getPropertyName(pAttribute.getName(), pView);
		QueryExpression valuesQuery = null;
		QueryExpression property = pQueryBuilder.createPropertyQueryExpression(propertyName);
		String[] values = pAttribute.getValues();

		if (values == null) {
			logDebug("search value is null for property = "+property);
        }

		if (values != null && values.length > 0) {
			// The whole array becomes one constant. A multi-valued property matches if it holds
			// any listed value, and a single-valued one if its value is in the list.
			valuesQuery = pQueryBuilder.createConstantQueryExpression(values);

			if (valuesQuery != null) {
				if (isMultiValueProperty(propertyName, pView)) {
					return pQueryBuilder.createIncludesAnyQuery (property, valuesQuery);
				} else {
					return pQueryBuilder.createIncludesQuery(valuesQuery, property);
				}
			}
		}

		return null;

	}

	/**
	 * Create the Keyword search query based on the string input and Repository property.
	 *
	 * @param pSearchAttribute Search attribute
	 * @param pQueryBuilder Query Builder
	 * @param pView the repository view to search on
	 *
	 * @return the keyword query, or null if there is nothing to search for
	 * @throws RepositoryException
	 */
	protected Query generateKeywordSearchQuery(SearchAttribute pSearchAttribute, QueryBuilder pQueryBuilder, RepositoryView pView) throws RepositoryException {
		if (pSearchAttribute == null || StringUtils.isEmpty(pSearchAttribute.getName())) {
			return null;
		}

		if (pSearchAttribute.getValues().length < 1) {
			return null;
		}

		boolean bIgnorecase = false;

		// 1 means ignore case
		if (pSearchAttribute.getCaseSensitive() == 1) {
			bIgnorecase = true;
		}

		String[] keywordsPropertyNames = getMutiPropertyName(pSearchAttribute);
		// The value is split with the same separator as the name, and every property is tested
		// against every keyword. For example, name "a,b" and value "x,y" with separator ',' give
		// (a starts with x OR a starts with y) OR (b starts with x OR b starts with y).
		String[] keyWords = StringUtils.splitStringAtCharacter(pSearchAttribute.getValue(), pSearchAttribute.getMultiValueInputSeparator());

		int num = keywordsPropertyNames.length;

		// A single property needs no OR wrapper.
		if (num == 1)
			return generateSingleKeywordQuery(pQueryBuilder, keywordsPropertyNames[0], keyWords, pView, bIgnorecase);

		List<Query> subQueries = new ArrayList<Query>(num);

		for (int c = 0; c < num; c++) {
			//one subQuery for each keywordsPropertyName
			Query q = generateSingleKeywordQuery(pQueryBuilder, keywordsPropertyNames[c], keyWords, pView, bIgnorecase);
			subQueries.add(q);
		}

		Query[] qArray = new Query[subQueries.size()];

		return pQueryBuilder.createOrQuery(subQueries.toArray(qArray));
	}

	/**
	 * Create a single Keyword query.
	 */
	protected Query generateSingleKeywordQuery(QueryBuilder pQueryBuilder, String pPropertyName, String[] pKeywords, RepositoryView pView, boolean pIgnorecase) throws RepositoryException {
		//one Query for the whole list of keywords
		QueryExpression propertyQE = pQueryBuilder.createPropertyQueryExpression(pPropertyName);
		boolean isMulti = isMultiValueProperty(pPropertyName, pView);

		if (isLoggingDebug()) {
			logDebug("property '" + pPropertyName + "'; multi=" + isMulti);
		}

		// For multi-valued properties, keywords match whole elements, with no prefix match and no
		// case option.
		if (isMulti) {
			QueryExpression valueQE = pQueryBuilder.createConstantQueryExpression(pKeywords);
			logDebug("Keyword search for muti value property");

			return pQueryBuilder.createIncludesAnyQuery(propertyQE, valueQE);
		}

		int num = pKeywords.length;
		List<Query> subQueries = new ArrayList<Query>(num);

		for (int i = 0; i < num; i++) {
			//one 'starts with' subQuery for every keyword
			QueryExpression valueQE = pQueryBuilder.createConstantQueryExpression(pKeywords[i]);
			// For a single-valued property each keyword is a prefix match, and any keyword
			// matching is enough.
			Query q = pQueryBuilder.createPatternMatchQuery(propertyQE, valueQE, QueryBuilder.STARTS_WITH, pIgnorecase);
			subQueries.add(q);

			if (isLoggingDebug()) {
				logDebug("Keyword search 'STARTS_WITH' subquery [" + i + "] =" + q);
			}
		}

		Query[] qArray = new Query[subQueries.size()];

		return pQueryBuilder.createOrQuery(subQueries.toArray(qArray));
	}

	protected Query generateSubQuery(SearchAttribute pSearchAttribute, QueryBuilder pQueryBuilder, RepositoryView pView) throws RepositoryException {
		// The name must be "collection.property". The first part is the collection searched and
		// the second is the property of its items.
		String[] propertyName = StringUtils.splitStringAtCharacter(pSearchAttribute.getName(), '.');
		String relation = pSearchAttribute.getRelation();
		String rqlStatement;
		Object[] params = null;

		if ("CONTAINS".equals(relation)) {
			// the search text is passed as a parameter, not inserted into the RQL
			rqlStatement = propertyName[0] + " includes item ( " + propertyName[1] + " CONTAINS ?0 )";
			// For CONTAINS the trimmed value is bound as parameter ?0. For other relations it
			// becomes part of the RQL text untrimmed, with params left null.
			params = new Object[] { pSearchAttribute.getValue().trim() };
		} else {
			rqlStatement = propertyName[0] + " includes item ( " + propertyName[1] + relation
					+ pSearchAttribute.getValue() + ")";
		}

		if (isLoggingDebug()) {
			logDebug("rqlStatement : '" + rqlStatement + "'; ");
		}
		
		RqlStatement statement = RqlStatement.parseRqlStatement(rqlStatement);
		RqlQuery rqlQuery = statement.getQuery();
		return rqlQuery.createQuery(pQueryBuilder, pView, params);
	}

	/**
	 * Create a subtype keyword query.
	 */
	protected Query generateSubtypeQuery(SearchAttribute pSearchAttribute, QueryBuilder pQueryBuilder, RepositoryView pView, Repository pRepository) throws RepositoryException {
		String subtypeName = pSearchAttribute.getSubtypeName();

		if (isLoggingDebug()) {
			logDebug(" subtypeName : '" + subtypeName + "'; ");
		}

		// The subtype name is "view.property" or "view.property.property...". The first part names
		// the view that the keyword queries run against.
		String[] subTypePropertyData = StringUtils.splitStringAtCharacter(subtypeName, '.');
		String subtypeViewName = subTypePropertyData[0];

		if (isLoggingDebug()) {
			logDebug(" subtypeViewName : '" + subtypeViewName + "'; ");
		}

		RepositoryView subtypeView = pRepository.getView(subtypeViewName);
		QueryBuilder subtypeQueryBuilder = subtypeView.getQueryBuilder();
		// The name is read before any renaming. It is the property on the outer view that holds
		// items of the subtype view.
		String propertyName = pSearchAttribute.getName();

		Query subtypeQuery;

		// With a single property part the attribute is renamed to that part and keeps that name
		// after this method returns.
		if (subTypePropertyData.length <= 2) {
			pSearchAttribute.setName(subTypePropertyData[1]);
			subtypeQuery = generateKeywordSearchQuery(pSearchAttribute, subtypeQueryBuilder, subtypeView);
		} else {
			Vector<Query> subQueries = new Vector<Query>();

			// Property part i pairs with value i-1, so "v.p1.p2" with values ["x","y"] searches p1
			// for x and p2 for y, and the results are ANDed. A part whose value is blank is left
			// out.
			for (int i = 1; i < subTypePropertyData.length; i++) {
				if (pSearchAttribute.getValues(i - 1).trim().length() > 0) {
					String oldName = pSearchAttribute.getName();
					pSearchAttribute.setName(subTypePropertyData[i]);

					// The keyword query reads only the first value, so value i-1 is copied into
					// slot 0 for the call and the old name and first value are put back after it.
					String oldValue = pSearchAttribute.getValues(0);
					if (i != 1)
						pSearchAttribute.setValues(0, pSearchAttribute.getValues(i - 1));

					Query subQuery = generateKeywordSearchQuery(pSearchAttribute, subtypeQueryBuilder, subtypeView);

					subQueries.add(subQuery);

					pSearchAttribute.setName(oldName);
					if (i != 1)
						pSearchAttribute.setValues(0, oldValue);
				}
			}

			Query[] qArray = new Query[subQueries.size()];
			qArray = subQueries.toArray(qArray);

			if (qArray.length == 1) {
				Query query = qArray[0];
			}

			subtypeQuery = subtypeQueryBuilder.createAndQuery(qArray);
		}

		if (isLoggingDebug()) {
			logDebug("subtypeQuery : '" + subtypeQuery + "'; ");
		}

		QueryExpression propertyQE = pQueryBuilder.createPropertyQueryExpression(propertyName);

		// Matches outer items whose property includes at least one subtype item satisfying the
		// subtype query.
		return pQueryBuilder.createIncludesItemQuery(propertyQE, subtypeQuery);
	}
}
