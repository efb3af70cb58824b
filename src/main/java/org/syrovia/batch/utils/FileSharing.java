package org.syrovia.batch.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class FileSharing {
	/**
	 * Offers the pictures to any app that takes several images at once.
	 */
	public static void Share(Activity activity, ArrayList<Uri> uris) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		activity.startActivity(Intent.createChooser(intent, "Share pictures"));
	}
}
