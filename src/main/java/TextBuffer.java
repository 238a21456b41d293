import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class TextBuffer {
	private Vector lines = new Vector();
	
	public final int size() {
		return this.lines.size();
	}
	
	public final String getLine(int index) {
		StringBuffer result = this.lineBuffer(index);
		return result != null ? result.toString() : null;
	}
	
	public final StringBuffer lineBuffer(int index) {
		if (index >= 0 && index < this.size()) { 
			return (StringBuffer)this.lines.elementAt(index);
		} 
		else {
			return null;
		}
	}
	
	public final void load(InputStream requestedStream) throws NullPointerException, IOException {
		// Lines are cleared first, so a stream whose encoding is unknown leaves the buffer empty.
		this.lines.removeAllElements();
		
		BufferedStreamBase stream;
		if (requestedStream instanceof BufferedStreamBase) {
			stream = (BufferedStreamBase)requestedStream;
		} else {
			stream = new InputStreamBuffer(requestedStream, 4096);
		}
		
		int marker = TextEncoding.detectMarker(stream);
		int markerSize = TextEncoding.unitsPerMarker(marker);
		// Detection reads ahead, so the position is rewound and only the marker's units are
		// skipped.
		stream.resetBufferPosition();
		stream.skip(markerSize);

		TextEncoding encoding = TextEncoding.forMarker(marker);
		if (encoding == null) {
			throw new UnsupportedEncodingException("Encoding method is unknown.");
		}

		int ch = -1;		
		StringBuffer currentLine = new StringBuffer();

		while ((ch = encoding.decode(stream)) != -1) {
			// CR, LF and CR LF each end one line, but LF CR ends two. For example "a\r\nb" gives
			// "a" and "b", while "a\n\rb" gives "a", "" and "b".
			while (ch == 0xD || ch == 0xA) {
				this.lines.addElement(currentLine);
				currentLine = new StringBuffer();

				// A CR may be followed by an LF belonging to the same line break
				int expectedLF = (ch == 0xD) ? 0xA : -1;
				ch = encoding.decode(stream);

				if (ch == -1) {
					break;
				}
				
				if (ch == expectedLF) {
					ch = encoding.decode(stream);
				}
			}
			if (ch == -1) {
				break;
			}

			currentLine.append((char)ch);
		}

		// The last line is always added, so empty input yields one empty line and a trailing break
		// yields a final empty line.
		this.lines.addElement(currentLine);
	}
}
