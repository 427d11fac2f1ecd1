/*
 * Shows the places DataManager marks as favourite, collected once in onCreate, in rows built like
 * the search results. Tapping one finishes the activity with RESULT_OK and that place's id under
 * place_id.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

import com.cynovik.roadatlas.iceland.model.Place;

import java.util.ArrayList;

/**
 * Lists the places marked as favourite and returns the chosen place id as the activity result.
 */
public class FavoritesActivity extends ListActivity {
	/**
	 * Filled once in onCreate; adapter positions index straight into it.
	 */
	private ArrayList<Place> mFavorites = new ArrayList<Place>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SparseArrayCompat<Place> places = DataManager.getInstance().getPlaces();
		// SparseArrayCompat keeps its keys sorted, so favourites appear in ascending place-id
		// order.
		for (int i = 0; i < places.size(); ++i) {
			Place place = places.valueAt(i);
			if (place.isFavorite) {
				mFavorites.add(place);
			}
		}
		// The list's empty view says there are no favourites.
		setContentView(R.layout.favorites);
		setListAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mFavorites.size();
			}

			@Override
			public Place getItem(int position) {
				return mFavorites.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The place id doubles as the row id.
				return mFavorites.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are the search result rows, with the same holder.
				SearchActivity.ViewHolder viewHolder;
				// A fresh row is inflated and its views are cached in a holder on the tag; a
				// recycled row reuses that holder.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.place, null);
					viewHolder = new SearchActivity.ViewHolder();
					viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					viewHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (SearchActivity.ViewHolder) convertView.getTag();
				}
				Place place = getItem(position);
				// The icon comes from the place's category, not from the place itself.
				viewHolder.icon.setImageDrawable(DataManager.getCategoryIcon(getResources(), place.category.defaultIcon));
				viewHolder.title.setText(place.titles.getLocaleText());
				viewHolder.subtitle.setText(place.category.names.getLocaleText());
				return convertView;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// Read by position from mFavorites, which is not changed after onCreate, so it matches the
		// row tapped.
		data.putExtra("place_id", mFavorites.get(position).id);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
