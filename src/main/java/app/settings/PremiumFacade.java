/*
 * Static wrappers that forward each call to the object returned by e_2.O(); initPremium builds a
 * PremiumHelperConfiguration and passes it with the Application to e_2.F.b. Several methods are
 * plain aliases that call another wrapper rather than e_2 directly, so changing one wrapper also
 * changes its aliases.
 */
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;
import com.telriro.premiumhelper.e_2;

import logging.DiagnosticLog;

public class PremiumFacade
{
	public static boolean isPremium()
	{
		return e_2.O().a0();
	}

	public static void refreshPremium()
	{
		e_2.O().c0();
	}

	public static void initPremium(Application app)
	{
		PremiumHelperConfiguration configuration = new PremiumHelperConfiguration.a_2(app, false).b(false).a();
		e_2.F.b(app, configuration);
	}

	public static boolean isPremiumReady()
	{
		return e_2.O().k0();
	}

	public static boolean isUnlocked()
	{
		// The same check as isPremium.
		return isPremium();
	}

	public static boolean canUpgrade()
	{
		// The same check as isPremiumReady.
		return isPremiumReady();
	}

	public static void showHappyMoment(AppCompatActivity activity, int triggerPremiumId)
	{
		// The activity's simple class name goes to DiagnosticLog before the call is forwarded with
		// -1 and triggerPremiumId.
		DiagnosticLog.d("onHappyMoment: Activity=%s", activity.getClass().getSimpleName());
		e_2.O().q0(activity, -1, triggerPremiumId);
	}

	public static void showSupportDialog(Context context, String email)
	{
		e_2.O().Z().c(context, email);
	}

	public static void openUrl(Context context, String url)
	{
		showSupportDialog(context, url);
	}

	public static void showOffer(Activity context)
	{
		e_2.O().M().a(context);
	}

	public static void showEmailSupport(Activity activity)
	{
		showOffer(activity);
	}

	public static void showPromoDialog()
	{
		e_2.O().Z().l();
	}

	public static void showBanner(Context context)
	{

		e_2.O().W().a(context);
	}

	public static void startScreen(Activity activity, String triggerPremiumId)
	{
		e_2.O().A0(activity, triggerPremiumId);
	}

	public static void showPurchase(Activity activity, String triggerPremiumId)
	{
		// The same as startScreen.
		startScreen(activity, triggerPremiumId);
	}

	public static void showPremiumScreen(Activity activity)
	{
		e_2.O().D0(activity);
	}

	public static void startUpgrade(Activity activity)
	{
		// The same as showPremiumScreen.
		showPremiumScreen(activity);
	}

	public static void showPremiumFragment(FragmentManager fragment)
	{
		e_2.O().E0(fragment);
	}

	public static void showPremiumActivity(AppCompatActivity activity)
	{
		e_2.O().H0(activity);
	}

}
