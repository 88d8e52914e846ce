/*
 * Holds constant package-name strings; the manifest and licensing constants carry the same value,
 * which differs from packageName.
 */
package milator.storage;

public class AppTypeGen
{
	public static final String packageName = "com.milator.huntinglite";
	public static final String packgeNameInManifest = "com.milator.topo_android_market";
	
	public static final String packageNameForLicensing = "com.milator.topo_android_market";
}
