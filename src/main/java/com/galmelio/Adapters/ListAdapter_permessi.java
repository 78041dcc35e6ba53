/*
 * Lists pending contact requests, each with accept and reject buttons. A click builds a list of
 * name/value pairs and sends it through SimpleServerRequest. When the reply is RESULT_OK or
 * RESULT_ALREADY_PRESENT, the callback removes that row from the shared list and refreshes the
 * adapter. Rows are read from, and removed from, the list the caller passed in.
 */
package com.galmelio.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ListAdapter_permessi extends BaseAdapter {

	LayoutInflater layoutInflater;
	Context context;
	private ArrayList<TreeMap<String, String>> treeMapInfo;
	private TreeMap<String, Bitmap> BitmapList;
	/**
	 * Self-reference set in the constructor. Inside the anonymous server callback, "this" would
	 * mean the callback, so this field is how it reaches notifyDataSetChanged.
	 */
	ListAdapter_permessi adapter;

	public ListAdapter_permessi(ArrayList<TreeMap<String, String>> listRow, TreeMap<String, Bitmap> BitmapList, Context context) {

		this.treeMapInfo =listRow;
		this.context=context;
		this.BitmapList=BitmapList;
		this.layoutInflater = LayoutInflater.from(context);
		adapter=this;
	}

	public int getCount() {

		return treeMapInfo.size();
	}

	public Object getItem(int position) {
		return treeMapInfo.get(position);
	}

	public long getItemId(int position) {
		// The id is the row's "idUtente" parsed as a long. A missing or non-numeric value throws.
		return Long.valueOf(treeMapInfo.get(position).get("idUtente"));
	}  

	public View getView(int position, View convertView, ViewGroup parent) {

		// Final so that both the click listener and the server callback capture the row of this
		// position.
		final TreeMap<String, String> row = treeMapInfo.get(position);

		convertView = layoutInflater.inflate(R.layout.modello_listview_permessi, null);

		TextView nomeUtente=(TextView) convertView.findViewById(R.id.txt_row_contatto_nomeUtente);
		TextView specializzazione=(TextView) convertView.findViewById(R.id.txt_row_contatto_specializzazione);
		Button accetta=(Button) convertView.findViewById(R.id.button_accetta);
		Button rifiuta=(Button) convertView.findViewById(R.id.button_rifiuta);

		// One listener serves both buttons and tells them apart by view id.
		View.OnClickListener listener= new View.OnClickListener(){

			public void onClick(View v) {

				ArrayList< String[]> list = new ArrayList<String[]>(10);

				// The pairs are the request name, the requester's id taken from the row, and the
				// current user's id as the contact. The "type" pair is added last.
				list.add(new String[]{"request", "ACCEPT_OR_DECLINE_CONTACT"});//nome richiesta
				list.add(new String[]{"id_richiedente", row.get("idUtente")});
				list.add(new String[]{"id_contatto", UserConstants.id_utente});

				// Any view other than the accept button counts as a decline.
				if(v.getId()==R.id.button_accetta){

					Log.d("Doctor chat debug", "Accetto");
					list.add(new String[]{"type","accept"});

				}else{

					Log.d("Doctor chat debug", "Rifiuto");
					list.add(new String[]{"type","decline"});

				}

				SimpleServerRequest req=new SimpleServerRequest( context, list, new ResponseFromServer(){

					public void ReceivedResponseFromServer(Object response) {

						String res=(String) response;
						Log.d("Doctor chat debug", "Risposta: "+res);	

						// Both replies mean the request is settled, so the row disappears. Any
						// other reply leaves the row in place for another try. Case is ignored.
						if(res.equalsIgnoreCase("RESULT_OK")||res.equalsIgnoreCase("RESULT_ALREADY_PRESENT")){

							// Removes by object, so ArrayList.remove drops the first map equal to
							// this row.
							treeMapInfo.remove(row);
							adapter.notifyDataSetChanged();
						}

					}
				});

				req.execute();

			}

		};


		accetta.setOnClickListener(listener);
		rifiuta.setOnClickListener(listener);

		ImageView foto_chat= (ImageView) convertView.findViewById(R.id.foto_chat);

		nomeUtente.setText(row.get("nomeUtente"));
		specializzazione.setText(row.get("specializzazione"));

		foto_chat.setImageBitmap(BitmapList.get(row.get("immagineProfilo")));

		return convertView;
	}

}
