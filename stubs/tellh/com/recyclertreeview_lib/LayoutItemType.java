// Stand-in for tellh.com.recyclertreeview_lib.LayoutItemType (RecyclerTreeView library): the layout a tree row uses.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType
{
	int getLayoutId();
}
