/* Stand-in for the ATG platform's atg.endeca.assembler.AssemblerTools with the Endeca Assembler behind it: answers a
   content request for one of the contentPaths from the items of recordItemType in the repository, each a record
   whose attributes are the item's properties (items by id; "record.id", "record.type"). Records are kept when they
   pass every record filter of the recordFilterBuilders (FilterUtils' syntax) and hold every word of the search
   terms (Ntt) in a searchPropertyNames attribute; No (offset) and Nrpp (records per page) page them. The answer: a
   "Page" content item whose mainContent holds a "ResultsList" (records, totalNumRecs, firstRecNum, lastRecNum,
   recsPerPage as Longs, pagingActionTemplate). The callbacks run around each request. */
package atg.endeca.assembler;

import atg.endeca.assembler.navigation.filter.RecordFilterBuilderImpl;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletRequest;
import com.endeca.infront.assembler.AssemblerException;
import com.endeca.infront.assembler.ContentItem;
import com.endeca.infront.cartridge.model.Attribute;
import com.endeca.infront.cartridge.model.NavigationAction;
import com.endeca.infront.cartridge.model.Record;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AssemblerTools extends GenericService {
  private Repository mRepository;
  private String mRecordItemType = "product";
  private String[] mSearchPropertyNames = {"displayName"};
  private String[] mContentPaths = {"/browse", "/search"};
  private RecordFilterBuilderImpl[] mRecordFilterBuilders = new RecordFilterBuilderImpl[0];
  private GenericInvokeAssemblerCallbackImpl[] mCallbacks = new GenericInvokeAssemblerCallbackImpl[0];
  private long mDefaultRecordsPerPage = 10;

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getRecordItemType() { return mRecordItemType; }
  public void setRecordItemType(String pType) { mRecordItemType = pType; }
  public String[] getSearchPropertyNames() { return mSearchPropertyNames; }
  public void setSearchPropertyNames(String[] pNames) { mSearchPropertyNames = pNames; }
  public String[] getContentPaths() { return mContentPaths; }
  public void setContentPaths(String[] pPaths) { mContentPaths = pPaths; }
  public RecordFilterBuilderImpl[] getRecordFilterBuilders() { return mRecordFilterBuilders; }
  public void setRecordFilterBuilders(RecordFilterBuilderImpl[] pBuilders) { mRecordFilterBuilders = pBuilders; }
  public GenericInvokeAssemblerCallbackImpl[] getCallbacks() { return mCallbacks; }
  public void setCallbacks(GenericInvokeAssemblerCallbackImpl[] pCallbacks) { mCallbacks = pCallbacks; }
  public long getDefaultRecordsPerPage() { return mDefaultRecordsPerPage; }
  public void setDefaultRecordsPerPage(long pRecords) { mDefaultRecordsPerPage = pRecords; }

  /** The answer to the content request pContentItem ("contentPath"), with the request's Ntt, No, Nrpp. */
  public ContentItem invokeAssembler(ContentItem pContentItem, DynamoHttpServletRequest pRequest)
      throws AssemblerException {
    Object[] preInvoked = new Object[mCallbacks.length];
    for (int i = 0; i < mCallbacks.length; i++) preInvoked[i] = mCallbacks[i].preInvoke(pContentItem);
    ContentItem response = null;
    try {
      response = assemble((String) pContentItem.get("contentPath"), pRequest);
      return response;
    } finally {
      for (int i = mCallbacks.length - 1; i >= 0; i--) mCallbacks[i].postInvoke(response, preInvoked[i]);
    }
  }

  private ContentItem assemble(String pPath, DynamoHttpServletRequest pRequest) throws AssemblerException {
    if (pPath == null || !Arrays.asList(mContentPaths).contains(pPath)) throw new AssemblerException("No content at " + pPath);
    String terms = pRequest.getParameter("Ntt");
    long offset = pRequest.getParameter("No") == null ? 0 : Long.parseLong(pRequest.getParameter("No"));
    long perPage = pRequest.getParameter("Nrpp") == null ? mDefaultRecordsPerPage : Long.parseLong(pRequest.getParameter("Nrpp"));
    List<String> filters = new ArrayList<>();
    for (RecordFilterBuilderImpl builder : mRecordFilterBuilders) {
      String filter = builder.buildRecordFilter();
      if (filter != null && !filter.isEmpty()) filters.add(filter);
    }
    List<Record> records = new ArrayList<>();
    try {
      RepositoryView view = mRepository.getView(mRecordItemType);
      RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      // The records keep the repository's query order; nothing ranks them by relevance, as
      // Endeca's search does.
      for (RepositoryItem item : items == null ? new RepositoryItem[0] : items) {
        Record record = toRecord(item);
        boolean kept = hasTerms(record, terms);
        for (String filter : filters) kept &= passes(filter.trim(), record);
        if (kept) records.add(record);
      }
    } catch (RepositoryException e) {
      throw new AssemblerException(e);
    }
    ContentItem results = new ContentItem("ResultsList");
    int from = (int) Math.min(offset, records.size());
    results.put("records", new ArrayList<>(records.subList(from, (int) Math.min(offset + perPage, records.size()))));
    results.put("totalNumRecs", (long) records.size());
    results.put("firstRecNum", offset + 1);
    results.put("lastRecNum", Math.min(offset + perPage, records.size()));
    results.put("recsPerPage", perPage);
    // The template carries only the search terms besides the paging placeholders, unlike the
    // Assembler's, which keeps the request's whole navigation state.
    String search = terms == null ? "" : "Ntt=" + URLEncoder.encode(terms, StandardCharsets.UTF_8) + "&";
    results.put("pagingActionTemplate", new NavigationAction(pPath, "?" + search + "No={offset}&Nrpp={recordsPerPage}"));
    ContentItem page = new ContentItem("Page");
    page.put("contentPath", pPath);
    page.put("mainContent", new ArrayList<>(List.of(results)));
    return page;
  }

  private Record toRecord(RepositoryItem pItem) throws RepositoryException {
    Record record = new Record();
    add(record, "record.id", pItem.getRepositoryId());
    add(record, "record.type", pItem.getItemDescriptor().getItemDescriptorName());
    for (String name : pItem.getItemDescriptor().getPropertyNames()) {
      Object value = pItem.getPropertyValue(name);
      for (Object one : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value)) {
        if (one != null) add(record, name, one instanceof RepositoryItem ? ((RepositoryItem) one).getRepositoryId() : one);
      }
    }
    return record;
  }

  private static void add(Record pRecord, String pName, Object pValue) {
    pRecord.getAttributes().computeIfAbsent(pName, n -> new Attribute()).add(pValue);
  }

  private boolean hasTerms(Record pRecord, String pTerms) {
    if (pTerms == null || pTerms.trim().isEmpty()) return true;
    StringBuilder text = new StringBuilder();
    for (String name : mSearchPropertyNames) text.append(' ').append(pRecord.getAttributes().getOrDefault(name, new Attribute()));
    // Each term is looked for as a substring of the joined attribute text, so "cat" also matches
    // "category"; Endeca matches indexed words unless wildcard search is enabled.
    for (String term : pTerms.trim().toLowerCase().split("\\s+")) {
      if (!text.toString().toLowerCase().contains(term)) return false;
    }
    return true;
  }

  /** True when pRecord passes the filter pFilter: AND(...), OR(...), NOT(f) or property:value. */
  private static boolean passes(String pFilter, Record pRecord) {
    int open = pFilter.indexOf('(');
    if (open > 0 && pFilter.endsWith(")") && pFilter.substring(0, open).matches("AND|OR|NOT")) {
      String op = pFilter.substring(0, open);
      List<String> args = new ArrayList<>();
      int depth = 0, start = open + 1;
      for (int i = start; i < pFilter.length() - 1; i++) {
        char c = pFilter.charAt(i);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        if (c == ',' && depth == 0) { args.add(pFilter.substring(start, i)); start = i + 1; }
      }
      args.add(pFilter.substring(start, pFilter.length() - 1));
      if (op.equals("NOT")) return !passes(args.get(0).trim(), pRecord);
      for (String arg : args) if (passes(arg.trim(), pRecord) != op.equals("AND")) return !op.equals("AND");
      return op.equals("AND");
    }
    int colon = pFilter.indexOf(':');
    Attribute values = colon < 0 ? null : pRecord.getAttributes().get(pFilter.substring(0, colon));
    return values != null && values.stream().anyMatch(v -> String.valueOf(v).equals(pFilter.substring(colon + 1)));
  }
}
