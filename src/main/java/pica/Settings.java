package pica;

/**
 * The portal settings the G4 screens read (Settings, NetworkSettings and Pica.settings in their
 * calls). Nothing in the tree sets them: they hold the members called only, to be filled by the
 * network thread (LoaderThread).
 */
public final class Settings {
	public static String pageUrl = "";

	public static String loginName = "";

	public static String userId = "";

	public static String userKey = "";
}
