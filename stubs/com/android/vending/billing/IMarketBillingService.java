package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing (v1) service interface, which the market app serves
 * on a real device. No market binds on these machines: only a binder that implements this
 * interface in the same process (a test's own market) is taken; any other gives null.
 */
public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public static IMarketBillingService asInterface(IBinder binder) {
			return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
		}
	}
}
