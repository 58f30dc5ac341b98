/*
 * Holds one attachment: its raw bytes, an optional file name and a MIME content type kept as a
 * parsed javax.mail ContentType. Every content-type string goes through setContentType, which
 * turns any failure to build the ContentType into a ParseException. Because ContentType is
 * transient, the custom serialization writes it as a string after the default fields and parses it
 * again on read.
 */
package pl.pelritec.procertum.smime;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class Attachment implements Serializable {
	private byte data[];
	private transient ContentType contentType;
	private String fileName;
	
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Konstruktor domyślny
	 */
	public Attachment() {
		data = new byte[0];
		try {
			// Defaults to an empty payload typed as generic binary.
			contentType = new ContentType("application/octet-stream");
		} catch (ParseException e) {
		}
	}
	
	/**
	 * 
	 * @param data dane
	 * @param contentType contentType
	 * @throws ParseException
	 */
	public Attachment(byte data[], String contentType) throws ParseException {
		this.data = data;
		setContentType(contentType);
	}
	/**
	 * 
	 * @return contentType
	 */
	public String getContentType() {
		return contentType.toString();
	}
	
	/**
	 * 
	 * @param contentType contentType
	 * @throws ParseException
	 */
	public void setContentType(String contentType) throws ParseException {
		try {
			this.contentType = new ContentType(contentType);
		} catch (Exception e) {
			throw new ParseException("Wrong content type: " + contentType);
		}
	}
	/**
	 * @return the data
	 */
	public byte[] getData() {
		// Returns the stored array itself, not a copy.
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after defaultWriteObject, so readObject must read it in the same order.
		out.writeObject(contentType.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			setContentType((String) in.readObject());
		} catch (ParseException e) {
			// Rejects a stream whose stored type string no longer parses.
			throw new InvalidObjectException(e.getMessage());
		}
	}

}
