/*
 * Pairs a billing response code with a message; only code 0 counts as success, every other code as
 * failure, and toString shows both.
 */
package com.lanrorio.games.studio.app.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message){
		this.response = response;
		this.message = message;
	}

	public int getResponse(){
		return response;
	}

	public String getMessage(){
		return message;
	}

	public boolean isSuccess(){
		return response == 0;
	}

	public boolean isFailure(){
		return response != 0;
	}

	@Override
	public String toString(){
		return message + " (response " + response + ")";
	}
}
