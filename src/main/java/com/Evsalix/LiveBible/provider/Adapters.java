/*
 * Reads an XML resource describing a row layout and column-to-view bindings, and turns it into a
 * SimpleCursorAdapter whose view binder hands each binding to a CursorBinder. The from, to and
 * binder lists built while parsing are parallel: index i of each describes one bind element. A
 * binder is either the built-in string binder or a class named in the XML and made by reflection.
 * All binders get the same identity transformation, which returns the column as a string.
 */
package com.Evsalix.LiveBible.provider;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds cursor adapters from an XML description:
 * <pre>
 * &lt;cursor-adapter layout="@layout/row"&gt;
 *     &lt;bind from="column" to="@id/view" as="string | a CursorBinder class name"/&gt;
 * &lt;/cursor-adapter&gt;
 * </pre>
 */
public class Adapters {

	public interface ManagedAdapter {
		void load();
	}

	/** Turns a column of the current row into the text a binder shows. */
	public static abstract class CursorTransformation {
		protected final Context mContext;

		public CursorTransformation(Context context) {
			mContext = context;
		}

		public abstract String transform(Cursor cursor, int columnIndex);
	}

	/** Binds a column of the current row to a view; returns true when it did so. */
	public static abstract class CursorBinder {
		protected final Context mContext;
		protected final CursorTransformation mTransformation;

		public CursorBinder(Context context, CursorTransformation transformation) {
			mContext = context;
			mTransformation = transformation;
		}

		public abstract boolean bind(View view, Cursor cursor, int columnIndex);
	}

	static class IdentityTransformation extends CursorTransformation {
		IdentityTransformation(Context context) {
			super(context);
		}

		@Override
		public String transform(Cursor cursor, int columnIndex) {
			return cursor.getString(columnIndex);
		}
	}

	static class StringBinder extends CursorBinder {
		StringBinder(Context context, CursorTransformation transformation) {
			super(context, transformation);
		}

		@Override
		public boolean bind(View view, Cursor cursor, int columnIndex) {
			if (view instanceof TextView) {
				((TextView) view).setText(mTransformation.transform(cursor, columnIndex));
				return true;
			}
			return false;
		}
	}

	static class XmlCursorAdapter extends SimpleCursorAdapter implements ManagedAdapter {
		private final CursorBinder[] mBinders;

		XmlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, CursorBinder[] binders) {
			// Flags 0 register no content observer, so the adapter does not requery on its own.
			super(context, layout, c, from, to, 0);
			mBinders = binders;
			setViewBinder(new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// mFrom holds the column indices the superclass resolved from the names, so a
					// binding is found by matching both view id and column. The first matching
					// entry wins, and a false return leaves the view to the default binding.
					for (int i = 0; i < mTo.length; i++) {
						if (mTo[i] == view.getId() && mFrom[i] == columnIndex) {
							return mBinders[i].bind(view, cursor, columnIndex);
						}
					}
					return false;
				}
			});
		}

		@Override
		public void load() {
			// Only redraws rows from the current cursor; it does not reload the cursor.
			notifyDataSetChanged();
		}
	}

	public static BaseAdapter loadCursorAdapter(Context context, int xmlRes, Cursor cursor, Object... params) {
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			int layout = 0;
			List<String> from = new ArrayList<String>();
			List<Integer> to = new ArrayList<Integer>();
			List<CursorBinder> binders = new ArrayList<CursorBinder>();
			CursorTransformation identity = new IdentityTransformation(context);
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if ("cursor-adapter".equals(parser.getName())) {
					// A missing layout attribute leaves 0.
					layout = parser.getAttributeResourceValue(null, "layout", 0);
				} else if ("bind".equals(parser.getName())) {
					from.add(parser.getAttributeValue(null, "from"));
					to.add(parser.getAttributeResourceValue(null, "to", 0));
					String as = parser.getAttributeValue(null, "as");
					// With no as attribute, or with "string", the column text is set on a
					// TextView.
					if (as == null || "string".equals(as)) {
						binders.add(new StringBinder(context, identity));
					} else {
						// The named class needs a public constructor taking Context and
						// CursorTransformation. A missing class or constructor ends in the
						// IllegalArgumentException below.
						binders.add((CursorBinder) Class.forName(as)
								.getConstructor(Context.class, CursorTransformation.class)
								.newInstance(context, identity));
					}
				}
			}
			int[] toIds = new int[to.size()];
			for (int i = 0; i < toIds.length; i++) {
				toIds[i] = to.get(i);
			}
			return new XmlCursorAdapter(context, layout, cursor, from.toArray(new String[0]), toIds,
					binders.toArray(new CursorBinder[0]));
		} catch (Exception e) {
			// Any failure, from XML reading to reflection, is rethrown unchecked with the cause
			// attached.
			throw new IllegalArgumentException("Cannot load cursor adapter from XML", e);
		} finally {
			// The parser is closed on success and on failure.
			parser.close();
		}
	}
}
