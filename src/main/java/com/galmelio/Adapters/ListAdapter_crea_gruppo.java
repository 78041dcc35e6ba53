/*
 * Shows contact rows for building a group, with each row's name, specialty, nationality and
 * map-looked-up picture. Items are identified by their user id rather than by position, so a
 * caller reading the ids of the chosen rows gets user ids back. A new view is inflated for every
 * row.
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

import com.galmelio.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ListAdapter_crea_gruppo extends BaseAdapter {

	LayoutInflater layoutInflater;
	Context context;
	private ArrayList<TreeMap<String, String>> treeMapInfo;
	private TreeMap<String, Bitmap> BitmapList;
	
	public ListAdapter_crea_gruppo(ArrayList<TreeMap<String, String>> listRow, TreeMap<String, Bitmap> BitmapList,Context context) {
		this.treeMapInfo = listRow;
		this.context = context;
		this.BitmapList=BitmapList;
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
		// Parses the row's "idUtente" as a long, so "42" gives 42. A missing or non-numeric value
		// throws NumberFormatException out of this call.
		return Long.valueOf(treeMapInfo.get(position).get("idUtente"));
	}  


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try{

			TreeMap<String, String> row = treeMapInfo.get(position);

			// Ignores convertView and inflates every time. Nothing from a recycled row can leak,
			// but scrolling creates a new view for each row shown.
			convertView = layoutInflater.inflate(R.layout.modello_listview_crea_gruppo, null);

			TextView nomeUtente=(TextView) convertView.findViewById(R.id.txt_row_contatto_nomeUtente);
			TextView specializzazione=(TextView) convertView.findViewById(R.id.txt_row_contatto_specializzazione);
			TextView nazione=(TextView) convertView.findViewById(R.id.txt_row_contatto_nazionalita);

			ImageView foto_chat= (ImageView) convertView.findViewById(R.id.foto_chat);

			nomeUtente.setText(row.get("nomeUtente"));
			specializzazione.setText(row.get("specializzazione"));
			nazione.setText( row.get("nazionalita"));
			
			// The row's "immagineProfilo" value picks the bitmap; a key with no entry leaves the
			// image empty.
			foto_chat.setImageBitmap(BitmapList.get(row.get("immagineProfilo")));

		}catch(Exception e){

			// Failures are only logged. The view returned may be partly filled.
			Log.d("Doctor chat debug", "Eccezione in listadapter_crea_gruppo");
			e.printStackTrace();

		}

		return convertView;
	}

	
}
