package com.galmelio.AppManagement;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.TreeMap;

/*questa classe serve per gestire le connessioni ai servizi esposti remoti*/
public class NetworkConnectionManager {
	
	/**
	 * Byte count of the last DownloadAndSaveFile call, shared by all instances.
	 */
	public static long byte_letti=0;
	protected String risposta="nessuna!!";
	
	private String requestType;
	private String Url;

	private TreeMap<String,String> nameValuePair;
	
	
	public String HTTPResponseCode="",HTTPResponseMessage="";
	
	//constructor : stores the url of the network request
	public NetworkConnectionManager(String urlOfTheNetworkRequest)
	{
		Url=urlOfTheNetworkRequest;
	}

	/**
	 * Blocking POST to the stored URL, so it must run off the main thread. Returns the body with
	 * line breaks removed, or "errore" on a non-200 code or any exception.
	 */
	public String PerformNetworkRequest(ArrayList<String[]> nameValuePairToAttachOnTheRequest)
	{
		String risposta="";
		//URLConnection
		URL url;
		HttpURLConnection connection=null;
		// The body always starts with a=1. Pairs {"id","5"} and {"t","a&b"} give "a=1&id=5&t=a%26b";
		// names and values are URL-encoded in UTF-8 (a null value as "null"), and each array needs at
		// least two entries.
		String data="a=1";

		this.risposta="nessuna";
	
		try
		{
			//create connection
			url=new URL(Url);
			connection=(HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
		
			//add parameters
			OutputStreamWriter wr=new OutputStreamWriter(connection.getOutputStream());
		
			for(String[] elem:nameValuePairToAttachOnTheRequest)
			{
				data+="&"+URLEncoder.encode(elem[0],"UTF-8") +"="+URLEncoder.encode(String.valueOf(elem[1]),"UTF-8");
			}
		
			wr.write(data);
		 	wr.flush();
		
			//get response
			InputStreamReader isr=new InputStreamReader(connection.getInputStream());
		
			BufferedReader rd= new BufferedReader(isr,65536);	
			risposta="";

			String line="";
			while ((line = rd.readLine()) != null) 
			{
				// Process line...
				risposta+=line;
			}

			HTTPResponseCode=String.valueOf(connection.getResponseCode());
		  HTTPResponseMessage=connection.getResponseMessage();
		  
			// The body is read before the code is checked. On a non-200 code the method returns
			// here, so this.risposta keeps the value "nessuna".
			if(!HTTPResponseCode.equalsIgnoreCase("200"))
				return "errore";
			
			Log.d("Doctor chat debug","HTTP Response : "+HTTPResponseCode+" "+HTTPResponseMessage);
			
			
		 	//close connection
			rd.close();
			wr.close();
			isr.close();
			connection.disconnect();
		}
		catch(MalformedURLException ex)
		{
			Log.d("Doctor chat debug","MalformedURLexception in PerformNetworkRequest"+ex.getLocalizedMessage()+" "+ex.getMessage());
			risposta="errore";
		}
		catch(IOException ex)
		{
			Log.d("Doctor chat debug","IOException in PerformNetworkRequest"+ex.getLocalizedMessage()+" "+ex.getMessage());
			risposta="errore";
		}
		catch(Exception e)
		{
			Log.d("Doctor chat debug","Exception in PerformNetworkRequest "+e.getLocalizedMessage()+" "+e.getMessage());
			risposta="errore";
		}
		finally
		{
			// also on a non-200 code or an exception
			if(connection!=null)
				connection.disconnect();
		}
		this.risposta=risposta;
		return risposta;

	}
	
	//connessione al server per l'invio del nuovo messaggio
		public String sendChatMessage(final ArrayList<String[]> nameValuePairToAttachOnTheRequest)
		{
			// The request runs on a background thread; this method does not wait for it.
			new AsyncTask<Void, Void, String>() {
			    @Override
			    protected String doInBackground(Void... params) {
			    	String risposta=null;
			    	try {
			    			risposta=PerformNetworkRequest(nameValuePairToAttachOnTheRequest);
			    	 } catch (Exception e) {
			    		 Log.d("Doctor chat debug","Eccezione in sendChatMessage!! ");
			    	}
			    	return risposta;
			    }

			    @Override
			    protected void onPostExecute(String result) {
			       Log.d("Doctor chat debug","Messaggio inviato con risposta: "+result);
			    }
			 }.execute();
			
			// Returned right away, before the background request finishes, whatever the server
			// answers; the reply is only logged.
			return "errore";
			
		}

	//metodo che scarica un file (particolarmente indicato per i file multimediali)
	public static File DownloadAndSaveFile(String webSiteURL,String path,String fileName)
	{
		try
		{
			URL website = new URL(webSiteURL);
		    URLConnection connection = website.openConnection();
		    // This is -1 when the server sends no length. It comes from a separate connection from
		    // the one the bytes are read from.
		    int dimensioniFile=connection.getContentLength();//length of this file in bytes
		    
		    // path is joined directly to fileName, so it must end with a separator: "/data/" +
		    // "a.jpg" gives "/data/a.jpg".
		    try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
		    		FileOutputStream fos = new FileOutputStream(path+fileName)) {
		    	// with no length the transfer runs to the end of the stream
		    	byte_letti=fos.getChannel().transferFrom(rbc, 0, dimensioniFile<0 ? Long.MAX_VALUE : dimensioniFile);
		    }
		    return new File(path+fileName);
		}
		catch(MalformedURLException e){
			Log.d("Galmelio debug","MalformedURLException in NetworkConnectionManager");
		}
		catch(FileNotFoundException e)
		{
			Log.d("Galmelio debug","FileNotFoundException in NetworkConnectionManager");
		}
		catch(IOException e)
		{
			Log.d("Galmelio debug","IOException in NetworkConnectionManager");
		}
		// null means the download or the file write failed.
		return null;
	}

}
