import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Receiving OBEX data as a packet, and parsing it.
 */
public final class ObexPacketStream extends ByteArrayInputStream {

    private DataInputStream dataIn;
    private int packetType;
    private int declaredLength;
    private int length;
    /**
     * Position where the packet body starts.
     */
    private int bodyStart;

    public ObexPacketStream(int packetLengthMax) {
        // The buffer is fixed at the maximum packet size, so count equals its capacity.
        super(new byte[packetLengthMax]);
    }

    public final int getPacketType() {
        return packetType;
    }

    /**
     * Receives entire packet from the given input stream.
     * @param in input stream
     * @throws Exception read error
     */
    public final void readPacket(InputStream in) throws Exception {
        if (in != null) {
            // reading phase
            reset();
            length = 0;
            int readableLength = count;
            int packetLength = Integer.MAX_VALUE;
            for (;;) {
                // read into the buffer, no further than the end of this packet
                int a = in.read(buf, length, Math.min(readableLength, (packetLength == Integer.MAX_VALUE ? 3 : packetLength) - length));
                // End of stream, or a full buffer asking for 0 bytes, ends the read early.
                // parseHeader() then rejects the short data.
                if (a <= 0) {
                    break;
                }
                length += a;
                readableLength -= a;
                // read first 3 bytes, specifically packetLength
                if ((packetLength == Integer.MAX_VALUE) && (length >= 3)) {
                    // big endian packet length
                    packetLength = ((buf[1] << 8) & 0xFF00) | (buf[2] & 0xFF);
                }
                // stop once the whole packet has been read
                if (length >= packetLength) {
                    break;
                }
            }
        }
    }

    /**
     * Parses header of the statefully-read packet.
     * @throws Exception invalid packet
     */
    public final void parseHeader() throws Exception {
        // parsing phase
        if (length < 3) {
            throw new Exception(AppUtils.format1("Readen packet length (%1 bytes) is too small.", length));
        }
        // Parsing starts again from the first byte that was read.
        reset();
        // DataInputStream reads through this stream, so every read advances pos.
        dataIn = new DataInputStream(this);
        // parse header
        packetType = dataIn.readUnsignedByte();
        declaredLength = dataIn.readUnsignedShort();
        // A packet longer than the buffer, or one cut short, fails here.
        if (declaredLength != length) {
            throw new Exception(AppUtils.format2("Readen packet length (%1 bytes) different from declared packet length (%2 bytes).", length, declaredLength));
        }
        // The body starts right after the 3-byte opcode and length.
        bodyStart = pos;
    }

    public final int parseConnect() throws Exception {
        // CONNECT carries version, flags and maximum packet length, 4 bytes in all.
        if (remainingBytes() < 4) {
            throw new Exception(AppUtils.format1("Packet length for CONNECT command (%1 bytes) is too small.", length));
        }
        // parse CONNECT packet-body header
        final int obexVersion = dataIn.readUnsignedByte();
        dataIn.skipBytes(1); // flags
        final int overMtu = dataIn.readUnsignedShort();
        // check result and report on error
        if (obexVersion < 0x10) {
            throw new Exception("Invalid OBEX version parsed - 0x" + Integer.toHexString(obexVersion));
        }
        // headers start after the CONNECT fields
        bodyStart = pos;
        return overMtu;
    }

    public final void resetToBody() {
        pos = bodyStart;
    }

    public final boolean hasHeaderBytes() {
        return remainingBytes() >= 2;
    }

    public final HeaderId readHeader() throws Exception {
        // parse header id/type/size
        final int headerId = dataIn.readUnsignedByte();
        int valueLength = 0;
        // Following the OBEX header encoding, the id's type says whether the value is 1 byte, 4
        // bytes, or has a 2-byte length. That length counts the id and itself too, so a length of
        // 10 means 7 value bytes.
        switch (HeaderId.typeOf(headerId)) {
            case 0x80:
                valueLength = 1;
                break;
            case 0xC0:
                valueLength = 4;
                break;
            default:
                valueLength = dataIn.readUnsignedShort() - 3;
        }
        // check for payload data
        if (valueLength > remainingBytes()) {
            throw new Exception(AppUtils.format2("Header value length (%1 bytes) is greater than available data (%2 bytes).", valueLength, remainingBytes()));
        }
        else if (valueLength < 0) {
            // A negative value means the declared length was below 3.
            throw new Exception(AppUtils.format1("Header value length (%1 bytes) is wrong.", valueLength));
        }
        // parse header value (skip if body)
        int valueOffset = pos;
        dataIn.skipBytes(valueLength);
        // The value is passed by its position in buf rather than read out here.
        return new HeaderId(headerId, buf, valueOffset, valueLength);
    }

    protected final int remainingBytes() {
        // The limit is length, not count, so bytes past the packet are never parsed.
        return length - pos;
    }

}
