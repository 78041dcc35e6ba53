/*
 * Downloads a batch of images on a background thread and saves each one into the app image folder
 * under a local name paired with its URL. Callers fill two parallel lists through addImageURL and
 * addLocalFileName, in matching order, before calling execute. doInBackground drops the pairs
 * whose file already exists, then fetches and decodes the remaining URLs into a list whose order
 * matches the names. onPostExecute runs on the UI thread and hands each non-null bitmap to
 * ExternalStorageManagement.saveImageBitmap. The strings passed to execute are not read.
 */
package com.galmelio.AppManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadMultipleImagesFromNetwork  extends AsyncTask<String, Void, ArrayList<Bitmap>> {

	/**
	 * Parallel list: the URL at index k is saved under the name at index k of localFileName, so
	 * callers must add to both lists the same number of times and in the same order.
	 */
	private ArrayList<String> imageURL = null;
	private ArrayList<String> localFileName = null;
	/**
	 * Holds the file written by the latest save in onPostExecute, so only the last image of a
	 * batch is kept; it stays null until a bitmap is saved.
	 */
	private File immagine = null;
	
    /**
     * The capacity of 10 only sets the initial size, and both lists grow past it.
     */
    DownloadMultipleImagesFromNetwork () {
    	imageURL = new ArrayList<String>(10);
    	localFileName = new ArrayList<String>(10);
    }
    
    public void addImageURL(String u) {
    	imageURL.add(u);
    }
    
    public void addLocalFileName(String nome) {
    	localFileName.add(nome);
    }
    
    /**
     * Clears both lists together so the index pairing stays valid for the next batch.
     */
    public void clearAll() {
    	localFileName.clear();
        imageURL.clear();
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(String... data) {  
        ArrayList<Bitmap> b = new ArrayList<Bitmap>(10);
  
        try {                    
        	if ((imageURL != null && localFileName != null)) {
        		// A size mismatch means at least one URL has no name, or one name has no URL.
        		if (localFileName.size() != imageURL.size()) {
        			Log.d("Galmelio debug", "Errore url o nome non impostati " + System.err.toString());
        			cancel(true);
        		}
        	}
        	else {
        		Log.d("Galmelio debug", "Errore url o nome non impostati " + System.err.toString());
        		cancel(true);
        	}
        	
        	// images already on disk are dropped from both lists
        	for (int k = 0; k < localFileName.size(); ++k) {
        		String f = localFileName.get(k);
        		File file = new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH + f);
        		if (file.exists()) {
        			// Removing entry k shifts the next entry down into k, and --k makes the loop
        			// test that entry too. For names [a, b] where a exists, a is removed, b moves
        			// to index 0, and k goes back to 0.
        			localFileName.remove(k);
        			imageURL.remove(k);
        			--k;
        			Log.d("Galmelio debug", "Immagine esistente: " + f + " - " + System.err.toString());
        		} 
        	}
        	
        	for (String s : imageURL) {
        		// A malformed URL throws here, outside the inner try, so the outer catch ends the
        		// whole loop and only the bitmaps decoded so far are returned.
        		URL url = new URL(s);
        		// Bitmaps are added in URL order, so bitmap k matches localFileName k. A null from
        		// decodeStream, or for a download that fails, stays in the list to keep that alignment.
        		try (InputStream in = url.openConnection().getInputStream()) {
        			b.add(BitmapFactory.decodeStream(in));
        		} catch (IOException e) {
        			b.add(null);
        			Log.d("Galmelio debug", "Errore download immagine IOException " + s);
        		}
        	}
        	
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        	Log.d("Galmelio debug", "Errore download immagine MalformedURLException " + System.err.toString());
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        	Log.d("Galmelio debug", "Errore download immagine IndexOutOfBoundsException" + System.err.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.d("Galmelio debug", "Errore download immagine Exception" + System.err.toString());
        }
        
		// Returns a list that is never null, but it can be shorter than localFileName after an
		// early exception.
		return b;
    }
    
    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmap) {
    	try {
    	// The loop runs over the names and reads the bitmap at the same index. A shorter bitmap
    	// list ends the loop at the IndexOutOfBoundsException catch.
    	for (int k = 0; k < localFileName.size(); ++k) {
    		if (bitmap.get(k) != null) {
    			// saveImageBitmap takes the file extension from the local name to pick PNG or
    			// JPEG.
    			immagine = ExternalStorageManagement.saveImageBitmap(bitmap.get(k), localFileName.get(k));
    			Log.d("Galmelio debug","scaricata img: " + localFileName.get(k));
    		}
    		else {
    			Log.d("Galmelio debug", "Errore download immagine 4 " + System.err.toString());
    		}
    	}
    	} catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        	Log.d("Galmelio debug", "Errore download immagine IndexOutOfBoundsException" + System.err.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.d("Galmelio debug", "Errore download immagine Exception" + System.err.toString());
        }
    	
    }
    
    public File getDownloadedImageFile() {
    	return this.immagine;
    }
}
