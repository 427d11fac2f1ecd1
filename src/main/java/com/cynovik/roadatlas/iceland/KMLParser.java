/*
 * Parses two XML formats with a pull parser: an atlas description (style, regions, categories,
 * types) and a list of placemarks. parseAtlas keeps at most one open region, category and type,
 * plus a names pointer to the LocaleText of whichever was opened last. Child tags write into the
 * open object, and that object's end tag appends it to the result and clears it. parsePlaces hands
 * each start tag to parsePlace, which threads the current KMLPlace through and returns it. A
 * Placemark end tag commits that place. Tags match case-insensitively, element text is read with
 * nextText(), and most attributes are read by position.
 */
package com.cynovik.roadatlas.iceland;

import android.util.Xml;

import com.cynovik.roadatlas.iceland.model.LocaleText;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KMLParser {
	/**
	 * Shared by all parses. The Z accepts numeric offsets such as +0000, and a text that does not
	 * match makes parse() throw ParseException.
	 */
	public static final SimpleDateFormat sTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static KMLAtlas parseAtlas(InputStream in) throws XmlPullParserException, IOException {
		KMLAtlas result = new KMLAtlas();
		KMLRegion region = null;
		KMLCategory category = null;
		KMLType type = null;
		LocaleText names = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// getEventType() returns the same event that next() just produced. The loop stops at
		// END_DOCUMENT.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			int eventType = parser.getEventType();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// The style is taken only from a style tag whose namespace equals "vhb". Other
				// style tags fall through to the rest of the chain.
				if (name.equalsIgnoreCase("style") && "vhb".equals(parser.getNamespace()))
					result.style = parser.nextText();
				else if (name.equalsIgnoreCase("names")) {
					// The first attribute becomes the default locale of the open object's names.
					// The tag is ignored when no region, category or type is open.
					if (names != null)
						names.defaultLocale = parser.getAttributeValue(0);
				} else if (name.equalsIgnoreCase("name")) {
					if (names != null) {
						// Each name is stored under its first attribute (the locale) with the
						// element text as its value.
						names.locales.put(parser.getAttributeValue(0), parser.nextText());
					}
				} else if (name.equalsIgnoreCase("min_zoom")) {
					int minZoom = Integer.parseInt(parser.nextText());
					// When both a category and a type are open, the category gets the value. With
					// neither open, the parsed number is discarded.
					if (category != null)
						category.minZoom = minZoom;
					else if (type != null)
						type.minZoom = minZoom;
				} else if (name.equalsIgnoreCase("max_zoom")) {
					int maxZoom = Integer.parseInt(parser.nextText());
					if (category != null)
						category.maxZoom = maxZoom;
					else if (type != null)
						type.maxZoom = maxZoom;
				} else if (name.equalsIgnoreCase("logo")) {
					// A region's logo takes precedence over a type's, and categories never receive
					// one.
					if (region != null)
						region.logo = parser.nextText();
					else if (type != null)
						type.logo = parser.nextText();
				} else if (name.equalsIgnoreCase("region")) {
					region = new KMLRegion();
					region.id = parser.getAttributeValue(0);
					names = region.names;
					// continue skips only the break. Nothing follows the switch in the loop, so
					// the next event is read either way.
					continue;
				} else if (name.equalsIgnoreCase("price")) {
					region.currency = parser.getAttributeValue(0);
					// The currency comes from the first attribute and the amount from the text.
					// For example, "4.99" becomes 4.99f.
					region.price = Float.parseFloat(parser.nextText());
				} else if (name.equalsIgnoreCase("product_id")) {
					region.productId = parser.nextText();
				} else if (name.equalsIgnoreCase("timestamp")) {
					try {
						// Stored as epoch milliseconds.
						region.timestamp = sTimestampFormat.parse(parser.nextText()).getTime();
					} catch (ParseException e) {
						// Wrapped as unchecked, so a bad timestamp aborts the whole atlas parse.
						throw new RuntimeException("parse time stamp error", e);
					}
				} else if (region != null && name.equalsIgnoreCase("zoom_default")) {
					region.defaultZoom = Float.parseFloat(parser.nextText());
				} else if (region != null && name.equalsIgnoreCase("coordinates")) {
					// The text is "longitude,latitude[,...]". For example, "-21.9,64.1,0" gives
					// longitude -21.9 and latitude 64.1, and the third part is ignored.
					String[] parts = parser.nextText().split(",");
					region.longitude = Float.parseFloat(parts[0]);
					region.latitude = Float.parseFloat(parts[1]);
				} else if (name.equalsIgnoreCase("category")) {
					category = new KMLCategory();
					category.id = parser.getAttributeValue(0);
					// The flag is true only when the second attribute is exactly "1".
					category.isService = "1".equals(parser.getAttributeValue(1));
					names = category.names;
				} else if (name.equalsIgnoreCase("icon")) {
					float anchorX = 0;
					float anchorY = 0;
					String iconType = null;
					// Unlike the other tags, icon attributes are matched by name, so their order
					// does not matter.
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equalsIgnoreCase("type")) {
							iconType = parser.getAttributeValue(i);
						} else if (attrName.equalsIgnoreCase("anchor_x")) {
							anchorX = Float.parseFloat(parser.getAttributeValue(i));
						} else if (attrName.equalsIgnoreCase("anchor_y")) {
							anchorY = Float.parseFloat(parser.getAttributeValue(i));
						}
					}
					// Text is consumed only for the default and active types. The anchors are
					// written for every icon tag, so the last icon's anchors win, and an absent
					// anchor resets to 0.
					if ("default".equalsIgnoreCase(iconType)) {
						category.defaultIcon = parser.nextText(); 
					} else if ("active".equalsIgnoreCase(iconType)) {
						category.activeIcon = parser.nextText();
					}
					category.anchorX = anchorX;
					category.anchorY = anchorY;
				} else if (name.equalsIgnoreCase("z-index")) {
					// Outside a category the text is not read here, and the main loop skips it as
					// a TEXT event.
					if (category != null)
						category.zIndex = Integer.parseInt(parser.nextText());
				} else if (name.equalsIgnoreCase("type")) {
					type = new KMLType();
					type.id = parser.getAttributeValue(0);
					names = type.names;
				} else if (name.equalsIgnoreCase("display_name_on_map")) {
					type.displayNameOnMap = Integer.parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				// Closing an object also clears names, so name tags outside any object are
				// ignored.
				if (name.equalsIgnoreCase("region")) {
					result.regions.add(region);
					region = null;
					names = null;
				} else if (name.equalsIgnoreCase("category")) {
					result.categories.add(category);
					names = null;
					category = null;
				} else if (name.equalsIgnoreCase("type")) {
					result.types.add(type);
					names = null;
					type = null;
				} else if (name.equalsIgnoreCase("Placemark")) {
				}
				break;
			}
		}
		return result;
	}

	public static ArrayList<KMLPlace> parsePlaces(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		ArrayList<KMLPlace> result = new ArrayList<KMLPlace>();
		KMLPlace place = null;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			int type = parser.getEventType();
			if (type == XmlPullParser.START_TAG) {
				// parsePlace returns either a new place (on Placemark) or the same one, which
				// carries over to later events.
				place = parsePlace(parser, place);
			} else if (type == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				// Only a Placemark end tag commits a place. A null place is skipped, and the reset
				// keeps tags between placemarks from writing into the committed one.
				if (tag.equalsIgnoreCase("Placemark")) {
					if (place != null)
						result.add(place);
					place = null;
				}
			}
		}
		return result;
	}

	public static KMLPlace parsePlace(XmlPullParser parser, KMLPlace place) throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (name.equalsIgnoreCase("Placemark")) {
			place = new KMLPlace();
			// The placemark id is the first attribute and must be an integer string.
			place.id = Integer.parseInt(parser.getAttributeValue(0));
		} else if (name.equalsIgnoreCase("keywords")) {
			place.keyword = parser.nextText();
		} else if (name.equalsIgnoreCase("Polygon")) {
			// The Polygon tag must come before coordinates. It makes the coordinates be stored as
			// raw text instead of parsed into a single point.
			place.isPolygon = true;
		} else if (name.equalsIgnoreCase("coordinates")) {
			if (place != null) {
				if (place.isPolygon)
					place.polygon = parser.nextText(); 
				else {
					// A point is read as "longitude,latitude", the same format as region
					// coordinates.
					String[] parts = parser.nextText().split(",");
					place.longitude = Float.parseFloat(parts[0]);
					place.latitude = Float.parseFloat(parts[1]);
				}
			}
		} else if (name.equalsIgnoreCase("titles")) {
			if (place != null) {
				String titleLocale = parser.getAttributeValue(0);
				// The first attribute of titles sets the default locale, and each title child is
				// then keyed by its own first attribute.
				place.title.defaultLocale = titleLocale;
			}
		} else if (name.equalsIgnoreCase("title")) {
			if (place != null) {
				String locale = parser.getAttributeValue(0);
				place.title.locales.put(locale, parser.nextText());
			}
		} else if (name.equalsIgnoreCase("bodies")) {
			if (place != null) {
				String locale = parser.getAttributeValue(0);
				place.body.defaultLocale = locale;
			}
		} else if (name.equalsIgnoreCase("body")) {
			if (place != null) {
				String locale = parser.getAttributeValue(0);
				place.body.locales.put(locale, parser.nextText());
			}
		} else if (name.equalsIgnoreCase("uuid")) {
			place.uuid = parser.nextText();
		} else if (name.equalsIgnoreCase("zoom_default")) {
			if (place != null) {
				// Parsed as an integer here, whereas a region's zoom_default is parsed as a float,
				// so "7.5" would throw here.
				place.defaultZoom = Integer.parseInt(parser.nextText());
			}
		} else if (name.equalsIgnoreCase("region_id")) {
		} else if (name.equalsIgnoreCase("category_id")) {
			place.categoryId = Integer.parseInt(parser.nextText());
		} else if (name.equalsIgnoreCase("type_id")) {
			place.typeId = Integer.parseInt(parser.nextText());
		}
		return place;
	}

	/**
	 * Holds everything parseAtlas collects. The lists start empty and are appended to at each
	 * closing tag.
	 */
	public static class KMLAtlas {
		public String style = null;
		public ArrayList<KMLRegion> regions = new ArrayList<KMLRegion>();
		public ArrayList<KMLCategory> categories = new ArrayList<KMLCategory>();
		public ArrayList<KMLType> types = new ArrayList<KMLType>();
		public ArrayList<KMLPlace> places = new ArrayList<KMLPlace>();
	}

	public static final class KMLRegion {
		public String id;
		public LocaleText names = new LocaleText();
		public String logo;
		public float latitude;
		public float longitude;
		public float defaultZoom;
		public String currency;
		public float price;
		public String productId;
		/**
		 * Epoch milliseconds parsed with sTimestampFormat. It stays 0 when the region has no
		 * timestamp tag.
		 */
		public long timestamp;
	}

	public static final class KMLCategory {
		public String id;
		public LocaleText names = new LocaleText();
		public boolean isService;
		public String defaultIcon;
		public String activeIcon;
		public float anchorX;
		public float anchorY;
		public int minZoom;
		public int maxZoom;
		public int zIndex;
	}

	public static final class KMLType {
		public String id;
		public LocaleText names = new LocaleText();
		public int minZoom;
		public int maxZoom;
		public String logo;
		public int displayNameOnMap;
	}

	public static class KMLPlace {
		public int id;
		public int defaultZoom;
		public String keyword;
		public String uuid;
		public LocaleText title = new LocaleText();
		public LocaleText body = new LocaleText();
		public int categoryId;
		public int typeId;
		/**
		 * Defaults to -1, and parsePlace never assigns it.
		 */
		public int regionId = -1;
		public float longitude;
		public float latitude;
		public boolean isPolygon;
		/**
		 * The raw coordinates text of a Polygon placemark. For point placemarks it stays null and
		 * longitude/latitude are filled instead.
		 */
		public String polygon;
	}
}
