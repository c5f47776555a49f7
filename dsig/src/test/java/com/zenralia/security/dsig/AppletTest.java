/*
 * Tests the applet started once per class the way the plug-in starts it, on a recorded page that
 * lists two documents served by a local server and one with a malformed url. All tests share the
 * static applet, server and page. Helpers call the page-facing methods and wait for the JavaScript
 * callbacks that the page records after a given call index. Other helpers build separate table
 * models and listeners, so checks on tables, buttons and dialogs do not depend on the applet's own
 * rows. A custom RepaintManager records any repaint that a SwingWorker thread requests off the
 * event dispatch thread.
 */
package com.zenralia.security.dsig;

import static com.zenralia.security.dsig.TestSupport.await;
import static com.zenralia.security.dsig.TestSupport.button;
import static com.zenralia.security.dsig.TestSupport.find;
import static com.zenralia.security.dsig.TestSupport.reader;
import static com.zenralia.security.dsig.TestSupport.verify;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Test;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;
import com.zenralia.security.dsig.TestSupport.Dialogs;
import com.zenralia.security.dsig.TestSupport.RecordingPage;
import com.zenralia.security.dsig.TestSupport.Server;

import stubs.VirtualCard;

/**
 * I lavori dell'applet, avviato come lo avvia il plug-in su una pagina con due documenti serviti
 * e uno con l'url errato: la sua finestra e le chiamate della pagina.
 */
public class AppletTest {

	/**
	 * Must equal what getSessionCookie builds from the two parameters set below.
	 */
	private static final String COOKIE = "JSESSIONID=abc";
	/**
	 * Its description appears in the expected "non supportata" message.
	 */
	private static final CardReaderInfo UNSUPPORTED = new CardReaderInfo("Lettore estraneo", "3b00", 1);

	private static Server server;
	private static RecordingPage page;
	private static DSigApplet applet;
	private static byte[] lettera;
	private static byte[] contratto;
	/**
	 * A copy of the dialogs shown during startup, so later tests that clear Dialogs.messages
	 * cannot change it.
	 */
	private static List<String> startMessages;
	/** I worker che hanno ridisegnato un componente fuori dall'event dispatch thread */
	private static final List<String> offEventThread = Collections.synchronizedList(new ArrayList<String>());
	private static List<String> startOffEventThread;

	@BeforeClass
	public static void startApplet() throws Exception {
		Dialogs.start();
		reader("Firma");
		server = new Server();
		lettera = "Lettera da firmare".getBytes();
		contratto = Files.readAllBytes(Paths.get("../stubs/documents/contratto.pdf"));
		server.docs.put("lettera.txt", lettera);
		server.docs.put("contratto.pdf", contratto);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("sessionid", "abc");
		parameters.put("sessionCookieName", "JSESSIONID");
		// Each row gives the five values in the slot order that start reads: name, url, sign,
		// upload url and target.
		page = new RecordingPage(new String[][] {
				{ "Lettera", server.url("lettera.txt"), "txt", server.url("upload"), "2026-0001" },
				{ "Contratto", server.url("contratto.pdf"), "pdf", server.url("upload"), "2026-0002" },
				{ "Errato", "non un url", "txt", server.url("upload"), "2026-0003" } }, parameters);
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				// Records only threads whose names start with "SwingWorker" that are not the event
				// dispatch thread; the repaint itself still happens.
				if (!SwingUtilities.isEventDispatchThread() && Thread.currentThread().getName().startsWith("SwingWorker")) {
					offEventThread.add(Thread.currentThread().getName());
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		applet = new DSigApplet();
		// The page is the applet stub, so getParameter and JSObject.getWindow see the recorded
		// page.
		applet.setStub(page);
		applet.init();
		applet.start();
		startMessages = new ArrayList<String>(Dialogs.messages);
		// A selected reader shows that the background watcher has run at least once.
		await("il lettore della carta selezionato", () -> applet.readerCombo.getSelectedItem() != null);
		// Taken at this point so that later tests' workers do not change what the watcher test
		// checks.
		startOffEventThread = new ArrayList<String>(offEventThread);
	}

	private static FileTableModel pending() {
		return (FileTableModel) find(applet, JTable.class).getModel();
	}

	private static SignedDocumentsModel signed() {
		// The signed table is found by its model type; the cast in pending() relies on the
		// unfiltered find returning the pending table.
		return (SignedDocumentsModel) find(applet, JTable.class, t -> t.getModel() instanceof SignedDocumentsModel).getModel();
	}

	private static void awaitDownloads(FileTableModel model, int rows) throws InterruptedException {
		await("download finiti", () -> {
			int done = 0;
			for (int i = 0; i < model.getRowCount(); i++) {
				// Counts rows whose download-done flag is TRUE and waits until exactly rows of
				// them are, for example 1 when one of two files is missing.
				done += Boolean.TRUE.equals(model.getValueAt(i, FileTableModel.DOWNLOAD_DONE_INDEX)) ? 1 : 0;
			}
			return done == rows;
		});
	}

	/** Il lettore della carta stand-in sul token "Firma", piu' altri, selezionato nella combo */
	private static void selectReader(CardReaderInfo selected, CardReaderInfo... others) throws Exception {
		CardReaderComboBoxModel model = (CardReaderComboBoxModel) applet.readerCombo.getModel();
		List<CardReaderInfo> items = new ArrayList<CardReaderInfo>(Arrays.asList(others));
		// The selected reader goes first; invokeAndWait makes the combo's action listener finish
		// before the method returns.
		items.add(0, selected);
		SwingUtilities.invokeAndWait(() -> {
			model.setComboBoxItems(items);
			applet.readerCombo.setSelectedItem(selected.getDescription());
		});
	}

	/** L'argomento della prima chiamata name della pagina dopo le prime before, o null */
	private static String call(String name, int before) {
		synchronized (page.calls) {
			// Entries look like "name argument"; for example "scaricato path" gives "path". Calls
			// before index before are skipped, and the list is locked while it is scanned.
			for (String call : page.calls.subList(before, page.calls.size())) {
				if (call.startsWith(name + " ")) {
					return call.substring(call.indexOf(' ') + 1);
				}
			}
		}
		return null;
	}

	private static String awaitCall(String name, int before) throws InterruptedException {
		await(name, () -> call(name, before) != null);
		return call(name, before);
	}

	private static String downloadFromPage(String name) throws Exception {
		// The index is taken before the call so that callbacks from earlier tests are ignored.
		int before = page.calls.size();
		applet.download(server.url(name), "scaricato");
		return awaitCall("scaricato", before);
	}

	private static String signFromPage() throws Exception {
		return signFromPage("Firma", "firmato");
	}

	/** Firma con la carta sul token indicato e ritorna l'argomento della callback attesa */
	private static String signFromPage(String token, String callback) throws Exception {
		// The provider is initialised before every sign because the applet builds a util only for
		// the format active at that moment.
		applet.initSelectedCardReaderProvider(reader(token));
		int before = page.calls.size();
		applet.sign("firmato", "errore", 50, 700);
		return awaitCall(callback, before);
	}

	/** Una tabella dei documenti da firmare con i documenti del server indicati */
	private static FileTableModel documents(String... names) {
		FileTableModel model = new FileTableModel();
		model.setTable(new JTable(model));
		for (String name : names) {
			// The text after the first dot is used as the sign value and the file name as the
			// target.
			model.addRow(name, server.url(name), name.substring(name.indexOf('.') + 1), COOKIE, server.url("upload"), name);
		}
		return model;
	}

	private static void clickHeader(JTable table) throws Exception {
		JTableHeader header = table.getTableHeader();
		// One click is dispatched on the header on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> header.dispatchEvent(
				new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 3 * 75 + 10, 5, 1, false)));
	}

	@Test
	public void startLoadsThePageDocuments() throws Exception {
		FileTableModel model = pending();
		// The row with the malformed url is not added, so only two rows remain and startup showed
		// the invalid-file message.
		assertEquals(2, model.getRowCount());
		awaitDownloads(model, 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(Boolean.TRUE, model.getValueAt(i, FileTableModel.ROW_SELECTION_INDEX));
			byte[] served = i == 0 ? lettera : contratto;
			assertArrayEquals(served, Files.readAllBytes(Paths.get((String) model.getValueAt(i, FileTableModel.PATH_COLUMN_INDEX))));
		}
		assertTrue(startMessages.contains("Il file da firmare non e' valido"));
		assertEquals(COOKIE, server.requests.get(0)[1]);

		// A download that fails shows the url as the text of its progress bar.
		JProgressBar failed = (JProgressBar) documents("mancante.txt").getValueAt(0, FileTableModel.DOWNLOAD_COLUMN_INDEX);
		await("il download fallito", () -> server.url("mancante.txt").equals(failed.getString()));
	}

	@Test
	public void watcherUpdatesTheReadersOnTheEventThread() {
		assertEquals(new ArrayList<String>(), startOffEventThread);
	}

	@Test
	public void selectingAReaderChecksTheCard() throws Exception {
		selectReader(UNSUPPORTED, reader("Firma"));
		assertTrue(Dialogs.messages.contains("Smart Card nel lettore 'Lettore estraneo' non supportata.\nContattare l'amministratore di sistema."));
		assertFalse(button(applet, "Firma").isEnabled());

		selectReader(reader("Firma"), UNSUPPORTED);
		assertTrue(button(applet, "Firma").isEnabled());
		assertNotNull(Security.getProvider("SunPKCS11-SmartCard"));
	}

	@Test
	public void headerSelectsAllOnlyOnceEveryDownloadIsDone() throws Exception {
		FileTableModel running = documents("lettera.txt", "mancante.txt");
		awaitDownloads(running, 1);
		assertTrue(running.isCellEditable(0, FileTableModel.ROW_SELECTION_INDEX));
		assertFalse(running.isCellEditable(1, FileTableModel.ROW_SELECTION_INDEX));
		clickHeader(running.getTable());
		assertEquals("Seleziona tutti", running.getColumnName(FileTableModel.ROW_SELECTION_INDEX));
		assertEquals(Boolean.FALSE, running.getValueAt(1, FileTableModel.ROW_SELECTION_INDEX));

		FileTableModel done = documents("lettera.txt", "contratto.pdf");
		awaitDownloads(done, 2);
		clickHeader(done.getTable());
		assertEquals("Deseleziona tutti", done.getColumnName(FileTableModel.ROW_SELECTION_INDEX));
		clickHeader(done.getTable());
		assertEquals("Seleziona tutti", done.getColumnName(FileTableModel.ROW_SELECTION_INDEX));
		for (int i = 0; i < 2; i++) {
			assertEquals(Boolean.FALSE, done.getValueAt(i, FileTableModel.ROW_SELECTION_INDEX));
		}
	}

	@Test
	public void viewNeedsAnExistingSelectedFile() throws Exception {
		FileTableModel model = documents("lettera.txt");
		awaitDownloads(model, 1);
		String path = (String) model.getValueAt(0, FileTableModel.PATH_COLUMN_INDEX);
		new File(path).delete();
		DocumentActionListener listener = new DocumentActionListener(applet, model, new SignedDocumentsModel(), null);
		listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.VIEW_FILE_COMMAND));
		assertTrue(Dialogs.messages.contains("Il file " + path + " non esiste"));

		model.setValueAt(Boolean.FALSE, 0, FileTableModel.ROW_SELECTION_INDEX);
		Dialogs.messages.clear();
		listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.VIEW_FILE_COMMAND));
		assertEquals(Arrays.asList("Selezionare un file"), Dialogs.messages);
	}

	@Test
	public void signButtonSignsAndUploadsTheSelectedDocuments() throws Exception {
		awaitDownloads(pending(), 2);
		selectReader(reader("Firma"));
		int uploads = server.uploads().size();
		SwingUtilities.invokeLater(() -> button(applet, "Firma").doClick());
		await("due documenti firmati e caricati", () -> signed().getRowCount() == 2 && server.uploads().size() == uploads + 2
				&& page.calls.stream().filter(c -> c.startsWith("uploadedFileHook ")).count() == 2);
		for (int i = 0; i < 2; i++) {
			String p7m = (String) signed().getValueAt(i, 3);
			byte[] content = verify(new CMSSignedData(Files.readAllBytes(Paths.get(p7m))), 1);
			assertArrayEquals(p7m.endsWith(".txt.p7m") ? lettera : contratto, content);
			assertTrue(page.calls.contains("uploadedFileHook " + p7m));
		}
		String received = "";
		for (String[] upload : server.uploads().subList(uploads, uploads + 2)) {
			assertEquals(COOKIE, upload[1]);
			received += upload[2];
		}
		assertTrue(received.contains("filename=\"2026-0001.p7m\"") && received.contains("filename=\"2026-0002.p7m\""));
	}

	@Test
	public void signButtonNeedsAReaderAndADocument() throws Exception {
		FileTableModel model = new FileTableModel();
		CardReaderComboBoxModel readers = new CardReaderComboBoxModel(Arrays.asList(reader("Firma")));
		DocumentActionListener listener = new DocumentActionListener(applet, model, new SignedDocumentsModel(), readers);
		Dialogs.messages.clear();
		listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.SIGN_FILE_COMMAND));
		readers.setSelectedItem("Virtual PCD 00 00");
		listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.SIGN_FILE_COMMAND));
		assertEquals(Arrays.asList("Selezionare un lettore di smart card", "Selezionare un file"), Dialogs.messages);
	}

	@Test
	public void closingTheSignConfirmationSignsNothing() throws Exception {
		FileTableModel model = documents("lettera.txt");
		awaitDownloads(model, 1);
		CardReaderComboBoxModel readers = new CardReaderComboBoxModel(Arrays.asList(reader("Firma")));
		readers.setSelectedItem("Virtual PCD 00 00");
		DocumentActionListener listener = new DocumentActionListener(applet, model, new SignedDocumentsModel(), readers);
		listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.SELECT_CARD_READER));
		// Makes the recorded confirmation dialog close instead of answering; two seconds later no
		// ".p7m" file exists beside the document.
		Dialogs.close = true;
		try {
			listener.actionPerformed(new ActionEvent(this, 0, DocumentActionListener.SIGN_FILE_COMMAND));
			Thread.sleep(2000);
		} finally {
			Dialogs.close = false;
		}
		assertFalse(new File(model.getValueAt(0, FileTableModel.PATH_COLUMN_INDEX) + ".p7m").exists());
	}

	@Test
	public void pageGetsTheReadersWithACard() {
		CardReaderInfo[] readers = applet.getCardReaders();
		assertEquals(1, readers.length);
		assertEquals("Virtual PCD 00 00", readers[0].getDescription());
		assertEquals(VirtualCard.ATR, readers[0].getAtrCardCode());
		assertEquals(0, readers[0].getSlotIndex());
	}

	@Test
	public void pageSetsTheSignFormat() {
		applet.setSignFormat("cades");
		assertEquals("CAdES", applet.getSignFormat());
		applet.setSignFormat(" PAdES ");
		assertEquals("PAdES", applet.getSignFormat());
		try {
			applet.setSignFormat("XAdES");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid signature format. Expected CAdES or PAdES", e.getMessage());
		}
	}

	@Test
	public void pageDownloadsAFileNamedAfterContentDisposition() throws Exception {
		int requests = server.requests.size();
		File file = new File(downloadFromPage("contratto.pdf"));
		assertTrue(file.getName(), file.getName().startsWith("dsig_contratto_") && file.getName().endsWith(".pdf"));
		assertArrayEquals(contratto, Files.readAllBytes(file.toPath()));
		assertEquals(COOKIE, server.requests.get(requests)[1]);

		server.docs.put("LEGGIMI", lettera);
		file = new File(downloadFromPage("LEGGIMI"));
		assertTrue(file.getName(), file.getName().startsWith("dsig_LEGGIMI_") && file.getName().endsWith(".tmp"));

		int before = page.calls.size();
		applet.download(server.url("mancante.txt"), "scaricato");
		Thread.sleep(1000);
		assertNull(call("scaricato", before));
	}

	@Test
	public void pageCannotInitAnUnsupportedCard() {
		try {
			applet.initSelectedCardReaderProvider(UNSUPPORTED);
			// The card check's message arrives as the cause of the wrapped exception.
			fail();
		} catch (Exception e) {
			// doPrivileged la incapsula in una PrivilegedActionException
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Smart Card nel lettore 'Lettore estraneo' non supportata."));
		}
	}

	@Test
	public void pageSignsCAdESAgainAndPAdES() throws Exception {
		applet.setSignFormat("CAdES");
		downloadFromPage("lettera.txt");
		File p7m = new File(signFromPage());
		assertArrayEquals(lettera, verify(new CMSSignedData(Files.readAllBytes(p7m.toPath())), 1));

		server.docs.put("lettera.txt.p7m", Files.readAllBytes(p7m.toPath()));
		String downloaded = downloadFromPage("lettera.txt.p7m");
		assertEquals(downloaded, signFromPage());
		assertArrayEquals(lettera, verify(new CMSSignedData(Files.readAllBytes(Paths.get(downloaded))), 2));

		applet.setSignFormat("PAdES");
		downloadFromPage("contratto.pdf");
		File pdf = new File(signFromPage());
		assertTrue(pdf.getName(), pdf.getName().startsWith("signed.dsig_contratto_"));
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		assertEquals(1, fields.getSignatureNames().size());
		PdfDictionary signature = fields.getSignatureDictionary(fields.getSignatureNames().get(0));
		PdfArray range = signature.getAsArray(PdfName.BYTERANGE);
		byte[] signedBytes = new byte[range.getAsNumber(1).intValue() + range.getAsNumber(3).intValue()];
		try (RandomAccessFile in = new RandomAccessFile(pdf, "r")) {
			in.readFully(signedBytes, 0, range.getAsNumber(1).intValue());
			in.seek(range.getAsNumber(2).intValue());
			in.readFully(signedBytes, range.getAsNumber(1).intValue(), range.getAsNumber(3).intValue());
		}
		byte[] cms = signature.getAsString(PdfName.CONTENTS).getOriginalBytes();
		verify(new CMSSignedData(new CMSProcessableByteArray(signedBytes), cms), 1);
	}

	@Test
	public void pageIsToldWhenSigningFails() throws Exception {
		applet.setSignFormat("CAdES");
		downloadFromPage("lettera.txt");
		assertEquals("Non ci sono certificati di firma validi nella smart card", signFromPage("Vuota", "errore"));
	}

	@Test
	public void pageSignsPAdESWithACertificateChain() throws Exception {
		applet.setSignFormat("PAdES");
		downloadFromPage("contratto.pdf");
		AcroFields fields = new PdfReader(signFromPage("Catena", "firmato")).getAcroFields();
		PdfDictionary signature = fields.getSignatureDictionary(fields.getSignatureNames().get(0));
		CMSSignedData cms = new CMSSignedData(signature.getAsString(PdfName.CONTENTS).getOriginalBytes());
		assertEquals(3, cms.getCertificatesAndCRLs("Collection", "BC").getCertificates(null).size());
	}

	@Test
	public void pageUploadsTheSignedFile() throws Exception {
		applet.setSignFormat("CAdES");
		downloadFromPage("lettera.txt");
		String p7m = signFromPage();
		applet.setNomeFileToSign("2026-0009");
		int uploads = server.uploads().size();
		int before = page.calls.size();
		applet.upload(server.url("upload"), "caricato");
		assertEquals(p7m, awaitCall("caricato", before));
		await("caricamento", () -> server.uploads().size() == uploads + 1);
		String[] upload = server.uploads().get(uploads);
		assertEquals(COOKIE, upload[1]);
		assertTrue(upload[2], upload[2].contains("name=\"uploadedfile\"; filename=\"2026-0009.p7m\"\r\nContent-Type:application/pkcs7-mime\r\n"));

		SignedDocumentsModel model = new SignedDocumentsModel();
		model.setTable(new JTable(model));
		model.addUpload("2026-0009", p7m, server.url("altrove"), COOKIE);
		JProgressBar bar = (JProgressBar) model.getValueAt(0, 1);
		await("caricamento fallito", () -> "Errore durante il caricamento".equals(bar.getString()));

		before = page.calls.size();
		applet.upload(server.url("altrove"), "caricato");
		Thread.sleep(1000);
		assertNull(call("caricato", before));
	}
}
