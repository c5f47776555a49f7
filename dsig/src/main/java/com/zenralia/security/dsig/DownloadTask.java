/*
 * Downloads a URL into a temporary file on a SwingWorker background thread and reports the
 * percentage done through the worker's progress property. The request carries the given session
 * cookie. The file name and extension come from the Content-Disposition header unless the
 * three-argument constructor already created the temp file. Callers read getDownloadedFile and
 * getNomeFileToSign only after the worker has finished.
 */
package com.zenralia.security.dsig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

public class DownloadTask extends SwingWorker<Void, Void>{
	
	private URL fileToDownload;
	/**
	 * Stays null until the temp file exists, either in the three-argument constructor or during
	 * doInBackground.
	 */
	private File downloadedFile;
	private String sessionCookie;
	private String nomeFileToSign;
	
	
	public DownloadTask(URL fileToDownload, String sessionCookie) throws IOException {
		this.fileToDownload = fileToDownload;
		this.sessionCookie = sessionCookie;
	}
	
	/**
	 * Crea subito il file temporaneo (con estensione filetype) in cui verra' scaricato il file
	 */
	public DownloadTask(URL fileToDownload, String filetype, String sessionCookie) throws IOException {
		this(fileToDownload, sessionCookie);
		// Because the file is created here, doInBackground skips its own creation and ignores the
		// extension from the header.
		downloadedFile = File.createTempFile("dsig_", "." + filetype);
		downloadedFile.deleteOnExit();
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		setProgress(0);
				
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		float fprogress = 0f;
		
		try {
			URLConnection conn=fileToDownload.openConnection();			
			conn.setRequestProperty("Cookie", sessionCookie);
			conn.setUseCaches(false);
			conn.connect();
			
			String filetype = "tmp";
			String contentDisposition = conn.getHeaderField("Content-Disposition");
			System.out.println("Content Disposition " + contentDisposition);
			if (contentDisposition != null && !contentDisposition.isEmpty()) {
				// Estrae nome ed estensione del file dall'header Content-Disposition, anche tra
				// virgolette; un nome senza estensione resta con l'estensione tmp
				int indiceUguale = contentDisposition.lastIndexOf("=");
				// Takes the text after the last '=' and strips the quotes. For example,
				// attachment; filename="report v2.pdf" gives report v2.pdf, then a name of
				// reportv2 and an extension of pdf.
				String nomeFile = contentDisposition.substring(indiceUguale + 1).replace("\"", "");
				int indiceExt = nomeFile.lastIndexOf(".");
				
				nomeFileToSign = indiceExt < 0 ? nomeFile : nomeFile.substring(0, indiceExt);
				String extFile = indiceExt < 0 ? filetype : nomeFile.substring((indiceExt + 1));
				nomeFileToSign = nomeFileToSign.replace(" ", "");
				System.out.println("Name File Download " + nomeFileToSign);
				System.out.println("Extension File " + extFile);
				filetype = extFile;
			}
			
			System.out.println("Content Type pre download " + filetype);
			
			int length = conn.getContentLength(); 
			int BUFFER_SIZE = 8192;
			
			if (downloadedFile == null) {
				// The prefix carries the cleaned file name, so the temp file keeps a recognisable
				// name plus the header's extension.
				downloadedFile = File.createTempFile("dsig_" + nomeFileToSign + "_", "."+filetype);
				downloadedFile.deleteOnExit();
			}
			
			bis = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(downloadedFile));
			int bytesRead;  
			int count = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			while((bytesRead = bis.read(buffer)) != -1) { 
				bos.write(buffer, 0,bytesRead);  
				count+= bytesRead;                   	
				// La lunghezza e' -1 quando il server non la comunica
				if (length > 0) {
					// For example, 4096 bytes read of 8192 gives 50.0, which rounds to a progress
					// of 50.
					fprogress = (float)count / (float)length * 100f;
					setProgress(Math.round(fprogress));
				}
			} 			  
			
		} 
		catch (Exception e) {
			System.err.println("Impossibile effettuare il download"); 
			e.printStackTrace();
			// Rethrown so that SwingWorker.get() reports the failure wrapped in an
			// ExecutionException.
			throw e;
		}
		finally {
			if (bos != null) {
				try {
					// Flushing first writes out the bytes still in the buffer. Close errors are
					// swallowed so they cannot replace an exception already being thrown.
					bos.flush();
					bos.close();
				} 
				catch (IOException e) {}
			}
			if (bis != null) {
				try {
					bis.close();
				} 
				catch (IOException e) {}
			}
		}
		return null;
	}
	
	
	protected void done() {
		super.done();	
	}
	

	public URL getFileToDownload() {
		return fileToDownload;
	}


	public File getDownloadedFile() {
		return downloadedFile;
	}
	
	

	public String getNomeFileToSign() {
		return nomeFileToSign;
	}

	public void setNomeFileToSign(String nomeFileToSign) {
		this.nomeFileToSign = nomeFileToSign;
	}

}
