/* Stand-in for the ATG platform's atg.web.tree.BucketingTreeImpl: the tree a page shows, its nodes read through its
   TreeDefinition; more children than bucketSize (when above 0) are grouped in buckets (lists) of that size. */
package atg.web.tree;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import java.util.ArrayList;
import java.util.List;

public class BucketingTreeImpl extends GenericService {
  private TreeDefinition mTreeDefinition;
  private int mBucketSize;

  public TreeDefinition getTreeDefinition() { return mTreeDefinition; }
  public void setTreeDefinition(TreeDefinition pDefinition) { mTreeDefinition = pDefinition; }
  public int getBucketSize() { return mBucketSize; }
  public void setBucketSize(int pSize) { mBucketSize = pSize; }

  public List getRootNodes() throws RepositoryException { return bucket(getTreeDefinition().getRootNodes()); }
  public List getChildNodes(Object pNode) throws RepositoryException { return bucket(getTreeDefinition().getChildNodes(pNode)); }

  /** The number of children of pNode, or -1 when the definition doesn't count them. */
  public int getChildCount(Object pNode) throws RepositoryException {
    return getTreeDefinition().countChildrenEnabled() ? getTreeDefinition().getChildNodes(pNode).size() : -1;
  }

  private List bucket(List pNodes) {
    if (mBucketSize <= 0 || pNodes.size() <= mBucketSize) return pNodes;
    List buckets = new ArrayList();
    for (int i = 0; i < pNodes.size(); i += mBucketSize) {
      buckets.add(new ArrayList(pNodes.subList(i, Math.min(i + mBucketSize, pNodes.size()))));
    }
    return buckets;
  }
}
