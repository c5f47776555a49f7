/*
 * Receives action commands from the applet's buttons and combo and routes each to the matching
 * handler: sign, open, select or deselect all rows in the file table or the signed-documents
 * table, or pick a card reader. Picking a reader checks the card and prepares the CAdESBESUtil
 * that a later sign command gives to SignTask, so reader selection has to come first. Signing runs
 * SignTask in the background behind a ProgressMonitor. When the task finishes successfully,
 * SignTaskPropertyChangeListener adds each signed file, with its upload URL and session cookie, to
 * the signed-documents model.
 */
package com.zenralia.security.dsig;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

public class DocumentActionListener implements ActionListener {

	/**
	 * The command strings must match the action commands set on the applet's controls; a mismatch
	 * makes actionPerformed ignore the event.
	 */
	public static String SIGN_FILE_COMMAND = "sign file";
	public static String VIEW_FILE_COMMAND = "view file";
	public static String VIEW_SIGNEDFILE_COMMAND = "vies signed file";

	public static String SELECTALL_FILE_COMMAND = "select all";
	public static String DESELECTALL_FILE_COMMAND = "deselect all";

	public static String SELECTALL_SIGNEDFILE_COMMAND = "select all signed files";
	public static String DESELECTALL_SIGNEDFILE_COMMAND = "deselect all signed files";
	
	public static String SELECT_CARD_READER = "select card reader";
	
	private FileTableModel fileTableModel;
	private SignedDocumentsModel signedFileTableModel;
	private CardReaderComboBoxModel cardReaderComboBoxModel;
	private DSigApplet applet;
	
	/**
	 * Created on each reader selection and kept for the next sign; it stays null until a supported
	 * reader has been chosen.
	 */
	private CAdESBESUtil cadesUtil;
	
	public DocumentActionListener(DSigApplet applet, FileTableModel fileTableModel, SignedDocumentsModel signedFileTableModel, CardReaderComboBoxModel cardReaderComboBoxModel) {
		this.fileTableModel = fileTableModel;
		this.cardReaderComboBoxModel = cardReaderComboBoxModel;
		this.signedFileTableModel = signedFileTableModel;
		this.applet = applet;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final String actionCommand = e.getActionCommand();

		if (SIGN_FILE_COMMAND.equals(actionCommand)) {
			signSelectedFiles();
		} else if (VIEW_FILE_COMMAND.equals(actionCommand)) {
			openSelectedFile(getSelectedFiles());
		} else if (SELECTALL_FILE_COMMAND.equals(actionCommand)) {
			toggleFiles(Boolean.TRUE);
		} else if (DESELECTALL_FILE_COMMAND.equals(actionCommand)) {
			toggleFiles(Boolean.FALSE);
		} else if (VIEW_SIGNEDFILE_COMMAND.equals(actionCommand)) {
			openSelectedFile(getSelectedSignedFiles());
		} else if (DESELECTALL_SIGNEDFILE_COMMAND.equals(actionCommand)) {
			toggleSignedFiles(Boolean.FALSE);
		} else if (SELECTALL_SIGNEDFILE_COMMAND.equals(actionCommand)) {
			toggleSignedFiles(Boolean.TRUE);
		} else if (SELECT_CARD_READER.equals(actionCommand)) {
			initSelectedCardReaderProvider();
		}
	}

	
	// **************************************************************************************************
	// private methods
	// **************************************************************************************************
	
	private void initSelectedCardReaderProvider() {
		try {
			CardReaderInfo cardReaderInfo = cardReaderComboBoxModel.getSelectedCardReader();
			if (cardReaderInfo != null) {
				if (!CardsManager.isCardSupported(cardReaderInfo)) {
					// smart card non supportata
					applet.setSignEnabled(false);
					throw new Exception("Smart Card nel lettore '" + cardReaderInfo.getDescription() + "' non supportata.\nContattare l'amministratore di sistema.");
				} else {					
					cadesUtil = new CAdESBESUtil();
					cadesUtil.initPKCS11Provider(cardReaderInfo);
					applet.setSignEnabled(cardReaderInfo != null);
				}
			}
		} catch (Exception e) {
			DSigApplet.showError(e.getMessage());
			e.printStackTrace();
		}
	}	

	private List<String> getSelectedFiles() {
		final List<String> selectedFile = new ArrayList<String>();
		for (int i = 0; i < fileTableModel.getRowCount(); i++) {
			// The selection column holds Booleans; each checked row adds its path.
			if ((Boolean) (fileTableModel.getValueAt(i, FileTableModel.ROW_SELECTION_INDEX))) {
				selectedFile.add((String) fileTableModel.getValueAt(i, FileTableModel.PATH_COLUMN_INDEX));
			}
		}
		return selectedFile;
	}

	private List<String> getSelectedSignedFiles() {
		final List<String> selectedFile = new ArrayList<String>();
		for (int i = 0; i < signedFileTableModel.getRowCount(); i++) {
			// In the signed-documents model, column 2 holds the check flag and column 3 the path.
			if ((Boolean) (signedFileTableModel.getValueAt(i, 2))) {
				selectedFile.add((String) signedFileTableModel.getValueAt(i, 3));
			}
		}
		return selectedFile;
	}

	private void openSelectedFile(final List<String> selectedFiles) {
		// Without Desktop support the command does nothing and shows no message.
		if (!Desktop.isDesktopSupported()) {
			return;
		}

		if (selectedFiles.size() == 0) {
			DSigApplet.showError("Selezionare un file");
			return;
		} else {
			if (selectedFiles.size() > 1) {
				final int opt = JOptionPane.showConfirmDialog(null, "Vuoi visualizzare " + selectedFiles.size()
						+ " file?", "Warning", JOptionPane.YES_NO_OPTION);
				// Only an explicit No stops here; closing the dialog still opens the files.
				if (opt == JOptionPane.NO_OPTION) {
					return;
				}
			}

			for (final String f : selectedFiles) {
				final File file = new File(f);
				if (file.exists() && file.isFile()) {
					try {
						if (isWindows()) {							
							// The empty quoted argument fills the title slot of start, so the
							// quoted file name is not taken as a window title. The command runs in
							// the file's folder, so the bare name resolves there.
							final String[] command = { "cmd", "/C", "start", "\"\"", "\"" + file.getName() + "\"" };
							Runtime.getRuntime().exec(command, null, file.getAbsoluteFile().getParentFile());
						} else {
							final Desktop desktop = Desktop.getDesktop();
							desktop.open(file);
						}
					} catch (final Exception e) {
						DSigApplet.showError("Impossibile visualizzare il file " + f);
						e.printStackTrace();
					}
				} else {
					DSigApplet.showError("Il file " + f + " non esiste");
				}
			}
		}
	}
	
	private boolean isWindows() {
		final String os = System.getProperty("os.name").toLowerCase();
		// Matches any os.name that contains "win" in lower case.
		return (os.indexOf("win") >= 0);
	}

	private void toggleFiles(final Boolean b) {
		for (int i = 0; i < fileTableModel.getRowCount(); i++) {
			// Rows whose check cell is not editable keep their current value.
			if (fileTableModel.isCellEditable(i, FileTableModel.ROW_SELECTION_INDEX)) {
				fileTableModel.setValueAt(b, i, FileTableModel.ROW_SELECTION_INDEX);
			}
		}
	}

	private void toggleSignedFiles(final Boolean b) {
		for (int i = 0; i < signedFileTableModel.getRowCount(); i++) {
			if (signedFileTableModel.isCellEditable(i, 2)) {
				signedFileTableModel.setValueAt(b, i, 2);
			}
		}
	}

	private void signSelectedFiles() {
		final List<String> selectedFiles = getSelectedFiles();
		// The reader check comes before the file check, so with nothing selected the reader
		// warning is shown first.
		if (cardReaderComboBoxModel == null || cardReaderComboBoxModel.getSelectedItem() == null) {
			DSigApplet.showWarning("Selezionare un lettore di smart card");
			return;
		}
		if (selectedFiles.size() == 0) {
			DSigApplet.showError("Selezionare un file");
			return;
		} else {
			// For example, 2 checked out of 5 rows asks for confirmation first; all 5 checked
			// skips this dialog.
			if (selectedFiles.size() < fileTableModel.getRowCount()) {
				final int opt = JOptionPane.showConfirmDialog(null, "Hai selezionato solo " + selectedFiles.size()
						+ " dei " + fileTableModel.getRowCount() + " file presenti\nContinuare?", "Conferma",
						JOptionPane.YES_NO_OPTION);
				// Only an explicit Yes continues; closing the dialog cancels.
				if (opt != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			String msg = "Vuoi firmare " + selectedFiles.size() + " file";
			if (selectedFiles.size() > 1) {
				msg += " con un'unica immissione del pin?\n";
				msg += "Questa funzione trova applicazione come previsto nell'art. 35, comma 2 del D.lgs 7 marzo 2005, n. 82";				
			} else {
				msg += ("?\n");
			}

			final int opt = JOptionPane.showConfirmDialog(null, msg, "Conferma", JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION) {
				return;
			}

			final File[] files = new File[selectedFiles.size()];
			for (int i = 0; i < files.length; i++) {
				files[i] = new File(selectedFiles.get(i));
			}
			
			// The task signs with the provider prepared when the reader was selected.
			final SignTask task = new SignTask(files, cadesUtil);

			final ProgressMonitor monitor = new ProgressMonitor(applet, "Firma digitale", "", 0, 100);
			// The listener must be added before execute so that it receives the STARTED state
			// change.
			task.addPropertyChangeListener(new SignTaskPropertyChangeListener(monitor, task));

			task.execute();
		}
	}

	/**
	 * Reacts to the task's progress and state events: it moves the monitor, cancels the task when
	 * the user cancels, and on DONE queues the signed files for upload.
	 */
	class SignTaskPropertyChangeListener implements PropertyChangeListener {

		private ProgressMonitor monitor;
		private SwingWorker<Boolean, Void> task;

		public SignTaskPropertyChangeListener(final ProgressMonitor monitor, final SwingWorker<Boolean, Void> task) {
			this.monitor = monitor;
			this.task = task;
		}

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("progress".equals(evt.getPropertyName())) {
				monitor.setProgress(task.getProgress());
				if (monitor.isCanceled()) {
					// Cancelling interrupts the worker. Its later DONE event makes get throw, the
					// catch below absorbs it, and no uploads are queued.
					task.cancel(true);
					applet.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}

			if ("state".equals(evt.getPropertyName())) {
				if (SwingWorker.StateValue.STARTED.equals(evt.getNewValue())) {
					applet.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					applet.setSignedControlsEnabled(true);
				} else if (SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
					try {
						// Uploads are queued only when the task returned true and the monitor was
						// not cancelled.
						if (task.get() && !monitor.isCanceled()) {
							final String[] signedFiles = ((SignTask) task).getSignedFiles();
							for (String s : signedFiles) {
								// recupero solo il nome del file senza estensione
								String filename = s.substring(0, s.lastIndexOf('.'));
								String num = fileTableModel.getNumeroDefinitivo(filename);
								// When the table has no final number for the file, its file name
								// is used instead.
								if (num == null || num.isEmpty()) {
									num = fileTableModel.getFileName(filename);
								}
								
								String sessionCookie = applet.sessionCookieName;
								
								// The cookie is "name=sessionId", using the applet's cookie name
								// or a fixed default when that name is blank.
								if (sessionCookie != null && !"".equals(sessionCookie.trim())) {
									// aggiungo ("=")
									sessionCookie += ("=");
								} else {
									// valore di default "ASP.NET_SessionId="
									sessionCookie = "ASP.NET_SessionId=";
								}
								
								sessionCookie += applet.sessionId;
								
								signedFileTableModel.addUpload(num, s, 
															fileTableModel.getUploadUrl(filename),
															sessionCookie
															);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The wait cursor set on STARTED is restored whether the uploads were
						// queued or an error occurred.
						applet.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
			}

		}
	}
}
