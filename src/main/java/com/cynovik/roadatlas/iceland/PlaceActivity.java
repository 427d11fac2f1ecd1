/*
 * Shows one place's details. onCreate looks the place up by the "place_id" extra and closes at
 * once if none is found; otherwise it fills a favorite checkbox, builds a geo: URI for directions,
 * and loads the place body as HTML into a WebView with the region URL as base. onClick handles the
 * favorite toggle, the directions button and sharing, and reads mPlace and mLocationUri, so it
 * relies on onCreate having set both.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.cynovik.roadatlas.iceland.model.Place;

import java.util.List;

public class PlaceActivity extends Activity implements View.OnClickListener {
	private Place mPlace = null;
	private Uri mLocationUri = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int id = getIntent().getIntExtra("place_id", -1);
		mPlace = DataManager.getInstance().getPlace(id);

		if (mPlace == null) {
			finish();
			return;
		}

		setContentView(R.layout.place_info);

		CheckBox favorite = (CheckBox) findViewById(R.id.favorite);
		favorite.setChecked(mPlace.isFavorite);

		// Example: latitude 64.1, longitude -21.9 and title "Geysir" give
		// geo:64.1,-21.9?q=64.1,-21.9(Geysir). The q part puts a labelled pin on the same point. The
		// title is encoded, so a parenthesis, hash or question mark in it stays in the label.
		mLocationUri = Uri.parse(String
				.format("geo:%s,%s?q=%s,%s(%s)", mPlace.latitude,
						mPlace.longitude, mPlace.latitude, mPlace.longitude,
						Uri.encode(mPlace.titles.getLocaleText())));
		// Asks the package manager whether any activity can view the geo URI; if none can, the
		// directions button is hidden.
		List<ResolveInfo> locationActivities = getPackageManager()
				.queryIntentActivities(
						new Intent(Intent.ACTION_VIEW, mLocationUri), 0);
		if (locationActivities.size() == 0) {
			findViewById(R.id.direction).setVisibility(View.GONE);
		}

		WebView webView = (WebView) findViewById(R.id.place_body);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.i("PlaceActivity", "onLoadResource " + url);
				super.onLoadResource(view, url);
			}
		});

		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		// Load the HTML code

		String html = "<!DOCTYPE html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <style> "
				+ DataManager.sStyle
				+ "</style></head><body>"
				+ DataManager.getInstance().getPlaceBody(mPlace) + "</body></html>";
		// The trailing slash makes the region URL a directory base, so relative links and images
		// in the body resolve inside it rather than against its parent.
		String regionUrl = DataManager.getInstance().getRegionUrl(
				mPlace.region)
				+ "/";
		Log.i("PlaceActivity", "regionUrl " + regionUrl);
		webView.loadDataWithBaseURL(regionUrl, html, "text/html", "UTF-8", null);
		// Stop local links and redirects from opening in browser instead of
		// WebView
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this view and returning true keeps navigation inside the
				// WebView. This client replaces the logging one set earlier, since a WebView holds
				// one client.
				view.loadUrl(url);
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite:
			// The checkbox has already flipped when this runs. If the database call reports
			// failure, both the flag and the checkbox are turned back.
			mPlace.isFavorite = ((CheckBox) v).isChecked();
			Log.i("PlaceActivity", "favoriting palce " + mPlace.isFavorite);
			if (!DataManager.getInstance().getDatabase()
					.placeFavorited(mPlace)) {
				Log.i("PlaceActivity", "favoriting place failed");
				mPlace.isFavorite = !mPlace.isFavorite;
				((CheckBox) v).setChecked(mPlace.isFavorite);
			}
			break;

		case R.id.direction:
			// An exception from starting the viewer is only printed.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, mLocationUri));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.share:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					"https://m.atlas.example/");

			// A share aimed at one app package is tried first; if starting it throws, the plain
			// chooser is shown instead.
			try {
				startActivity(new Intent(sendIntent)
						.setPackage("com.facebook.katana"));
			} catch (Exception e) {
				startActivity(Intent.createChooser(sendIntent, "Share"));
			}
			break;
		}
	}

}
