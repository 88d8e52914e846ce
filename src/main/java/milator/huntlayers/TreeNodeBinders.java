/*
 * Groups the tree view binders that turn TreeLayoutItem nodes into rows: region rows and
 * multi-layer user layer rows share an expandable holder with an arrow and a name, and actual
 * layer rows show a checkbox and an info button. Each binder reports its layout id and builds its
 * holder from an inflated row view, and bindView reads the node's TreeLayoutItem content for the
 * row text. Ticking the checkbox writes straight to the layer's enabled flag, while pressing info
 * passes the layer to a TreeViewInteractionCallback supplied when the binder is made.
 */
package milator.huntlayers;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import milator.view.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * These are various viewHolders in different use cases for showing
 * Various views.
 */
class TreeNodeBinders {

    interface TreeViewInteractionCallback
    {
        /**
         * Called with the row's layer when its info button is pressed.
         */
        void clickedOnInfoButton(ActualLayer alayer);
    }

    /**
     * Shared by region and user layer holders; subclasses find the arrow and name views by id and
     * pass them in.
     */
    static class ViewHolderExpandable extends TreeViewBinder.ViewHolder
    {
        protected ImageView ivArrow;
        protected TextView tvName;

        public ViewHolderExpandable(View rootView, ImageView iv, TextView tv) {
            super(rootView);
            ivArrow = iv;
            tvName = tv;
        }

        public ImageView getIvArrow() {
            return ivArrow;
        }

        public TextView getTvName() {
            return tvName;
        }
    }

    /**
     * The arrow shows the maximized image when the node is expanded and the minimized one
     * otherwise, so it must be rebound whenever expansion changes.
     */
    static void bindViewExpandable(ViewHolderExpandable viewHolder, int
            position, TreeNode node, String text)
    {
        if (node.isExpand()) {
            viewHolder.getIvArrow().setImageResource(R.drawable.maximized);
        } else {
            viewHolder.getIvArrow().setImageResource(R.drawable.minimized);
        }
        viewHolder.getTvName().setText(text);
    }

    /**
     * viewHolder for region row.
     */
    static class RegionRowBinder extends TreeViewBinder<RegionRowBinder.ViewHolder> {
        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder viewHolder, int position, TreeNode node) {
            // Node content is always a TreeLayoutItem; getRowText picks the region or user layer
            // name.
            TreeLayoutItem layoutItem = (TreeLayoutItem) node.getContent();
            String title = layoutItem.getRowText();
            bindViewExpandable(viewHolder, position, node, title);
        }

        @Override
        public int getLayoutId() {
            // Must match the layout TreeLayoutItem returns for regions.
            return R.layout.region_row;
        }

        static class ViewHolder extends ViewHolderExpandable {

            /**
             * The region and user layer layouts both expose iv_arrow and tv_name ids.
             */
            public ViewHolder(View rootView) {
                super(rootView, (ImageView) rootView.findViewById(R.id.iv_arrow),
                        (TextView) rootView.findViewById(R.id.tv_name));
            }
        }
    }

    /**
     * viewHolder for User layer row.
     * This is a user layer row which consists of multiple actual layers
     */
    static class UserLayerMultiBinder extends TreeViewBinder<UserLayerMultiBinder.ViewHolder> {
        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder viewHolder, int position, TreeNode node) {
            TreeLayoutItem layoutItem = (TreeLayoutItem) node.getContent();
            String title = layoutItem.getRowText();
            bindViewExpandable(viewHolder, position, node, title);
        }

        @Override
        public int getLayoutId() {
            // Must match the layout TreeLayoutItem returns for a user layer holding more than one
            // actual layer.
            return R.layout.user_layer_multi;
        }

        static class ViewHolder extends ViewHolderExpandable {
            public ViewHolder(View rootView) {
                super(rootView, (ImageView) rootView.findViewById(R.id.iv_arrow),
                        (TextView) rootView.findViewById(R.id.tv_name));
            }
        }
    }

    /**
     * viewHolder for actual layer row.
     * This is an actual layer row which has different views for accepting user action
     * to show on the map, or show detailed information.
     */
    static class ActualLayerBinder extends TreeViewBinder<ActualLayerBinder.ViewHolder> {
        /**
         * May be null, in which case info presses do nothing.
         */
        private TreeViewInteractionCallback _callback;

        ActualLayerBinder(TreeViewInteractionCallback callback)
        {
            _callback = callback;
        }
        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder viewHolder, int position, TreeNode node) {
            TreeLayoutItem item = (TreeLayoutItem) node.getContent();
            viewHolder.tvName.setText(item.getRowText());
            // For non-actual-layer content only the text is set.
            ActualLayer alayer = item.getAsActualLayer();
            if(alayer != null)
            {
                boolean isEnabled = alayer.getEnabled();
                // setChecked does not fire the click listener, so binding never writes back to the
                // layer.
                viewHolder.tvName.setChecked(isEnabled);
                // The layer is kept as the view's tag so the click handler acts on whatever layer
                // the recycled holder was last bound to.
                viewHolder.tvName.setTag(alayer);

                viewHolder.tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // is the new state written to the layer.
                        CheckBox cb = (CheckBox) view;
                        Object tag = cb.getTag();
                        if(tag != null)
                        {
                            ActualLayer alayer = (ActualLayer) tag;
                            alayer.setEnabled(cb.isChecked());
                        }
                    }
                });

                // The info button is tagged with the same layer so the callback receives the row's
                // current layer.
                viewHolder.infoTextView.setTag(alayer);
                viewHolder.infoTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView tv = (TextView) view;
                        Object tag = tv.getTag();
                        if (tag != null) {
                            ActualLayer alayer = (ActualLayer) tag;
                            if(_callback != null)
                                _callback.clickedOnInfoButton(alayer);
                        }
                    }
                });
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.actual_layer_layout;
        }

        /**
         * Despite its name tvName is the enable checkbox, and infoTextView is the info Button.
         */
        public class ViewHolder extends TreeViewBinder.ViewHolder {

            public ViewHolder(View view) {
                super(view);
                tvName = (CheckBox) view.findViewById(R.id.is_layer_enabled_checkbox);
                infoTextView = (Button) view.findViewById(R.id.rightText);
            }

            public CheckBox tvName;
            public Button infoTextView;
        }
    }
}
