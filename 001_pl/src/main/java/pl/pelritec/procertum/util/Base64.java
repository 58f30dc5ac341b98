/*
 * Converts between bytes and Base64 text using IAIK's Base64 stream wrappers, with commons-io
 * copying the data through them; encoded output is read back as a US-ASCII string.
 */
package pl.pelritec.procertum.util;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Utility class providing Base64 encoding/decoding methods.
 */
public class Base64 {

	public static String encode(InputStream in) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		Base64OutputStream base64Out = new Base64OutputStream(byteOut, new byte[0]);
		
		// The caller's input stream is read to its end but not closed here.
		IOUtils.copy(in, base64Out);
		base64Out.flush();
		// Closing before reading byteOut lets the encoder write any buffered trailing bytes into
		// it.
		base64Out.close();
		
		String base64 = new String(byteOut.toByteArray(), 0, byteOut.size(), "US-ASCII");

		return base64;
	}
	
	public static String encode(byte[] in) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		Base64OutputStream base64Out = new Base64OutputStream(byteOut, new byte[0]);
		
		base64Out.write(in);
		base64Out.flush();
		base64Out.close();
		
		String base64 = new String(byteOut.toByteArray(), 0, byteOut.size(), "US-ASCII");

		return base64;
	}

	public static byte[] decode(InputStream base64) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		IOUtils.copy(new Base64InputStream(base64, true), out);
		
		return out.toByteArray();		
	}
	public static byte[] decode(String base64) throws IOException {
		
		// getBytes uses the platform default charset; Base64 text is ASCII, so ASCII-compatible
		// defaults give its plain bytes.
		return decode(new ByteArrayInputStream(base64.getBytes()));
	}

	public static void decode(String base64, OutputStream out) throws IOException {
		
		IOUtils.copy(new Base64InputStream(new ByteArrayInputStream(base64.getBytes()), true), out);
		
		out.flush();
		// The caller's stream is closed here, so it cannot take further writes after this call.
		out.close();
	}
	
}
