package com.galmelio.AppManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galmelio.MainActivity;
import com.galmelio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across the app. The bitmap loaders fill the shared
 * DataStructures.BitmapList cache.
 */
public class Utils
{
	
	
	public static String currentIdChat = "0";
	/* Costanti
	 * */
	public final static String GALMELIO_API_URL = "http://clinic-app.example/GalmeLio2/galmelio.php";
	public static final String GALMELIO_URL = "http://www.clinic-app.example";
	public static final String GALMELIO_SERVER_IMAGE_URL  = "http"+ "://www.clinic-app.example/GalmeLio2/" + "images/";
	public static final String LOG_TAG = "Doctor chat debug";

	public static final String RESULT_OK = "RESULT_OK";
	public static final String RESULT_ERROR = "RESULT_ERROR";	
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final String FTP_HOST = "ftp.clinic-app.example";
	public static final String FTP_USERNAME ="FTP_USERNAME_PLACEHOLDER";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	public static final String FTP_VIDEO_FOLDER = "/DoctorChat2/video/";
	public static final String FTP_IMAGES_FOLDER = "/DoctorChat2/images/";
	

	public static final int REQUEST_IMAGE_GALLERY = 5;
	/**
	 * Heap bytes in use by this process (total minus free). Returns -1 if reading the runtime
	 * fails.
	 */
	public static long getUsedMemorySize() 
    {    
        long freeSize = 0L;    
        long totalSize = 0L;    
        long usedSize = -1L;    
        try {       
        	Runtime info = Runtime.getRuntime();      
        	 freeSize = info.freeMemory();       
             totalSize = info.totalMemory(); 
            usedSize = totalSize - freeSize;    
        } catch (Exception e) {      
        e.printStackTrace();   
        }
        return usedSize;  
     }
	/**
	 * Only logs the local message count of each row's "idChat". It changes nothing.
	 */
	public static void checkNumMessaggi(Context context, ArrayList<TreeMap<String, String>> listRows)
	{
		SQLiteHandler db = new SQLiteHandler(context);
		for(TreeMap<String, String> map : listRows)
		{
			String idChat = map.get("idChat");
			Integer i = db.getChatMessagesCount(idChat);
			Log.d(LOG_TAG,"Num messaggi dalla chat "+idChat+" :"+i);
		}
		
	}
	/**
	 * The single button only dismisses the dialog.
	 */
	public static void showDialog(Context context, String title, String message)
	{
		AlertDialog diaBox = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            // do nothing
	        }
	    })
	    .show();
	}
	
	public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  // Case-sensitive prefix check. A model that already starts with the manufacturer name is
		  // not prefixed a second time.
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}
	
	public static String getFreeSpaceOnSDCardInMB()
	{
		File path = Environment.getExternalStorageDirectory();
		long bytesAvailable = path.getUsableSpace();
		
		// 1048576 = 1024 * 1024. Integer division truncates, so 1.5 MiB free gives "1".
		long megAvailable = bytesAvailable / 1048576;
		return String.valueOf(megAvailable);
	}
	
	public static String getDeviceId(Context context)
	{
		String androidId = "";
		
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null){
		  androidId = tm.getDeviceId();
		}
			
		  // Falls back to ANDROID_ID when there is no telephony service or it returns null or
		  // empty.
		  if (androidId == null || androidId.length() == 0){

			  androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			  }
			
			return androidId;
	}
	
	public static String createChatFileName(String idChat)
	{
		return "chat"+idChat+".drchat";
		
	}
	
	public static boolean fileExists(String directoryPath, String fileName)
	{
		File file;

		file= new File(directoryPath, fileName);

		return file.exists();
	}
	
	public static boolean isImage(String name)
	{
		boolean result = false;
		
		try
		{
		ArrayList<String> allowedExtensions = new ArrayList<String>(2);

		//supported picture type
		allowedExtensions.add("jpg");
		allowedExtensions.add("JPG");
		allowedExtensions.add("JPEG");
		allowedExtensions.add("png");
		allowedExtensions.add("jpeg");
		allowedExtensions.add("gif");
		
		// Null, empty, "nessuna" and "nessuno" all mean no file.
		if(name == null || name.equalsIgnoreCase("nessuna")|| name.equalsIgnoreCase("nessuno") || name.equalsIgnoreCase(""))
			return result;
		
		// A name without a dot is compared as a whole. Matching is case-sensitive against the list
		// above, so "a.JPG" matches but "a.Png" does not.
		String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
		if(allowedExtensions.contains(extension))
			return true;
		}
		catch(NullPointerException e)
		{
			Log.d(LOG_TAG,"Nullpointer in Utils.isImage");
			return result;
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG,"Eccezione in Utils.isImage");
			return result;
		}
		Log.d(LOG_TAG,"IsImage: "+name);
		return result;
	}
	
	public static void dispatchSelectPictureIntent(Activity a, int requestCode)
	{
	    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
	    pickPhoto.setType("image/*");
	    // Ensure that there's an activity to handle the intent
	    
	        if (pickPhoto.resolveActivity(a.getPackageManager()) != null)
	        {
	        a.startActivityForResult(pickPhoto, requestCode);
	        }
	    else
	    {
	    	Toast.makeText(a,a.getResources().getString(R.string.gallery_non_disponibile),Toast.LENGTH_LONG).show();
	    }
	}
	
	public static void showImage(Context a, String photoName)
	{
		if(photoName == null)
			Log.d(LOG_TAG,"photoName null");
		else
		{
		    Intent showPictureIntent = new Intent(Intent.ACTION_VIEW);
		    showPictureIntent.setDataAndType(Uri.fromFile(new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH,photoName)), "image/*");
		    // Ensure that there's an activity to handle the intent
		    
		        if (showPictureIntent.resolveActivity(a.getPackageManager()) != null)
		        {
		        a.startActivity(showPictureIntent);
		        }
		    else
		    {
		    	Toast.makeText(a,a.getResources().getString(R.string.nessuna_fotocamera),Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	public static void cleanUp()
	{
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public static Bitmap combineImages(Bitmap bmp1, Bitmap bmp2)
	{
		//bmp2 è l'overlay (immagine in alto)
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

	    Canvas canvas = new Canvas(bmOverlay);
    
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    
	    // Only the width is scaled to bmp1; bmp2 keeps its own height. It is drawn at the top-left
	    // corner.
	    bmp2 = Bitmap.createScaledBitmap(bmp2, bmp1.getWidth(), bmp2.getHeight(), false);
	    canvas.drawBitmap(bmp2, 0, 0, null);
	    
	    return bmOverlay;
	}
	
	
public static void inviaMail(Context ctx, String[] sendTo, String subject ,String message, ArrayList<TreeMap<String, String>> listRows)
{
	// Only the "inviaConversazione" request fills the mail body with the conversation
	String text = "";
	// Any other value leaves the body empty, and the message argument itself is never put in the
	// mail.
	if(message.equalsIgnoreCase("inviaConversazione"))
	{
		for(TreeMap<String, String> t: listRows)
		{
			// Each row adds "name: \nmessage\n\n". A missing key is appended as "null".
			text = text+t.get("nomeUtente")+": \n"+t.get("messaggio")+"\n\n";
			
		}
	}
	final Intent intent = new Intent(Intent.ACTION_SEND);
	intent.setType("plain/text");
	intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	intent.putExtra(Intent.EXTRA_TEXT, text);
	ctx.startActivity(Intent.createChooser(intent, "Select your email client"));
}
public static void convididi(Context context, String pkg)
{
	Log.d(LOG_TAG,"tentativo di condivisione su "+pkg);
	boolean ApplicationFound = false;
	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.messaggio_convidisione));
    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
    
    for(ResolveInfo app: resInfo)
    {
        // Matches on the activity class name, not the package. Only the first match is launched,
        // because of the break below.
        if(app.activityInfo.name.contains(pkg)){
        	ApplicationFound = true;
            try
            {
            	ActivityInfo ai = app.activityInfo;
    
                ComponentName cn =
                    new ComponentName(ai.applicationInfo.packageName,
                            ai.name);
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(cn);
                context.startActivity(shareIntent);
            } catch(ActivityNotFoundException e)
            {
            	Toast.makeText(context, context.getResources().getString(R.string.facebook_not_found),Toast.LENGTH_LONG).show();
				Log.d(LOG_TAG,"condivisione impossibile, activity relativa a "+pkg+" non trovata");
            }
            catch ( Exception e )
			{
            	Toast.makeText(context, context.getResources().getString(R.string.facebook_not_found),Toast.LENGTH_LONG).show();
				Log.d(LOG_TAG,"Errore condivisione "+pkg);
			}	
            break;
        }
    }
    if(!ApplicationFound)
    {
	Toast.makeText(context, Utils.capitalize(pkg)+" non installato! ",Toast.LENGTH_LONG).show();
    }
}


public static boolean isVideo(String name)
{
	boolean result = false;
	
	try
	{
	ArrayList<String> allowedExtensions = new ArrayList<String>(2);

	//supported video type
	allowedExtensions.add("mov");
	allowedExtensions.add("mp4");
	allowedExtensions.add("3gp");
	
	if(name == null || name.equalsIgnoreCase("nessuna")|| name.equalsIgnoreCase("nessuno") || name.equalsIgnoreCase(""))
		return result;
	
	String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
	if(allowedExtensions.contains(extension))
		return true;
	}
	catch(NullPointerException e)
	{
		Log.d(LOG_TAG,"Nullpointer in Utils.isImage");
	}
	catch (Exception e)
	{
		Log.d(LOG_TAG,"Eccezione in Utils.isImage");
	}
	Log.d(LOG_TAG,"IsImage: "+name);
	return result;
}

public static int getAppVersion(Context context) {
    try {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // The app's own package is always installed, so the exception is only wrapped as
        // unchecked.
        return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
        throw new RuntimeException("Could not get package name: " + e);
    }
}

public static String capitalize(String input) {
	try
	{
    int strLen;
    // Null or empty input gives "". Input that already starts with an upper-case letter is
    // returned unchanged.
    return (input == null || (strLen = input.length()) == 0) ? ""
            : (Character.isUpperCase(input.charAt(0))) ? input
                    : (new StringBuilder(strLen))
                            .append(Character.toUpperCase(input.charAt(0)))
                            .append(input.substring(1)).toString();
    }
	catch(NullPointerException e)
	{
		Log.d(LOG_TAG,"Nullpointer in Capitalize");
		return "";
	}
	catch(Exception e)
	{
		Log.d(LOG_TAG,"Exception in Capitalize");
		return "";
	}
}

public static int getPixelFromDp(int dp, Context ctx) {
	// Get the screen's density scale
	final float scale = ctx.getResources().getDisplayMetrics().density;
	// Convert the dps to pixels, based on density scale
	return (int) (dp * scale + 0.5f);
}


public static String getCurrentDate()
{
		Calendar calendario = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));  // creo un'istanza de GregorianCalendar
		return String.valueOf(calendario.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(calendario.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendario.get(Calendar.YEAR));
}					

public static void loadContactBitmaps(ArrayList<TreeMap<String, String>> listRows, Context context)
{
	String fileName = "";

	int dimensioneImmagine = 120;
	ExternalStorageManagement.initialize();
	
	for(TreeMap<String, String> map:listRows)
	{
		String nomeFile = map.get("immagineProfilo");
		// Names of three characters or fewer are skipped. A row without "immagineProfilo" throws
		// NullPointerException.
		if(nomeFile.length()>3)
		{
				{
				// Cached under the bare file name, not the full URL. Unlike the other loaders, an
				// existing entry is overwritten.
				fileName = Utils.getFileNameFromURL(nomeFile);
				DataStructures.BitmapList.put(fileName, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+fileName, dimensioneImmagine, dimensioneImmagine));
				}
		}

	}
}

public static void loadChatBitmaps(Context context)
{
	ExternalStorageManagement.initialize();
	// Any exception ends the loop, so rows after the failing one are not loaded.
	try
	{
		for(TreeMap<String, String> map:DataStructures.listRows)
		{
			String nomeFile = map.get("immagine");
			if(isImage(nomeFile))
			{
				// The key is the stored name, so an image already cached is not decoded again.
				if(!DataStructures.BitmapList.containsKey(nomeFile))
					DataStructures.BitmapList.put(nomeFile, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+nomeFile, 350, 350));
			}
	
		}
	}
	catch(NullPointerException e)
	{
		Log.d(LOG_TAG,"Eccezione nullPointer in loadBitmaps");
	}
	catch ( Exception e )
	{
		Log.d(LOG_TAG,"Eccezione in loadBitmaps");
	}
	cleanUp();
}


public static void loadBitmaps(Context context, ArrayList<TreeMap<String, String>> listRows)
{
	ExternalStorageManagement.initialize();
	
	for(TreeMap<String, String> map:listRows)
	{
		String nomeFile = map.get("immaginePubblica");
		if(isImage(nomeFile))
		{
			// Each name is cached once at whichever size loads it first. A name used in several
			// fields keeps that first size.
			if(!DataStructures.BitmapList.containsKey(nomeFile))
				DataStructures.BitmapList.put(nomeFile,ThumbnailCreator.createScaledBitmapMantainingAspectRatio(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+nomeFile, 200, 200));
		}

		nomeFile = map.get("nomeImmagine");
		if(isImage(nomeFile))
		{
			if(!DataStructures.BitmapList.containsKey(nomeFile))
				DataStructures.BitmapList.put(nomeFile, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+nomeFile, 120, 120));
		}

		nomeFile = map.get("immagineProfilo");
		if(isImage(nomeFile))
		{
			if(!DataStructures.BitmapList.containsKey(nomeFile))
				DataStructures.BitmapList.put(nomeFile, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+nomeFile, 120, 120));
		}

	}
}

public static String getCurrentHoursAndMinutes()
{
	Calendar calendario = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));  // creo un'istanza de GregorianCalendar
	String minuti = String.valueOf(calendario.get(Calendar.MINUTE));
	if(minuti.length()==1)
		minuti = "0"+minuti;
	// Minutes are zero-padded but hours are not, so 9:05 gives "9:05".
	return String.valueOf(calendario.get(Calendar.HOUR_OF_DAY)) + ":" + minuti;
}

public static String getCurrentSecondsAndMilliseconds()
{
	Calendar calendario = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));  // creo un'istanza de GregorianCalendar
	// Neither part is padded: 1 s 23 ms and 12 s 3 ms both give "123".
	return String.valueOf(calendario.get(Calendar.SECOND)) + String.valueOf(calendario.get(Calendar.MILLISECOND));
}

public static String generateUniqueFileName()
{
	// Slashes and colons are stripped so the result can be used as a file name.
	return getCurrentDate().replace("/","")+"_"+getCurrentHoursAndMinutes().replace(":","")+"_"+getCurrentSecondsAndMilliseconds();
}

public static String getFileNameFromURL(String url)
{
	// Returns everything after the last '/'. A string without '/' comes back whole, and null
	// throws.
	return url.substring(url.lastIndexOf('/')+1,url.length());
} 

public static void hideKeyboard(Activity a)
{
    InputMethodManager inputManager;
    try
    {
    inputManager = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
    // With no focused view this throws. The error is caught and logged.
    inputManager.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
    catch ( Exception e )
    {
    	e.printStackTrace();
    	Log.e("KeyBoardUtil", e.toString(), e);
    }
}

public static void updateNumMessaggiTotali(String JSONString, SQLiteHandler db )
{
    // Reset before parsing, so a parse failure leaves only the sum counted up to that row.
    MainActivity.numMessaggiTotali = 0;
	try
	{
		//Add numMessaggiTotali
		JSONArray json_array = new JSONObject(JSONString).getJSONArray("result");
		for(int i = 0; i<json_array.length();i++)
		{
		    JSONObject obj = json_array.getJSONObject(i);
			String idChat = obj.getString("id_chat");
			Integer numMessaggiServer = Integer.parseInt(obj.getString("num_messaggi"));
			String tipoRisultato = obj.getString("tipo");	
			Integer numMessaggiLocali = db.getChatMessagesCount(idChat);
			// Only chats where the server has more messages than the local database add to the
			// total. Extra local messages never subtract.
			if(numMessaggiLocali<numMessaggiServer)
			{
				MainActivity.numMessaggiTotali = MainActivity.numMessaggiTotali + (numMessaggiServer-numMessaggiLocali);
			}
		}
		Log.d(Utils.LOG_TAG,"Num messaggi totali: "+MainActivity.numMessaggiTotali);
	}
	catch(JSONException e)
	{
		e.printStackTrace();
	}
	catch ( Exception e )
	{
		e.printStackTrace();
	}
}

public static ArrayList<TreeMap<String,String>> getNewMessagesForChat(String JSONString, Context context)
{
    ArrayList<TreeMap<String, String>> listResult = new ArrayList<TreeMap<String,String>>();

	try
	{
		SQLiteHandler db = new SQLiteHandler(context);
		// On any parsing error, the rows built so far are returned, possibly none.
		JSONArray json_array = new JSONObject(JSONString).getJSONArray("result");
		for(int i = 0; i<json_array.length();i++)
		{
		    JSONObject obj = json_array.getJSONObject(i);
			TreeMap<String, String> t = new TreeMap<String, String>();
			String idChat = obj.getString("id_chat");
			Integer numMessaggiServer = Integer.parseInt(obj.getString("num_messaggi"));
			String tipoRisultato = obj.getString("tipo");	
			t.put("idChat", idChat);
			Integer numMessaggiLocali = db.getChatMessagesCount(idChat);
			// The unread count is never negative: local counts above the server's give 0.
			if(numMessaggiServer>numMessaggiLocali)
				t.put("numMessaggiNonLetti",Integer.toString(numMessaggiServer-numMessaggiLocali));
			else
				t.put("numMessaggiNonLetti",Integer.toString(0));
			listResult.add(t);
		}
	}
	catch(JSONException e)
	{
		e.printStackTrace();
	}
	catch ( Exception e )
	{
		e.printStackTrace();
	}
	return listResult;

}


public static View.OnTouchListener backgroundChangeListener = new View.OnTouchListener() {
	
	
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();

        switch (action) {
        // Returning true is what lets this view receive the ACTION_UP that follows. It also means
        // the view's own click handling does not run.
        case MotionEvent.ACTION_DOWN:
        	v.setBackgroundColor(v.getContext().getResources().getColor(R.color.azzurro_barra2));
        	v.playSoundEffect(SoundEffectConstants.CLICK);
            return true;

        

        case MotionEvent.ACTION_UP:
        	v.setBackgroundColor(v.getContext().getResources().getColor(R.color.azzurro_barra));
            return true;

        case MotionEvent.ACTION_CANCEL:
        	v.setBackgroundColor(v.getContext().getResources().getColor(R.color.azzurro_barra));
            return false;
        }
        return false;
    }
};


}
