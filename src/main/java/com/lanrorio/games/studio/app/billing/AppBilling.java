/*
 * Wraps the in-app billing helper for the Unity side. Setup creates the helper and starts its
 * asynchronous setup, and each query, purchase or consume call at once returns a response object
 * that the helper fills in later as its listener. Callers poll getSetupStatus for 1 before issuing
 * requests, because the helper only exists after setup and the activity only receives this object
 * on success. Query and consume work is posted to the UI thread, while purchases launch directly
 * and finish through the activity's onActivityResult.
 */
package com.lanrorio.games.studio.app.billing;

import android.app.Activity;

import com.lanrorio.games.studio.BGSActivity;
import com.lanrorio.games.studio.app.billing.consume.BGSConsume;
import com.lanrorio.games.studio.app.billing.purchase.BGSPurchase;
import com.lanrorio.games.studio.app.billing.query.BGSQuery;
import com.lanrorio.games.studio.app.billing.util.IabHelper;
import com.lanrorio.games.studio.app.billing.util.IabResult;
import com.lanrorio.games.studio.app.billing.util.Purchase;
import com.lanrorio.games.studio.app.commons.BGSLog;
import com.lanrorio.games.studio.app.commons.LogTag;

import java.util.Arrays;
import java.util.List;

public class AppBilling implements IabHelper.OnIabSetupFinishedListener{
	
	/**
	 * Request code handed to launchPurchaseFlow; BGSActivity compares results against it to route
	 * them back to the helper.
	 */
	public static final int BGS_APP_BILLING_REQUEST_CODE = 3719;
	
	private IabHelper iab = null;
	private Activity activity = null;	
	/**
	 * 3 before setup is called, 0 while setup runs, 1 on success, 2 on failure.
	 */
	private byte setupStatus = 3;
	
	
	public void setup(Activity activity,String helperKey,boolean logEnabled) {
		
		this.setupStatus = 0;
		
		this.activity = activity;
		
		iab = new IabHelper(this.activity, helperKey);
	
		iab.startSetup(this);				
		
		iab.enableDebugLogging(logEnabled, LogTag.UNITY_LOG_TAG);
		
		BGSLog.setLogEnabled(logEnabled);
	
	}
	
	public byte getSetupStatus(){
		return this.setupStatus;
	}
	
	/**
	 * Releases the helper and unregisters from the activity, which assumes setup was given a
	 * BGSActivity; setupStatus keeps its last value.
	 */
	public void dispose(){
		if(iab != null){
			iab.dispose();
		}
		iab = null;
		if(activity != null){
			((BGSActivity)activity).disposeBilling();
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {

		if (result.isSuccess()) {
			
			BGSLog.debug("Service setup with sucess. " + result);
			
			success();
		}else{
			this.setupStatus = 2;			
			BGSLog.error("Problem on initialize service InAppBilling. " + result);
		}
				
	}
	
	private void success(){		
		setupStatus = 1;
		((BGSActivity)this.activity).setBilling(this);	
	}
	
    public BGSQuery doQueryAsync(final String[] ids) {
    	
    	BGSLog.debug("Before doQueryAsync.");
    	
    	if(ids != null && ids.length > 0){
	    	for(int index = 0;index < ids.length;index++){
	    		BGSLog.debug("SKU FOR QUERY:" + ids[index]);
	    	}    		
    	}
        
        final BGSQuery query = new BGSQuery();
        
        // The anonymous Runnable receives query and ids through setBGSQuery, which returns the
        // Runnable itself so it can be built and posted in one expression.
        this.activity.runOnUiThread(new Runnable() {        	
        	String[] ids;
        	BGSQuery query;
        	
        	public Runnable setBGSQuery(BGSQuery query,String[] ids){
        		this.query = query;
        		this.ids = ids;
        		return this;
        	}
        	
			@Override
			public void run() {
				List<String> listIds = null;
				// A null ids array is passed to the helper as a null list rather than an empty
				// one, which is how doQueryAsyncForAll queries without a SKU list.
				if(this.ids != null){
					listIds = Arrays.asList(this.ids);
				}				
				AppBilling.this.iab.queryInventoryAsync(true, listIds,this.query);
			}        	
        }.setBGSQuery(query, ids));
        
        return query;       
    }

    public BGSQuery doQueryAsyncForAll() {
    	BGSLog.debug("Before doQueryAsyncForAll.");
        return doQueryAsync(null);
    }
	
    public BGSPurchase doPurchase(String productId,final String payLoadToken) {
    
       	// The constructor throws IllegalArgumentException for a null or blank productId before any
       	// flow is launched.
       	final BGSPurchase purchase = new BGSPurchase(productId, payLoadToken);
    	
    	BGSLog.debug("Before lauch purchase flow.");    	
    	
    	//lauch purchase flow para o onActivityResult da Activity
    	iab.launchPurchaseFlow(this.activity,
    			productId,
    			BGS_APP_BILLING_REQUEST_CODE,
    			purchase, 
    			payLoadToken);
		
		return purchase;
		
    }
    
    public BGSConsume doConsume(final Purchase purchase){
    	
    	final BGSConsume consume = new BGSConsume();
    	
    	BGSLog.debug("Before consume async.");
    	
    	this.activity.runOnUiThread(new Runnable() {
			
			BGSConsume consume;
			Purchase purchase;
			
			public Runnable setBGSConsume(BGSConsume consume,Purchase purchase){
				this.consume = consume;
				this.purchase = purchase;
				return this;
			}			
			
			@Override
			public void run() {
				AppBilling.this.iab.consumeAsync(purchase, consume);				
			}
			
		}.setBGSConsume(consume, purchase));
    	
    	return consume;

    }
    
    public IabHelper getHelper(){
    	return this.iab;
    }
}
