/*
 * Builds the rows of a chat or contact list from string maps, inflating a new view on every call
 * instead of reusing convertView. getView first picks a layout: contact rows (tipoChat2 "privata")
 * and rows whose linkImmaginePubblica is shorter than 15 characters get the layout without a
 * public image, and the rest get the one with it. It then fills texts and bitmaps, looking the
 * bitmaps up by name in the shared BitmapList. Finally it shows an unread badge equal to the
 * server message count minus the count in the local database.
 */
package com.galmelio.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.Activity_profilo_pubblico;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.Utils;
import com.galmelio.MainActivity;
import com.galmelio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TreeMap;

public class ListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater layoutInflater;
	private     ArrayList<TreeMap<String, String>> treeMapInfo;
	private     TreeMap<String, Bitmap> BitmapList;
	private     Timer timer;
	private SQLiteHandler db;
	private int maxTime = 8;


	public ListAdapter(ArrayList<TreeMap<String, String>> listRow,TreeMap<String, Bitmap> BitmapList ,Context context) {
		this.treeMapInfo=listRow;
		this.context=context;
		this.BitmapList=BitmapList;
		this.layoutInflater=LayoutInflater.from(context);
		timer = new Timer();
		db = new SQLiteHandler(context);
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

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		

		// Rows must hold tipoChat2 and, unless private, linkImmaginePubblica. These reads happen
		// before the try, so a missing key throws out of getView instead of being logged.
		final TreeMap<String, String> row= treeMapInfo.get(position);
		View v=null;
		ImageView foto_pubblica = null;
		// Added to numeroMessaggi before display: 1 for rows without the public image and 2 for
		// rows with it, so a count of 5 shows as 6 or 7.
		int sum=1;

		if(row.get("tipoChat2").equalsIgnoreCase("privata")){
			//lista di contatti: layout senza immagine pubblica
			v = layoutInflater.inflate(R.layout.modello_listview_caso_senza_allegato, null);
		}else if(row.get("linkImmaginePubblica").length() < 15){
			//link troppo corto: nessuna immagine pubblica
			v = layoutInflater.inflate(R.layout.modello_listview_caso_senza_allegato, null);
		}else{
			v = layoutInflater.inflate(R.layout.modello_listview_caso, null);
			foto_pubblica = (ImageView)v.findViewById(R.id.imageView_caso);
			sum++;
		}

		try {

			TextView titoloChat = (TextView) v.findViewById(R.id.titolo_chat);
			TextView nomeUtenteUltimoMessaggio = (TextView) v.findViewById(R.id.txt_row_utenteUltimoMessaggio);
			TextView ultimoMessaggio = (TextView) v.findViewById(R.id.txt_row_ultimoMessaggio);
			TextView numeroMessaggiNonLetti = (TextView) v.findViewById(R.id.textView_num_ultimi_messaggi);
			TextView numeroMessaggi = (TextView) v.findViewById(R.id.textView_num_messaggi);
			ImageView star = (ImageView)v.findViewById(R.id.star);
			ImageView foto_chat = (ImageView)v.findViewById(R.id.foto_chat);
			
			foto_chat.setVisibility(View.VISIBLE);

			//stabilisco se quella cella della listview è di lista di contatti o di chat
			if(row.get("tipoChat2").equalsIgnoreCase("privata")){
				//caso in cui la listview è una lista di contatti (caso privato)
				titoloChat.setText(Utils.capitalize(row.get("nomeUtente")));
				nomeUtenteUltimoMessaggio.setText(Utils.capitalize(row.get("specializzazione")));
				nomeUtenteUltimoMessaggio.setTypeface(Typeface.DEFAULT);
				ultimoMessaggio.setText("");
				numeroMessaggi.setText(row.get("numeroMessaggi"));
				numeroMessaggiNonLetti.setText("2");

				ImageView foto_chat2 = (ImageView)v.findViewById(R.id.circle_imageview);
				foto_chat2.setImageBitmap(this.BitmapList.get(row.get("immagineProfilo")));

				foto_chat.setImageResource(0);//cancello la seconda immagine
				foto_chat.setVisibility(View.INVISIBLE);

			}else{//caso caso pubblico o caso privato

				String titolo;
				// Titles longer than 20 characters are cut to their first 20 plus "...", so a
				// 25-character title shows as 23 characters.
				if(row.get("titolo").length()>20){
					titolo= row.get("titolo").substring(0, 20).concat("...");
				}else{
					titolo= row.get("titolo");
				}

				titoloChat.setText(Utils.capitalize(titolo));
				nomeUtenteUltimoMessaggio.setText(Utils.capitalize(row.get("nomeUtenteUltimoMessaggio")));
				ultimoMessaggio.setText(Utils.capitalize(row.get("ultimoMessaggio").concat("...")));
				numeroMessaggi.setText(String.valueOf(Integer.parseInt(row.get("numeroMessaggi")) + sum));
				numeroMessaggiNonLetti.setText(row.get("numeroPartecipanti"));

				// BitmapList is keyed by image name, and a name it lacks yields null, which leaves
				// the image view empty.
				foto_chat.setImageBitmap(this.BitmapList.get(row.get("nomeImmagine")));//immagine chat

				if(foto_pubblica != null){
					foto_pubblica.setImageBitmap(this.BitmapList.get(row.get("immaginePubblica")));//immagine caso

					foto_pubblica.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Opens the stored public image under GALMELIO_IMAGE_PATH in any app
							// that can view images. If no app resolves the intent, a toast is
							// shown instead of starting an activity.
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH, row.get("immaginePubblica"))), "image/*");

							if(i.resolveActivity(context.getPackageManager()) != null){
								context.startActivity(i);
							}else{
								Toast.makeText(context, context.getResources().getString(R.string.nessuna_fotocamera), Toast.LENGTH_LONG).show();
							}

						}
					});
				}


				//mettere la stella se è seguito

				if(star != null){
					// The star shows only when followed equals "si", ignoring case.
					if( row.get("followed").equalsIgnoreCase("si") ){
						star.setVisibility(View.VISIBLE);
					}else{
						star.setVisibility(View.INVISIBLE);
					}
				}

			}

			

			FrameLayout badge_frame = (FrameLayout) v.findViewById(R.id.badge_framelayout);
			TextView badge_textview = (TextView) v.findViewById(R.id.badge_number);
			badge_frame.setVisibility(View.INVISIBLE);


			// The badge shows how many server messages the local database lacks: 12 on the server
			// and 9 locally gives 3. It stays hidden when the difference is zero or less, and
			// whenever the context is MainActivity or Activity_profilo_pubblico.
			int numMessaggiServer = Integer.parseInt(row.get("numeroMessaggi"));
			int numMessaggiLocali = db.getChatMessagesCount( row.get("idChat") );

			if(numMessaggiServer - numMessaggiLocali > 0 && !(context instanceof MainActivity) && !(context instanceof Activity_profilo_pubblico)){
				Log.d("Doctor chat debug", "Differenza: "+ (numMessaggiServer - numMessaggiLocali ));
				badge_frame.setVisibility(View.VISIBLE);
				badge_textview.setText(String.valueOf(numMessaggiServer - numMessaggiLocali));
			}


			Log.d("Doctor chat debug", 	"Chat: " 				  + row.get("titolo") + 
					" num mess locali: " + numMessaggiLocali + 
					" num mess server:"  + numMessaggiServer );


		} catch (NullPointerException e) {
			// After any caught exception the partly filled row is still returned, showing whatever
			// fields were set before the failure.
			e.printStackTrace();
			Log.d("Doctor chat debug", "Eccezione nullpointer in ListAdapter "+e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Doctor chat debug", "Eccezione generica in ListAdapter "+e.getLocalizedMessage());
		}


		// maxTime counts down once per call, so only the first 8 getView calls on this adapter log
		// memory use and run Utils.cleanUp.
		if(maxTime > 0){
			Log.d("Memory usage:", String.valueOf(Utils.getUsedMemorySize()));
			Utils.cleanUp();
			--maxTime;
		}


		return v;//la vista della riga costruita
	}

}//fine classe principale
