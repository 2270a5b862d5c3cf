/*
 * Performs a one-shot bind: when the connection arrives, a subclass turns the binder into an
 * interface object, the binding is released at once, and the volatile flags let a caller on
 * another thread poll for the result.
 */
package com.valrezo.mediaWidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public abstract class BoundServiceConnection implements ServiceConnection
{
	public volatile boolean done = false;
	public volatile Object service = null;
	protected Context context;

	public BoundServiceConnection(Context context)
	{
		this.context = context;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder boundService)
	{
		try {
			if (boundService == null)
			{
				try
				{
					context.unbindService(this);
				} catch (Exception e)
				{
				}
				return;
			}

			try
			{

				service = toServiceInterface(boundService);

			} catch (Exception e)
			{
			}

			finally
			{
				
				try
				{
					context.unbindService(this);
				} catch (Exception e)
				{
				}
			}
		} finally {
			// Reached on every path, including a null binder or a failed conversion, so a waiter
			// polling this flag always stops; service stays null in those cases.
			done = true;
		}

	}

	/**
	 * Converts the bound binder into the service interface object.
	 */
	public abstract Object toServiceInterface(IBinder boundService) throws RemoteException;

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}

}
