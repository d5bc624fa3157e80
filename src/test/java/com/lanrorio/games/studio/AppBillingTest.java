/*
 * Robolectric tests of the game's billing layer against an in-process store service that is
 * registered for the store's bind intent. Before each outer test a game activity starts over that
 * service and billing is set up with a fresh RSA key pair. Asynchronous answers are awaited by
 * idling the main looper, and the buy screen is answered by handing the activity a result.
 * Purchases are signed here with the private key, over their data or over altered data, so that
 * acceptance of only correct signatures can be checked. The nested class runs the example end to
 * end and prints what it sees.
 */
package com.lanrorio.games.studio;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.lanrorio.games.studio.app.billing.AppBilling;
import com.lanrorio.games.studio.app.billing.BGSResponse;
import com.lanrorio.games.studio.app.billing.purchase.BGSPurchase;
import com.lanrorio.games.studio.app.billing.query.BGSQuery;
import com.lanrorio.games.studio.app.billing.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.security.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppBillingTest {

	static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	static BGSActivity startGame(StandInBillingService store){
		// Binds with the BIND intent then connect to the given service in process; this is
		// registered before the activity is built.
		shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("com.android.vending", "Billing"), store);
		return Robolectric.buildActivity(BGSActivity.class).setup().get();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, about five seconds, idling the main looper so that posted
		// listener calls run. On timeout it returns quietly and leaves the assertions to fail.
		for(int tries = 0; !done.getAsBoolean() && tries < 500; tries++){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static void answerBuyScreen(BGSActivity activity, int resultCode, Intent data){
		// Takes the next started-for-result intent off the activity's queue and delivers the
		// result for it, as the buy screen would.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/** The unpaid store's buy screen ends cancelled. */
	static void cancelBuyScreen(BGSActivity activity){
		answerBuyScreen(activity, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
	}

	/** The README's example: the game's part. */
	@RunWith(RobolectricTestRunner.class)
	public static class UnityHostExample {

		@Test
		public void playTheGame() throws Exception {
			// gems_unlisted below is not listed, so it gets no details and prints nothing.
			BGSActivity activity = startGame(new StandInBillingService(getApplication())
					.list("coins_100", "100 Coins", "$0.99").list("no_ads", "No Ads", "$2.99"));

			AppBilling billing = new AppBilling();
			billing.setup(activity, "GAME_PUBLIC_KEY", true);
			await(() -> billing.getSetupStatus() != 0);
			System.out.println("setup status: " + billing.getSetupStatus());

			String[] ids = {"coins_100", "no_ads", "gems_unlisted"};
			BGSQuery query = billing.doQueryAsync(ids);
			await(() -> query.getStatus() != 0);
			System.out.println("query status: " + query.getStatus());
			for(String id : ids){
				SkuDetails details = query.getInventory().getSkuDetails(id);
				if(details != null){
					System.out.println("  " + details.getTitle() + ": " + details.getPrice());
				}
			}

			BGSPurchase purchase = billing.doPurchase("coins_100", "player-42");
			// The buy screen ends cancelled, which the outer tests expect to give response code 1.
			cancelBuyScreen(activity);
			System.out.println("purchase status: " + purchase.getStatus() + ", response code: " + purchase.getResponseCode());

			billing.dispose();
			System.out.println("disposed");
		}
	}

	/**
	 * JUnit makes a new instance for each test, so these start fresh; setup sets keys before any
	 * signing.
	 */
	private KeyPair keys;
	private final PaidStore store = new PaidStore();
	private final AppBilling billing = new AppBilling();
	private BGSActivity activity;

	/** The stand-in store, set to paid by the tests alone. */
	class PaidStore extends StandInBillingService {
		PaidStore(){
			super(getApplication());
		}

		/**
		 * Keyed by the SKU, which signed also uses as the purchase token, so consuming that token
		 * removes the entry.
		 */
		void own(String sku, boolean rightSignature) throws Exception {
			owned.put(sku, signed(sku, "", rightSignature));
		}
	}

	String[] signed(String sku, String payload, boolean right) throws Exception {
		// With right false the signature covers the data plus a space, so it is a real signature
		// over other bytes and must fail verification.
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update((right ? data : data + " ").getBytes());
		return new String[]{data, Base64.encodeToString(signer.sign(), 0)};
	}

	@Before
	public void setup() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		activity = startGame(store.list("coins", "Coins", "$1").list("gems", "Gems", "$2"));
		// Status reads 3 before setup and 0 right after the call, and it is then awaited until it
		// changes.
		assertEquals(3, billing.getSetupStatus());
		billing.setup(activity, Base64.encodeToString(keys.getPublic().getEncoded(), 0), false);
		assertEquals(0, billing.getSetupStatus());
		await(() -> billing.getSetupStatus() != 0);
	}

	private static <T extends BGSResponse> T done(T response) throws Exception {
		// Waits while the response code reads -1, and returns the response either way.
		await(() -> response.getResponseCode() != -1);
		return response;
	}

	@Test
	public void setupSucceedsWithTheStoreAndFailsWithoutIt(){
		// The setup in @Before gives 1; once binds with this action are refused, a second setup
		// reads 2 at once.
		assertEquals(1, billing.getSetupStatus());
		shadowOf(getApplication()).declareActionUnbindable(BIND.getAction());
		billing.setup(activity, "key", false);
		assertEquals(2, billing.getSetupStatus());
	}

	@Test
	public void disposeUnbinds(){
		billing.dispose();
		assertEquals(1, shadowOf(getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void queryGivesListedProductsAndOwnedPurchasesThatVerify() throws Exception {
		// coins is signed correctly and gems is not, so only coins should come back owned;
		// unlisted is asked for, but the store has no details for it.
		store.own("coins", true);
		store.own("gems", false);
		BGSQuery query = done(billing.doQueryAsync(new String[]{"unlisted"}));
		Inventory inventory = query.getInventory();
		assertEquals(1, query.getStatus());
		assertEquals("Coins", inventory.getSkuDetails("coins").getTitle());
		assertNull(inventory.getSkuDetails("unlisted"));
		assertNotNull(inventory.getPurchase("coins"));
		assertNull(inventory.getPurchase("gems"));
	}

	private byte pay(String payload, boolean right) throws Exception {
		// Starts a purchase with payload p, then answers the buy screen as paid, with data signed
		// under the given payload.
		BGSPurchase purchase = billing.doPurchase("coins", "p");
		String[] paid = signed("coins", payload, right);
		answerBuyScreen(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]));
		return purchase.getStatus();
	}

	@Test
	public void purchaseEndsCancelledUnlessPaidAndItsRules() throws Exception {
		BGSPurchase cancelled = billing.doPurchase("coins", "p");
		cancelBuyScreen(activity);
		assertEquals(2, cancelled.getStatus());
		assertEquals(1, cancelled.getResponseCode());
		// Expected statuses: matching payload with a good signature gives 1, another payload 3,
		// and a bad signature 2, as a cancel does. An unlisted SKU gets the store's code 4 at
		// once.
		assertEquals(1, pay("p", true));
		assertEquals(3, pay("other", true));
		assertEquals(2, pay("p", false));
		assertEquals(4, billing.doPurchase("unlisted", "p").getResponseCode());
	}

	@Test
	public void consumeRemovesTheOwnedPurchaseOnce() throws Exception {
		store.own("coins", true);
		// The owned purchase is read through a query first, then consumed.
		Purchase owned = done(billing.doQueryAsyncForAll()).getInventory().getPurchase("coins");
		assertEquals(1, done(billing.doConsume(owned)).getStatus());
		assertNull(done(billing.doQueryAsyncForAll()).getInventory().getPurchase("coins"));
		// The second consume finds nothing under that token, and the store answers 8.
		assertEquals(8, done(billing.doConsume(owned)).getResponseCode());
	}
}
