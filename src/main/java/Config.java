/**
 * Gives static access to settings kept in one PreferenceStore named "configuration", created
 * lazily by the synchronized ensureStore. Creation is attempted again on later calls if it failed.
 * Any exception, whether opening or accessing the store, makes getters return null or 0 and
 * setters return false, so callers never see errors.
 */
public final class Config {

	public static PreferenceStore store = null;

	public static final String getString(String key) {
		if(ensureStore()) {
			try { return store.getString(key); }
			catch(Exception e) {}
		}

		return null;
	}

	public static final int getInt(String key) {
		if(ensureStore()) {
			try { return store.getInt(key); }
			catch(Exception e) {}
		}

		return 0;
	}

	public static final boolean putString(String key, String string) {
		if(ensureStore()) {
			try {
				store.putString(key, string);
				return true;
			}
			catch(Exception e) {}
		}

		return false;
	}

	public static final boolean putInt(String key, int value) {
		if(ensureStore()) {
			try {
				store.putInt(key, value);
				return true;
			}
			catch(Exception e) {}
		}

		return false;
	}

	private static final synchronized boolean ensureStore() {
		if(store == null) {
			try { store = new PreferenceStore("configuration"); }
			catch(Exception e) { return false; }
		}

		return true;
	}
}
