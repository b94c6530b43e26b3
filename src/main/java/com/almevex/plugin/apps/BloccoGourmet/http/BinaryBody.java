/*
 * Supplies an in-memory byte array as one part of an Apache HttpMime multipart body. The array is
 * wrapped once in a ByteArrayInputStream at construction. writeTo copies that stream to the output
 * in 4096-byte pieces and then closes it. getContentLength reports how many bytes the stream still
 * holds. Because both share one stream, ask for the length before writing; a second writeTo sends
 * nothing, since the stream is already at its end.
 */
package com.almevex.plugin.apps.BloccoGourmet.http;

import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class BinaryBody extends AbstractContentBody {
	private static final int BUFFER_SIZE = 4096;
	private final InputStream in;
	private final String filename;

	public BinaryBody(byte[] buf, String mimeType, String filename) {
		super(mimeType);
		if (buf == null) {
			throw new IllegalArgumentException("buf may not be null");
		}
		this.in = new ByteArrayInputStream(buf);
		this.filename = filename;
	}

	public BinaryBody(byte[] buf, String filename) {
		// Uses HttpConstants.CONTENTTYPE_BINARY as the MIME type when the caller gives none.
		this(buf, HttpConstants.CONTENTTYPE_BINARY, filename);
	}

	public InputStream getInputStream() {
		return this.in;
	}

	@Deprecated
	public void writeTo(OutputStream out, int mode) throws IOException {
		this.writeTo(out);
	}

	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		} else {
			try {
				byte[] tmp = new byte[BUFFER_SIZE];

				while (true) {
					int read = this.in.read(tmp);
					if (read == -1) {
						out.flush();
						return;
					}

					out.write(tmp, 0, read);
				}
			} finally {
				this.in.close();
			}
		}
	}

	public String getTransferEncoding() {
		return "binary";
	}

	/**
	 * No charset is declared, which matches the binary transfer encoding reported above.
	 */
	public String getCharset() {
		return null;
	}

	public long getContentLength() {
		long length = -1;
		try {
			// available() on a ByteArrayInputStream is the count of unread bytes, e.g. 100 for a
			// 100-byte array before writeTo and 0 after it; the -1 is kept only if the call
			// throws.
			length = this.in.available();
		} catch (Exception e) {
		}
		return length;
	}

	public String getFilename() {
		return this.filename;
	}
}
