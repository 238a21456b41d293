import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

/**
 * Class for OBEX sessions (client side).
 */
public final class ObexSession implements Connection {
    //-----------------------------------------------------------
    //  Private variables
    //-----------------------------------------------------------

    /**
     * The handle to the input stream.
     */
    private InputStream inputStream;
    /**
     * The handle to the output stream.
     */
    private OutputStream outputStream;
    /**
     * Session/connection ID of the OBEX connection.
     */
    private int connectionId;
    /**
     * The request packet.
     */
    private ObexWriter request;

    /**
     * The maximum packet length for this connection.
     */
    private int maxPacketLength;
    /**
     * The response packet.
     */
    private ObexPacketStream response;
    /**
     * Defines the OBEX session state.
     */
    private boolean sessionOpen;
    /**
     * The flag indicating that the current operation is being aborted.
     */
    private boolean aborting;
    /**
     * SETPATH flag: back up a level.
     */
    private boolean backFlag;
    /**
     * SETPATH flag: create the folder.
     */
    private boolean createFlag;
    /**
     * Get operation in progress.
     */
    private boolean getInProgress;

    /**
     * Attributes of the remote object on a PUT or GET request
     */
    private int byteCount;
    private int totalLength;
    private String fileName;
    private byte[] type;
    private byte[] time;
    private String description;

    /**
     * Constructor that takes the stream connection.
     */
    public ObexSession(StreamConnection strCon) throws Exception {
        this.inputStream = strCon.openInputStream();
        this.outputStream = strCon.openOutputStream();
        // -1 means no ID was assigned; sendRequestHeader then omits the connection ID header.
        this.connectionId = -1;
        // 256 stays in force until CONNECT sets the negotiated size.
        this.maxPacketLength = 256;


        // 0x2010 is 8208, the 8192 offered in CONNECT plus 16 bytes of headroom.
        this.response = new ObexPacketStream(0x2010);
        // 256 plus the same 16 bytes of headroom used after CONNECT.
        this.request = new ObexWriter(272);

    }

    //-----------------------------------------------------------
    //  Connection-related methods
    //-----------------------------------------------------------

    /**
     * Closes the connection.
     *
     * @throws IOException thrown by underlying connection
     */
    public final void close() throws IOException {
        // Clearing the flag makes a later getNextChunk return null instead of reading from closed
        // streams.
        setGetInProgress(false);
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
    }

    //-----------------------------------------------------------
    //  OBEX session-specific methods
    //-----------------------------------------------------------
    /**
     * Returns whether there is a obex session open or not.
     */
    public final synchronized boolean isSessionOpen() {
        return sessionOpen;
    }


    /**
     * Reset object attributes (except cutoff)
     */
    public final synchronized void reset() {
        byteCount = 0;
        totalLength = -1;
        fileName = null;
        time = null;
        type = null;
        description = null;
    }

    /**
     * Get number of bytes transferred in current operation
     */
    public final synchronized int getByteCount() {
        return byteCount;
    }

    /**
     * Get total length of object (if available)
     */
    public final synchronized int getTotalLength() {
        return totalLength;
    }

    /**
     * Abort current operation (if any)
     */
    public final void abort() {
        setAborting(true);
    }


    //-----------------------------------------------------------
    //  Connection/disconnection-related methods.
    //-----------------------------------------------------------
    /**
     * Establish connection to an OBEX server.
     */
    public final void connect(byte[] connectionTarget) throws Exception {

        if (isSessionOpen()) {
            throw new Exception("OBEX session already established.");
        }

        // Create "request" header (CONNECT) and send
        sendRequestHeader(0x80);
        if (connectionTarget != null) {
            request.writeByteHeader(0x46, connectionTarget);
        }
        sendRequest();
        // Get "response" and check for errors
        receiveResponse();
        readResponse();
        checkOk();


        try {
            // Parse packet info and set new size
            this.maxPacketLength = response.parseConnect();
            // The server's value is clamped to 256..8192, so 100 becomes 256 and 65535 becomes
            // 8192.
            if (this.maxPacketLength < 256) {
                this.maxPacketLength = 256;
            }
            if (this.maxPacketLength > 8192) {
                this.maxPacketLength = 8192;
            }
        } catch (Exception ioe) {
            throw new Exception("Can't parse CONNECT specific parameters.\n\nReason:\n" + ioe.getMessage());
        }

        // The request buffer is 16 bytes larger than the negotiated size that writeBody fills up
        // to.
        request = new ObexWriter(maxPacketLength + 16); //realloc for more space

        try {
            // 0xCB: connection ID header
            while (response.hasHeaderBytes()) {
                HeaderId header = response.readHeader();
                if (header.getId() == 0xCB) {
                    this.connectionId = header.getInt();
                    break;
                }
            }
        } catch (Exception ioe) {
            throw new Exception("Can't search for connectionID header in \"response\" packet.\n\nReason:\n" + ioe.getMessage());
        }

        // Marked open only after every step succeeded, so a failed CONNECT leaves the session
        // closed.
        setSessionOpen(true);

    }


    /**
     * Disconnect from the OBEX server.
     */
    public final void disconnect() throws Exception {

        if (!isSessionOpen()) {
            throw new Exception("OBEX session already closed.");
        }

        // Create "request" header (DISCONNECT) and send
        sendRequestHeader(0x81);
        // The DISCONNECT response code is not checked, and the session is closed whatever the
        // server answers.
        sendRequest();
        // Get "response"
        receiveResponse();

        // Mark OBEX session closed (disconnected)
        setSessionOpen(false);
        // Back to the constructor's values, so a new connect starts from 256 bytes without an ID.
        this.connectionId = -1;
        this.maxPacketLength = 256;
        this.request = new ObexWriter(256);

    }

    //-----------------------------------------------------------
    //  GET-related methods
    //-----------------------------------------------------------

    /**
     * Is get operation currently in progress?
     */
    public final synchronized boolean isGetInProgress() {
        return getInProgress;
    }

    /**
     * Synchronous get operation.
     * May be called iteratively to get one object to RAM in individual chunks.
     * abort method can be used to abort an ongoing get operation.
     * If first is executes successfully, some transfer info attribs can be read
     */
    public final byte[] getFile(String reqName, int defaultLen, byte[] reqType) throws Exception {

        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }
        if (isGetInProgress()) {
            throw new Exception("GET operation already started.");
        }
        // Set before the try so that a failure in the catch block triggers an ABORT.
        setGetInProgress(true);
        byte[] b = null;

        try {
            reset();

            // Create "request" header (final GET) and send
            sendRequestHeader(0x83);
            if (reqName != null) {
                request.writeStringHeader(0x01, reqName);
            }
            if (reqType != null) {
                request.writeByteHeader(0x42, reqType);
            }
            sendRequest();

            // Get "response" and parse headers
            receiveResponse();
            readResponse();
            checkContinue();
            readTransferInfo(reqName, defaultLen);
            // readTransferInfo consumed the headers; rewinding lets readBody find the body header.
            response.resetToBody();
            b = readBody();
            int l = (b != null) ? b.length : 0;
            if (l > 0) {
                addByteCount(l);
            }
            // if continuing, send another GET
            if (response.getPacketType() == 0x90) {
                // This GET header carries only the connection ID and is reused by every
                // sendRequest in getNextChunk.
                sendRequestHeader(0x83);
                // Continue responses without a body are skipped until a chunk arrives or the
                // operation ends.
                while ((b == null) && isGetInProgress()) {
                    b = getNextChunk();
                }
            } else {
                setGetInProgress(false);
            }

            return b;

        } catch (Exception e) {
            try {
                abortGet();
            } catch (Exception e2) { // ignore
            }
            // The original error is rethrown; a failure of the ABORT itself is ignored.
            throw e;
        }
    }

    /**
     * Continues iterative get operation and return next chunk
     */
    public final byte[] getNextChunk() throws Exception {

        // Returning null after the last chunk lets callers loop until null.
        if (!isGetInProgress()) {
            return null;
        }
        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }

        byte[] b = null;

        try {
            do {
                if (isAborting()) {
                    abortGet();
                    return null;
                }
                // Send another GET
                sendRequest();
                // Get "response" and parse headers
                receiveResponse();
                readResponse();
                checkContinue();
                b = readBody();
                int l = (b != null) ? b.length : 0;
                if (l > 0) {
                    addByteCount(l);
                }
                // A response other than Continue ends the operation; the returned chunk may then
                // be null.
                if (response.getPacketType() != 0x90) {
                    setGetInProgress(false);
                    return b;
                }
            } while (b == null);
            return b;

        } catch (Exception e) {
            try {
                abortGet();
            } catch (Exception e2) { // ignore
            }
            throw e;
        }
    }

    /**
     * Aborts get operation (if any in progress)
     */
    public final void abortGet() throws Exception {
        try {
            if (isGetInProgress()) {
                sendAbort();
            }
        } finally {
            // Runs even when sendAbort throws, so the flags never stay set after an abort.
            setAborting(false);
            setGetInProgress(false);
        }
    }

    /**
     * Synchronous get operation. Blocks until the get operation is completed.
     * abort method can be used to abort an ongoing get operation.
     * If operation executed successfully, some transfer info attribs can be read
     */
    public final boolean getFileTo(OutputStream os, String reqName, int defaultLen, byte[] reqType) throws Exception {

        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }

        reset();

        boolean moreData = true;
        boolean firstPacket = true;

        try {
            // Create "request" header (final GET) and send
            sendRequestHeader(0x83);
            if (reqName != null) {
                request.writeStringHeader(0x01, reqName);
            }
            if (reqType != null) {
                request.writeByteHeader(0x42, reqType);
            }

            do {
                sendRequest();
                // Get "response" and parse headers
                receiveResponse();
                readResponse();
                checkContinue();
                // Read before the header parsing moves the read position.
                moreData = (response.getPacketType() == 0x90);

                // Only the first response is parsed for transfer info and rewound; later ones go
                // straight to the body.
                if (firstPacket) {
                    readTransferInfo(reqName, defaultLen);
                    response.resetToBody();
                }
                int l = readBodyTo(os);
                if (l > 0) {
                    addByteCount(l);
                }
                // if continuing, send another GET
                if (firstPacket && moreData) {
                    sendRequestHeader(0x83);
                    firstPacket = false;
                }
                // check cutoff flag
                if (moreData && isAborting()) {
                    sendAbort();
                    return false;
                }
            } while (moreData);
            return true;

        } finally {
            // Clears a pending abort so it cannot cancel the next operation.
            setAborting(false);
        }
    }

    //-----------------------------------------------------------
    //  PUT-related methods
    //-----------------------------------------------------------

    /**
     * Synchronous put operation. Continues until data is written.
     * abort method can be used to abort an ongoing put operation.
     * @param putName name of object on server
     * @param putLen length of object
     * @return true if object written, false if aborted
     */
    public final boolean putFile(InputStream is, String putName, int putLen, byte[] putTime, byte[] putType, String putDescription) throws Exception {

        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }
        setTransferInfo(putName, putLen, putTime, putType, putDescription);

        // put or final put
        int mask = ((is == null) ? (0x80) : (0)) | 0x02;

        try {
            // Create "request" header and send
            sendRequestHeader(mask);
            if (putLen >= 0) {
                // The length header is sent only for a known length of zero or more.
                request.writeIntHeader(0xC3, putLen);
            }
            if (putName != null) {
                request.writeStringHeader(0x01, putName);
            }
            if (putTime != null) {
                request.writeByteHeader(0x44, putTime);
            }
            if (putType != null) {
                request.writeByteHeader(0x42, putType);
            }
            if (putDescription != null) {
                request.writeStringHeader(0x05, putDescription);
            }
            // Body data fills the rest of the first packet after the headers.
            int l = writeBody(is);

            boolean moreData = false;
            do {
                sendRequest();
                if (l > 0) {
                    addByteCount(l);
                } // Get "response" and parse headers
                receiveResponse();
                readResponse();
                checkContinue();

                // Continues only while the server answers Continue, a stream exists and the last
                // write was not negative.
                moreData = response.getPacketType() == 0x90 && (is != null) && (l >= 0);
                if (moreData) {
                    // check cutoff flag
                    if (this.isAborting()) {
                        sendAbort();
                        return false;
                    }
                    sendRequestHeader(0x02);
                    l = writeBody(is);
                }
            } while (moreData);

            return true;

        } finally {
            setAborting(false);
        }
    }

    //-----------------------------------------------------------
    //  SetPath methods
    //-----------------------------------------------------------

    /**
     * Sets the path to a directory on the server
     * @param reqName plaintext path, an empty one is sent as empty name header
     */
    public final void setPath(String reqName, boolean backFlag, boolean createFlag) throws Exception {

        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }

        //Prepare request (SETPATH)
        this.backFlag = backFlag;
        // Stored in fields because sendRequestHeader reads them when writing the SETPATH flags.
        this.createFlag = createFlag;
        sendRequestHeader(0x85);
        if (reqName != null) {
            // An empty path is written as a null name, which gives an empty name header.
            if (reqName.equalsIgnoreCase("")) {
                reqName = null;
            }
            request.writeStringHeader(0x01, reqName);
        }
        //Send and receive
        sendRequest();
        receiveResponse();
        readResponse();

        checkOk();
    }

    //-----------------------------------------------------------
    //  Abort and request methods
    //-----------------------------------------------------------

    /**
     * Sends cutoff-packet containing abort opcode to server.
     */
    protected final void sendAbort() throws Exception {
        if (!isSessionOpen()) {
            throw new Exception("OBEX session closed.");
        }

        // Create "request" header (ABORT) and send
        sendRequestHeader(0xFF);
        sendRequest();
        // Get "response" and parse headers
        receiveResponse();
        readResponse();
        // ABORT must be answered with Ok, or an exception is thrown.
        checkOk();

    }

    /**
     * Creates and initializes the contents of a "request" packet.
     *
     * @param opcode the OBEX opcode of the request
     */
    protected final void sendRequestHeader(int opcode) throws Exception {

        try {
            request.startPacket(opcode);

            if (opcode == 0x80) {
                request.writeConnectHeader(8192);
            }
            if (opcode == 0x85) {
                request.writeFlags(this.backFlag, createFlag);
            }

            //append connection ID if assigned by server
            if (this.connectionId != -1) {
                request.writeIntHeader(0xCB, this.connectionId);
            }

            return;
        } catch (Exception ioe) {
            throw new Exception("Can't initialize \"request\" packet.\n\nReason:\n" + ioe.getMessage());
        }

    }

    /**
     * Reads and parses headers in response packet
     */
    protected final void readResponse() throws Exception {

        try {
            response.parseHeader();
        } catch (Exception ioe) {
            throw new Exception("Can't parse \"response\" packet.\n\nReason:\n" + ioe.getMessage());
        }
    }

    /**
     * Sends out the "request" stream over the output stream.
     *
     * @throws Exception thrown by the underlying connection
     */
    protected final void sendRequest() throws Exception {

        try {
            request.writeTo(outputStream);
        } catch (Exception ioe) {
            throw new Exception("Can't send \"request\" packet to server.\n\nReason:\n" + ioe.getMessage());
        }
    }

    /**
     * Receives an OBEX "response" packet.
     */
    protected final void receiveResponse() throws Exception {

        try {
            response.readPacket(inputStream);
        } catch (Exception ioe) {
            throw new Exception("Can't receive \"response\" packet from server.\n\nReason:\n" + ioe.getMessage());
        }
    }

    //-----------------------------------------------------------
    //  Other auxiliary methods
    //-----------------------------------------------------------
    // methods to read/write bodies to or from stream
    protected final int readBodyTo(OutputStream os) throws Exception {
        try {
            // Only the first body or end-of-body header is copied; 0 means the packet had none.
            while (response.hasHeaderBytes()) {
                HeaderId header = response.readHeader();
                if (header.getId() == 0x48 || header.getId() == 0x49) {
                    header.writeTo(os);
                    return header.getLength();
                }
            }
        } catch (Exception ioe) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + ioe.getMessage());
        }
        return 0;
    }

    protected final byte[] readBody() throws Exception {
        try {
            while (response.hasHeaderBytes()) {
                HeaderId header = response.readHeader();
                if (header.getId() == 0x48 || header.getId() == 0x49) {
                    return header.getBytes();
                }
            }
        } catch (Exception ioe) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + ioe.getMessage());
        }
        return null;
    }

    protected final int writeBody(InputStream is) throws Exception {
        if (is != null) {
            try {
                // Free bytes left in this packet; with a 256-byte maximum and 240 bytes of
                // headers, 16 remain.
                int space = this.maxPacketLength - request.size();
                // Three bytes or fewer cannot hold a header ID, a two-byte length and any data, so
                // nothing is written.
                if (space <= 3) {
                    return 0;
                }

                int l = request.writeStreamBody(0x48, is, space);

                // stream exhausted: make this the final PUT with an end-of-body header
                if (l <= 0) {
                    request.setOpcode(0x82);
                    request.writeEmptyHeader(0x49);
                }
                return l;
            } catch (Exception ioe) {
                throw new Exception("Can't write body header to \"request\" packet.\n\nReason:\n" + ioe.getMessage());
            }
        } else {
            return 0;
        }
    }

    /**
     * Set object attributes before put operation
     */
    protected final synchronized void setTransferInfo(String reqName, int reqLen, byte[] reqTime, byte[] reqType, String reqDescription) {
        // reset what will change
        byteCount = 0;
        // The caller's length is kept as is, so -1 stays as unknown.
        totalLength = reqLen;
        fileName = reqName;
        time = reqTime;
        type = reqType;
        description = reqDescription;
    }

    /**
     * Read info from header in response
     */
    protected final synchronized void readTransferInfo(String defaultName, int defaultLen) throws Exception {
        try {
            // parse headers and load them into output fields
            while (response.hasHeaderBytes()) {
                HeaderId header = response.readHeader();
                switch (header.getId()) {
                    case 0x42:
                        type = header.getBytes();
                        break;
                    case 0xC3:
                        totalLength = header.getInt();
                        break;
                    case 0x01:
                        fileName = header.getString();
                        break;
                    case 0x05:
                        description = header.getString();
                        break;
                    case 0x44:
                        time = header.getBytes();
                        break;
                }
            }

            // Defaults apply only when the response lacked these headers; reset set totalLength to
            // -1 and fileName to null.
            if (totalLength < 0) {
                totalLength = defaultLen;
            }
            if (fileName == null) {
                fileName = defaultName;
            }
        } catch (Exception ioe) {
            throw new Exception("Can't read transfer informations from \"response\" packet.\n\nReason:\n" + ioe.getMessage());
        }
    }

    /**
     * Checks the response and throws an exception if response is not 0xA0 (Ok)
     */
    protected final void checkOk() throws Exception {
        if (response.getPacketType() != 0xA0) {
            throw new Exception("Negative \"response\" code from server: 0x" + Integer.toHexString(response.getPacketType()));
        }
    }

    /**
     * Checks the response and throws an exception if response is neither 0xA0 (Ok) nor 0x90 (Continue)
     */
    protected final void checkContinue() throws Exception {
        if ((response.getPacketType() != 0xA0) && (response.getPacketType() != 0x90)) {
            throw new Exception("Negative \"response\" code from server: 0x" + Integer.toHexString(response.getPacketType()));
        }
    }

    //----------------------------------------------------------
    // Synchronized access to state attributes
    //-----------------------------------------------------------
    private final synchronized void addByteCount(int i) {
        // Synchronized so another thread reading getByteCount sees the running total.
        byteCount += i;
    }

    private final synchronized void setSessionOpen(boolean b) {
        this.sessionOpen = b;
    }

    private final synchronized boolean isAborting() {
        return aborting;
    }

    /**
     * Synchronized because abort() may be called from another thread than the transfer.
     */
    private final synchronized void setAborting(boolean b) {
        aborting = b;
    }

    private final synchronized void setGetInProgress(boolean b) {
        getInProgress = b;
    }
}
