/*
 * Title-less dialog built from a layout chosen when initialize is called, used for confirmations
 * and for picking group members. Callers first set the listeners, adapter, list and item listener,
 * then call initialize(layoutId), which inflates the layout, looks up the views by fixed ids and
 * wires those settings in. The text setters and getProgressBar only work after initialize, because
 * the views they use are found there.
 */
package com.galmelio.AppManagement;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelio.Adapters.ListAdapter_crea_gruppo;
import com.galmelio.R;

public class BlueDialog extends Dialog {
	
	private TextView continua;
	private TextView dismiss;
	private EditText nome_gruppo;
	private ProgressBar pb;
	private Animation anim;
	private ListAdapter_crea_gruppo adapter;
	private ListView lista_chat;
	private AdapterView.OnItemClickListener activateActionMode;
	private TextView testo;
	private String type;
	private Context context;
	private View.OnClickListener continuaListener;
	private View.OnClickListener dismissListener;
	

	
	public BlueDialog(Context context) {
		super(context);
		this.context=context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dismissListener=null;
    }
    
	/**
	 * Keeps the dialog open on the back key and on touches outside it.
	 */
	public void shouldBeCancelable(){
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
	}

	public void setContinuaListener(View.OnClickListener continuaListener) {
	
		this.continuaListener = continuaListener;
	}
	
	public void setDismissListener(View.OnClickListener dismissListener) {
		
		this.dismissListener = dismissListener;
	}
	
	public String getGroupName(){
		
		// Returns "DefaultGroup" before initialize, or when the layout has no group name field.
		return nome_gruppo!= null? nome_gruppo.getText().toString():"DefaultGroup";
	}
	
	public ProgressBar getProgressBar(){
		
		return pb;
	}
	
	public Animation getAnimation(){
		
		return anim;
	}
	
	public void setType(String string) {
		
		type=string;
	}
	
	public void setAdapter(ListAdapter_crea_gruppo adapter){
		
		this.adapter=adapter;
	}
	
	public void setListaChat(ListView lista_chat){
		
		this.lista_chat=lista_chat;
	}
	
	public void setPositiveButtonText(String string) {
		
		continua.setText(string);
	}
	
	public void setNegativeButtonText(String string) {
		
		dismiss.setText(string);
	}
	
	public void setContentText(String string) {
		
		testo.setText(string);
	}
	
	public void initialize(int id){
		
		/*FORMA per un listener che esegue qualcosa. Sovrascrivibile se non va bene*/
		if(dismissListener==null)
			dismissListener=new View.OnClickListener(){

				public void onClick(View v) {
					
					v.setBackgroundColor(context.getResources().getColor(R.color.azzurro_barra2));
					dismiss();
				}
			};
		
		
		// Views missing from the given layout come back null. The two buttons must exist, because
		// listeners are attached to them below.
		View lf = LayoutInflater.from(context).inflate(id, null);
		
		continua=(TextView) lf.findViewById(R.id.continuaButton);
		dismiss=(TextView) lf.findViewById(R.id.dismissButton);
		nome_gruppo=(EditText) lf.findViewById(R.id.nome_gruppo);
		testo=(TextView)lf.findViewById(R.id.TextView01);
		pb=(ProgressBar) lf.findViewById(R.id.progressBar_gruppo);
		// A fade-out animation loaded for callers to fetch through getAnimation.
		anim=AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		lista_chat=(ListView) lf.findViewById(R.id.lista_chat);
		
		// Only layouts with a chat list get the adapter and the item listener. Both must be set
		// before this call.
		if(lista_chat!=null){
			
			lista_chat.setAdapter(adapter);
			lista_chat.setOnItemClickListener(activateActionMode);
		}
		
		setContentView(lf);
		
		// Listeners are attached only here, so setting one after initialize has no effect until
		// initialize runs again.
		continua.setOnClickListener(continuaListener);
		dismiss.setOnClickListener(dismissListener);
		
		
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener e) {
	
		this.activateActionMode = e;
	}

	
	
	
}
