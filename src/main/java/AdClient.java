import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Handles AD requests and returns AD content.
 */
public final class AdClient {
	/**
	 * The publisher ID.
	 */
	private int publisherId;
	
	/**
	 * The channel ID.
	 */
	private int channelId;
	
	/**
	 * The impression ID of the last handled AD, or -1 if there is none.
	 */
	private long impressions;
	
	/**
	 * The user ID, or -1 if it is not known.
	 */
	private long userId;
	
	/**
	 * The link to call externally when pressing on an AD.
	 */
	private String link;
	
	/**
	 * The ads parsed from the last response.
	 */
	private Vector ads;

	/**
	 * Create a new AD client.
	 * @param publisherId the publisher ID
	 * @param channelId the channel ID
	 */
	public AdClient(final int publisherId, final int channelId) {
		/* Set identity information. */
		this.publisherId = publisherId;
		this.channelId = channelId;
		
		/* Initialize empty states. */
		userId = -1L;
		link = "";
		impressions = -1L;
		ads = new Vector();
		try {
			// The store is opened without creating it, so on first run loadState throws; the
			// exception is swallowed and the user ID and impression ID stay -1.
			loadState();
		} catch (final Exception e) {}
	}
	
	/**
	 * Saves the user ID and impressions to persistent memory.
	 * @throws Exception if the record store fails
	 */
	public final void save()
	throws Exception {
		/* Save record store. */
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("getjar_madi", true);
			writeState(store);
		} finally {
			if (store != null) {
				store.closeRecordStore();
			}
		}
	}
	
	/**
	 * Requests ADs from the server and passes the link and the first AD to
	 * the handler.
	 * @param handler the handler to receive the link and the first AD, or
	 * null
	 * @throws Exception if the request fails or no AD was found
	 */
	public void fetchAd(final CommandHandler handler)
	throws Exception {
		// An unknown user ID or impression ID is sent as an empty value. A known impression ID
		// gets "-1" appended, so 42 is sent as "impressions=42-1".
		final String content = "publisherID=" + Integer.toString(
						publisherId) + "&channelID=" + Integer.toString(
						channelId) + "&userID=" + (userId != -1L ?
						Long.toString(userId) : "") + "&version=1.1_xml" +
				"&userAgent=" + userAgent() + "&impressions=" + (
				impressions != -1L ?
						Long.toString(impressions) + "-1" : "");
		
		/* Send post and wait for response. */
		HttpConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			/* Open a POST request. */
			connection = (HttpConnection)Connector.open(
					"http://ad.getjar.com/export/");
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// The length is taken from the same getBytes() encoding that is written below, so the
			// header matches the body.
			connection.setRequestProperty("Content-Length",
					Integer.toString(content.getBytes().length));
	
			/* Send the form content. */
			output = connection.openOutputStream();
			output.write(content.getBytes());
			
			/* Load the response. */
			input = connection.openInputStream();
			final KXmlParser parser = new KXmlParser();
			parser.setInput(input, null);
			// Ads from the previous response are dropped first. A parse error part way leaves only
			// the ads read before it.
			ads.removeAllElements();
			parseAds(parser);
			// An empty ads element counts as failure, and the handler is not called.
			if (ads.size() <= 0) {
				throw new Exception("No AD found...");
			}
			
			if (handler != null) {
				final Ad firstAd = (Ad)ads.firstElement();
				// The impression ID is recorded only when a handler is given. It is kept in memory
				// only until save() is called.
				impressions = firstAd.getImpressionId();
				handler.handle(link, firstAd);
			}
		} finally {
			// Streams close before the connection they came from. Close failures are ignored so
			// they cannot hide an earlier exception.
			AppUtils.closeQuietly(input);
			AppUtils.closeQuietly(output);
			AppUtils.closeQuietly(connection);
		} 
	}
	
	/**
	 * Reads the user ID, the link and the ADs from the response.
	 * @param parser the parser positioned before the root element
	 * @throws Exception if the response does not have the expected form
	 */
	private final void parseAds(final KXmlParser parser)
	throws Exception {
		// The response must follow a fixed order: mad, then userID (only while no ID is known),
		// link and ads. Any other element makes require throw.
		parser.next();
		parser.require(XmlPullParser.START_TAG, null, "mad");
		
		/* Read the user ID only while none is known. */
		if (userId == -1L) {
			// Once a user ID is known, the response is read as if link came right after mad.
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "userID");
			final long userId = Long.parseLong(parser.nextText().trim());
			parser.require(XmlPullParser.END_TAG, null, "userID");			
			// A received -1 leaves the user ID unknown, so it is requested again next time.
			if (userId != -1L) {
				if (userId != this.userId) {
					this.userId = userId;
				}
			}
		}
		
		parser.next();
		parser.require(XmlPullParser.START_TAG, null, "link");
		link = parser.nextText().trim();
		parser.require(XmlPullParser.END_TAG, null, "link");
		
		parser.next();
		parser.require(XmlPullParser.START_TAG, null, "ads");
		// The loop ends at the end tag of ads. Each ad must hold exactly impID, bannerURL and
		// text, in that order.
		while (parser.next() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, "ad");
			
			/* Read impression ID. */
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "impID");
			final long impressionId =
					Long.parseLong(parser.nextText().trim());
			parser.require(XmlPullParser.END_TAG, null, "impID");
			

			/* Read banner URL. */
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "bannerURL");
			final String bannerUri = parser.nextText().trim();
			parser.require(XmlPullParser.END_TAG, null, "bannerURL");

			/* Read label text. */
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "text");
			final String labelText = parser.nextText().trim();
			parser.require(XmlPullParser.END_TAG, null, "text");
			
			parser.next();
			parser.require(XmlPullParser.END_TAG, null, "ad");
			
			ads.addElement(new Ad(impressionId, bannerUri, labelText));
		}
		parser.require(XmlPullParser.END_TAG, null, "ads");
		parser.next();
		parser.require(XmlPullParser.END_TAG, null, "mad");
	}
	
	/**
	 * Loads the user ID and impressions from persistent memory.
	 * @throws Exception if the record store fails or does not exist
	 */
	private final void loadState()
	throws Exception {
		/* Open record store. */
		RecordStore store = null;
		try {
			// Unlike save(), this never creates the store, so a missing store throws instead of
			// leaving an empty one behind.
			store = RecordStore.openRecordStore("getjar_madi", false);
			// Only record 1 is used. An empty store leaves the initial -1 values.
			if (store.getNumRecords() >= 1) {
				readState(store);
			}
		} finally {
			if (store != null) {
				store.closeRecordStore();
			}
		}
	}
	
	/**
	 * Loads the stored state. Does nothing when the store is null.
	 * @param store the open record store
	 * @throws Exception if reading the record fails
	 */
	private final void readState(final RecordStore store)
	throws Exception {
		if (store == null) {
			return;
		}
		
		/* Read persistent values. */
		final byte[] bytes = store.getRecord(1);
		ByteArrayInputStream byteInput = null;
		try {
			byteInput = new ByteArrayInputStream(bytes);
			final DataInputStream input = new DataInputStream(byteInput);
			// The record holds two longs, user ID then impressions, 16 bytes. This must match the
			// order in writeState.
			userId = input.readLong();
			impressions = input.readLong();
		} finally {
			AppUtils.closeQuietly(byteInput);
		}
	}
	
	/**
	 * Stores the current state. Does nothing when the store is null.
	 * @param store the open record store
	 * @throws Exception if writing the record fails
	 */
	private final void writeState(final RecordStore store)
	throws Exception {
		if (store == null) {
			return;
		}
		
		/* Write persistent values. */
		ByteBuffer byteOutput = null;
		try {
			byteOutput = new ByteBuffer();
			final DataOutputStream output = new DataOutputStream(
					byteOutput);
			output.writeLong(userId);
			output.writeLong(impressions);
		
			/* Overwrite or add the new record. */
			if (store.getNumRecords() >= 1) {
				// The first record added to an empty store gets ID 1 under MIDP, so both branches
				// keep the state in record 1.
				store.setRecord(1, byteOutput.getBuffer(), 0,
						byteOutput.size());
			} else {
				store.addRecord(byteOutput.getBuffer(), 0,
						byteOutput.size());
			}
		} finally {
			AppUtils.closeQuietly(byteOutput);
		}
	}
	
	/**
	 * Determines the user agent to report to the AD server.
	 * @return the user agent of this device, or "unknown"
	 */
	private static final String userAgent() {
		/* I. Try the DOWNLOADED_WITH_USER_AGENT application property. */
		final String downloadUaProperty = ScreenNavigator.getMidlet().getAppProperty(
				"DOWNLOADED_WITH_USER_AGENT");
		// Properties are tried in this order and the first one that is not null wins. "unknown" is
		// sent only if all three are missing.
		if (downloadUaProperty != null) {
			return downloadUaProperty; 
		}
		
		/* II. Try the microedition.platform application property. */
		final String platformUaProperty = ScreenNavigator.getMidlet()
				.getAppProperty("microedition.platform");
		if (platformUaProperty != null) {
			return platformUaProperty; 
		}
		
		/* III. Try the device.model system property. */
		final String modelUaProperty = System.getProperty("device.model");
		if (modelUaProperty != null) {
			return modelUaProperty; 
		}
		
		/* IV. Nothing found. */
		return "unknown";
	}
}
