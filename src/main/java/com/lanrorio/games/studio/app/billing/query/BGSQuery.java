/*
 * Listener returned by AppBilling.doQueryAsync. When the helper finishes the inventory query, it
 * stores the inventory, the response code and a status that the caller polls.
 */
package com.lanrorio.games.studio.app.billing.query;

import android.util.Log;

import com.lanrorio.games.studio.app.billing.BGSResponse;
import com.lanrorio.games.studio.app.billing.util.IabHelper;
import com.lanrorio.games.studio.app.billing.util.IabResult;
import com.lanrorio.games.studio.app.billing.util.Inventory;
import com.lanrorio.games.studio.app.commons.LogTag;

public class BGSQuery extends BGSResponse implements IabHelper.QueryInventoryFinishedListener{
	
 private static final String logTag = LogTag.UNITY_LOG_TAG;
	
 private Inventory inventory = null;
 /**
  * 0 until the callback, then 1 on success, 2 on failure, or 3 when the result reports neither.
  */
 private byte status = 0;
 
 public Inventory getInventory(){
	 return this.inventory;
 }
  
 public byte getStatus(){
	 return this.status; 
 }
 
 @Override
 public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	 
	 setResponseCode(result.getResponse());
	 
     // Assigned before the status check, so getInventory returns whatever the helper passed, even
     // on failure.
     inventory = inv;
     
     if (result.isSuccess()) {     
               
         status = 1;
         
         Log.d(logTag, "Sucess on query. " + result.getMessage());
         
     }else if(result.isFailure()){
         
    	 status = 2;
    	 
    	 Log.e(logTag, "Failure on query. " + result.getMessage());
    	 
     }else{
    	 status = 3;
    	 Log.e(logTag, "Problem/Error on query. " + result.getMessage());
     }	

 }
 
 

}
