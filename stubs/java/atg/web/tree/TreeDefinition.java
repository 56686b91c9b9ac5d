/* Stand-in for the ATG platform's atg.web.tree.TreeDefinition: what the nodes of a tree are - its root nodes and
   each node's children - and whether the tree shows how many children a node has. */
package atg.web.tree;

import atg.repository.RepositoryException;
import java.util.List;

public interface TreeDefinition {
  List getRootNodes() throws RepositoryException;
  List getChildNodes(Object pNode) throws RepositoryException;
  boolean countChildrenEnabled();
}
