import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Wrapper for {@link ObexSession}. Establishes connection and calls it's methods with correct arguments. Wraps all exceptions with a readable reason.
 * This class is not recommended for controlling multiple devices simultaneously. Create several new instances instead.
 */
public final class ObexClient {
	/**
	 * UUID of "Folder Browsing" service (i.e. FTP lookalike one).
	 */
	private final static byte[] folderTargetId = AppUtils.hexToBytes ("F9EC7BC4953C11D2984E525400DC9E09");
	/**
	 * "folder-listing" character string with an ending 0 (conformable to OBEX speification).
	 */
	private final static byte[] folderListingType = "x-obex/folder-listing\0".getBytes();
	
	/**
	 * Socket connection established with currently connected device. Null only if not connected.
	 */
	private StreamConnection socket;
	/**
	 * OBEX client core. Null only if not connected.
	 */
	private ObexSession client;
	/**
	 * Helper object for holding results of {@link ObexSession#getFileTo(OutputStream, String, int, byte[]) getFileTo()}.
	 */
	private ByteBuffer listingBuffer = new ByteBuffer(4096);
	
	/**
	 * @return OBEX 1.0 client.
	 */
	public final synchronized ObexSession getClient() {
		// Synchronized like the setters, so other threads see the current session.
		return this.client;
	}
	/**
	 * @return true if device is currently connected with client; false otherwise.
	 */
	public final synchronized boolean isConnected() {
		// Being connected needs a socket, a session object and an open OBEX session together.
		return (this.socket != null && this.client != null && client.isSessionOpen());
	}

	/**
	 * Connect with remote OBEX device.
	 * @param connectionUrl URL (mainly Bluetooth one) to a device which is meant to be connected.
	 * @throws Exception if already connected or any error occurred during connection (Bluetooth connection, socket connection, OBEX session).
	 */
	public final void connect (final String connectionUrl) throws Exception {
		if (isConnected()) throw new Exception ("Connection already established.");
		StreamConnection link = null;
		ObexSession obex = null;
		
		// The third argument asks Connector to report timeouts as exceptions.
		try { link = (StreamConnection)Connector.open(connectionUrl, Connector.READ_WRITE, true); }
		catch (final Exception e) { 
			AppUtils.closeQuietly(link);
			throw new Exception ("Can't establish socket connection.\n\nReason:\n" + e.getMessage());
		}
		
		// The session connects to the Folder Browsing target, and all later calls go through it.
		try { obex = new ObexSession (link);  obex.connect (ObexClient.folderTargetId); }
		catch (final Exception e) { 
			// On failure both the session and the socket are closed, and the original message is
			// kept in the new exception.
			AppUtils.closeQuietly(obex);
			AppUtils.closeQuietly(link);
			throw new Exception ("Can't establish OBEX connection.\n\nReason:\n" + e.getMessage());
		}
		// The fields are set only after both steps succeed, so a failed connect leaves the client
		// disconnected.
		setSocket (link);
		setClient (obex);
	}
	/**
	 * Closes {@link #socket} and {@link #client} initialized by {@link #connect(String)}.
	 * @throws Exception if any error occurred during connection close.
	 */
	public final void disconnect() throws Exception {
		if (!isConnected()) throw new Exception ("Connection already closed.");
		try { 
			// The OBEX disconnect is sent before the session is closed, and the socket is closed
			// last.
			this.client.disconnect();
			this.client.close();
		}
		catch (final Exception e) { 
			// If closing the session fails, the socket is closed and cleared too, and the finally
			// block clears the client, so the client ends up disconnected either way.
			AppUtils.closeQuietly(this.client);
			AppUtils.closeQuietly(socket);
			setSocket (null);
			throw new Exception ("Can't close OBEX connection.\n\nReason:\n" + e.getMessage());
		} finally {
			setClient (null);
		}
		
		// This is reached only when the session closed cleanly.
		try { this.socket.close(); }
		catch (final Exception e) { 
			AppUtils.closeQuietly(this.socket);
			throw new Exception ("Can't close socket connection.\n\nReason:\n" + e.getMessage());
		} finally {
			setSocket (null);
		}
	}
	/**
	 * Allows to open any file on the remote device for reading.
	 * @param filePath full path to a file which content is meant to be read.
	 * @param fileSize expected size of a file (in bytes). -1 if unknown.
	 * @return {@link ObexInputStream} which is wrapper for {@link #client}'s binary output stream.
	 * @throws Exception if getting the file failed, produced no data or any other I/O error occurred.
	 * @see ObexSession#getFile(String, int, byte[])
	 */
	public final InputStream openFileStream (final String filePath, final int fileSize) throws Exception {
		try {
			// The first body chunk becomes the stream's initial buffer. A null result means there
			// was no body.
			final byte[] bodyBuffer = client.getFile(filePath, fileSize, null);
			if (bodyBuffer == null) throw new Exception ("No data available on the OBEX_InputStream.");
			return new ObexInputStream (getClient(), bodyBuffer);
		}
		catch (final Exception e) {
			// Every failure is wrapped with the path, and the original message is appended.
			throw new Exception (AppUtils.format1 ("Can't open an OBEX_InputStream for file \"%1\".\n\nReason:\n", filePath) + e.getMessage());
		}
	}
	/**
	 * Downloads file from device and saves it to provided {@link OutputStream}.
	 * @param destStream output stream on which file's bytes will be saved.
	 * @param filePath full file path on remote OBEX device.
	 * @param fileSize estimated file size - may not be exact. -1 if unknown.
	 * @return true if file has been downloaded successfully. 
	 * @throws Exception if download fails.
	 * @see ObexSession#getFileTo(OutputStream, String, int, byte[])
	 */
	public final boolean download (final OutputStream destStream, final String filePath, final int fileSize) throws Exception {
		// Errors are wrapped with the file path. A false result is returned as it is, without an
		// exception.
		try { return client.getFileTo (destStream, filePath, fileSize, null); }
		catch (final Exception e) {
			throw new Exception (AppUtils.format1 ("Can't download \"%1\" file.\n\nReason:\n", filePath) + e.getMessage());
		}
	}
	/**
	 * Uploads given file to remote device. Target location is relative to current directory of remote file system.
	 * @param inStream input stream from which file's bytes will be read.
	 * @param filePath full file path on remote OBEX device.
	 * @param fileSize file size (in bytes). -1 if unknown.
	 * @return true if file has been uploaded successfully. 
	 * @throws Exception if upload fails.
	 * @see ObexSession#putFile(InputStream, String, int, OutputStream, byte[], byte[])
	 */
	public final boolean upload (final InputStream inStream, final String filePath, final int fileSize) throws Exception {
		try { return client.putFile (inStream, filePath, fileSize, null, null, null); }
		catch (final Exception e) {
			throw new Exception (AppUtils.format1 ("Can't upload \"%1\" file.\n\nReason:\n", filePath) + e.getMessage());
		}
	}
	/**
	 * Deletes given object from the current working directory of remote device by putting it without a body.
	 * @param objName name of an object which should be deleted.
	 * @return true if object has been deleted successfully, false otherwise.
	 * @throws Exception if any error occurred.
	 * @see ObexSession#putFile(InputStream, String, int, OutputStream, byte[], byte[])
	 */
	public final boolean deleteObject (final String objName) throws Exception {
		// A PUT with no body and an unknown length asks the remote side to delete the object.
		try { return client.putFile (null, objName, -1, null, null, null); }
		catch (final Exception e) {
			throw new Exception (AppUtils.format1 ("Can't delete \"%1\" object.\n\nReason:\n", objName) + e.getMessage());
		}
	}
	/**
	 * @return representation of objects that exist in current directory of remote device.
	 * @throws Exception if any I/O error occurred.
	 * @see #getFolderListing(String)
	 */
	public final FolderListing getCurrentFolderListing() throws Exception {
		return getFolderListing (null);
	}
	/**
	 * XML folder listing from some remote {@link ObexSession} folder.
	 * @param absoluteFolderPath absolute path to a folder, which content should be read.
	 * @return representation of objects that exist in given folder.
	 * @throws Exception if any I/O error occurred.
	 * @see ObexSession#getFileTo(OutputStream, String, int, byte[])
	 */
	public final FolderListing getFolderListing (final String absoluteFolderPath) throws Exception {		
		try {
			FolderListing result = null;
			// The buffer is reused across calls, so it is reset first to keep an old listing out
			// of the new one.
			this.listingBuffer.reset();
			// A null path lists the current folder, and the type header asks for a folder listing.
			// If this returns false, the result stays null.
			if (client.getFileTo (this.listingBuffer, absoluteFolderPath, -1, ObexClient.folderListingType)) {
				// The doctype is adjusted in the buffer before parsing.
				FolderListing.fixDoctype (this.listingBuffer);
				result = FolderListing.parseListing (this.listingBuffer.getBuffer());
			}
			return result;
		} catch (final Exception e) {
			throw new Exception ("Can't get folder-listing of remote device.\n\nReason:\n" + e.getMessage());
		}
	}
	/**
	 * Sets remote {@link ObexSession} current path to the root location. Location could be different on each device.
	 * @see ObexSession#setPath(String, boolean, boolean)
	 * @throws Exception if any I/O error occurred.
	 */
	public final void goToRootFolder() throws Exception {
		// An empty name with no flags moves the remote side to its root folder.
		try { client.setPath ("", false, false); }
		catch (final Exception e) {
			throw new Exception ("Can't go to root folder.\n\nReason:\n" + e.getMessage());
		}
	}
	/**
	 * Sets remote {@link ObexSession} current path to the parent (upper) folder, relative to current one.
	 * @see ObexSession#setPath(String, boolean, boolean)
	 * @throws Exception if any I/O error occurred.
	 */
	public final void goToParentFolder() throws Exception {
		// The parent flag with no name moves one level up.
		try { client.setPath (null, true, false); }
		catch (final Exception e) {
			throw new Exception ("Can't go to parent folder.\n\nReason:\n" + e.getMessage());
		}
	}
	/**
	 * Sets remote {@link ObexSession} current path to a child folder, relative to current one.
	 * @param childFolder relative path to a folder.
	 * @see ObexSession#setPath(String, boolean, boolean)
	 * @throws Exception if any I/O error occurred.
	 */
	public final void enterFolder (final String childFolder) throws Exception {
		// A null name is ignored without an error.
		if (childFolder == null) return;
		try { client.setPath (childFolder, false, false); }
		catch (final Exception e) {
			throw new Exception (AppUtils.format1 ("Can't enter into \"%1\" folder.\n\nReason:\n", childFolder) + e.getMessage());
		}
	}
	/**
	 * Creates folder in current-working-directory of remote {@link ObexSession} instance.
	 * @param relativeFolderName folder name to create.
	 * @see ObexSession#setPath(String, boolean, boolean)
	 * @throws Exception if any I/O error occurred.
	 */
	public final void createFolder (final String relativeFolderName) throws Exception {
		if (relativeFolderName == null) return;
		// This differs from enterFolder only in the last argument, which asks for the folder to be
		// created.
		try { client.setPath (relativeFolderName, false, true); }
		catch (final Exception e) {
			throw new Exception (AppUtils.format1 ("Can't create \"%1\" folder.\n\nReason:\n", relativeFolderName) + e.getMessage());
		}
	}
	
	// <Setters>
	// ----------------------------------------------------------------------------------------------------
	private final synchronized void setClient (final ObexSession client) {
		// Synchronized so getClient and isConnected on other threads see the new value.
		this.client = client;
	}
	private final synchronized void setSocket (final StreamConnection socket) {
		this.socket = socket;
	}
	// </Setters>
	// ====================================================================================================
}
