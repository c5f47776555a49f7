/*
 * Signs each file as a CAdES .p7m through CAdESBESUtil in a SwingWorker, storing output paths in
 * signedFiles at the same index as the inputs. Progress is reported as the percentage of files
 * done. Cancellation or no certificate choice stops the loop with false, while a missing file or a
 * card without qualifying certificates throws. chooseCertificate and the file arrays are shared
 * with subclasses such as PDFSignTask.
 */
package com.zenralia.security.dsig;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.bouncycastle.cms.CMSSignedData;

public class SignTask extends SwingWorker<Boolean, Void> {

	private File[] filesToSign;
	
	private String[] signedFiles;

	private CAdESBESUtil cadesUtil;
	
	/**
	 * Leaves every field null, so a subclass has to supply the file arrays through the setters.
	 */
	public SignTask() {
	}
	
	public SignTask(File[] filesToSign, CAdESBESUtil cadesUtil) {
		super();
		this.filesToSign = filesToSign;
		// Same length as filesToSign; entries for files not reached stay null.
		signedFiles = new String[filesToSign.length];
		this.cadesUtil = cadesUtil;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		int i = 0;
		
		for (File fileToBeSigned : filesToSign) {
			if (isCancelled())
				return false;
			
			if (fileToBeSigned.exists() && fileToBeSigned.isFile()) {
				try {
					
					String[] aliases = cadesUtil.getDigitalSignatureAliases();

					if (aliases.length == 0) {
						String err = "Non ci sono certificati di firma validi nella smart card";
						System.err.println(err);
						throw new RuntimeException(err);
					}

					String alias = chooseCertificate(aliases);
					if (alias != null) {					
						CMSSignedData signedData = cadesUtil.signFile(fileToBeSigned,alias);
						File signedFile = null;
						// A file already ending in .p7m, in any letter case, is written back over
						// itself; any other file gets ".p7m" appended, e.g. a.pdf gives a.pdf.p7m.
						if (fileToBeSigned.getName().toLowerCase().endsWith(".p7m")){
							signedFile = new File(fileToBeSigned.getAbsolutePath());
							signedFiles[i] = fileToBeSigned + ".p7m";
						} else {
							signedFile = new File(fileToBeSigned + ".p7m");	
						}
							
						cadesUtil.writeCAdESFile(signedFile, signedData);
						signedFiles[i] = signedFile.getCanonicalPath();		
						
						i++;
						setProgress(Math.round(i / (float) filesToSign.length * 100));
					} else {
						System.out.println("L'utente non ha selezionato alcun certificato");
						return false;
					}
				} catch (Exception e) {
					System.err.println("Impossibile firmare: " + (e.getMessage() != null ? e.getMessage() : ""));
					e.printStackTrace();
					throw e;
				}
			} else {
				String err = "Il file " + fileToBeSigned + " non esiste";
				System.err.println(err);
				throw new RuntimeException(err);
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null for no aliases and the sole alias without a dialog. Otherwise it returns the
	 * user's pick, which is null when the dialog is cancelled.
	 */
	protected String chooseCertificate(String[] aliases) {
		if (aliases == null || aliases.length == 0)
			return null;
		else if (aliases.length == 1)
			return aliases[0];
			
		return (String) JOptionPane.showInputDialog(
				null,
				"Seleziona il certificato con cui firmare",
				"Firma digitale",
				JOptionPane.PLAIN_MESSAGE,
				null,
				aliases,
				aliases[0]);
	}
	
	/**
	 * Follows getCause down to the innermost exception, e.g. A caused by B caused by C returns C.
	 */
	protected static Throwable getPrimaryCause(Throwable t) {
		if (t.getCause() == null)
			return t;
		
		return getPrimaryCause(t.getCause());		
	}
	
	public String[] getSignedFiles() {
		return signedFiles;
	}

	public File[] getFilesToSign() {
		return this.filesToSign;
	}

	public void setFilesToSign(File[] filesToSign) {
		this.filesToSign = filesToSign;
	}

	public void setSignedFiles(String[] signedFiles) {
		this.signedFiles = signedFiles;
	}
	
}
