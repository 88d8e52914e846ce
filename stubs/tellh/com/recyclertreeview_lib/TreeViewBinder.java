// Stand-in for tellh.com.recyclertreeview_lib.TreeViewBinder (RecyclerTreeView library): makes and fills the view holder of one row layout.
package tellh.com.recyclertreeview_lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType
{
	public abstract VH provideViewHolder(View itemView);

	public abstract void bindView(VH holder, int position, TreeNode node);

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View rootView)
		{
			super(rootView);
		}
	}
}
