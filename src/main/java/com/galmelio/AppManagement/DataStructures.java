/*
 * App-wide static store shared across screens: a list of row maps, a map from image name to
 * bitmap, and two counters. The static block creates both collections empty when the class loads.
 */
package com.galmelio.AppManagement;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.TreeMap;

public class DataStructures {
	
	/**
	 * Starts as null until some code assigns it.
	 */
	public static Integer TOTAL_NUMBER_OF_CHAT;
	public static ArrayList<TreeMap<String, String>> listRows; 
	public static TreeMap<String, Bitmap> BitmapList;
	/**
	 * Increased each time DownloadImageWithoutNewThread decodes an image and saves it.
	 */
	public static Integer numberOfBitmaps = 0;

	static {
	
		listRows = new ArrayList<TreeMap<String, String>>(10);
		BitmapList = new TreeMap<String, Bitmap>();
	}
	
}
