/*
 * Base for the billing response objects; it holds the helper's response code, which stays -1 until
 * a result arrives.
 */
package com.lanrorio.games.studio.app.billing;

public class BGSResponse{
	
	private int responseCode = -1;
	
	public int getResponseCode(){
		return responseCode;
	}
	
	protected void setResponseCode(int code){
		this.responseCode = code;
	}
}
