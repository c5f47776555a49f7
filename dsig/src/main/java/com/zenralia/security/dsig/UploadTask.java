/*
 * Uploads one file to uploadURL in a SwingWorker, as a single multipart/form-data part named
 * "uploadedfile" with the session cookie attached. The body is streamed in 8 KB chunks while
 * progress climbs to at most 75. Only an HTTP 200 answer then sets it to 100; any other status
 * ends with IOException. Files ending in .p7m are sent as PKCS#7 MIME with ".p7m" added to the
 * advertised file name.
 */
package com.zenralia.security.dsig;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingWorker;

/**
 * Task di upload: preleva il file di trasferimento e lo invia al server remoto.
 */
public class UploadTask extends SwingWorker<Void, Void> {
	
	private File fileToUpload;
	
	private URL uploadURL;
	
	private String sessionCookie;
	
	/**
	 * File name advertised in Content-Disposition; doInBackground may append ".p7m" to this field.
	 */
	private String nomeFileToSign;

	public UploadTask(File fileToUpload, URL uploadURL, String nomeFileToSign, String sessionCookie) {
		super();
		this.fileToUpload = fileToUpload;
		this.nomeFileToSign = nomeFileToSign;
		this.uploadURL = uploadURL;
		this.sessionCookie = sessionCookie;
	}

	public File getFileToUpload() {
		return fileToUpload;
	}
	
	static {
		// setFollowRedirects is static, so once this class loads it turns off redirects for every
		// HttpURLConnection in the JVM; a redirect answer then reaches getResponseCode and counts
		// as a failure.
		HttpURLConnection.setFollowRedirects(false);
	}
	

	@Override
	protected Void doInBackground() throws Exception {
		System.out.println("Inizio UploadTask");
		setProgress(0);

		BufferedInputStream bis = null;
		DataOutputStream dos = null;
		HttpURLConnection conn = null;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Delimits the single part: it is announced in the Content-Type header and, prefixed by
		// "--", surrounds the file bytes.
		String boundary = "*****";
				
		try {
			long length = fileToUpload.length();
			
			conn = (HttpURLConnection) uploadURL
					.openConnection();
			System.out.println("openConnection");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Chunked mode sends the body as it is written, with no Content-Length and without
			// buffering the whole file in memory.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", sessionCookie);
			System.out.println("JSESSIONID UPLOAD impostato");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			conn.connect();		
			System.out.println("conn.connect()");
			
			int BUFFER_SIZE = 8192;
			
			
			dos = new DataOutputStream(conn.getOutputStream());			
			bis = new BufferedInputStream(new FileInputStream(fileToUpload), BUFFER_SIZE);
			
			String contentType = null;
			// For .p7m files the uploaded name also gets ".p7m"; other types come from the JVM
			// file name map, or are generic bytes when it does not know the extension.
			if (fileToUpload.getName().endsWith(".p7m")){
				// For example "report.pdf" is announced as "report.pdf.p7m".
				nomeFileToSign = nomeFileToSign.concat(".p7m");	
				contentType = "application/pkcs7-mime";
			} else {
				contentType = HttpURLConnection.getFileNameMap().getContentTypeFor(fileToUpload.getName());
				if (contentType == null) {
					contentType = "application/octet-stream";
				}
			}

			System.out.println("nomeFileToSign" + nomeFileToSign);
			// Part header: boundary line, disposition with the file name, content type, then the
			// empty line that must precede the data.
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + nomeFileToSign  + "\"" + lineEnd);
			dos.writeBytes("Content-Type:" + contentType + lineEnd); 
			dos.writeBytes(lineEnd);
			
			System.out.println("Fine writeBytes in DataOutputStream");
			
			
			int count = 0;
			int bytesRead = 0;
			float fprogress = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			
			while ((bytesRead = bis.read(buffer)) != -1) {
		    	dos.write(buffer, 0, bytesRead);
		        count = count + bytesRead;
		        // An empty file never enters the loop, so length zero is never divided by.
		        fprogress = (count / (float) length) * 100;
		        // Values from 76 up are not reported here, e.g. a 1000-byte file reports 75 at
		        // byte 750 and nothing at byte 800; 100 comes only after the server answers.
		        if (Math.round(fprogress) < 76){
		        	setProgress(Math.round(fprogress));
		        }	    
		    }
			
			 
			System.out.println("Fine write FILE in DataOutputStream");

			dos.writeBytes(lineEnd);
			// "--" + boundary + "--" closes the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			// Chiude il corpo prima di leggere la risposta, che lo chiude e non si puo' piu' scrivere
			dos.close();
			// Nulled so that the finally block does not flush and close a stream that is already
			// closed.
			dos = null;
			
			int responseCode = 0;
			if ((responseCode = conn.getResponseCode()) != HttpURLConnection.HTTP_OK) {
				System.err.println("Impossibile effettuare upload. Response code: " + responseCode);
				throw new IOException("Errore durante il caricamento");
			}
			setProgress(100);
			System.out.println("conn.getResponseCode(): " + conn.getResponseCode());
		} finally { // chiusura degli stream
			// Runs on success and on failure alike; disconnect releases the connection.
			if (bis != null) {
				bis.close();
			}
			if (dos != null) {
				dos.flush();
				dos.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		System.out.println("Fine UploadTask");
		return null;
	}
	
}
