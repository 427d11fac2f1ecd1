/*
 * Shows one checkable row for each distinct category found among the loaded places, with the
 * category's icon and localized name. The rows write straight into the shared Category objects:
 * changing a checkbox sets that category's visible flag, and nothing here saves it. Tapping
 * anywhere on a row toggles its checkbox. The toggle goes through the checked-change listener, so
 * both paths update the flag the same way. The adapter reads the mCategories array that onCreate
 * fills before it installs the adapter.
 */
package com.cynovik.roadatlas.iceland;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

import com.cynovik.roadatlas.iceland.model.Category;
import com.cynovik.roadatlas.iceland.model.Place;

import java.util.HashSet;
import java.util.Set;

public class FilterActivity extends ListActivity {
	/**
	 * Holds each distinct category, in the order the HashSet iterates, so the row order does not
	 * follow the place order.
	 */
	private Category[] mCategories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Twenty is only an initial capacity, and the set grows if there are more categories.
		// Places that share a category collapse to one entry, by the set's equality.
		Set<Category> set = new HashSet<Category>(20);
		SparseArrayCompat<Place> places = DataManager.getInstance().getPlaces();
		for (int i = 0; i < places.size(); ++i) {
			Place place = places.valueAt(i);
			set.add(place.category);
		}
		mCategories = new Category[set.size()];
		set.toArray(mCategories);
		setContentView(R.layout.filter);
		setListAdapter(new BaseAdapter() {
			private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag is the row position set in getView, and it indexes mCategories.
					int index = (Integer) buttonView.getTag();
					getItem(index).visible = buttonView.isChecked();
				}
			};
			@Override
			public int getCount() {
				return mCategories.length;
			}

			@Override
			public Category getItem(int position) {
				return mCategories[position];
			}

			@Override
			public long getItemId(int position) {
				return mCategories[position].id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = FilterActivity.this.getLayoutInflater().inflate(R.layout.category, null);
					viewHolder = new ViewHolder();
					viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					viewHolder.visible = (CheckBox) convertView.findViewById(R.id.visible);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				Category category = getItem(position);
				viewHolder.icon.setImageDrawable(DataManager.getCategoryIcon(getResources(), category.defaultIcon));
				viewHolder.title.setText(category.names.getLocaleText());
				// The listener is detached before setChecked so that binding a recycled row does
				// not fire onCheckedChanged and copy the previous row's checked state into this
				// category.
				viewHolder.visible.setOnCheckedChangeListener(null);
				viewHolder.visible.setChecked(category.visible);
				viewHolder.visible.setOnCheckedChangeListener(listener);
				// The position tag is refreshed on every bind because a recycled checkbox can move
				// to a different position.
				viewHolder.visible.setTag(position);
				// toggle() calls setChecked, so a row click reaches the checked-change listener
				// and updates the category.
				convertView.setOnClickListener(clickListener);
				return convertView;
			}

			private View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder) v.getTag();
					vh.visible.toggle();
				}
			};
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ViewHolder vh = (ViewHolder) v.getTag();
				vh.visible.toggle();
			}
		});
	}

	/**
	 * Cached in the row's tag so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public CheckBox visible;
	}
}
