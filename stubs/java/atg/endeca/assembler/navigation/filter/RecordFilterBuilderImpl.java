/* Stand-in for the ATG platform's atg.endeca.assembler.navigation.filter.RecordFilterBuilderImpl: a component that
   gives the assembler a record filter (FilterUtils' syntax) for each request, or null for none. */
package atg.endeca.assembler.navigation.filter;

import atg.nucleus.GenericService;

public abstract class RecordFilterBuilderImpl extends GenericService {
  public abstract String buildRecordFilter();
}
