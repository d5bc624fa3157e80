/*
 * Listener object returned by AppBilling.doConsume; the helper calls onConsumeFinished once
 * consumption completes, recording the purchase, response code and outcome for callers to poll.
 */
package com.lanrorio.games.studio.app.billing.consume;

import com.lanrorio.games.studio.app.billing.BGSResponse;
import com.lanrorio.games.studio.app.billing.util.IabHelper;
import com.lanrorio.games.studio.app.billing.util.IabResult;
import com.lanrorio.games.studio.app.billing.util.Purchase;
import com.lanrorio.games.studio.app.commons.BGSLog;

public class BGSConsume extends BGSResponse implements IabHelper.OnConsumeFinishedListener{
	
	/**
	 * 0 until the callback runs, then 1 on success or 2 on failure.
	 */
	private byte status = 0;
	private Purchase purchaseAfterConsume = null;
	
	
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		
		// Stored before the result is checked, so the purchase is available on failure too.
		purchaseAfterConsume = purchase;	
		
		setResponseCode(result.getResponse());
		
		if (result.isSuccess()) {
        	
            status = 1;
            
            BGSLog.debug("Consume OK for product " + purchase.getSku() + ". " + result.getMessage());
            
        }else{        
            BGSLog.error("Failure consume for item " + purchase.getSku() + ". " + result.getMessage());
            status = 2;
        }
		
	}
	
	public byte getStatus(){
		return status;
	}	
	
	public Purchase getPurchaseAfterConsume(){
		return this.purchaseAfterConsume;
	}

}
