package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.Tariff;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.util.UUID;

public class SmsPurchaseManager {

	PurchaseListener listener;
	private Context context;
	private DeviceInfo deviceInfo;

	public SmsPurchaseManager() throws PurchaseException {
	}

	public SmsPurchaseManager(Context context, PurchaseListener listener) {
		this.context = context;
		this.listener = listener;
		deviceInfo = new DeviceInfo(context);
	}

	public final String startPurchase(String provider, Integer price, String productName, String metaInfo)
			throws PurchaseException {
		String uuid = UUID.randomUUID().toString();
		Tariff tariff;
		if(!provider.equals("TEST")) {
			tariff = findTariff(price);
		} else {
			//for testing
			tariff = new Tariff();
			tariff.setAmount(price);
			tariff.setAmountInOriginalCurrency(100);
			tariff.setCurrency(provider);
			tariff.setOriginalCurrency(provider);
			tariff.setPrefix("test");
			tariff.setServiceNumber("TEST");
		}

		StringBuffer request = new StringBuffer();
		request.append(tariff.getPrefix());
		request.append(" ");
		request.append(uuid);
		request.append(" ");
		request.append(deviceInfo.getMcc());
		request.append(" ");
		request.append(deviceInfo.getMnc());
		request.append(" ");
		request.append(deviceInfo.getImei());
		if (metaInfo != null) {
			request.append(" ");
			request.append(metaInfo);
		}

		DonateDataService.purchaseListener = listener;

		Intent onClientMessage = new Intent("com.belvaren.sdk.monetization.SMS.SEND_COMMAND");
		onClientMessage.setClass(context, DonateDataService.class);
		onClientMessage.putExtra("phone", tariff.getServiceNumber());
		onClientMessage.putExtra("body", request.toString());
		onClientMessage.putExtra("uuid", uuid);
		if(metaInfo != null) {
			onClientMessage.putExtra("meta_info", metaInfo);
		}
		if (productName != null) {
			onClientMessage.putExtra("product_name", productName);
		}
		context.startService(onClientMessage);
		return uuid;
	}

	private Tariff findTariff(Integer price) throws PurchaseException {
		synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
			DatabaseSession db = new DatabaseSession(context);
			Tariff tariff;
			try {
				tariff = db.findTariff(price);
			} finally {
				db.close();
			}
			if (tariff == null) {
				throw new PurchaseException("Tariff isn't found for the price " + price);
			}
			return tariff;
		}
	}

    public final boolean clearListener(PurchaseListener listener) {
        if (this.listener == listener) {
            this.listener = null;
            return true;
        }
        return false;
    }

	/**
	 * Handles the server answer for an SMS purchase notification.
	 * 
	 * @param ctx
	 *            context of current application
	 * @param url
	 *            url that was called
	 * @param responseBody
	 *            answer returned by the server
	 * @param notificationId
	 *            id of the notification
	 * @throws Exception
	 */
	public void processHttpCall(Context ctx, String url, String responseBody, final int notificationId)
			throws Exception {
		Monetization.info("SmsPurchaseManager.processHttpCall called for url: " + url + ", content: " + responseBody
				+ " notificationId: " + notificationId);
		TransactionRecorder transactionRecorder = new TransactionRecorder(ctx, PaymentMethod.SMS);
		if ("{\"result\":\"confirmed\"}".equals(responseBody)) {
			transactionRecorder.setServerInformedById(notificationId, true);
			transactionRecorder.setApplicationInformedById(notificationId);
		} else if ("{\"result\":\"waiting\"}".equals(responseBody)) {
			transactionRecorder.setServerInformedById(notificationId, false);
		}
	}

}
