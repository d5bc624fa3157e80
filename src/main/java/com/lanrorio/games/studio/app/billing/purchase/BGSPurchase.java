/*
 * Tracks one purchase launched by AppBilling.doPurchase. It keeps the requested product and
 * payload token, and the helper's purchase callback fills in the result, response code and status.
 * A successful result is still rejected unless the returned SKU equals the requested product and
 * the returned payload passes validatePayLoadToken.
 */
package com.lanrorio.games.studio.app.billing.purchase;

import com.lanrorio.games.studio.app.billing.BGSResponse;
import com.lanrorio.games.studio.app.billing.util.IabHelper;
import com.lanrorio.games.studio.app.billing.util.IabResult;
import com.lanrorio.games.studio.app.billing.util.Purchase;
import com.lanrorio.games.studio.app.commons.BGSLog;

public class BGSPurchase extends BGSResponse implements IabHelper.OnIabPurchaseFinishedListener{

	/**
	 * 0 pending, 1 accepted, 2 the helper reported failure, 3 product or payload mismatch.
	 */
	private byte status = 0;
	private Purchase purchase = null;
	
	private String productId = null;
	private String payLoadToken = null;
	
	public BGSPurchase(String productId,String payLoadToken){
		BGSLog.debug("NEW BGSPurchase for " + productId);
		this.productId = productId;
		if(this.productId == null || this.productId.trim().length() == 0){
			throw new IllegalArgumentException("Product ID is empty.");
		}
		this.payLoadToken = payLoadToken;
		status = 0;
		purchase = null;
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {		
		
		setResponseCode(result.getResponse());
		
		this.purchase = info;
		
		BGSLog.debug("FINALIZED BGSPurchase for " + this.productId);
		
    	// Returning here leaves info unchecked, so the SKU comparison only runs on a successful
    	// result.
    	if (result.isFailure()) {
            BGSLog.error("Failure in purchase item " + this.productId + ". " + result.getMessage());
            status = 2;            
            return;
        }
		
		//valida
        if(!this.productId.equals(info.getSku()) || !validatePayLoadToken(info.getDeveloperPayload())){
			  BGSLog.error("Invalid Product or Payload " + this.productId + ". " + result.getMessage());			  
			  status = 3;				  
		}else{
			 BGSLog.debug("Return ok for purchase of product " + this.productId + ". " + result.getMessage());
			 status = 1;
		}
		
	}
	
	/**
	 * A null or empty returned payload passes; otherwise it must equal the stored token. Example:
	 * with a stored "abc", a returned "abc" gives true, "xyz" gives false and status 3, and ""
	 * gives true.
	 */
	private boolean validatePayLoadToken(String payLoadToken){
		
		if(payLoadToken != null && payLoadToken.length() > 0){
			BGSLog.debug("validatePayLoadToken this.payLoadToken=" + this.payLoadToken + ", param payLoadToken=" + payLoadToken);
			return this.payLoadToken.equals(payLoadToken);
		}else{
			BGSLog.debug("validatePayLoadToken NOT NECESSARY, param payLoadToken null or empty, probably CODE PROMOTION REQUEST.");			
		}		
		
		return true;
	}

	public byte getStatus(){
		return this.status;
	}
	
	public Purchase getPurchase(){
		return this.purchase;
	}
	
	public String getProductId(){
		return this.productId;
	}
	
	public String getPayLoadToken(){
		return this.payLoadToken;
	}
	
}
