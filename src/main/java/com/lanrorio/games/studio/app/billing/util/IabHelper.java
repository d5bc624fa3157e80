/*
 * Connects to the store's in-app billing service (API version 3) and wraps its calls for "inapp"
 * products. startSetup binds the service and reports whether such billing is supported, and every
 * other call reads the bound service, so they must come after a successful setup. Inventory
 * queries and consumes run on a new thread and post their listener call to the main looper. A
 * purchase starts the store's buy screen and ends only when the host activity passes its result to
 * handleActivityResult. Each purchase read from the store, owned or just bought, goes through
 * verifiedPurchase, which keeps it only if its RSA signature checks against the game's key.
 */
package com.lanrorio.games.studio.app.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final int API = 3;
	private static final String INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context context;
	private final String base64PublicKey;
	/**
	 * Worker threads in queryInventoryAsync and consumeAsync post their listener calls here so
	 * that the calls run on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared when it disconnects; each store call reads it.
	 */
	private IInAppBillingService service = null;
	private ServiceConnection connection = null;
	private String debugTag = null;
	/**
	 * With purchaseListener, the pending purchase: launchPurchaseFlow sets both once a buy intent
	 * is in hand, and handleActivityResult matches and clears them. A null listener means nothing
	 * is pending.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey){
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	/**
	 * With logging off the tag is null, and verifiedPurchase then logs nothing.
	 */
	public void enableDebugLogging(boolean enable, String tag){
		debugTag = enable ? tag : null;
	}

	/**
	 * The listener hears at once with code 3 when the bind is refused, or later from
	 * onServiceConnected with isBillingSupported's answer.
	 */
	public void startSetup(OnIabSetupFinishedListener listener){
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API, context.getPackageName(), INAPP);
				} catch (RemoteException e) {
					// A remote failure still reaches the listener, as code 6, so the caller hears
					// back.
					response = 6;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The package limits the bind to the store app, and Android 5.0 and later throw for an
		// implicit service intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)){
			listener.onIabSetupFinished(new IabResult(3, "No billing service."));
		}
	}

	public void dispose(){
		if(connection != null){
			context.unbindService(connection);
		}
	}

	/**
	 * The same Inventory goes to the listener even on failure, holding whatever was filled before
	 * it.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener){
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryInventory(inventory, querySkuDetails, moreSkus);
			mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	/**
	 * Example: owned coins with a good signature and gems with a bad one, plus moreSkus {"extra"},
	 * put only coins in purchases and ask details for coins and extra. A SKU the store does not
	 * list gets no details.
	 */
	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus){
		try {
			Bundle owned = service.getPurchases(API, context.getPackageName(), INAPP, null);
			if(owned.getInt(RESPONSE_CODE) != 0){
				return new IabResult(owned.getInt(RESPONSE_CODE), "Owned items failed.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> skus = new ArrayList<>();
			// Data and signatures pair by index; a purchase that fails verification is dropped
			// without failing the query.
			for(int index = 0; index < data.size(); index++){
				Purchase purchase = verifiedPurchase(data.get(index), signatures.get(index));
				if(purchase != null){
					// A second purchase of the same SKU replaces the first.
					inventory.purchases.put(purchase.getSku(), purchase);
					skus.add(purchase.getSku());
				}
			}
			if(moreSkus != null){
				skus.addAll(moreSkus);
			}
			// Skipping details still reports 0 with the owned purchases, and with no SKUs the
			// details call is not made.
			if(!querySkuDetails || skus.isEmpty()){
				return new IabResult(0, "Owned items refreshed.");
			}
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service.getSkuDetails(API, context.getPackageName(), INAPP, query);
			// If the details call fails, the owned purchases stay and the store's code is
			// returned.
			if(details.getInt(RESPONSE_CODE) == 0){
				for(String json : details.getStringArrayList("DETAILS_LIST")){
					SkuDetails product = new SkuDetails(json);
					inventory.skuDetails.put(product.getSku(), product);
				}
			}
			return new IabResult(details.getInt(RESPONSE_CODE), "Inventory refreshed.");
		} catch (RemoteException | JSONException e) {
			// Also reached when a details entry is not JSON; entries read before it stay in the
			// inventory.
			return new IabResult(6, e.toString());
		}
	}

	/**
	 * When no buy screen can start, the listener is called directly on the calling thread;
	 * otherwise it waits for handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData){
		try {
			Bundle buy = service.getBuyIntent(API, context.getPackageName(), sku, INAPP, extraData);
			if(buy.getInt(RESPONSE_CODE) != 0){
				listener.onIabPurchaseFinished(new IabResult(buy.getInt(RESPONSE_CODE), "No buy intent."), null);
				return;
			}
			// Stored only after a good buy intent, so a refused SKU leaves nothing pending.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Clears the pending purchase so that a later result with this request code is not
			// taken for it.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(6, e.toString()), null);
		}
	}

	/**
	 * Returns false for results it does not own, so the host can route them elsewhere. The pending
	 * purchase is cleared before the listener runs, so the listener fires at most once per launch.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		if(purchaseListener == null || requestCode != purchaseRequestCode){
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// No data gives 1. RESULT_OK with 0 becomes 0 if the purchase verifies and 6 if not, 0
		// without RESULT_OK becomes 1, and other codes pass through. Example: RESULT_CANCELED with
		// RESPONSE_CODE 1 gives 1 and no purchase.
		int response = data == null ? 1 : data.getIntExtra(RESPONSE_CODE, 1);
		Purchase purchase = null;
		if(resultCode == Activity.RESULT_OK && response == 0){
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase == null ? 6 : 0;
		}else if(response == 0){
			response = 1;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), purchase);
		return true;
	}

	/**
	 * The store's code, or 6 on a remote failure, is posted to the main thread along with the same
	 * purchase.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener){
		new Thread(() -> {
			int response;
			try {
				response = service.consumePurchase(API, context.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = 6;
			}
			IabResult result = new IabResult(response, "Consume finished.");
			mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	/** Null where signature is not the SHA1withRSA signature of signedData by the game's key. */
	private Purchase verifiedPurchase(String signedData, String signature){
		// The key is decoded on every call. A bad key, signature or data, and data that verifies
		// but is not JSON, all land in the catch and give null.
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, 0))));
			verifier.update(signedData.getBytes());
			if(verifier.verify(Base64.decode(signature, 0))){
				return new Purchase(signedData);
			}
		} catch (Exception e) {
			// a bad key, signature or data: not verified
		}
		if(debugTag != null){
			Log.d(debugTag, "Purchase not verified: " + signedData);
		}
		return null;
	}
}
