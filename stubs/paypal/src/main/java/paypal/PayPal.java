// Stand-in for the PayPal payment service, a billing service that can't be had here. It never takes
// money: every payment answers unpaid, unless a test's own call to setPaidForTest says otherwise.
package paypal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.UUID;

public final class PayPal {
	/**
	 * Gets the receipt of a completed payment, or null when the payment was not made.
	 */
	public interface Callback {
		void onResult(String receipt);
	}

	private static boolean sPaid = false;

	private PayPal() {
	}

	/**
	 * For tests only: makes the following payments answer paid.
	 */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/**
	 * Answers on the main thread, as the payment screen would on its return.
	 */
	public static void pay(Context context, float amount, String currency, final Callback callback) {
		final String receipt = sPaid
				? String.format(Locale.US, "PAY-%s %.2f %s", UUID.randomUUID(), amount, currency)
				: null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(receipt);
			}
		});
	}
}
