/*
 * Downloads one image on the calling thread and saves it under the app's image folder. If a file
 * of that name already exists, the network is skipped. Callers set the URL and the local name,
 * then call downloadTask.
 */
package com.galmelio.AppManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImageWithoutNewThread  {
	
	
	private String imageURL = null;
	private String localFileName = null;
	private File immagine = null;
	
	
	public void setImageURL(String imageURL){
		
		this.imageURL = imageURL;
	}
	
	public void setLocalFileName(String localFileName){
		
		this.localFileName = localFileName;
	}

	/**
	 * Returns the File only after a fresh download and save. A cached hit, an unset field, a
	 * failed decode or any exception all return null, so null does not mean the image is missing
	 * from disk. The network read blocks, and Android refuses network access on the main thread.
	 */
	public File downloadTask() {
		
		Bitmap b = null;
		
		/** Verifico se esiste il file **/
		File CachedBitmap = new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH+localFileName);

		try {

			if (imageURL != null && localFileName != null){
				
				if( CachedBitmap.exists()){

					Log.d("Doctor chat debug", "Immagine esistente: "+localFileName);


				}else{

					URL url = new URL(imageURL);
					
					
					// try-with-resources closes the stream even when decoding throws.
					try (InputStream in = url.openConnection().getInputStream()) {
						b = BitmapFactory.decodeStream(in);
					}

					if (b != null) {
					
						immagine =  ExternalStorageManagement.saveImageBitmap(b, localFileName);
						// The pre-increment means the logged count already includes this image.
						Log.d("Galmelio debug", "scaricata img: "+localFileName+" num di immagini: "+ ++DataStructures.numberOfBitmaps);
						return immagine;

						
					} else {

						Log.d("Doctor chat debug", "Errore download immagine 4 " + System.err.toString());

					}

				}

			} else {

				Log.d("Doctor chat debug", "Errore url o nome non impostati ");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.d("Doctor chat debug", "Errore download immagine MalformedURLException "
					+ imageURL + "  " + localFileName + System.err.toString());

		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Doctor chat debug", "Errore download immagine IOException " + System.err.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Doctor chat debug", "Errore download immagine Exception" + System.err.toString());

		}

		return null;
	}



}
