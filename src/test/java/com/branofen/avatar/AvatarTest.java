/*
 * Robolectric test of changing the profile picture, run with native graphics so that bitmaps keep
 * real pixels. It opens Avatar showing the backend's 96-pixel-wide picture and follows the select
 * button to EditAvatar. It feeds EditAvatar's picker a 400 x 300 single-colour PNG through a
 * registered content URI, uploads, and checks that the cropped result is square with the photo's
 * colour at its centre. That result is then handed back to Avatar, which must show the new width
 * at once and again when reopened.
 */
package com.branofen.avatar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

	private BackendServer backendServer;

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Avatar as the settings open it, once it shows the backend's picture. */
	private static Avatar open() throws Exception {
		Avatar avatar = Robolectric.buildActivity(Avatar.class, new Intent(RuntimeEnvironment.getApplication(), Avatar.class)).setup().get();
		AppRunner.idleUntil(() -> avatar.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		return avatar;
	}

	private static Bitmap shown(Activity activity) {
		// The cast assumes the image view holds a BitmapDrawable and fails with any other
		// drawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewAvatar)).getDrawable()).getBitmap();
	}

	@Test
	public void choosesCropsAndUploadsANewPicture() throws Exception {
		backendServer = BackendServer.start();
		SignIn.as("anna", "powder1");
		Avatar avatar = open();
		assertEquals(96, shown(avatar).getWidth());

		avatar.findViewById(R.id.buttonSelectPicture).performClick();
		// The request intent is kept so that EditAvatar's result can later be delivered to Avatar
		// as the answer to that same request.
		ShadowActivity.IntentForResult editIntent = shadowOf(avatar).getNextStartedActivityForResult();
		EditAvatar editAvatar = Robolectric.buildActivity(EditAvatar.class, editIntent.intent).setup().get();
		// the picker opens at once; it hands back a 400 x 300 photo
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(0, 150, 136));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Every read of the URI gets a new stream over the same PNG bytes.
		shadowOf(editAvatar.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// EditAvatar starts the picker as it is created, and answering that request with the URI
		// as data hands it the photo.
		shadowOf(editAvatar).receiveResult(shadowOf(editAvatar).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Upload is clicked on every poll until EditAvatar is finishing, up to 10000 ms, so the
		// test does not depend on how many clicks that takes.
		AppRunner.idleUntil(() -> {
			editAvatar.findViewById(R.id.buttonUpload).performClick();
			return editAvatar.isFinishing();
		}, 10000);
		byte[] cut = shadowOf(editAvatar).getResultIntent().getByteArrayExtra("avatar");
		Bitmap square = BitmapFactory.decodeByteArray(cut, 0, cut.length);
		// A square cut from a uniform 400 x 300 image keeps the photo's colour at its centre
		// pixel.
		assertEquals(square.getWidth(), square.getHeight());
		assertEquals(Color.rgb(0, 150, 136), square.getPixel(square.getWidth() / 2, square.getHeight() / 2));

		shadowOf(avatar).receiveResult(editIntent.intent, Activity.RESULT_OK, shadowOf(editAvatar).getResultIntent());
		// Waits until the shown width is no longer 96, the width of the backend's earlier picture.
		AppRunner.idleUntil(() -> shown(avatar).getWidth() != 96, 10000);
		assertEquals(square.getWidth(), shown(avatar).getWidth());
		// shown again from the backend on the next visit
		assertEquals(square.getWidth(), shown(open()).getWidth());
	}
}
