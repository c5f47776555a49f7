package com.zenralia.security.dsig;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import netscape.javascript.JSObject;

public class DSigApplet extends Applet{

	private static final long serialVersionUID = 4564853391313723588L;
	
	private File fileToSign;
	private String nomeFileToSign;
	private File signedFile;
	private String sessionid;
	private String sessionCookieName;
	
	private static final String CAdES = "CAdES";
	private static final String PAdES = "PAdES";

	private String signFormat = PAdES;
	private CAdESBESUtil cadesUtil;
	private PAdESUtil padesUtil;
	

	
	@Override
	public void start() {
		sessionid = getParameter("sessionid");
		sessionCookieName = getParameter("sessionCookieName");
	}
	
	public static void main(String[] args) throws MalformedURLException {
		DSigApplet d = new DSigApplet();
		d.start();
	}

	public String getSignFormat() {
		return signFormat;
	}
	
	public void setSignFormat(String signFormat) {
		if (CAdES.equalsIgnoreCase(signFormat.trim())) {
			this.signFormat = CAdES;
		}
		else if (PAdES.equalsIgnoreCase(signFormat.trim())) {
			this.signFormat = PAdES;
		}
		else {
			throw new RuntimeException("Invalid signature format. Expected CAdES or PAdES");
		}
	}
	
	
	public CardReaderInfo[]	getCardReaders() {
		return AccessController.doPrivileged(new PrivilegedAction<CardReaderInfo[]>() {
			public CardReaderInfo[] run()  {
				return doGetCardReaders();
			}
		});
	}
	
	/**
	 * Scarica il file indicato dall'url in un file temporaneo e invoca la
	 * callback JavaScript con il suo percorso
	 * 
	 * @param url
	 * @param callback
	 */
	public void download(final String url, final String callback) {
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				public Void run()  {
					doDownload(url, callback);
					return null;
				}
			});
	 }
	
	
	public void initSelectedCardReaderProvider(final CardReaderInfo cardReaderInfo) throws Exception{
		System.out.println("INvoco il metodo initSelectedCardReaderProvider");
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			public Void run() throws Exception  {
				doInitSelectedCardReaderProvider(cardReaderInfo);
				return null;
			}
		});
	 }
	
	
	public void sign(final String callback, final String callbackError, final int x, final int y) throws Exception {
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			public Void run() throws Exception {
				doSign(callback, callbackError, x, y);
				return null;
			}
		});
	}
	
	public void upload(final String url, final String callback) throws Exception {
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			public Void run() throws Exception {
				doUpload(url, callback);
				return null;
			}
		});
	}
	
	private void doSign(final String callback, final String callbackError, final int x, final int y) throws Exception  {
		final JSObject window = JSObject.getWindow(this);
		if (fileToSign == null || !fileToSign.exists() || fileToSign.isDirectory()) {
			return;
		}
		if ("".equalsIgnoreCase(nomeFileToSign)) {
			return;
		}
		final SignTask task;
		if (CAdES.equals(getSignFormat())) {
			task = new SignTask(new File[]{fileToSign}, cadesUtil);
		}		
		else if (PAdES.equals(getSignFormat())) {
			task = new PDFSignTask(new File[]{fileToSign}, padesUtil,x , y);
		}
		else {
			throw new Exception("Invalid signature format");
		}
		
		
		final ProgressMonitor monitor = new ProgressMonitor(this, "Firma digitale", "", 0, 100);
		task.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
			    if ("progress".equals(evt.getPropertyName())) {
			    	monitor.setProgress(task.getProgress());
			    	if (monitor.isCanceled()) {
			    		task.cancel(true);
			    		System.err.println("Ho premuto annulla");
			    		DSigApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    	}
			    }
			    if ("state".equals(evt.getPropertyName())) {
			    	if (SwingWorker.StateValue.STARTED.equals(evt.getNewValue())) {
			    		DSigApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			    	}
			    	else if (SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
			    		try {
			    			Boolean result = (Boolean)task.get();
			    			if (!result || monitor.isCanceled()) {
			    				return;
			    			}
			    			String[] signedFiles = task.getSignedFiles();
			    			signedFile = new File(signedFiles[0]);
			    			window.call(callback,signedFile.getCanonicalPath() );
			    			openFile(signedFile);
			    		}
			    		catch (Exception e) {
			    			return;
			    		}
			    		finally {
			    			DSigApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    		}
			    	}
			    }
			}
		});
		task.execute();
		task.removePropertyChangeListener((PropertyChangeListener) task.getPropertyChangeSupport());
	}



	private void doInitSelectedCardReaderProvider(CardReaderInfo cardReaderInfo) throws Exception {
		System.out.println("INvoco il metodo doInitSelectedCardReaderProvider");
		try {
			if (cardReaderInfo != null) {
				if (!CardsManager.isCardSupported(cardReaderInfo)) {
					throw new Exception("Smart Card nel lettore '" + cardReaderInfo.getDescription() + "' non supportata.\n" + "Contattare l'amministratore di sistema.");
				}
				if ((CAdES.equals(getSignFormat()))) {
							cadesUtil = new CAdESBESUtil();
							cadesUtil.initPKCS11Provider(cardReaderInfo);
				}
				if ((PAdES.equals(getSignFormat()))) {
					padesUtil = new PAdESUtil();
					padesUtil.initPKCS11Provider(cardReaderInfo);
				}
			}

		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	private CardReaderInfo[] doGetCardReaders() {
		List<CardReaderInfo> presentsToken = new ArrayList<CardReaderInfo>();
		try {
			presentsToken = CardReadersManager.getCardReaders(true, true);
			
		}
		catch (CardException e) {
			System.err.println("Impossibile ottenere la lista dei lettori di smart card: " + e.getMessage());
			e.printStackTrace();
		}
		return presentsToken.toArray(new CardReaderInfo[0]);
		
	}
	
	private void doUpload(String url, final String callback) throws Exception {
		final JSObject window = JSObject.getWindow(this);
		if (signedFile == null || !signedFile.exists() || signedFile.isDirectory()) {
			return;
		}
		try {
			final UploadTask uploadTask = new UploadTask(signedFile, new URL(url), nomeFileToSign, getSessionCookie());
			uploadTask.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
						try {
							window.call(callback, signedFile.getCanonicalPath());
							uploadTask.get();			
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			uploadTask.execute();
		}
		catch (Exception e) {
			System.err.println("Impossibile effettuare l'upload"); 
			e.printStackTrace();
			throw e;
		}
		
	}
	
	private void doDownload(String url, String callback) {
		final JSObject window = JSObject.getWindow(this);
		try {
			final DownloadTask downloadTask = new DownloadTask(new URL(url), getSessionCookie());
			downloadTask.addPropertyChangeListener(new PropertyChangeListener() {
			       public void propertyChange(PropertyChangeEvent evt) {
			    	   if("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
			    		   try {
			    			   fileToSign = downloadTask.getDownloadedFile();
								window.call(callback, fileToSign.getCanonicalPath());
				    			downloadTask.get();
			    		   }
			    		   catch (Exception e) {
			    			   e.printStackTrace();
			    		   }
			    	   }
			       }
			}); 
		
			downloadTask.execute();
			
		}
		catch (Exception e) {
			System.err.println("Impossibile effettuare il download"); 
			e.printStackTrace();
		}
	}
	
	
	private String getSessionCookie(){
		String session = null;
		if (sessionid != null && sessionCookieName != null) {
			session = sessionCookieName + "=" + sessionid;
		}
		return session;
	}
	
	private boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf( "win" ) >= 0);
	}
	
	
	private void openFile(final File file) throws Exception {
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		if (isWindows()) {
			String commandString = "cmd /C start /D\"" + file.getParent() + "\" " + file.getName();
			Runtime.getRuntime().exec(commandString);
		} else {
			Desktop desktop = Desktop.getDesktop();
			desktop.open(file);
		}
	}


	public String getNomeFileToSign() {
		return nomeFileToSign;
	}


	public void setNomeFileToSign(String nomeFileToSign) {
		this.nomeFileToSign = nomeFileToSign;
	}
	


}
