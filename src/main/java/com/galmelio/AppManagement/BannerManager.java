/*
 * Fetches the banner for the current user. The constructor sends GET_BANNER with the user's id and
 * qualification. BannerServerRequest later passes the parsed reply to initialize, which starts the
 * image download and overwrites the static name and link. Until that happens, the static fields
 * keep their defaults.
 */
package com.galmelio.AppManagement;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class BannerManager {

	public static String bannerName = "nessuno";
	public static String bannerLink = "http://www.google.it";

	/**
	 * 
	 * costruttore: avvia la richiesta del banner al server
	 * 
	 * **/

	public BannerManager(Context context) {

		ArrayList<String[]> list = new ArrayList<String[]>(10);

		list.add(new String[] { "request", "GET_BANNER" });// nome richiesta
		list.add(new String[] { DatabaseConstants.USER_ID, UserConstants.id_utente });
		list.add(new String[] { DatabaseConstants.USER_QUALIFICA, UserConstants.qualifica });

		BannerServerRequest serverRequest = new BannerServerRequest(context, list);

		serverRequest.execute();
	}

	public static void initialize(ArrayList<String> response) {

		// The reply is read by position: index 0 is the image URL and index 1 the link. A list
		// with fewer than two entries throws.
		String imageURL = response.get(0);

		DownloadSingleImageFromNetwork Downloader = new DownloadSingleImageFromNetwork();
		Downloader.setImageURL(imageURL);
		Downloader.setLocalFileName(Utils.getFileNameFromURL(imageURL));
		Downloader.execute();

		Log.d("Doctor chat debug", "Scarico banner con qualifica="+ UserConstants.qualifica);

		// Uses the same file name the downloader was told to save under, so the name points at the
		// saved image.
		bannerName = Utils.getFileNameFromURL(imageURL);
		bannerLink = response.get(1);

	}


}
