/*
 * Title-less dialog whose layout is inflated by the constructor. Its views and listeners are wired
 * in initialize. Because the constructor calls initialize before any listener can be set,
 * listeners given through setOkListener or setDismissListener take effect only if initialize is
 * called again afterwards.
 */
package com.galmelio.AppManagement;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelio.R;

public class BlueDialogV2 extends Dialog {
	
	private TextView continua;
	private TextView dismiss;
	private ProgressBar pb;
	private Animation anim;
	private TextView testo;
	private Context context;
	private View.OnClickListener continuaListener;
	private View.OnClickListener dismissListener;
	

	
	public BlueDialogV2(Context context,int id) {
		
		super(context);
		this.context=context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialize(id);
    }
    
	/**
	 * true stops the back key and outside touches from closing the dialog; false allows both.
	 */
	public void setDisableCancelable(boolean b){
		
		if (b){
			
			setCancelable(false);
			setCanceledOnTouchOutside(false);
			
		}else{
		
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			
		}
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
	
	
	public void setOkListener(View.OnClickListener continuaListener) {
	
		this.continuaListener = continuaListener;
	}
	
	public void setDismissListener(View.OnClickListener dismissListener) {
		
		this.dismissListener = dismissListener;
	}
	
	
	public ProgressBar getProgressBar(){
		
		return pb;
	}
	
	public Animation getAnimation(){
		
		return anim;
	}
	
	/**
	 * Inflates a fresh layout and replaces the content. The buttons get whatever listeners are
	 * stored at this moment, and the progress bar is looked up under the id progressBar.
	 */
	public void initialize(int id){
		
		
		View lf = LayoutInflater.from(context).inflate(id, null);
		
		continua=(TextView) lf.findViewById(R.id.continuaButton);
		dismiss=(TextView) lf.findViewById(R.id.dismissButton);
		testo=(TextView)lf.findViewById(R.id.TextView01);
		pb=(ProgressBar) lf.findViewById(R.id.progressBar);
		anim=AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		
		setContentView(lf);
		
		continua.setOnClickListener(continuaListener);
		dismiss.setOnClickListener(dismissListener);
		
	}
	
}
