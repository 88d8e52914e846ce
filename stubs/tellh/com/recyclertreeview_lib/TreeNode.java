// Stand-in for tellh.com.recyclertreeview_lib.TreeNode (RecyclerTreeView library): one node of the tree, with children and expand state.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends LayoutItemType>
{
	private T content;
	private TreeNode parent;
	private List<TreeNode> childList = new ArrayList<TreeNode>();
	private boolean isExpand;

	public TreeNode(T content)
	{
		this.content = content;
	}

	public T getContent()
	{
		return content;
	}

	public List<TreeNode> getChildList()
	{
		return childList;
	}

	public boolean isLeaf()
	{
		return childList.isEmpty();
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	public void expand()
	{
		isExpand = true;
	}

	public boolean toggle()
	{
		isExpand = !isExpand;
		return isExpand;
	}

	/** Depth below the root nodes (0 for a root). */
	public int getHeight()
	{
		return (parent == null) ? 0 : parent.getHeight() + 1;
	}

	public TreeNode addChild(TreeNode node)
	{
		childList.add(node);
		node.parent = this;
		return this;
	}
}
