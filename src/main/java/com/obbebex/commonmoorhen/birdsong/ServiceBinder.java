package com.obbebex.commonmoorhen.birdsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, within this process.
 */
final class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
