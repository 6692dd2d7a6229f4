/*
 * Binder that the mock billing service hands out from onBind, holding that service as owner and,
 * once bound, as service.
 */
package com.belvaren.sdk.monetization.googleinapp.test;

import android.os.Binder;

/**
 * Binder returned by AndroidMarketServiceMock.
 */
public final class AndroidMarketServiceBinder extends Binder
{
	public AndroidMarketServiceMock service;
	final AndroidMarketServiceMock owner;

	public AndroidMarketServiceBinder(AndroidMarketServiceMock owner)
	{
		this.owner = owner;
	}
}
