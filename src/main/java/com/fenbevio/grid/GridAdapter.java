/*
 * Binds a list of GridItem entries to grid cells, each with a fixed-height thumbnail area, a title
 * and a background colour. A cell shows decoded image bytes once its item is marked loaded. Until
 * then, an item with an empty web URL asks its own download queue for the image. An item with a
 * non-empty web URL loads that page into the cell's WebView and stores a JPEG snapshot of it once
 * the page has fully drawn. Both paths end by marking the item loaded and causing a refresh, after
 * which getView shows the stored bytes or hides both image views.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<GridItem> listGridItems;
	/**
	 * Shared by every cell: the width fills the parent and the height is the thumbnail height
	 * given to the constructor.
	 */
	private FrameLayout.LayoutParams layoutParams;
	/**
	 * Zero means no colour was set, and getView then keeps the layout's own text colour.
	 */
	private int fontColor;

	public GridAdapter(Context context, List<GridItem> listGridItems, int thumbnailHeight) {
		layoutInflater = LayoutInflater.from(context);
		this.listGridItems = listGridItems;
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thumbnailHeight);
	}
	
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	@Override
	public int getCount() {
		// The count follows the caller's list, which is held by reference, so later changes to it
		// show after notifyDataSetChanged.
		return listGridItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Cells are recycled, so every branch below sets the visibility of both image views,
			// because a reused cell may still carry another item's state.
			view = layoutInflater.inflate(R.layout.grid_item, null);
		}
		
		final GridItem gridItem = listGridItems.get(position);

		FrameLayout frameLayoutThumbnail = (FrameLayout)view.findViewById(R.id.frameLayoutThumbnail);
		frameLayoutThumbnail.setLayoutParams(layoutParams);

		ImageView thumbnailImageView = (ImageView)view.findViewById(R.id.imageViewThumbnail);
		ImageView placeholderImageView = (ImageView)view.findViewById(R.id.imageViewPlaceHolder);
		
		if (gridItem.isImageLoaded()) {
			// Loaded with no bytes means the download returned nothing or the page reported an
			// error, so the cell shows neither image.
			if (gridItem.getImageData() != null) {
				placeholderImageView.setVisibility(View.GONE);
				Bitmap bmp = BitmapFactory.decodeByteArray(gridItem.getImageData(), 0, gridItem.getImageData().length);
				thumbnailImageView.setImageBitmap(bmp);
				thumbnailImageView.setVisibility(View.VISIBLE);
			} else {
				thumbnailImageView.setVisibility(View.GONE);
				placeholderImageView.setVisibility(View.GONE);
			}
		} else {
			// An empty web URL selects the download path; loadImage ignores an item already
			// waiting in the queue, so repeated binds while it loads do not queue it twice.
			if (gridItem.getWebUrl().length() == 0) {
				thumbnailImageView.setVisibility(View.GONE);
				placeholderImageView.setVisibility(View.VISIBLE);
				gridItem.loadImage();
			} else {
				thumbnailImageView.setVisibility(View.GONE);
				placeholderImageView.setVisibility(View.VISIBLE);

				// The thumbnail is a snapshot of the rendered web page
				final WebView webView = (WebView)view.findViewById(R.id.webView);
				// Rebinding the same item leaves its page loading undisturbed.
				if (!Integer.valueOf(position).equals(webView.getTag())) {
					// Stops any page still loading for the item this recycled WebView was bound to
					// before, before its tag is replaced.
					webView.stopLoading();
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setUseWideViewPort(true);
					// The listeners below find their item through this tag, not the captured
					// gridItem, so they act on whichever position the WebView is bound to when
					// they fire.
					webView.setTag(new Integer(position));
					// A one-element array lets both anonymous listeners share one flag; errors and
					// pictures are ignored until this load has started, so callbacks left from the
					// stopped page do not touch this item.
					final boolean[] pageStarted = new boolean[1];

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							pageStarted[0] = true;
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
							if (pageStarted[0]) {
								listGridItems.get((Integer)view.getTag()).setWebUrlError(true);
							}
						}
					});

					webView.setPictureListener(new WebView.PictureListener() {
						@Override
						public void onNewPicture(WebView view, Picture picture) {
							// Snapshots only when progress reports 100 and the view has a size,
							// since a zero width or height cannot back a bitmap.
							if (pageStarted[0] && view.getProgress() == 100 && view.getWidth() != 0 && view.getHeight() != 0) {
								// An item whose page reported an error is still marked loaded, but
								// without image data, so its cell then shows neither image.
								if (!listGridItems.get((Integer)view.getTag()).getWebUrlError()) {
									listGridItems.get((Integer)view.getTag()).setImageData(snapshotJpeg(view));
								}
								listGridItems.get((Integer)view.getTag()).setImageLoaded(true);
								// The refresh runs getView again for this item, which now takes
								// the loaded branch.
								notifyDataSetChanged();
							}
						}
					});
					webView.loadUrl(gridItem.getWebUrl());
				}
			}
		}

		TextView titleTextView = (TextView)view.findViewById(R.id.textView);
		titleTextView.setText(gridItem.getTitle());
		
		if (fontColor != 0) {
			titleTextView.setTextColor(fontColor);
		}

		FrameLayout frameLayoutBackground = (FrameLayout)view.findViewById(R.id.frameLayoutBackground);
		frameLayoutBackground.setBackgroundColor(gridItem.getBackgroundColor());

		return view;
	}
	
	private byte[] snapshotJpeg(View v) {
		// Draws the view at its current size into an ARGB_8888 bitmap; a 300 by 200 view needs 300
		// × 200 × 4 = 240,000 bytes before compression.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting; these bytes are what getView later decodes into
		// the thumbnail.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		return byteArrayOutputStream.toByteArray();
	}

}
