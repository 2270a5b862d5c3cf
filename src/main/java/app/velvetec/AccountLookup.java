/*
 * Reads account names from the Android AccountManager and returns them lowercased as arrays. One
 * method takes every account type and keeps only the names that StringUtils.isValidAccountName
 * accepts; the other takes only Google-type accounts and keeps all of them. Both return an empty
 * array, never null, when no account is found.
 */
package app.velvetec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AccountLookup {
	
	@SuppressLint("NewApi")
	public static String[] getDeviceAccountNames(Context ctx)
	{
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccounts();
		String[] names = new String[0];
		if (accounts.length > 0)
		{
			List<String> actualNames = new ArrayList<>();
			for (int i = 0; i < accounts.length; ++i)
			{
				String n = accounts[i].name.toLowerCase();
                if (StringUtils.isValidAccountName(n))
				    actualNames.add(n);
			}
			// Sized after filtering, so rejected names leave no null slots at the end.
			names = new String[actualNames.size()];
			int i = 0;
			for (String n : actualNames)
			{
				names[i] = n;
				++i;
			}
		}
		return names;
	} // getDeviceAccountNames ()
	
	@SuppressLint("NewApi") public static String[] getGoogleAccountNames(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType("com.google");
		String[] names = new String[0];
		if (accounts.length > 0) {
			names = new String[accounts.length];
			for (int i = 0; i < accounts.length; ++i) {
				String n = accounts[i].name.toLowerCase();
				names[i] = n;
			}
		}
		return names;
	}
}
