/*
 * Signs PDF files in the background, overriding SignTask's CAdES loop. For each file it checks
 * that the file exists, asks PAdESUtil for usable aliases and lets the user pick one through
 * chooseCertificate. It then stores the signed file's canonical path at the same index as the
 * input. The file arrays and progress reporting come from SignTask.
 */
package com.zenralia.security.dsig;

import java.io.File;

import javax.swing.JOptionPane;

public class PDFSignTask extends SignTask {

	private PAdESUtil pdfUtil;
	private int x;
	private int y;
	/**
	 * Set after each signed file, so one success is enough; done reads it to decide whether to
	 * report failure.
	 */
	private boolean firmaEffettuata = false;
	
	public PDFSignTask(File[] filesToSign, PAdESUtil pdfUtil, int x, int y) {
		super();
		this.setFilesToSign(filesToSign);
		this.setSignedFiles(new String[filesToSign.length]);
		this.pdfUtil = pdfUtil;
		this.x = x;
		this.y = y;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		int i = 0;
				
		for (File file : getFilesToSign()) {
			if (isCancelled())
				return false;
			
			if (!file.exists() || !file.isFile()) {
				String err = "Il file " + file + " non esiste";
				System.err.println(err);
				throw new RuntimeException(err);
			}
			
			try {
				
				String[] aliases = pdfUtil.getDigitalSignatureAliases();

				if (aliases.length == 0) {
					String err = "Non ci sono certificati di firma validi nella smart card";
					System.err.println(err);
					throw new RuntimeException(err);
				}

				// Aliases are looked up and chosen again for every file, so with several
				// certificates the choice dialog appears once per file.
				String alias = chooseCertificate(aliases);
				
				if (alias != null) {					
					
					String signedFileName = pdfUtil.signFile(file,alias,"Sottoscritto","",this.x,this.y);				
					File signedFile =  new File(signedFileName);
					getSignedFiles()[i] = signedFile.getCanonicalPath();
					i++;
					// With three files the progress goes 33, 67, 100.
					setProgress(Math.round(i / (float) getFilesToSign().length * 100));
				} else {
					System.out.println("L'utente non ha selezionato alcun certificato");
					return false;
				}
			} catch (Exception e) {
				System.err.println("Impossibile firmare: " + (e.getMessage() != null ? e.getMessage() : ""));
				e.printStackTrace();
				throw e;
			}
			
			this.firmaEffettuata = true;
		}
		return true;
	}
	
	@Override
	protected void done() {
		String msg = "";
		try {
			// Also shown after a cancellation or when no certificate was chosen, as long as no
			// file was signed; one success before a later failure suppresses it.
			if (!this.firmaEffettuata){
				msg = "Firma non eseguita - problema di pin scorretto o token bloccato";
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE, null);
			}
		} catch (Exception e) {
			e.getCause().printStackTrace();
		}
	}
}
