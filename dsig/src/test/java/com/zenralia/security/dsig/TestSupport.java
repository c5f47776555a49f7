/*
 * Prepares the shared fixtures of the dsig tests: SoftHSM2 tokens built once with softhsm2-util
 * and keytool, a Swing timer that answers the application's dialogs, a local HTTP server that
 * records requests, and a page that records calls. reader first runs makeTokens, then maps a token
 * label to its slot index by parsing the slot listing, so the order of token creation fixes slot
 * positions. Every external command goes through run, which fails the test on a non-zero exit.
 * Dialogs holds static state (pin, close, messages) that tests change and must restore.
 */
package com.zenralia.security.dsig;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.Timer;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import com.sun.net.httpserver.HttpServer;
import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

import stubs.Page;
import stubs.VirtualCard;

/**
 * Cio' che serve ai test: il token SoftHSM2, i dialoghi dell'applet risposti sotto Xvfb, un server
 * HTTP su localhost che registra le richieste, la pagina che registra le chiamate dell'applet.
 */
final class TestSupport {

	/**
	 * Used as user PIN and SO PIN of every token and as the password of each keystore.
	 */
	static final String PIN = "12345678";
	/**
	 * Relative to the working directory; token configurations and certificate files are written
	 * here.
	 */
	static final String TOKEN = "target/token";

	private TestSupport() {
	}

	/** Il lettore con la carta stand-in sul token di etichetta label */
	static CardReaderInfo reader(String label) throws Exception {
		makeTokens();
		List<String> labels = new ArrayList<String>();
		// Each Label line adds one entry in the order the tool lists slots, so a label's list
		// index is its slot index; an unknown label gives -1.
		for (String line : run("softhsm2-util", "--show-slots").split("\n")) {
			if (line.trim().startsWith("Label:")) {
				labels.add(line.substring(line.indexOf(':') + 1).trim());
			}
		}
		return new CardReaderInfo("Virtual PCD 00 00", VirtualCard.ATR, labels.indexOf(label));
	}

	/**
	 * Il token "Firma" di stubs/token.sh; il token "Vuota" con tre certificati che non firmano:
	 * scaduto, senza nonRepudiation, con KeyUsage non critico; il token "Catena" con il certificato
	 * di firma emesso da un'intermedia, emessa da una radice.
	 */
	private static synchronized void makeTokens() throws Exception {
		// Catena.cfg is renamed into place last, so its presence marks a finished build and later
		// calls return at once; a build cut short leaves .tmp files and runs again. synchronized
		// keeps concurrent callers from building twice.
		if (new File(TOKEN, "Catena.cfg").exists()) {
			return;
		}
		run("../stubs/token.sh", TOKEN);
		token("Vuota");
		// Validity starts two years back and lasts 30 days, so the certificate expired about 23
		// months ago.
		keytool("Vuota", "-genkeypair", "scaduto", "-startdate", "-2y", "-validity", "30", "-ext", "KeyUsage:critical=nonRepudiation");
		keytool("Vuota", "-genkeypair", "senzanr", "-ext", "KeyUsage:critical=digitalSignature");
		keytool("Vuota", "-genkeypair", "noncritico", "-ext", "KeyUsage=nonRepudiation");
		// keytool reaches a token only through its .tmp configuration, so the rename comes after
		// the token's last keytool call.
		new File(TOKEN, "Vuota.tmp").renameTo(new File(TOKEN, "Vuota.cfg"));
		token("Catena");
		// A null label puts the CA keys in a PKCS#12 file instead of on a token; bc:c marks them
		// as certificate authorities.
		keytool(null, "-genkeypair", "radice", "-keysize", "4096", "-ext", "bc:c");
		keytool(null, "-genkeypair", "intermedia", "-keysize", "4096", "-ext", "bc:c");
		keytool(null, "-certreq", "intermedia", "-file", TOKEN + "/catena.csr");
		// The root signs the intermediate's request.
		keytool(null, "-gencert", "radice", "-infile", TOKEN + "/catena.csr", "-outfile", TOKEN + "/intermedia.pem", "-ext", "bc:c", "-rfc");
		keytool(null, "-exportcert", "radice", "-file", TOKEN + "/radice.pem", "-rfc");
		keytool("Catena", "-genkeypair", "firma", "-ext", "KeyUsage:critical=nonRepudiation");
		keytool("Catena", "-certreq", "firma", "-file", TOKEN + "/catena.csr");
		keytool(null, "-gencert", "intermedia", "-infile", TOKEN + "/catena.csr", "-outfile", TOKEN + "/firma.pem", "-ext",
				"KeyUsage:critical=nonRepudiation", "-rfc");
		// The chain is joined in the order signing certificate, intermediate, root; importing it
		// under the key's alias replaces the self-signed certificate with the full chain.
		Files.write(new File(TOKEN, "catena.pem").toPath(), (new String(Files.readAllBytes(new File(TOKEN, "firma.pem").toPath()))
				+ new String(Files.readAllBytes(new File(TOKEN, "intermedia.pem").toPath()))
				+ new String(Files.readAllBytes(new File(TOKEN, "radice.pem").toPath()))).getBytes());
		keytool("Catena", "-importcert", "firma", "-file", TOKEN + "/catena.pem", "-noprompt");
		new File(TOKEN, "Catena.tmp").renameTo(new File(TOKEN, "Catena.cfg"));
	}

	/** Un token SoftHSM2 nuovo, con la sua configurazione PKCS#11 in TOKEN/label.tmp */
	private static void token(String label) throws Exception {
		// --free takes the first free slot. The output ends with the slot number after its last
		// space, and trim removes the newline that run appends.
		String out = run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", PIN, "--so-pin", PIN);
		Files.write(new File(TOKEN, label + ".tmp").toPath(), ("name = " + label + "\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = "
				+ out.substring(out.lastIndexOf(' ') + 1).trim() + "\n").getBytes());
	}

	/** keytool sul token di etichetta label, o sul keystore delle autorita' di certificazione se null */
	private static void keytool(String label, String command, String alias, String... args) throws Exception {
		// With a label, the keystore is the token itself, opened through SunPKCS11 from
		// TOKEN/label.tmp; both keystore kinds use PIN as password.
		List<String> cmd = new ArrayList<String>(Arrays.asList("keytool", command, "-alias", alias, "-storepass", PIN));
		cmd.addAll(label == null ? Arrays.asList("-keystore", TOKEN + "/ca.p12")
				: Arrays.asList("-keystore", "NONE", "-storetype", "PKCS11", "-addprovider", "SunPKCS11", "-providerArg", TOKEN + "/" + label + ".tmp"));
		if (command.equals("-genkeypair")) {
			// Key pairs default to RSA 2048 with CN equal to the alias; extra arguments follow
			// these.
			cmd.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias));
		}
		cmd.addAll(Arrays.asList(args));
		run(cmd.toArray(new String[0]));
	}

	private static String run(String... cmd) throws Exception {
		// Merging stderr into stdout lets one loop drain all output, so the child cannot stall on
		// a full error pipe, and the output appears in the assertion message on failure.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			out.append(line).append('\n');
		}
		assertTrue(String.join(" ", cmd) + ":\n" + out, p.waitFor() == 0);
		return out.toString();
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 300 times, about 30 seconds, then checks once more so a
		// condition met during the last sleep still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Verifica ogni firma del CMS e ne ritorna il contenuto firmato */
	static byte[] verify(CMSSignedData signed, int signers) throws Exception {
		@SuppressWarnings("unchecked")
		List<SignerInformation> infos = new ArrayList<SignerInformation>(signed.getSignerInfos().getSigners());
		assertTrue("firmatari " + infos.size(), infos.size() == signers);
		for (SignerInformation info : infos) {
			// The certificate is taken from the CMS's own set by the signer's SID, so each signer
			// must have embedded its certificate; next throws if none matches.
			X509Certificate cert = (X509Certificate) signed.getCertificatesAndCRLs("Collection", "BC")
					.getCertificates(info.getSID()).iterator().next();
			assertTrue(info.verify(cert, "BC"));
		}
		// Without encapsulated content (a detached signature) there is nothing to return, so null
		// comes back.
		return signed.getSignedContent() == null ? null : (byte[]) signed.getSignedContent().getContent();
	}

	/**
	 * Risponde ai dialoghi dell'applet e ne ricorda i messaggi: il PIN (null annulla), si' alle
	 * conferme, OK agli altri.
	 */
	static final class Dialogs {
		/**
		 * Synchronized because the timer adds on the Swing event thread while the test thread
		 * reads.
		 */
		static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile because tests write it while the event thread reads it.
		 */
		static volatile String pin = PIN;
		/** Chiude le conferme con la X della finestra, senza rispondere */
		static volatile boolean close;

		private static Timer timer;

		/**
		 * Only the first call creates the timer. Every 200 ms, on the Swing event thread, it
		 * offers each showing JDialog to answer.
		 */
		static synchronized void start() {
			if (timer == null) {
				timer = new Timer(200, e -> {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w instanceof JDialog) {
							answer((JDialog) w);
						}
					}
				});
				timer.start();
			}
		}

		private static void answer(JDialog dialog) {
			JOptionPane pane = find(dialog, JOptionPane.class);
			// il ProgressMonitor ha un suo JOptionPane, con il solo "Annulla"
			if (pane == null || pane.getClass() != JOptionPane.class || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
				return;
			}
			Object message = pane.getMessage();
			// For an array message only its first element is recorded.
			messages.add(String.valueOf(message instanceof Object[] ? ((Object[]) message)[0] : message));
			// With close set, yes/no questions are dismissed through WINDOW_CLOSING instead of
			// answered; their message is still recorded.
			if (close && pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				return;
			}
			JPasswordField field = find(pane, JPasswordField.class);
			// A password field marks the PIN prompt: a null pin cancels it, otherwise the pin is
			// typed in before OK.
			if (field != null && pin == null) {
				pane.setValue(JOptionPane.CANCEL_OPTION);
				return;
			}
			if (field != null) {
				field.setText(pin);
			}
			// Setting the pane's value is what closes its dialog; yes/no panes get YES and all
			// others OK.
			pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? JOptionPane.YES_OPTION : JOptionPane.OK_OPTION);
		}
	}

	static <T> T find(Container parent, Class<T> type) {
		return find(parent, type, c -> true);
	}

	/** Il primo componente di quel tipo che soddisfa la condizione, in profondita' */
	static <T> T find(Container parent, Class<T> type, Predicate<T> condition) {
		// Depth-first: a matching child is returned before its own children or later siblings are
		// searched; null if nothing matches.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && condition.test(type.cast(c))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, condition) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container parent, String text) {
		// The text must match exactly.
		return find(parent, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Un server dei documenti su localhost: serve docs, riceve i POST su /upload, ricorda le richieste */
	static final class Server {
		final Map<String, byte[]> docs = new ConcurrentHashMap<String, byte[]>();
		final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
		final HttpServer http;

		Server() throws Exception {
			// Port 0 lets the system choose a free port, which url reads back.
			http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			http.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				byte[] body = exchange.getRequestBody().readAllBytes();
				// Every request is recorded with method and path, Cookie header and body;
				// ISO-8859-1 maps each byte to one character.
				requests.add(new String[] { exchange.getRequestMethod() + " " + path, exchange.getRequestHeaders().getFirst("Cookie"),
						new String(body, "ISO-8859-1") });
				// Documents are keyed by path without the leading slash. A GET for a known name
				// returns it as an attachment, POST /upload gets 200 with no body, and anything
				// else gets 404.
				byte[] doc = docs.get(path.substring(1));
				if ("GET".equals(exchange.getRequestMethod()) && doc != null) {
					exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(1) + "\"");
					exchange.sendResponseHeaders(200, doc.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(doc);
					}
				} else {
					exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) && path.equals("/upload") ? 200 : 404, -1);
				}
				exchange.close();
			});
			http.start();
		}

		String url(String path) {
			return "http://localhost:" + http.getAddress().getPort() + "/" + path;
		}

		/** Le richieste POST ricevute: metodo e percorso, cookie, corpo */
		List<String[]> uploads() {
			List<String[]> uploads = new ArrayList<String[]>();
			// toArray copies the synchronized list in one locked step, so filtering cannot race
			// with the handler adding requests.
			for (String[] r : requests.toArray(new String[0][])) {
				if (r[0].startsWith("POST")) {
					uploads.add(r);
				}
			}
			return uploads;
		}
	}

	/** La pagina stand-in, che ricorda anche le chiamate dell'applet */
	static final class RecordingPage extends Page {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		RecordingPage(String[][] documents, Map<String, String> parameters) {
			super(documents, parameters);
		}

		@Override
		public Object call(String methodName, Object... args) {
			// Records the method name with its first argument, then delegates so the page still
			// answers the call.
			calls.add(methodName + " " + args[0]);
			return super.call(methodName, args);
		}
	}
}
