/*
 * Feeds contact rows to an Android list view, showing a name, specialty, nationality and picture
 * for each row. Each row is a map of string fields, and its picture is looked up by the row's
 * "immagineProfilo" value in a separate map from image key to bitmap. Both collections are read in
 * place at draw time, so a caller that edits them must refresh the list afterwards. A view handed
 * back for reuse is filled again rather than inflated anew.
 */
package com.galmelio.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelio.AppManagement.Utils;
import com.galmelio.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ListAdapter_contatto extends BaseAdapter {

	LayoutInflater layoutInflater;
	Context context;
	private ArrayList<TreeMap<String, String>> treeMapInfo;
	private TreeMap<String, Bitmap> BitmapList;

	/**
	 * Keeps the caller's list and bitmap map as they are, so later edits made by the caller show
	 * up on the next redraw.
	 */
	public ListAdapter_contatto(ArrayList<TreeMap<String, String>> listRow, TreeMap<String, Bitmap> BitmapList,
			Context context) {
		this.treeMapInfo = listRow;
		this.context =  context;
		this.BitmapList = BitmapList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return treeMapInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return treeMapInfo.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is only the position, so after a row is removed the same id names a different
		// contact.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Any exception while filling the row, such as an index past the list, is printed and the
		// view is returned as it stands, which may be null or only partly filled.
		try {

			TreeMap<String, String> row = treeMapInfo.get(position);

			// Only a null convertView is inflated. A recycled view keeps the children of its old
			// row, so every text and the image below must be set again or stale data would show.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.modello_listview_contatto, null);
			}

			String nome;
			// Names over 21 characters are cut to the first 21 plus "...", so a 30-character name
			// shows as 24 characters. A missing "nomeUtente" leaves the name empty.
			if (row.get("nomeUtente") != null && row.get("nomeUtente").length() > 21) {
				nome = (row.get("nomeUtente")).substring(0, 21).concat("...");
			} else {
				nome = (row.get("nomeUtente"));
			}

			TextView nomeUtente = (TextView) convertView.findViewById(R.id.txt_row_contatto_nomeUtente);
			TextView specializzazione = (TextView) convertView.findViewById(R.id.txt_row_contatto_specializzazione);
			TextView nazione = (TextView) convertView.findViewById(R.id.txt_row_contatto_nazionalita);

			ImageView foto_chat = (ImageView) convertView.findViewById(R.id.foto_chat);

			nomeUtente.setText(nome);
			specializzazione.setText(row.get("specializzazione"));
			nazione.setText(row.get("nazionalita"));

			// A key with no entry in the map gives a null bitmap, which clears the image left over
			// from a recycled row.
			foto_chat.setImageBitmap(BitmapList.get(row.get("immagineProfilo")));

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Logs the used memory figure from Utils once for every row drawn.
		Log.d("Memory usage:", String.valueOf(Utils.getUsedMemorySize()));
		return convertView;
	}
}
