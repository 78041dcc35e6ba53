/*
 * Fetches one image URL on a background thread and decodes it into a bitmap. On the UI thread it
 * saves the bitmap under the configured local name and adds one to the shared counter
 * DataStructures.numberOfBitmaps. Callers set the URL and the local name, and optionally a target
 * view, before calling execute. The strings passed to execute are not read.
 */
package com.galmelio.AppManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one image into GALMELIO_IMAGE_PATH + localFileName and can show the saved file in an
 * ImageView.
 */
public class DownloadSingleImageFromNetwork extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Optional display target. When it is null, the image is only saved.
	 */
	private ImageView imgv;
	private String imageURL = null;
	private String localFileName = null;
	/**
	 * Set only when onPostExecute saves a non-null bitmap, so it stays null after any failure.
	 */
	private File immagine = null;

	public void setImageURL(String u) {
		imageURL = u;
	}

	public void setLocalFileName(String f) {
		localFileName = f;
	}

	@Override
	protected Bitmap doInBackground(String... data) {
		Bitmap b = null;
		File file = new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH
				+ localFileName);

		try {
			// Both setters must be called before execute.
			if (!(imageURL != null && localFileName != null)) {
				Log.d("Galmelio debug",
						"Errore url o nome non impostati ");
				cancel(true);
			} else if (file.exists()) {
				cancel(true);
				Log.d("Galmelio debug",
						"Immagine esistente: " + localFileName);
			}

			URL url = new URL(imageURL);
			// The try-with-resources closes the stream. An IOException from opening, reading or
			// closing it goes to the catch below, and the method returns null.
			try (InputStream in = url.openConnection().getInputStream()) {
				b = BitmapFactory.decodeStream(in);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.d("Galmelio debug",
					"Errore download immagine MalformedURLException "+imageURL + "  "+localFileName + System.err.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Galmelio debug",
					"Errore download immagine IOException "
							+ System.err.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Galmelio debug", "Errore download immagine Exception"
					+ System.err.toString());
		}

		// Returns null for any failure, and onPostExecute treats null as a failed download.
		return b;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		try {
			
			if (bitmap != null) {
				immagine = ExternalStorageManagement.saveImageBitmap(bitmap,
						localFileName);
				// The shared counter rises only when a bitmap was decoded and passed to the save.
				++DataStructures.numberOfBitmaps;
				Log.d("Galmelio debug", "scaricata img: " + localFileName +" num di immagini: " + DataStructures.numberOfBitmaps);
				
				if (imgv != null)
					imgv.setImageBitmap(BitmapFactory.decodeFile(ExternalStorageManagement.GALMELIO_IMAGE_PATH + localFileName));
			} else {
				Log.d("Galmelio debug", "Errore download immagine 4 "
						+ System.err.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Galmelio debug", "Errore download immagine Exception"
					+ System.err.toString());
		}

	}

	public File getDownloadedImageFile() {
		return this.immagine;
	}
	
	public void setImageView(ImageView img) {
		this.imgv = img;
	}
}
