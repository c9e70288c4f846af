package com.fenbevio.checklist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenbevio.iseefeld.R;

/** The checklist of the home config: items ticked and unticked under their headers, with the progress bar. */
@RunWith(RobolectricTestRunner.class)
public class CheckListTest {

	@Test
	public void ticksItemsAndShowsTheProgress() throws Exception {
		// the items of the home config's checklist, handed on as the overview does
		CheckList checkList = Robolectric.buildActivity(CheckList.class, AppRunner.itemIntent("checkList")).setup().get();
		// The wait's result is not checked. A list that has not loaded fails on the count below.
		AppRunner.idleUntil(() -> checkList.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 5000);

		ListView listView = (ListView) checkList.findViewById(R.id.listView);
		// header, 3 required items, header, 2 optional items
		assertEquals(7, listView.getAdapter().getCount());
		assertEquals("Equipment", ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("Sun cream", ((TextView) listView.getAdapter().getView(6, null, listView).findViewById(R.id.textViewText)).getText().toString());
		TextView percentage = (TextView) checkList.findViewById(R.id.textViewPercentage);

		// a header does not tick
		listView.performItemClick(null, 0, 0);
		// Five tickable items, so each tick is worth 20 %.
		assertEquals("0 %", percentage.getText().toString());
		listView.performItemClick(null, 1, 1);
		// getView with no view to reuse builds a fresh row, so it reflects the adapter's state and
		// not a recycled view.
		assertEquals(View.VISIBLE, listView.getAdapter().getView(1, null, listView).findViewById(R.id.imageViewIcon).getVisibility());
		assertEquals("20 %", percentage.getText().toString());
		// Row 5 is optional. 40 % stays in the closed colour, because required items are still
		// unticked.
		listView.performItemClick(null, 5, 5);
		assertEquals("40 %", percentage.getText().toString());
		assertEquals(checkList.getResources().getColor(R.color.resort_closed), percentage.getCurrentTextColor());
		// all required items ticked: the bar turns to the open colour though an optional one is left
		listView.performItemClick(null, 2, 2);
		listView.performItemClick(null, 3, 3);
		assertEquals("80 %", percentage.getText().toString());
		assertEquals(checkList.getResources().getColor(R.color.resort_open), percentage.getCurrentTextColor());
		// unticking a required item
		listView.performItemClick(null, 1, 1);
		assertEquals(View.GONE, listView.getAdapter().getView(1, null, listView).findViewById(R.id.imageViewIcon).getVisibility());
		assertEquals("60 %", percentage.getText().toString());
		assertEquals(checkList.getResources().getColor(R.color.resort_closed), percentage.getCurrentTextColor());
	}
}
