/*
 * Public entry point. Static methods start the tracking service for install reports and custom
 * events, and a lazily created shared instance runs the two bonus queries. Each query stores the
 * caller's callback in a field and asks the helper to start the service with a Handler. That
 * Handler holds the instance weakly, passes the service's string reply to the stored callback and
 * then clears the callback. The API key saved by sendTracking has to exist first; otherwise the
 * callback's onError fires at once and no request starts.
 */
package com.talmedex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class TalmeDex {
	private BonusEnginePromoCallback mPromoCallback;
	private BonusEngineInvitedInstallsCallback pInvitedCallback;

	public static void sendTracking(Context context, String apiKey) {
		L.d(Constants.TAG, "start tracking");
		TalmeDexHelper.tryToSend(context, apiKey);
	}

	public static void sendCustomEvent(Context context, String eventName) {
		L.d(Constants.TAG, "start sending custom event");
		TalmeDexHelper.tryToSendEvent(context, eventName);
	}

	private static TalmeDex mSelf;

	/**
	 * Created on the first call and reused afterwards. Each instance keeps one pending callback
	 * per query type, so a second query issued before the reply arrives replaces the first
	 * callback.
	 */
	public static TalmeDex getInstance() {
		if (mSelf == null) mSelf = new TalmeDex();
		return mSelf;
	}
	
	public interface BonusEnginePromoCallback {

		public abstract void onPromoUrlGet(String promoUrl);

		public abstract void onError(String errorMsg);

	}

	public interface BonusEngineInvitedInstallsCallback {

		public abstract void onInvitedInstalllGet(int invitedN);

		public abstract void onError(String errorMsg);

	}

	/**
	 * The handler is created on the calling thread and binds to that thread's Looper, so the
	 * callback runs on that same thread, normally the main thread.
	 */
	public void bonusEngineGetPromoUrl(Context pContext, BonusEnginePromoCallback pPromoCallback) {
		mPromoCallback = pPromoCallback;
		if (TextUtils.isEmpty(TalmeDexHelper.getApiKey(pContext))) {
			mPromoCallback.onError("You have to call method sendTracking(Context context, String apiKey) before calling this method)");
		} else {
			TalmeDexHelper.tryToSendBonusGetPromo(pContext, new PromoCallbackHandler(this));
		}
	}

	public void bonusEngineGetInvitedInstalls(Context pContext, int n, BonusEngineInvitedInstallsCallback pCallback) {
		pInvitedCallback = pCallback;
		if (TextUtils.isEmpty(TalmeDexHelper.getApiKey(pContext))) {
			pInvitedCallback.onError("You have to call method sendTracking(Context context, String apiKey) before calling this method)");
		} else {
			TalmeDexHelper.tryToSendBonusGetInvited(pContext, n, new InvitedCallbackHandler(this));
		}
	}

	private static class PromoCallbackHandler extends Handler {
		private final WeakReference<TalmeDex> mWeakTalmeDex;

		/**
		 * A weak reference means the posted handler does not keep the TalmeDex instance reachable
		 * while the service runs.
		 */
		public PromoCallbackHandler(TalmeDex pTalmeDex) {
			mWeakTalmeDex = new WeakReference<TalmeDex>(pTalmeDex);
		}

		@Override
		public void handleMessage(Message msg) {
			TalmeDex mTalmeDex = mWeakTalmeDex.get();
			String result = (String) msg.obj;
			// The callback is cleared after one delivery, so a reply that arrives with no new
			// request is ignored.
			if (mTalmeDex.mPromoCallback != null) {
				mTalmeDex.mPromoCallback.onPromoUrlGet(result);
				mTalmeDex.mPromoCallback = null;
			}
		}
	}

	private static class InvitedCallbackHandler extends Handler {
		private final WeakReference<TalmeDex> mWeakTalmeDex;

		public InvitedCallbackHandler(TalmeDex pTalmeDex) {
			mWeakTalmeDex = new WeakReference<TalmeDex>(pTalmeDex);
		}

		@Override
		public void handleMessage(Message msg) {
			TalmeDex mTalmeDex = mWeakTalmeDex.get();
			String result = (String) msg.obj;

			if (mTalmeDex.pInvitedCallback != null) {
				// The reply body is parsed as a decimal integer; for example, the body "3" gives
				// 3.
				int count = Integer.valueOf(result);
				mTalmeDex.pInvitedCallback.onInvitedInstalllGet(count);
				mTalmeDex.pInvitedCallback = null;
			}
		}
	}
}
