package com.midato.shopberry.activity;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Starts the crop of the camera photo at the given path. The cropped image comes back to the
 * activity as result code 1, which EditProductActivity.onActivityResult stores.
 */
final class PhotoCropTask {

	PhotoCropTask(Activity activity, String path) {
		// The whole action happens in the constructor; 1 is the request code onActivityResult
		// matches.
		activity.startActivityForResult(
				EditProductActivity.createCropIntent(Uri.fromFile(new File(path))), 1);
	}
}
