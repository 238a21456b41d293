/**
 * Registry of application's front-end services. No instance needed (static methods).
 * <p/>Holds the {@link #setDisplay(MenuCanvas) display} and lazily creates the
 * {@link #getFileService() file service}, the {@link #getCacheService() cache service}
 * and the {@link #getDataService() data service} for it.
 * <p/>Singleton pattern allows to create dependencies among classes in a single approach:
 * multiple other components will simply need to obtain an instance of the requested component.
 */
public final class ServiceLocator {
	/**
	 * Current visible screen.
	 */
	private static MenuCanvas display = null;
	/**
	 * File service, created on first request.
	 */
	private static FileBrowser fileService = null;
	/**
	 * Cache service, created on first request.
	 */
	private static DeviceScanScreen cacheService = null;
	/**
	 * Data service, created on first request.
	 */
	private static FileManagerScreen dataService = null;
	
	/**
	 * Sets which {@link MenuCanvas} should be currently set as default choosen by ServiceLocator.
	 * All screen created by ServicesLocator will use given {@link MenuCanvas} as parent screen. 
	 * @param display MenuCanvas screen.
	 */
	public final static synchronized void setDisplay (final MenuCanvas display) {
		// Services already created keep the display they were built with. A new display affects
		// only services created later.
		ServiceLocator.display = display;
	}
	/**
	 * Gets {@link MenuCanvas} that have been set by {@link #setDisplay(MenuCanvas)}. 
	 * @return Instance of a currently set {@link MenuCanvas MenuCanvas} or null if none has been set.
	 */
	public final static synchronized MenuCanvas getDisplay () {
		return display;
	}
	/**
	 * Gets or creates the file service.
	 * You must first set default {@link MenuCanvas MenuCanvas} by {@link #setDisplay(MenuCanvas)}, otherwise this method returns null.
	 * @return initialized instance of a service or null if no default {@link MenuCanvas MenuCanvas} has been set.
	 */	
	public final static synchronized FileBrowser getFileService () {
		// Without a display nothing is created, so a call after setDisplay still builds the
		// service.
		if (display == null) return null;
		// The service is created once and then reused. The lock prevents two threads from creating
		// two instances.
		if (fileService == null) fileService = new FileBrowser (display);
		return fileService;
	}
	/**
	 * Gets or creates the cache service.
	 * You must first set default {@link MenuCanvas MenuCanvas} by {@link #setDisplay(MenuCanvas)}, otherwise this method returns null.
	 * @return initialized instance of a service or null if no default {@link MenuCanvas MenuCanvas} has been set.
	 */
	public final static synchronized DeviceScanScreen getCacheService () {
		if (display == null) return null;
		// Built lazily once, like the file service.
		if (cacheService == null) cacheService = new DeviceScanScreen (display);
		return cacheService;
	}
	/**
	 * Gets or creates the data service.
	 * You must first set default {@link MenuCanvas MenuCanvas} by {@link #setDisplay(MenuCanvas)}, otherwise this method returns null.
	 * @return initialized instance of a service or null if no default {@link MenuCanvas MenuCanvas} has been set.
	 */
	public final static synchronized FileManagerScreen getDataService () {
		if (display == null) return null;
		// Built lazily once, like the file service.
		if (dataService == null) dataService = new FileManagerScreen (display);
		return dataService;
	}
}
