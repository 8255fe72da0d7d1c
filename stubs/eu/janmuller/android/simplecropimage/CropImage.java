// Stand-in for the crop library's screen: it crops the image at "image-path" to the asked aspect
// (centred), scales it to outputX x outputY, writes it back to the same path and returns it,
// without showing a crop frame to drag.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra("image-path");
		try {
			Bitmap src = BitmapFactory.decodeFile(path);
			int aspectX = in.getIntExtra("aspectX", src.getWidth());
			int aspectY = in.getIntExtra("aspectY", src.getHeight());
			int w = src.getWidth();
			int h = w * aspectY / aspectX;
			if (h > src.getHeight()) {
				h = src.getHeight();
				w = h * aspectX / aspectY;
			}
			Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2,
					(src.getHeight() - h) / 2, w, h);
			int outX = in.getIntExtra("outputX", w);
			int outY = in.getIntExtra("outputY", h);
			Bitmap out = Bitmap.createScaledBitmap(cropped, outX, outY, true);
			FileOutputStream fos = new FileOutputStream(path);
			out.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
