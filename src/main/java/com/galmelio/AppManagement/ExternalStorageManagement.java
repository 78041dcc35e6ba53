/*
 * Builds the app's folder paths under the external storage root and offers static helpers over
 * them. The helpers create the folders, save bitmaps as image files, build file handles by type,
 * and read or write whole text files. The download tasks save through saveImageBitmap into
 * GALMELIO_IMAGE_PATH. Chat JSON files go to the profile folder through createChatFile and
 * updateChatFile. Failures are printed or logged and turned into default return values rather than
 * thrown.
 */
package com.galmelio.AppManagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ExternalStorageManagement {

	private Context context;
	private String directoryName;
	/**
	 * The field is static, so every construction overwrites it, with the same value each time.
	 */
	private static String GalmeLioDirectoryPath;
	private File workDirectory;
	
	/**
	 * The folder names are concatenated into the final paths below when the class loads, so
	 * assigning new values to them later does not change those paths.
	 */
	public static String GALMELIO_ROOT_FOLDER = "/GalmeLio/";
	public static String GALMELIO_IMAGE_FOLDER = "Chat Images/";
	public static String GALMELIO_VIDEO_FOLDER = "Chat Videos/";
	public static String GALMELIO_PROFILE_FOLDER = "Profile/";
	public static String GALMELIO_BANNER_FOLDER = "Banner/";

	/**
	 * Environment.getExternalStorageDirectory() returns a File, and concatenation uses its path
	 * string.
	 */
	public static final String GALMELIO_VIDEO_PATH = Environment.getExternalStorageDirectory() + GALMELIO_ROOT_FOLDER + GALMELIO_VIDEO_FOLDER;
	public static final String GALMELIO_IMAGE_PATH = Environment.getExternalStorageDirectory() + GALMELIO_ROOT_FOLDER + GALMELIO_IMAGE_FOLDER;
	public static final String GALMELIO_PROFILE_PATH = Environment.getExternalStorageDirectory() + GALMELIO_ROOT_FOLDER + GALMELIO_PROFILE_FOLDER;
	public static final String GALMELIO_PATH = Environment.getExternalStorageDirectory() + GALMELIO_ROOT_FOLDER;
	public static final String GALMELIO_BANNER_PATH = GALMELIO_PATH + GALMELIO_BANNER_FOLDER;
	
    public ExternalStorageManagement(Context context, String name) {
    	this.context = context;
        directoryName = name;
        
        GalmeLioDirectoryPath = Environment.getExternalStorageDirectory()+GALMELIO_ROOT_FOLDER;
        workDirectory = new File(GalmeLioDirectoryPath + directoryName);
        // mkdirs also creates missing parent folders. Its result is ignored.
        if (!workDirectory.exists()) workDirectory.mkdirs();
    }
    
    public static void initialize() {
    	String cartelle[] = {GALMELIO_PATH, GALMELIO_IMAGE_PATH, GALMELIO_VIDEO_PATH, GALMELIO_PROFILE_PATH, GALMELIO_BANNER_PATH};
    	try {
	    	for (int k=0;k<cartelle.length;++k) {
	    		File f = new File(cartelle[k]);
	    		if (!f.exists()) f.mkdirs();
	    	}
	    	
	    	// keep the media scanner out of the app folders
	    	for (int k=0;k<cartelle.length;++k) {
	    		File f = new File(cartelle[k],".nomedia"); 
	            if (!f.exists()) {
	            	// If a folder could not be created, createNewFile throws here, and the catch
	            	// skips the markers for the remaining folders.
	            	f.createNewFile();
	            }	    		
	    	}
	    } catch (IOException e) {
			e.printStackTrace();
			Log.d("GalmeLio Exception", "IOException in ExternalStorageManagement" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GalmeLio Exception", "Exception in ExternalStorageManagement" + e.getMessage());
		}
    }

	public static File saveImageBitmap(Bitmap imageToSave, String nome) {
		// The name is appended as it is and must include its extension, which sets the format.
		File imageFile = new File(GALMELIO_IMAGE_PATH + nome);
		Bitmap.CompressFormat formato = Bitmap.CompressFormat.JPEG;
		
	    try (FileOutputStream out = new FileOutputStream(imageFile)) {
	        
	        //SVILUPPO - Bisogna recuperare l'estensione del file originale
	        String ext = nome.substring(nome.lastIndexOf(".") + 1, nome.length());
		    // The extension is the text after the last dot. "photo.PNG" gives "PNG" and is saved
		    // as PNG. A name without a dot, such as "photo", yields the whole name and falls back
		    // to JPEG.
		    if (ext.equalsIgnoreCase("png")) formato = Bitmap.CompressFormat.PNG;
	        
	        // A quality of 100 matters for JPEG. PNG is lossless and ignores it.
	        imageToSave.compress(formato, 100, out);
	        out.flush();
	        out.close();
	     }
	     catch (FileNotFoundException e) {
	    	e.printStackTrace();
	 	    Log.d("Galmelio debug","eccezione in saveImageBitmap: " + e.getMessage());
	     }
	     catch (NullPointerException e) {
		   	 e.printStackTrace();
			 Log.d("Galmelio debug","NullpointerException in saveImageBitmap: " + e.getMessage());
		 } 
		 catch (Exception e) {
			e.printStackTrace();
		    Log.d("Galmelio debug","eccezione generica in saveImageBitmap: " + e.getMessage());
		 }
	    
	    // The File is returned even when writing failed, so the return value does not show whether
	    // the save worked.
	    return imageFile;
	}

	 public boolean deleteFile(String path, String file_name) {
	  File file = new File(path, file_name);
	  if (file.exists()) {
	   file.delete();
	   // Returns true whenever the file existed, even if the delete itself failed.
	   return true;
	  }
	  return false;
	 }
	 
	 public static File createFile(String name, String tipo) {
		 String pathname = GALMELIO_IMAGE_PATH; //default type
		 
		 // "video" maps to the video folder and "chat_file" to the profile folder. Any other type
		 // goes to the image folder.
		 if (tipo.equalsIgnoreCase("video")) pathname = GALMELIO_VIDEO_PATH;
		 else if (tipo.equalsIgnoreCase("chat_file")) pathname = GALMELIO_PROFILE_PATH;
		 
		 return new File(pathname + name);
	 }

	 public static File createChatFile(String id_chat) {
		 // The chat file name comes from Utils.createChatFileName and is placed in the profile
		 // folder.
		 return ExternalStorageManagement.createFile(Utils.createChatFileName(id_chat),"chat_file");
	 }
	 
	 public static void updateChatFile(File idFile, String JSONString) {
		 if (JSONString != null) {
			 // A null JSON string leaves the old contents untouched. The write result is
			 // discarded.
			 scriviSuFile(idFile, JSONString);
		 }
	 }
	 
	 public static String readEntireStringFromFile(File f, String directory, String file_name) {
		 String s = "";
		 File file = null;
		 
		 // A non-null f takes priority, and directory and file_name are ignored.
		 if (f == null)  file = new File(directory, file_name);
		 else file = f;

		 try {
			 InputStream inputStream = new FileInputStream(file);
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			 String receiveString = "";
				
			 while ( (receiveString = bufferedReader.readLine()) != null ) {
				 // readLine strips line ends, so the lines are joined without separators: "a\nb"
				 // is read as "ab".
				 s += receiveString;
			 } 
                
			 bufferedReader.close();
			 inputStream.close();
		 } catch (NullPointerException e) {
			 e.printStackTrace();
		 } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		 } catch (Exception e) {
		    	e.printStackTrace();
		 }         
		 
        
		 // Returns an empty string on failure, which looks the same as an empty file.
		 return s;
	 }
	 
	 public static boolean scriviSuFile(File file, String s) {
		 boolean operazioneOK = false;
		 
		 // FileOutputStream truncates an existing file, and the writer uses the platform's default
		 // charset.
		 try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
			 outputStreamWriter.write(s);
			 outputStreamWriter.flush();
			 outputStreamWriter.close();
			 // The flag becomes true only after the write and the flush both succeed.
			 operazioneOK = true;
		 }
		 catch (FileNotFoundException e) {
			  e.printStackTrace();
		 }
		 catch (IOException e) {
			  e.printStackTrace();
		 }
		 
        
		 return operazioneOK;
	}
}
