/*
 * Loads grid.xml from the local backend into a grid and checks the tiles. Two header cells come
 * first, each tile opens the screen its type names, and the header cells can't be chosen. The same
 * intent with a fixed header yields a grid of only the four tiles, shifting every position down by
 * two. A second test hosts FragmentGrid in a bare FragmentActivity, once with grid.xml and once
 * with a missing feed, which must show the message layout.
 */
package com.fenbevio.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.web.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

/** The tiles of grid.xml, as the "grid" item's screen and as the grid tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityGridTest {

	/**
	 * The feed both tests load. The second test compares its loop variable against this exact
	 * String object.
	 */
	private static final String URL = "http://localhost:8377/feeds/grid.xml";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The title of the tile at a grid position (after the header row). */
	private static String title(GridView grid, int position) {
		// A new cell is built for the position with no view to reuse, so its text is what the
		// adapter gives now.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.textView)).getText().toString();
	}

	private static GridView loadedGrid(View root) throws InterruptedException {
		GridView grid = (GridView) root.findViewById(R.id.gridView);
		// Waits up to ten seconds for the grid to get an adapter and fails if none is set.
		assertTrue(AppRunner.idleUntil(() -> grid.getAdapter() != null, 10000));
		return grid;
	}

	@Test
	public void tilesOpenWhatTheirTypeNames() throws Exception {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("grid", URL, "Tiles", -1, -1, null);
		ActivityGrid activity = Robolectric.buildActivity(ActivityGrid.class, intent).setup().get();
		GridView grid = loadedGrid(activity.getWindow().getDecorView());

		// Two header cells, then the four tiles
		assertEquals(6, grid.getAdapter().getCount());
		// Tiles begin at position 2, after the two header cells.
		assertEquals("Village guide", title(grid, 2));
		assertEquals("Trail map", title(grid, 4));
		assertEquals("Pictures", title(grid, 5));
		// The image tiles get their pictures from the backend
		assertTrue(AppRunner.idleUntil(() -> grid.getAdapter().getView(3, null, grid).findViewById(R.id.imageViewThumbnail).getVisibility() == View.VISIBLE, 10000));

		// Position 4 is "Trail map". Its URL points at a PDF, and the tile hands it to the Web
		// screen.
		grid.performItemClick(null, 4, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Web.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:8377/files/trail_map.pdf", started.getStringExtra("url"));

		grid.performItemClick(null, 5, 0);
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureGallery.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:8377/feeds/gallery.xml", started.getStringExtra("url"));

		// The header row can't be chosen
		assertFalse(grid.getAdapter().isEnabled(0));

		// A header in a fixed place stays out of the grid, so the tiles start at position 0 (once the image
		// tiles' shared loader, which serves the newest grid, is done with this one)
		assertTrue(AppRunner.idleUntil(() -> grid.getAdapter().getView(4, null, grid).findViewById(R.id.imageViewThumbnail).getVisibility() == View.VISIBLE
				&& grid.getAdapter().getView(5, null, grid).findViewById(R.id.imageViewThumbnail).getVisibility() == View.VISIBLE, 10000));
		// The same Intent object gets the header extras, so the second activity reads all of the
		// first one's extras plus these three.
		intent.putExtra("headerBackgroundImage", "http://localhost:8377/images/bestof_lake.png").putExtra("headerHeight", 200).putExtra("headerFixedPosition", true);
		ActivityGrid fixed = Robolectric.buildActivity(ActivityGrid.class, intent).setup().get();
		GridView fixedGrid = loadedGrid(fixed.getWindow().getDecorView());
		// With the header fixed, only the four tiles are counted.
		assertEquals(4, fixedGrid.getAdapter().getCount());
		// Trail map moves from position 4 to position 2 and still opens the PDF URL.
		fixedGrid.performItemClick(null, 2, 0);
		assertEquals("http://localhost:8377/files/trail_map.pdf", shadowOf(fixed).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void gridTabShowsTheTilesAndAMissingFeedShowsTheMessage() throws Exception {
		// Each pass builds its own host activity and fragment, so the two feeds never share a
		// view.
		for (String url : new String[] { URL, "http://localhost:8377/feeds/no_grid.xml" }) {
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			FragmentGrid fragment = new FragmentGrid();
			Bundle arguments = new Bundle();
			arguments.putString("url", url);
			fragment.setArguments(arguments);
			// executePendingTransactions runs the add at once, so the fragment's view exists on
			// the next line.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			host.getSupportFragmentManager().executePendingTransactions();

			View root = fragment.getView();
			// Reference comparison holds only for the first element, which is the URL constant
			// itself; the second element is a different String object.
			if (url == URL) {
				GridView grid = loadedGrid(root);
				// In the fragment, position 3 holds the "Panorama" tile.
				assertEquals("Panorama", title(grid, 3));
			} else {
				// For the missing feed, the test waits up to ten seconds for the message layout to
				// become visible.
				assertTrue(AppRunner.idleUntil(() -> root.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE, 10000));
			}
		}
	}
}
