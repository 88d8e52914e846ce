// Stand-in for tellh.com.recyclertreeview_lib.TreeViewAdapter (RecyclerTreeView library): shows the roots and the children of expanded nodes; a tap on a row with children expands or collapses it.
package tellh.com.recyclertreeview_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the roots plus the children of expanded nodes, padding each row by its depth and letting
 * the binder with the node's layout id create and fill it; a tap toggles a node that has children.
 * Unlike the library's adapter, this stub never calls onToggle after a tap.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface OnTreeNodeListener
	{
		/** Return true to stop the adapter from expanding or collapsing the node. */
		boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

		void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
	}

	private List<TreeNode> roots = new ArrayList<TreeNode>();
	private final List<TreeNode> displayNodes = new ArrayList<TreeNode>();
	private final List<? extends TreeViewBinder> viewBinders;
	private int padding = 0;
	private OnTreeNodeListener onTreeNodeListener;

	public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> viewBinders)
	{
		this.viewBinders = viewBinders;
		if (nodes != null)
			roots = nodes;
		rebuildDisplayNodes();
	}

	public void setPadding(int padding)
	{
		this.padding = padding;
	}

	public void setOnTreeNodeListener(OnTreeNodeListener listener)
	{
		this.onTreeNodeListener = listener;
	}

	public void refresh(List<TreeNode> nodes)
	{
		roots = (nodes == null) ? new ArrayList<TreeNode>() : nodes;
		rebuildDisplayNodes();
		notifyDataSetChanged();
	}

	private void rebuildDisplayNodes()
	{
		displayNodes.clear();
		for (TreeNode node : roots)
			addVisible(node);
	}

	private void addVisible(TreeNode node)
	{
		displayNodes.add(node);
		if (node.isExpand())
		{
			for (Object child : node.getChildList())
				addVisible((TreeNode) child);
		}
	}

	private TreeViewBinder binderFor(int layoutId)
	{
		for (TreeViewBinder binder : viewBinders)
		{
			if (binder.getLayoutId() == layoutId)
				return binder;
		}
		throw new IllegalStateException("No TreeViewBinder for layout " + layoutId);
	}

	@Override
	public int getItemViewType(int position)
	{
		return displayNodes.get(position).getContent().getLayoutId();
	}

	@Override
	public int getItemCount()
	{
		return displayNodes.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		return binderFor(viewType).provideViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		TreeNode node = displayNodes.get(position);
		holder.itemView.setPadding(node.getHeight() * padding, 3, 3, 3);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int pos = holder.getAdapterPosition();
				if (pos < 0 || pos >= displayNodes.size())
					return;
				TreeNode clicked = displayNodes.get(pos);
				if (onTreeNodeListener != null && onTreeNodeListener.onClick(clicked, holder))
					return;
				if (clicked.isLeaf())
					return;
				clicked.toggle();
				rebuildDisplayNodes();
				notifyDataSetChanged();
			}
		});
		binderFor(holder.getItemViewType()).bindView(holder, position, node);
	}
}
