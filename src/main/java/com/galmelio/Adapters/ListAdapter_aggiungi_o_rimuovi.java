/*
 * Lists users with a button that asks the server to add each one to, or remove each one from, one
 * chat, and drops the row once the server agrees. The type given to the constructor picks the
 * request and the button label for every row: "aggiungi", ignoring case, means add, and any other
 * value means remove. The server callback edits the same list the adapter reads, then refreshes
 * the list view.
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
import com.galmelio.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ListAdapter_aggiungi_o_rimuovi extends BaseAdapter {

	Context context;
	LayoutInflater layoutInflater;
	private     ArrayList<TreeMap<String, String>> treeMapInfo;
	private     TreeMap<String, Bitmap> BitmapList;

	private String type;//indica se il tasto di questa rows serve per aggiungere o rimuovere un utente
	protected String idChat;
	/**
	 * Lets the anonymous server callback call notifyDataSetChanged on this adapter.
	 */
	ListAdapter_aggiungi_o_rimuovi adapter;


	public ListAdapter_aggiungi_o_rimuovi(ArrayList<TreeMap<String, String>> listRow,TreeMap<String, Bitmap> BitmapList ,Context context ,String type, String idChat) {
		this.treeMapInfo=listRow;
		this.context=context;
		this.BitmapList=BitmapList;
		this.type = type;
		this.idChat = idChat;//id della chat in cui i contatti vanno aggiunti o rimossi
		this.layoutInflater=LayoutInflater.from(context);
		
		adapter = this;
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

		// idUtente must parse as a long, so a non-numeric value throws NumberFormatException.
		return Long.valueOf (treeMapInfo.get(position).get("idUtente"));//ritorna l'id dell'utente di quella riga
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TreeMap<String, String> row= treeMapInfo.get(position);
		// A new row view is inflated on every call, and convertView is ignored.
		final View v = layoutInflater.inflate(R.layout.modello_listview_aggiungi_rimuovi, null);
		TextView nomeUtente = (TextView) v.findViewById(R.id.txt_row_contatto_nomeUtente);
		TextView specializzazione = (TextView) v.findViewById(R.id.txt_row_contatto_specializzazione);
		Button b = (Button) v.findViewById(R.id.button_aggiungi_rimuovi);

		b.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {

				// Request parameters are name/value pairs: first the request kind, then id_utente
				// and id_chat.
				ArrayList<String[]> list = new ArrayList<String[]>(10);

				if(type.equalsIgnoreCase("aggiungi")){

					//vuol dire che si vuole aggiungere quell'utente a quella chat

					list.add(new String[] {"request","PARTECIPA_CHAT" });
					Log.d("Doctor chat debug", "Aggiungo utente "+row.get("idUtente") + " " +row.get("nomeUtente")  +" nella chat " + idChat );
				}else{
					//vuol dire che si vuole rimuovere quell'utente da quella chat

					list.add(new String[] {"request","REMOVE_CHAT" });
					Log.d("Doctor chat debug", "Rimuovo utente "+row.get("idUtente") + " " + row.get("nomeUtente")  +" nella chat " + idChat );
				}
				list.add(new String[] {"id_utente",row.get("idUtente") });
				list.add(new String[] {"id_chat",idChat });
				


				SimpleServerRequest req = new SimpleServerRequest(context, list, new ResponseFromServer() {
					@Override
					public void ReceivedResponseFromServer(Object object) {
						String response = (String) object;
						Log.d("Doctor chat debug", "Risposta: "+response);

						// Only a RESULT_OK reply, ignoring case, removes the row, and any other
						// reply leaves the list unchanged. indexOf compares maps by contents, so
						// the first row equal to this one is the one removed.
						if(response.equalsIgnoreCase("RESULT_OK")){
							treeMapInfo.remove(treeMapInfo.indexOf(row));
							adapter.notifyDataSetChanged();//aggiornare la listview
						}
					}
				});
				req.execute();


			}
		});
		




		if(type.equalsIgnoreCase("aggiungi")){
			b.setText( context.getResources().getString(R.string.aggiungi) );
		}else{
			b.setText( context.getResources().getString(R.string.rimuovi) );
		}


		ImageView foto_chat = (ImageView)v.findViewById(R.id.foto_chat);
		nomeUtente.setText(row.get("nomeUtente"));
		specializzazione.setText(row.get("specializzazione"));

		// A profile image name missing from BitmapList gives a null bitmap and an empty image.
		foto_chat.setImageBitmap(this.BitmapList.get(row.get("immagineProfilo")));


		return v;
	}

}//fine classe principale
