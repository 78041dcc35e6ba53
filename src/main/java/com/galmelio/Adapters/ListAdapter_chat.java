package com.galmelio.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Suppresses the lint API-level warning for setBackground, which is only called on API 16 and up.
 */
@SuppressLint("NewApi")
public class ListAdapter_chat extends BaseAdapter  {

	Context context;
	LayoutInflater layoutInflater;
	private     ArrayList<TreeMap<String, String>> treeMapInfo;
	private     TreeMap<String, Bitmap> BitmapList;
	private TreeMap<String,File> videoList;




	public ListAdapter_chat(ArrayList<TreeMap<String, String>> listRow,TreeMap<String, Bitmap> BitmapList ,TreeMap<String, File> videoList ,Context context) {
		this.treeMapInfo=listRow;
		this.context=context;
		this.BitmapList=BitmapList;
		this.videoList=videoList;
		layoutInflater=LayoutInflater.from(context);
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

		// If building the row throws, a toast is shown and an empty row is returned.
		View v= convertView;

		try {

			// seleziono il tipo di view a seconda della tipologia di contenuto

			// prendo la riga corrente della tree map
			TreeMap<String, String> row= treeMapInfo.get(position);

			// separo in 2 casi il formato del messaggio: testo/immagine - video

			if(row.get("tipologiaContenuto").equalsIgnoreCase("testo") || 
					row.get("tipologiaContenuto").equalsIgnoreCase("immagine") )
			{
				// convertView is passed on, but both builders always inflate a new view.
				v = this.textOrImageChatMessage(position, convertView, parent);
			}
			else{
				v = this.videoChatMessage(position, convertView, parent);
			}

		} 
		catch(NullPointerException e) {
			Toast.makeText(context, "Null .. - "+e.getMessage()+ "  "+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			v = new View(context);
		}
		catch (Exception e) {
			Toast.makeText(context, "Generic Exception - "+e.getMessage()+ " "+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			v = new View(context);
		}

		return v;//la vista della riga costruita
	}

	/**
	 * Builds a text or image message row, placed left for replies and right otherwise.
	 */
	private View textOrImageChatMessage(int position, View convertView, ViewGroup parent){

		View v = null;

		final TreeMap<String, String> row= treeMapInfo.get(position);

		v = layoutInflater.inflate(R.layout.modello_listview_chat, null);

		TextView nomeUtente = (TextView) v.findViewById(R.id.txt_row_chat_nomeUtente);
		TextView nomeUtenteImmagine = (TextView) v.findViewById(R.id.txt_row_chat_nomeUtenteImmagine);
		TextView messaggio = (TextView) v.findViewById(R.id.txt_row_chat_messaggio);
		TextView data = (TextView) v.findViewById(R.id.txt_row_chat_data);
		TextView data_immagine = (TextView) v.findViewById(R.id.txt_row_image_data);

		RelativeLayout box_messaggio= (RelativeLayout) v.findViewById(R.id.relative_layout_boxchat);
		RelativeLayout box_sup_messaggio= (RelativeLayout) v.findViewById(R.id.RelativeLayoutn);
		LinearLayout sottobox_messaggio= (LinearLayout) v.findViewById(R.id.LibnearLayout_sottobox_chat);
		LinearLayout sottobox_immagine= (LinearLayout) v.findViewById(R.id.LinearLayout_image_chat);

		ImageView freccina_blu = (ImageView)v.findViewById(R.id.imageView_arrow_right_blu);
		ImageView freccina_grigia = (ImageView)v.findViewById(R.id.img_arrow_left);
		ImageView immagine_chat = (ImageView)v.findViewById(R.id.img_chat_message);

		//rendi invisible tutti i contenuti che dovrai usare solo uno tra essi
		sottobox_immagine.setVisibility(View.INVISIBLE);

		nomeUtente.setText(row.get("nomeUtente"));
		messaggio.setText(row.get("messaggio"));
		data.setText(row.get("data"));
		freccina_grigia.setVisibility(View.INVISIBLE);

		// il contenuto è una immagine
		if(row.get("immagine") != null && !row.get("immagine").equalsIgnoreCase("nessuna"))
		{
			sottobox_messaggio.setVisibility(View.INVISIBLE);
			sottobox_immagine.setVisibility(View.VISIBLE);
			data_immagine.setText(row.get("data"));
			nomeUtenteImmagine.setText(row.get("nomeUtente"));
			immagine_chat.setImageBitmap(this.BitmapList.get(row.get("immagine")));

			immagine_chat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH, row.get("immagine") )), "image/*");

					if(i.resolveActivity(context.getPackageManager()) != null){
						context.startActivity(i);
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.nessuna_fotocamera), Toast.LENGTH_LONG).show();
					}

				}
			});

			//svuoto i contenuti che non servono
			nomeUtente.setText("");
			messaggio.setText("");
			data.setText("");
		}


		// These are the inflated layout's own params, changed in place and set back below. The
		// view is always new, so no alignment rule carries over from another row.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box_messaggio.getLayoutParams();// Creo come parametri che modificheranno i parametri 
		//dell'inizio della box

		//di default li faccio iniziare a sinistra
		box_sup_messaggio.setPadding(this.getPixelFromDp(30),this.getPixelFromDp(5),0,this.getPixelFromDp(5));//padding del background blu o grigio

		// Replies go on the left with the grey arrow, grey box and darker text. Every other
		// message keeps the blue style from the XML, aligned right.
		if (row.get("tipoMessaggio").equalsIgnoreCase("risposta")) {//metti a sinistra con le predefinite impostate nel layout xml (a sinistra)
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			freccina_blu.setVisibility(View.INVISIBLE);
			freccina_grigia.setVisibility(View.VISIBLE);

			box_sup_messaggio.setPadding(0,this.getPixelFromDp(5),getPixelFromDp(30),this.getPixelFromDp(5));

			//cambiamo il colore da blu a grigio

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				box_messaggio.setBackground(context.getResources().getDrawable(R.drawable.rectangle_grey));
			}else{
				box_messaggio.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_grey));
			}

			//si moidifica il colore del testo
			nomeUtente.setTextColor(context.getResources().getColor(R.color.nero));
			messaggio.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
			data.setTextColor(context.getResources().getColor(R.color.grigio_chat_data));

		} else {//metti a destra riposizionando i margini
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		box_messaggio.setLayoutParams(params);

		return v;
	}

	/**
	 * Builds a video message row. The thumbnail opens the video file in an external player.
	 */
	private View videoChatMessage(int position, View convertView, ViewGroup parent){

		View v = null;

		final TreeMap<String, String> row= treeMapInfo.get(position);

		v = layoutInflater.inflate(R.layout.modello_listview_chat_video, null);

		TextView data_video = (TextView) v.findViewById(R.id.txt_row_video_data);
		TextView nomeUtente = (TextView) v.findViewById(R.id.txt_row_chat_nomeUtente);
		RelativeLayout box_messaggio= (RelativeLayout) v.findViewById(R.id.relative_layout_boxchat);
		RelativeLayout box_sup_messaggio= (RelativeLayout) v.findViewById(R.id.RelativeLayoutn);

		ImageView video_thumbnail = (ImageView)v.findViewById(R.id.imageView_video_thumbnail);
		ImageView view = (ImageView)v.findViewById(R.id.imageView_play);

		ImageView freccina_blu = (ImageView)v.findViewById(R.id.imageView_arrow_right_blu);
		ImageView freccina_grigia = (ImageView)v.findViewById(R.id.img_arrow_left);

		freccina_grigia.setVisibility(View.INVISIBLE);

		// NB la frecciagrigia è visibile solo nel caso in cui il messaggio è una risposta


		video_thumbnail.setImageBitmap(this.BitmapList.get(row.get("nomeFileVideo")));

		video_thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any failure while opening the video is only logged.
				try{
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The name is appended straight to the directory string, so the file only
					// resolves if GALMELIO_VIDEO_PATH ends with a separator.
					i.setDataAndType(Uri.fromFile(new File(ExternalStorageManagement.GALMELIO_VIDEO_PATH + row.get("nomeFileVideo")) ), "video/*");

					Intent chooser = Intent.createChooser(i, "Scegli player");

					if(i.resolveActivity(context.getPackageManager()) != null){
						context.startActivity(chooser);
					}else{
						Toast.makeText(context, context.getResources().getString(R.string.nessuna_fotocamera), Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Log.d("Doctor chat debug", "Eccezione in listadapter_chat onclick video");
				}

			}
		});

		data_video.setText(row.get("data_video"));
		nomeUtente.setText(row.get("nomeUtente"));


		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box_messaggio.getLayoutParams();// Creo come parametri che modificheranno i parametri 
		//dell'inizio della box

		//di default li faccio iniziare a sinistra
		box_sup_messaggio.setPadding(this.getPixelFromDp(30),this.getPixelFromDp(5),0,this.getPixelFromDp(5));//padding del background blu o grigio

		// Same reply and own-message placement as the text rows, with no text color changes.
		if (row.get("tipoMessaggio").equalsIgnoreCase("risposta"))
		{//metti a sinistra con le predefinite impostate nel layout xml (a sinistra)
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			freccina_blu.setVisibility(View.INVISIBLE);
			freccina_grigia.setVisibility(View.VISIBLE);

			box_sup_messaggio.setPadding(0,this.getPixelFromDp(5),getPixelFromDp(30),this.getPixelFromDp(5));

			//cambiamo il colore da blu a grigio

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				box_messaggio.setBackground(context.getResources().getDrawable(R.drawable.rectangle_grey));
			}else{
				box_messaggio.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_grey));

			}

		} else {//metti a destra riposizionando i margini
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		box_messaggio.setLayoutParams(params);


		Log.d("GalmeLio", "video path: " +ExternalStorageManagement.GALMELIO_VIDEO_PATH + row.get("nomeFileVideo") );

		return v;
	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel. For 5dp at density 2.75: 13.75 + 0.5
	 * gives 14.
	 */
	int getPixelFromDp(int sizeInDp){
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (sizeInDp*scale + 0.5f);
	}

}//fine classe principale
