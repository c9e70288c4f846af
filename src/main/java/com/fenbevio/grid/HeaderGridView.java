package com.fenbevio.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views that scroll with the items. Each header fills a whole row above the
 * items: it takes the first cell of the row and is drawn across the full width, and the other
 * cells of the row are empty. So with two columns one header takes positions 0 and 1, and the
 * first item is at position 2. Header cells cannot be clicked.
 */
public class HeaderGridView extends GridView {

	/**
	 * In the order added: header i fills row i.
	 */
	private List<FullWidthLayout> headers = new ArrayList<FullWidthLayout>();

	private HeaderAdapter headerAdapter;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view must have no parent. It can be added before or after setAdapter.
	 */
	public void addHeaderView(View view) {
		// The wrapper is what lets the header measure across the whole grid instead of one column.
		FullWidthLayout container = new FullWidthLayout(getContext());
		container.addView(view);
		headers.add(container);

		// Before setAdapter there is nothing to notify; the header count is read when the adapter
		// is built.
		if (headerAdapter != null) {
			headerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headerAdapter != null) {
			// Unregisters from the old wrapped adapter, so its changes no longer reach this grid.
			headerAdapter.release();
		}
		// A null adapter is passed on unwrapped, which empties the grid.
		headerAdapter = adapter != null ? new HeaderAdapter(adapter) : null;
		super.setAdapter(headerAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The column count is known only after measuring. When it changes, the header rows span a
		// different number of cells, so the positions are handed out again.
		if (headerAdapter != null && headerAdapter.columns != columns()) {
			headerAdapter.columns = columns();
			headerAdapter.notifyDataSetChanged();
		}
	}

	private int columns() {
		// getNumColumns is AUTO_FIT (-1) before the first measure.
		return Math.max(getNumColumns(), 1);
	}

	/**
	 * Holds one header and measures it across the full inner width of the grid, although the grid
	 * gives it only one column.
	 */
	private class FullWidthLayout extends FrameLayout {

		public FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Before the grid has been measured, its width is 0, and the offered width is kept
			// instead.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fills the other cells of a header row. It takes the height of its header, because the grid
	 * starts the next row below the last cell of a row.
	 */
	private class Filler extends View {

		private final View header;

		public Filler(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The width comes from its own cell and the height from the header, so the row is as
			// tall as the header.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	/**
	 * Puts the header rows before the items of the wrapped adapter.
	 */
	private class HeaderAdapter extends BaseAdapter {

		private final ListAdapter adapter;

		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		/**
		 * Only a starting value; onMeasure corrects it once the real column count is known.
		 */
		private int columns = columns();

		public HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		public void release() {
			adapter.unregisterDataSetObserver(observer);
		}

		private int headerCells() {
			// Example: 2 headers and 3 columns give 6 header cells, so wrapped item 0 is at
			// position 6.
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (position < headerCells()) {
				// Header cells have no data item; getItemId gives -1 for them.
				return null;
			}
			return adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			if (position < headerCells()) {
				return -1;
			}
			return adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// With any header some positions are disabled, so this must be false.
			return headers.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				return false;
			}
			return adapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// Header cells use IGNORE_ITEM_VIEW_TYPE, which needs no type of its own in this
			// count.
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells are never recycled into item rows.
			if (position < headerCells()) {
				return IGNORE_ITEM_VIEW_TYPE;
			}
			return adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				// Example with 3 columns: position 3 returns header 1 itself, and positions 4 and
				// 5 get Fillers for it.
				FullWidthLayout header = headers.get(position / columns);
				if (position % columns == 0) {
					return header;
				}
				// A new Filler each time, since ignored view types are never handed back as
				// convertView.
				return new Filler(getContext(), header);
			}
			// Only item positions reach the wrapped adapter, so any convertView here came from an
			// item.
			return adapter.getView(position - headerCells(), convertView, parent);
		}
	}
}
