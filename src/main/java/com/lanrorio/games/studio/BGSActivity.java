/*
 * Forwards activity results that carry the billing request code to the billing helper of the
 * AppBilling registered on this activity, and passes every other or unhandled result to the Unity
 * activity. AppBilling registers itself here only after its setup succeeds and clears the
 * reference on dispose.
 */
package com.lanrorio.games.studio;

import android.content.Intent;

import com.lanrorio.games.studio.app.billing.AppBilling;
import com.lanrorio.games.studio.app.commons.BGSLog;
import com.unity3d.player.UnityPlayerActivity;

public class BGSActivity extends UnityPlayerActivity {
	
	/**
	 * Null until billing setup succeeds and again after disposal; while it is null, purchase
	 * results fall through to the superclass.
	 */
	private AppBilling billing = null;

	public void setBilling(AppBilling billing){
		this.billing = billing;
	}
	
	public void disposeBilling(){
		this.billing = null;
	}
	
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {        
        // Pass on the activity result to the helper for handling
    	boolean handled = false;
    	if(requestCode == AppBilling.BGS_APP_BILLING_REQUEST_CODE){
    	    if(this.billing != null && this.billing.getHelper() != null) {
    	    	if(this.billing.getHelper().handleActivityResult(requestCode, resultCode, data)){
    	    		handled = true;
    	    	}
    	    }
    		
    	}
    	
    	if(!handled){
    		super.onActivityResult(requestCode, resultCode, data);
    	}else{
    		BGSLog.debug("ActivityResult Handler by IabHelper.");
    	}
    } 	
	
}
