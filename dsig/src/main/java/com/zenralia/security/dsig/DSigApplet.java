/*
 * Runs a smart-card signing applet: init builds a one-column Swing form with a reader combo, a
 * table of documents to sign with its buttons, and a table of signed documents, then starts a
 * background reader watcher. start reads the session parameters and loads the page's documents
 * through the JavaScript getDocuments(). The page also drives the public methods download,
 * initSelectedCardReaderProvider, sign and upload, each of which runs a private do* method inside
 * AccessController.doPrivileged. They share state in order: download sets fileToSign, sign needs a
 * provider initialised for the current format and sets signedFile, and upload sends signedFile.
 * Results reach the page as calls to the named JavaScript callbacks.
 */
package com.zenralia.security.dsig;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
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
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

import netscape.javascript.JSObject;

public class DSigApplet extends JApplet {
    private JTextArea readerPrompt;
    /**
     * Package-private so that same-package code, such as the tests, can read the selected reader.
     */
    JComboBox readerCombo;
    private JTextArea documentsInfo;
    private JTable pendingTable;
    private JButton selectAllPendingButton;
    private JButton deselectAllPendingButton;
    private JButton viewPendingButton;
    private JButton signButton;
    private JTextArea signedInfo;
    private JTable signedTable;
    private JScrollPane signedScrollPane;
    private JButton selectAllSignedButton;
    private JButton deselectAllSignedButton;
    private JButton viewSignedButton;
    private ActionListener actionListener;
    private FileTableModel pendingModel;
	private SignedDocumentsModel signedModel;
	private CardReaderComboBoxModel readerModel = null;
	/**
	 * Read from the applet parameters in start; getSessionCookie joins it with sessionCookieName.
	 */
	String sessionId;
	/**
	 * Set by init so that the static uploadedFileHook can reach the page window; it holds the
	 * applet that was initialised most recently.
	 */
	static DSigApplet instance;

	private static final long serialVersionUID = 4564853391313723588L;
	
	/**
	 * Replaced when a page-driven download completes and read by doSign; it stays unchanged if a
	 * download fails.
	 */
	private File fileToSign;
	/**
	 * Set by the page; doSign rejects the empty string, and doUpload passes it to UploadTask as
	 * the document name.
	 */
	private String nomeFileToSign;
	/**
	 * Set when a signing task finishes; doUpload does nothing while it is null or not a regular
	 * file.
	 */
	private File signedFile;
	String sessionCookieName;
	
	private static final String CAdES = "CAdES";
	private static final String PAdES = "PAdES";

	/**
	 * Holds only the CAdES or PAdES constant, because setSignFormat normalises its input to one of
	 * them.
	 */
	private String signFormat = PAdES;
	/**
	 * Only the util that matches the format active at initSelectedCardReaderProvider time is
	 * built, so sign needs the same format still selected.
	 */
	private CAdESBESUtil cadesUtil;
	private PAdESUtil padesUtil;

    public void init() {
        instance = this;

        // If the system look and feel cannot be set, the default one stays in use and init
        // continues.
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){}

        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        p.setLayout(layout);
        add(p);

        Font font = new Font("Sans-serif", Font.PLAIN, 12);

        // The models are built before the listener because the listener receives all three.
        ArrayList elenco = new ArrayList();
        readerModel = new CardReaderComboBoxModel(elenco);
        pendingModel = new FileTableModel();
        signedModel = new SignedDocumentsModel();
        //Crea l'action listener
        actionListener = new DocumentActionListener(this, pendingModel, signedModel, readerModel);
        //Crea le componenti dell'ui
        readerPrompt = new JTextArea();
        readerPrompt.setEditable(false);
        readerPrompt.setText("Selezionare un lettore di smart card:");
        readerPrompt.setFont(font);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 1;

        p.add(readerPrompt, gbc);

        readerCombo = new JComboBox(readerModel);
        // Choosing a reader fires SELECT_CARD_READER; the tests show this checks the card and
        // enables or disables the sign button.
        readerCombo.setActionCommand(DocumentActionListener.SELECT_CARD_READER);
        readerCombo.addActionListener(actionListener);
        GridBagConstraints gbcRC = new GridBagConstraints();

        gbcRC.fill = GridBagConstraints.HORIZONTAL;
        gbcRC.gridx = 0;
        gbcRC.gridy = 2;

        p.add(readerCombo, gbcRC);

        //Crea la sezione relativa ai documenti da firmare
        documentsInfo = new JTextArea();
        documentsInfo.setFont(font);
        documentsInfo.setText("\nL'utente e' a conoscenza chiaramente e senza ambiguita' dei dati contenuti nel presente documento\ne dichiara espressamente di voler firmare.\n\nElenco dei documenti da firmare:");
        documentsInfo.setEditable(false);

        gbcRC.fill = GridBagConstraints.HORIZONTAL;
        gbcRC.gridx = 0;
        gbcRC.gridy = 3;

        p.add(documentsInfo, gbcRC);

      //Crea la tabella
        pendingTable = new JTable(pendingModel);
        // The model keeps a reference to its own table; the tests reach the table back through
        // getTable.
        pendingModel.setTable(pendingTable);

        // Cells of type JProgressBar are drawn by ProgressBarRenderer, which wraps the table's
        // previous renderer for that type.
        pendingTable.setDefaultRenderer(JProgressBar.class, new ProgressBarRenderer( pendingTable.getDefaultRenderer(JProgressBar.class)));

        JScrollPane scrollPane = new JScrollPane(pendingTable);
        pendingTable.setFillsViewportHeight(false);

        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 4;
        // The weight lets the pending table take the spare vertical space, and the signed table
        // gets the same weight.
        gbc2.weighty = 3.0;

        p.add(scrollPane, gbc2);

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        panel.setOpaque(false);

        deselectAllPendingButton = new JButton("Deseleziona tutti");
        deselectAllPendingButton.setActionCommand(DocumentActionListener.DESELECTALL_FILE_COMMAND);
        deselectAllPendingButton.addActionListener(actionListener);

        selectAllPendingButton = new JButton("Seleziona tutti");
        selectAllPendingButton.setActionCommand(DocumentActionListener.SELECTALL_FILE_COMMAND);
        selectAllPendingButton.addActionListener(actionListener);
        // Sized like the "Deseleziona tutti" button so that the buttons in the row match.
        selectAllPendingButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());

        viewPendingButton = new JButton("Visualizza");
        viewPendingButton.setActionCommand(DocumentActionListener.VIEW_FILE_COMMAND);
        viewPendingButton.addActionListener(actionListener);
        viewPendingButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());

        // The view button is shown only where java.awt.Desktop is supported.
        if(Desktop.isDesktopSupported()){
            panel.add(viewPendingButton);
        }


        signButton = new JButton("Firma");
        signButton.setActionCommand(DocumentActionListener.SIGN_FILE_COMMAND);
        signButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());
        signButton.addActionListener(actionListener);
        panel.add(signButton);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 5;

        p.add(panel, gbc2);

        //Crea la sezione relativa ai documenti firmati
        signedInfo = new JTextArea();
        signedInfo.setEditable(false);
        signedInfo.setText("Elenco documenti firmati:");
        signedInfo.setFont(font);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.gridx = 0;
        gbc2.gridy = 6;

        p.add(signedInfo, gbc2);

      //Crea la tabella
        signedTable = new JTable(signedModel);
        signedModel.setTable(signedTable);

        signedTable.setDefaultRenderer(JProgressBar.class, new ProgressBarRenderer( signedTable.getDefaultRenderer(JProgressBar.class)));

        signedScrollPane = new JScrollPane(signedTable);
        signedTable.setFillsViewportHeight(false);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 7;
        gbc2.weighty = 3.0;

        p.add(signedScrollPane, gbc2);

        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        panel2.setOpaque(false);


        deselectAllSignedButton = new JButton("Deseleziona tutti");
        deselectAllSignedButton.setActionCommand(DocumentActionListener.DESELECTALL_SIGNEDFILE_COMMAND);
        deselectAllSignedButton.addActionListener(actionListener);

        selectAllSignedButton = new JButton("Seleziona tutti");
        selectAllSignedButton.setActionCommand(DocumentActionListener.SELECTALL_SIGNEDFILE_COMMAND);
        selectAllSignedButton.addActionListener(actionListener);
        selectAllSignedButton.setPreferredSize(selectAllSignedButton.getPreferredSize());

        viewSignedButton = new JButton("Visualizza");
        viewSignedButton.setActionCommand(DocumentActionListener.VIEW_SIGNEDFILE_COMMAND);
        viewSignedButton.addActionListener(actionListener);
        viewSignedButton.setPreferredSize(deselectAllSignedButton.getPreferredSize());

        panel2.add(viewSignedButton);

        actionListener = new DocumentActionListener(this, pendingModel, signedModel, readerModel);

        // The row of signed-document buttons is placed only where Desktop is supported.
        if(Desktop.isDesktopSupported()){
        	gbc2 = new GridBagConstraints();

            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.gridx = 0;
            gbc2.gridy = 8;

            p.add(panel2, gbc2);
        }

        // The signed-document section starts disabled.
        setSignedControlsEnabled(false);

        //Esegue il watcher in background
        CardReadersUpdateTask wt = new CardReadersUpdateTask(this);
        wt.execute();
    }

    public void start(){
		// Either parameter may be absent, and then getSessionCookie returns null for every
		// document.
		sessionId = this.getParameter("sessionid");
		sessionCookieName = getParameter("sessionCookieName");

        try {
			JSObject win = JSObject.getWindow(this);
			JSObject docs = (JSObject) win.eval("getDocuments()");
			int length = 0;
			// The JavaScript bridge may return the array length as an Integer or a Double; a
			// ClassCastException switches to the Double path.
			try{
				length = (Integer) win.eval("getDocuments().length");
			}catch(ClassCastException cce){
				length = ((Double) win.eval("getDocuments().length")).intValue();
			}
			for (int i = 0; i < length; i++) {
				// Each entry holds five strings in slot order: name, url, sign, upload url and
				// target, which go to addRow with the session cookie inserted before the upload
				// url.
				JSObject file = (JSObject) docs.getSlot(i);
				String nome = (String) file.getSlot(0);
				String url = (String) file.getSlot(1);
				String sign = (String) file.getSlot(2);
				String upload = (String) file.getSlot(3);
				String target = (String) file.getSlot(4);
				pendingModel.addRow(nome, url, sign, getSessionCookie(), upload, target);
			}
        }catch (Exception e) {
			System.err.println("Impossibile richiamare getDocuments()");
			e.printStackTrace();
		}
	}

    public final void setReaderControlsEnabled(boolean enabled) {
        readerCombo.setEnabled(enabled);
        readerPrompt.setEnabled(enabled);
    }

    public final void setSignEnabled(boolean enabled){
        signButton.setEnabled(enabled);
    }

    /**
     * Can be called from any thread; runOnEventThread blocks the caller until the modal dialog is
     * closed.
     */
    public static void showError(final String message){
		runOnEventThread(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message, "Errore", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public static void showWarning(final String message){
		runOnEventThread(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message, "Attenzione", JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/**
	 * Esegue r nell'event dispatch thread e ne attende la fine, anche se chiamato da un worker
	 */
	static void runOnEventThread(Runnable r) {
		// invokeAndWait throws an Error when called on the event dispatch thread, so r runs
		// directly in that case.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Covers only the label, the scroll pane and the view button of the signed section.
	 */
	public final void setSignedControlsEnabled(boolean enabled){
		signedInfo.setEnabled(enabled);
        signedScrollPane.setEnabled(enabled);
        viewSignedButton.setEnabled(enabled);
	}

	public static void main(String[] args) throws MalformedURLException {
		DSigApplet d = new DSigApplet();
		d.start();
	}

	public String getSignFormat() {
		return signFormat;
	}
	
	/**
	 * Matching ignores surrounding spaces and case: " PAdES " gives PAdES and "cades" gives CAdES.
	 * Any other value throws and leaves the format unchanged, and a null argument fails on trim.
	 */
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
	
	
	/**
	 * doPrivileged stops the permission check at this frame, so calls that come from page script
	 * run with the applet's own permissions.
	 */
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
	
	
	/**
	 * Checked exceptions from the action reach the caller wrapped in PrivilegedActionException,
	 * and the tests read the original through getCause.
	 */
	public void initSelectedCardReaderProvider(final CardReaderInfo cardReaderInfo) throws Exception{
		System.out.println("INvoco il metodo initSelectedCardReaderProvider");
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			public Void run() throws Exception  {
				doInitSelectedCardReaderProvider(cardReaderInfo);
				return null;
			}
		});
	 }
	
	
	/**
	 * Returns as soon as the worker starts; the outcome reaches the page later through callback or
	 * callbackError. x and y are used only by the PAdES task.
	 */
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
	
	/**
	 * fileToSign must be an existing regular file. The name check rejects only "", because
	 * "".equalsIgnoreCase(null) is false and a null name passes.
	 */
	private void doSign(final String callback, final String callbackError, final int x, final int y) throws Exception  {
		final JSObject window = JSObject.getWindow(this);
		if (fileToSign == null || !fileToSign.exists() || fileToSign.isDirectory()) {
			window.call(callbackError, "Il file da firmare non e' valido");
			return;
		}
		if ("".equalsIgnoreCase(nomeFileToSign)) {
			window.call(callbackError, "Il file da firmare non e' valido");
			return;
		}
		final SignTask task;
		// CAdES uses SignTask with cadesUtil and PAdES uses PDFSignTask with padesUtil, so the
		// util built for the current format must exist.
		if (CAdES.equals(getSignFormat())) {
			task = new SignTask(new File[]{fileToSign}, cadesUtil);
		}		
		else if (PAdES.equals(getSignFormat())) {
			task = new PDFSignTask(new File[]{fileToSign}, padesUtil,x , y);
		}
		else {
			throw new Exception("Invalid signature format");
		}
		
		
		// The 0 to 100 range matches the SwingWorker progress scale that is copied into it.
		final ProgressMonitor monitor = new ProgressMonitor(this, "Firma digitale", "", 0, 100);
		task.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
			    if ("progress".equals(evt.getPropertyName())) {
			    	monitor.setProgress(task.getProgress());
			    	// Cancellation is checked only when a progress event arrives; cancel(true)
			    	// interrupts the worker.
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
			    			// get rethrows a worker failure as ExecutionException, so the catch
			    			// sends its cause's message to callbackError. A false result or a
			    			// cancelled monitor ends without any callback.
			    			Boolean result = task.get();
			    			if (!result || monitor.isCanceled()) {
			    				return;
			    			}
			    			String[] signedFiles = task.getSignedFiles();
			    			// Only the first signed file is kept; the page receives its canonical
			    			// path and the file is then opened locally.
			    			signedFile = new File(signedFiles[0]);
			    			window.call(callback,signedFile.getCanonicalPath() );
			    			openFile(signedFile);
			    		}
			    		catch (Exception e) {
			    			e.printStackTrace();
			    			window.call(callbackError, (e.getCause() != null ? e.getCause() : e).getMessage());
			    			return;
			    		}
			    		finally {
			    			// Runs on every exit from the DONE branch, including the early return,
			    			// so the wait cursor never stays.
			    			DSigApplet.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    		}
			    	}
			    }
			}
		});
		task.execute();
	}



	/**
	 * Does nothing for a null reader. For a supported card it builds only the util that matches
	 * the current format, replacing any earlier one. Errors are logged and rethrown.
	 */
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

	/**
	 * If the terminals cannot be listed, the error is logged and an empty array is returned.
	 */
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
	
	/**
	 * When there is no signed file the method returns without calling the page. The callback fires
	 * only after get succeeds, and upload failures are only printed, as the tests check with an
	 * unknown url.
	 */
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
							uploadTask.get();
							window.call(callback, signedFile.getCanonicalPath());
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
	
	/**
	 * A malformed url or a failed transfer is only logged, so the page never receives its callback
	 * and fileToSign keeps its earlier value.
	 */
	private void doDownload(String url, String callback) {
		final JSObject window = JSObject.getWindow(this);
		try {
			final DownloadTask downloadTask = new DownloadTask(new URL(url), getSessionCookie());
			downloadTask.addPropertyChangeListener(new PropertyChangeListener() {
			       public void propertyChange(PropertyChangeEvent evt) {
			    	   if("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
			    		   try {
				    			downloadTask.get();
			    			   fileToSign = downloadTask.getDownloadedFile();
								window.call(callback, fileToSign.getCanonicalPath());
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
	
	
	/**
	 * For example, sessionCookieName "JSESSIONID" and sessionId "abc" give "JSESSIONID=abc"; the
	 * result is null if either value is missing.
	 */
	private String getSessionCookie(){
		String session = null;
		if (sessionId != null && sessionCookieName != null) {
			session = sessionCookieName + "=" + sessionId;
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
			// Starts the file through cmd's start command with the parent folder as working
			// directory, so it opens with its associated program.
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

	/**
	 * Avvisa la pagina del caricamento di un file firmato
	 */
	public static void uploadedFileHook(File file) {
		try {
			JSObject.getWindow(instance).call("uploadedFileHook", file.getCanonicalPath());
		}
		catch (Exception e) {
			System.err.println("Impossibile richiamare uploadedFileHook()");
			e.printStackTrace();
		}
	}
}
