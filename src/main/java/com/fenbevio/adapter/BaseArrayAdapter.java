package com.fenbevio.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the list adapters: it shows the given list and filters it by the items' toString().
 * 
 * An item's toString() is "keywords" or "keywords|categories". The filter text is "search" or
 * "category|search". An item is kept when its keywords contain the search text and, if a category
 * is given, its categories contain the category, both ignoring case. An empty search keeps every
 * item of the category, and an empty filter text shows the whole list again. For example, "berg|see"
 * keeps an item "Seealm Alpine lake|berg wasser" but not "Seealm Alpine lake|wasser".
 * 
 * Filtering runs on a background thread and the result is published on the UI thread. Callers
 * that need the filtered items off the UI thread wait until isFinished() returns true.
 */
public abstract class BaseArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final Object lock = new Object();

	// The caller's list. It is never copied, so items the caller adds or changes show up after
	// notifyDataSetChanged as long as no filter is applied.
	private List<T> objects;

	// The items that passed the last filter, or null while the whole list is shown.
	private List<T> filteredObjects = null;

	private ItemFilter filter;

	// Read by threads that busy-wait on isFinished, so it is volatile.
	private volatile boolean finished = true;

	// Counts the filter requests, so that a result published after a newer request leaves the
	// adapter busy.
	private volatile int requests = 0;

	/**
	 * The context and the resource id are not kept; every subclass inflates its own rows in
	 * getView.
	 */
	public BaseArrayAdapter(Context context, int resource, List<T> objects) {
		this.objects = objects;
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return filteredObjects != null ? filteredObjects.size() : objects.size();
		}
	}

	@Override
	public T getItem(int position) {
		synchronized (lock) {
			return filteredObjects != null ? filteredObjects.get(position) : objects.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * All callers run getFilter().filter(...), so the adapter counts as busy from here on, on the
	 * caller's thread. Otherwise a thread started right after filter() could see the result of the
	 * previous filter as finished.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ItemFilter();
		}
		finished = false;
		requests++;
		return filter;
	}

	/**
	 * True when no filtering is pending, that is before the first filter and after each filter
	 * result has been published.
	 */
	public boolean isFinished() {
		return finished;
	}

	private class ItemFilter extends Filter {

		// A filter result with the request count at the time its filtering started.
		private class ItemResults extends FilterResults {
			private final int request = requests;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			finished = false;

			FilterResults results = new ItemResults();

			String text = constraint == null ? "" : constraint.toString();
			if (text.length() == 0) {
				// null values mean the whole list, see publishResults.
				results.values = null;
				results.count = 0;
				return results;
			}

			// The category comes first, so the first "|" separates it from the search text, which
			// the user typed and which may hold a "|" itself.
			String category = null;
			String search = text;
			int separator = text.indexOf('|');
			if (separator != -1) {
				category = text.substring(0, separator).toLowerCase(Locale.getDefault());
				search = text.substring(separator + 1);
			}
			search = search.toLowerCase(Locale.getDefault());

			List<T> values;
			synchronized (lock) {
				values = new ArrayList<T>(objects);
			}

			List<T> kept = new ArrayList<T>();
			for (T item : values) {
				String itemText = String.valueOf(item);
				// The categories are appended last, so the last "|" separates them from the
				// keywords. An item without "|" has no categories.
				String keywords = itemText;
				String categories = "";
				int itemSeparator = itemText.lastIndexOf('|');
				if (itemSeparator != -1) {
					keywords = itemText.substring(0, itemSeparator);
					categories = itemText.substring(itemSeparator + 1);
				}

				if (category != null && category.length() != 0
						&& !categories.toLowerCase(Locale.getDefault()).contains(category)) {
					continue;
				}
				if (search.length() != 0 && !keywords.toLowerCase(Locale.getDefault()).contains(search)) {
					continue;
				}
				kept.add(item);
			}

			results.values = kept;
			results.count = kept.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (lock) {
				filteredObjects = (List<T>) results.values;
			}
			notifyDataSetChanged();

			if (((ItemResults) results).request == requests) {
				finished = true;
			}
		}
	}
}
