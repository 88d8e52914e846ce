// Stand-in for the in-app billing screen: billing is not rebuilt. It lists the store's catalog (refreshed through CatalogRefreshUtil) and answers every purchase as not purchased; nothing here can mark an item paid.
package com.example.dungeons;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Builds its screen in code: a status line, a Refresh button that stays hidden until
 * setRefreshButtonVisibility shows it, and a list that updateCatalog refills with each Pair's
 * second value, or the item's own text for anything else; the CatalogRefreshUtil is created and
 * set up only after setContentView.
 */
public class Dungeons extends ActivityWithBuiltInDialogs {
	static final String BILLING_UNAVAILABLE = "In-app billing is not available. The item was not purchased.";

	private CatalogRefreshUtil _catalogRefreshUtil;
	private Button _refreshButton;
	private TextView _statusText;
	private ArrayAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Purchase");
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		_statusText = new TextView(this);
		_statusText.setText("Nothing purchased.");
		panel.addView(_statusText);
		_refreshButton = new Button(this);
		_refreshButton.setText("Refresh");
		_refreshButton.setVisibility(View.GONE);
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_catalogRefreshUtil.refreshCatalogList();
			}
		});
		panel.addView(_refreshButton);
		ListView list = new ListView(this);
		_adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, new Vector());
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				prepareInfoDialog("Not purchased", BILLING_UNAVAILABLE, null);
				showDialog(1);
			}
		});
		panel.addView(list);
		setContentView(panel);
		_catalogRefreshUtil = new CatalogRefreshUtil(this);
		_catalogRefreshUtil.setUpView();
	}

	@Override
	protected boolean actionBarButtonClick() {
		return false;
	}

	public void setRefreshButtonVisibility(int visibility) {
		_refreshButton.setVisibility(visibility);
	}

	/**
	 * The catalog holds Pairs of item id and name.
	 */
	public void updateCatalog(Vector catalog) {
		_adapter.clear();
		for (int i = 0; i < catalog.size(); i++) {
			Object item = catalog.elementAt(i);
			_adapter.add((item instanceof Pair) ? String.valueOf(((Pair) item).second) : String.valueOf(item));
		}
		_adapter.notifyDataSetChanged();
	}

	public void prepareInAppBilling() {
		_statusText.setText("Billing unavailable: nothing can be purchased here.");
	}
}
