import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Visual element that list file attributes and allow setting them.
 */
public final class FileAttrList extends CheckList implements ActionHandler {
	
	/**
	 * Identifies this list's own callbacks in handleCommand.
	 */
	private final int requestCode = 0x21;
	private String path;

	private boolean[] permissions;
	
	public FileAttrList(String path, MenuCanvas screen, String text, Image ok) {
		super(screen, text, 80, 60, 68, ok);
		
		setActionHandler(this, requestCode, null);
		
		this.path = path;
	}
	
	public final void setSkin(String skin) {
		super.setSkin(skin);
		
		setItems(LanguageManager.getInstance().getStringArray("gdbcfa", "items"), null);
	}
	
	/**
	 * Reads attributes of specified file and configure checklist elements with attributes. It
	 * must be called before element is displayed so that data can be loaded before be needed.
	 * 
	 * @return <code>true</code> if file is available and can read its attributes.
	 */
	public final boolean loadAttributes() {
		// Index 0 is readable, 1 writable and 2 hidden; this order must match the "items" label
		// array.
		permissions = new boolean[3];

		// Try to read file's attributes.
		FileConnection fc = null;
		try {
			fc = FileConnections.openConnection(path, true, false);
			
			permissions[0] = fc.canRead();
			permissions[1] = fc.canWrite();
			permissions[2] = fc.isHidden();
		} catch (SecurityException e) {
			// Show security related exception.
			MainScreen.showSecurityError(e);
			return false;
		} catch (Exception e) {
			addWidget(new ScrollableList(
					this.getCanvas(),
					AppUtils.exceptionName(e),
					LanguageManager.getInstance().getString("gdbcfa", "fc_read_message") + e.getMessage(),
					80, 
					60, 
					1, 
					4));
			return false;
		} finally {
			// Close FileConnection.
			AppUtils.closeQuietly(fc);
		}

		// If the connection couldn't be opened return false.
		if (fc == null)
			return false;

		// Get an copy of loaded permissions.
		boolean[] values = new boolean[3];
		// The checklist gets its own copy, so permissions keeps the values as loaded and
		// handleCommand can detect which entries the user toggled. A null fc with no exception
		// also ends here as a failure.
		System.arraycopy(permissions, 0, values, 0, 3);

		// Load loaded permission to arrays.
		setItems(LanguageManager.getInstance().getStringArray("gdbcfa", "items"), values);

		return true;
	}
	
	// command interface.
	public final void handleCommand(int id, int action, Object caller) {
		if (id == requestCode) {
			// Only action 4 applies changes; nothing is written unless at least one value differs
			// from the loaded state.
			if (action == 4) {
				// Read the new attribute values.
				boolean[] newPermissions = getChecked();
				
				// An element changed its value.
				if (permissions [0] != newPermissions [0] ||
					permissions [1] != newPermissions [1] ||
					permissions [2] != newPermissions [2]) {
					
					FileConnection fc = null;
					try {
						// Try to open connection with file.
						try {
							fc = FileConnections.openConnection(path, false, true);
						} catch (SecurityException e) {
							// Show security related exception.
							MainScreen.showSecurityError(e);
							return;
						} catch (Exception e) {
							addWidget(new ScrollableList(
									this.getCanvas(),
									AppUtils.exceptionName(e),
									LanguageManager.getInstance().getString("gdbcfa", "fc_write_message") + e.getMessage(),
									80, 
									60, 
									1, 
									4));
							return;
						}
						
						// Check each value and try to set it.
						if (permissions[0] != newPermissions[0]) {
							// Each attribute is set on its own, so a failure on one shows its
							// message and the others are still attempted.
							try {
								fc.setReadable(newPermissions[0]);
							} catch (Exception e) {
								addWidget(new ScrollableList(
										this.getCanvas(),
										AppUtils.exceptionName(e),
										LanguageManager.getInstance().getString("gdbcfa", "read_message") + e.getMessage(),
										80, 
										60, 
										1, 
										4));
							}
						}

						if (permissions[1] != newPermissions[1]) {
							try {
								fc.setWritable(newPermissions[1]);
							} catch (Exception e) {
								addWidget(new ScrollableList(
										this.getCanvas(),
										AppUtils.exceptionName(e),
										LanguageManager.getInstance().getString("gdbcfa", "write_message") + e.getMessage(),
										80, 
										60, 
										1, 
										4));
							}
						}

						if (permissions[2] != newPermissions[2]) {
							try {
								fc.setHidden(newPermissions[2]);
							} catch (Exception e) {
								addWidget(new ScrollableList(
										this.getCanvas(),
										AppUtils.exceptionName(e),
										LanguageManager.getInstance().getString("gdbcfa", "hidden_message") + e.getMessage(),
										80, 
										60, 
										1, 
										4));
							}
						}
					} finally {
						// Runs on every path, including the early returns after a failed open.
						AppUtils.closeQuietly(fc);
					}
					
					return;
				}
			}
		}
	}
}
