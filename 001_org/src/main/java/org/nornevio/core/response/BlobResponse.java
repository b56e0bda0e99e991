package org.nornevio.core.response;

/**
 * A binary operation result, written to the client as is with its own content type.
 */
public class BlobResponse {

	private String mimeType;

	private String fileName;

	private Byte[] byteArray;

	public BlobResponse(String mimeType, String fileName, Byte[] byteArray) {
		this.mimeType = mimeType;
		this.fileName = fileName;
		this.byteArray = byteArray;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public Byte[] getByteArray() {
		return byteArray;
	}
}
