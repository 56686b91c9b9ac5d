package atg.textsearch.client;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.textsearch.database.OracleClientImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSCOracleClientImpl
	extends OracleClientImpl {

	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/textsearch/client/CSCOracleClientImpl.java#3 $$Change: 1174351 $";
	/**
	 * This map is static and shared by every instance. It is filled once by the static block
	 * below, and any op not listed maps to null.
	 */
	private static Map<Field.Op, Integer> mFieldOperationToQueryOperationMap = new HashMap<Field.Op, Integer>();

	private String searchCreatedDateColumn;

	public String getSearchCreatedDateColumn() {
		return searchCreatedDateColumn;
	}

	public void setSearchCreatedDateColumn(String pSearchCreatedDateColumn) {
		this.searchCreatedDateColumn = pSearchCreatedDateColumn;
	}

	private String searchCreatedDatePropertry;

	public String getSearchCreatedDatePropertry() {
		return searchCreatedDatePropertry;
	}

	public void setSearchCreatedDatePropertry(String pSearchCreatedDatePropertry) {
		this.searchCreatedDatePropertry = pSearchCreatedDatePropertry;
	}

	// maps field operations to QueryBuilder comparison operators
	static {
		// The values are the comparison operator codes passed to createComparisonQuery. Only these
		// four ops have an entry.
		mFieldOperationToQueryOperationMap.put(Field.Op.GREATEREQ, 9);
		mFieldOperationToQueryOperationMap.put(Field.Op.GREATER, 7);
		mFieldOperationToQueryOperationMap.put(Field.Op.LESS, 6);
		mFieldOperationToQueryOperationMap.put(Field.Op.LESSEQ, 8);
	}

	/**
	 * mSearchDateFieldToItemPropertyMap: Map between the search field name and the item property value
	 * 
	 * A generic map that can be used for all search date fields. This property represents the search field name as key
	 * and item property as value. 
	 * For ex: 
	 *   <entry key="<searchable property name 1>">
	 *		<value>
	 *		  <item property name 1>
	 *		</value>
	 *	 </entry>
	 *	 <entry key=<searchable property name 2>">
	 *		<value>
	 *		  <item property name 2>
	 *		</value>
	 *	 </entry>
	 *  
	 * Use following string format to set the mSearchDateFieldToItemPropertyMap property: 
	 * (Replace key and value as per the search date field property names)
	 * 
	 * mSearchDateFieldToItemPropertyMap=<searchable property name 1>[[21]]<item property name 1>,,<searchable property name 2>[[21]]<item property name 2>\
	 * <searchable property name 3>[[21]]<item property name 3>
	 * 
	 * For example in case of ATG_Requests Project application date search can be done with two properties 
	 * search_created_date_from and search_created_date_to. Following code shows how 
	 * mSearchDateFieldToItemPropertyMap property of CSCClientImpl component should be set.
	 * 
	 * mSearchDateFieldToItemPropertyMap=\
	 * search_created_date_from[[21]]createdDate,,\
	 * search_created_date_to[[21]]createdDate
	 * 
	 */
	private Map<String, String> mSearchDateFieldToItemPropertyMap = new HashMap<String, String>();

	public Map<String, String> getSearchDateFieldToItemPropertyMap() {
		return mSearchDateFieldToItemPropertyMap;
	}

	public void setSearchDateFieldToItemPropertyMap(Map<String, String> pSearchDateFieldToItemPropertyMap) {
		this.mSearchDateFieldToItemPropertyMap = pSearchDateFieldToItemPropertyMap;
	}

	/**
	 * For each map entry, the request fields named by the key are found and one comparison per
	 * field is built against the mapped item property. All the comparisons are joined into one
	 * list.
	 */
	public List<Query> afterBuildFTSQuery(QueryBuilder pQueryBuilder, SearchRequest pRequest)
			throws RepositoryException {
		// This stays null when the map is empty. If entries exist but no field matches, an empty
		// list is returned instead.
		List<Query> dateQueries = null;
		// HashMap order is unspecified, so the order of the returned queries is not fixed.
		for (Map.Entry<String, String> searchPropertyMapping : getSearchDateFieldToItemPropertyMap().entrySet()) {
			String itemProperty = searchPropertyMapping.getValue();
			String searchFieldName = searchPropertyMapping.getKey();
			List<Field> dateFields = getFieldsForItemProperty(pRequest.getFields(), searchFieldName);
			if (dateQueries == null) {
				// The first list built is kept, and later lists are appended to it.
				dateQueries = buildDateExpression(pQueryBuilder, itemProperty, dateFields);
			} else {
				dateQueries.addAll(buildDateExpression(pQueryBuilder, itemProperty, dateFields));
			}
		}
		return dateQueries;
	}

	private List<Query> buildDateExpression(QueryBuilder pQueryBuilder, String pItemProperty,
			List<Field> dateFields) throws RepositoryException {
		List<Query> dateQueries = new ArrayList<Query>();
		for (Field dateField : dateFields) {
			// The field value is read as seconds and multiplied by 1000 for Timestamp
			// milliseconds. For example, "1700000000" becomes 1700000000000. A non-numeric value
			// throws NumberFormatException.
			QueryExpression dateRangePartValue = pQueryBuilder.createConstantQueryExpression(new Timestamp(Long
					.valueOf(dateField.getValue()).longValue() * 1000));
			QueryExpression dateProperty = pQueryBuilder.createPropertyQueryExpression(pItemProperty);
			Query dateRangePart = pQueryBuilder.createComparisonQuery(dateProperty, dateRangePartValue,
					mFieldOperationToQueryOperationMap.get(dateField.getOp()));
			dateQueries.add(dateRangePart);

		}
		return dateQueries;
	}

	private List<Field> getFieldsForItemProperty(Field[] pSearchFields, String pSearchFieldName) {
		List<Field> matchingFields = new ArrayList<Field>();

		for (Field searchField : pSearchFields) {
			// Names are matched exactly and case-sensitively, and null names are skipped. Several
			// fields with the same name, such as a lower and an upper bound, are all kept.
			if (null != searchField.getName() && searchField.getName().equals(pSearchFieldName)) {
				matchingFields.add(searchField);
			}
		}
		return matchingFields;
	}
}
