package zallatia.pos;

public class Version {
	/**
	 * Configuration of display information 
	 */	
	public static String description = "Unipay III Java SDK ";
	/**
	 * Public, static and not final, so any code can change these at runtime.
	 */
	public static String version = " V1.0.8";
}
