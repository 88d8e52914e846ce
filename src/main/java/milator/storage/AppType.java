package milator.storage;

/**
 * Build-flavour answers of this app: its package names (from AppTypeGen), name, and which
 * purchase and rating paths it offers. It holds no keys and decides no licence: purchases go
 * through in-app billing and the store judges them.
 */
public class AppType
{
	private static final String APP_NAME_BASE = "Topo Maps";

	public static String getPackageName()
	{
		return AppTypeGen.packageName;
	}

	public static String getClientPackageName()
	{
		return AppTypeGen.packgeNameInManifest;
	}

	public static String getLitePackageName()
	{
		return AppTypeGen.packageName;
	}

	public static String getLitePackageNameForTesting()
	{
		return getLitePackageName();
	}

	public static boolean isPackageLite(String packageName)
	{
		return getLitePackageName().equals(packageName);
	}

	/** Server-side ids are the device id as is. */
	public static String getDeviceIdSuffix()
	{
		return "";
	}

	/** -1: no start country, the default one is used. */
	public static int getStartCountryWhenAppIsLaunched()
	{
		return -1;
	}

	public static String getStoreName()
	{
		return "";
	}

	public static boolean isPlaybook()
	{
		return false;
	}

	/** Purchases are made in the app; the store answers from the orders. */
	public static boolean getInAppBillingNeeded()
	{
		return true;
	}

	/** With in-app billing no activation key is asked for before a download. */
	public static boolean getCheckForKeys()
	{
		return false;
	}

	public static boolean getShowPurchaseCharts()
	{
		return true;
	}

	public static String getAppName()
	{
		return APP_NAME_BASE;
	}

	public static String getAppNameBase()
	{
		return APP_NAME_BASE;
	}

	public static boolean canPromptForRatingsForThisApp()
	{
		return true;
	}

	public static String getUrlToLaunchForReview()
	{
		return "market://details?id=" + getClientPackageName();
	}
}
