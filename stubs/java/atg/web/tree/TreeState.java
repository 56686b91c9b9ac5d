/* Stand-in for the ATG platform's atg.web.tree.TreeState: the state of a tree shown to the agent (open, checked and
   highlighted nodes and the selected one). */
package atg.web.tree;

import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.List;

public class TreeState extends GenericService {
  private List mOpenNodeIds = new ArrayList();
  private List mCheckedNodeIds = new ArrayList();
  private List mHighlightedNodeIds = new ArrayList();
  private String mSelectedNodeId;

  public List getOpenNodeIds() { return mOpenNodeIds; }
  public void setOpenNodeIds(List pIds) { mOpenNodeIds = pIds; }
  public List getCheckedNodeIds() { return mCheckedNodeIds; }
  public void setCheckedNodeIds(List pIds) { mCheckedNodeIds = pIds; }
  public List getHighlightedNodeIds() { return mHighlightedNodeIds; }
  public void setHighlightedNodeIds(List pIds) { mHighlightedNodeIds = pIds; }
  public String getSelectedNodeId() { return mSelectedNodeId; }
  public void setSelectedNodeId(String pId) { mSelectedNodeId = pId; }
  public void clearCheckedNodes() { mCheckedNodeIds.clear(); }
  public void clearHighlightedNodes() { mHighlightedNodeIds.clear(); }
}
