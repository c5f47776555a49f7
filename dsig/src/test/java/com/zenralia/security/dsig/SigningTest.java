/*
 * Tests signing rules against the SoftHSM2 tokens that TestSupport prepares, while Dialogs answers
 * the dialogs automatically from its start once per class. Each test binds a new CAdESBESUtil to
 * the token with a given label and runs a SignTask. It then unwraps the ExecutionException from
 * get and checks the cause's message and, where relevant, that no .p7m file was left beside the
 * input.
 */
package com.zenralia.security.dsig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zenralia.security.dsig.TestSupport.Dialogs;

/**
 * Le regole della firma: i certificati offerti, il PIN annullato, i file e i token che non si
 * possono firmare.
 */
public class SigningTest {

	@BeforeClass
	public static void dialogs() {
		Dialogs.start();
	}

	/**
	 * The reader's slot index is the position of the token label, so each call binds to that token
	 * afresh.
	 */
	private static CAdESBESUtil cades(String token) throws Exception {
		CAdESBESUtil cades = new CAdESBESUtil();
		cades.initPKCS11Provider(TestSupport.reader(token));
		return cades;
	}

	/**
	 * The task must fail: if get returns, the test fails; otherwise the cause of the
	 * ExecutionException is handed back for the caller's assertions.
	 */
	private static Throwable failure(SignTask task) throws Exception {
		task.execute();
		try {
			task.get();
			fail("la firma doveva fallire");
			return null;
		} catch (ExecutionException e) {
			return e.getCause();
		}
	}

	@Test
	public void onlyValidNonRepudiationCertificatesAreOffered() throws Exception {
		// Only the Firma token's single key is offered; all three keys on Vuota are rejected.
		assertArrayEquals(new String[] { "firma" }, cades("Firma").getDigitalSignatureAliases());
		// scaduto, senza nonRepudiation, con KeyUsage non critico
		assertEquals(0, cades("Vuota").getDigitalSignatureAliases().length);
	}

	@Test
	public void tokenWithoutSigningCertificateFails() throws Exception {
		File file = File.createTempFile("dsig_test", ".txt");
		Throwable cause = failure(new SignTask(new File[] { file }, cades("Vuota")));
		assertEquals("Non ci sono certificati di firma validi nella smart card", cause.getMessage());
		assertFalse(new File(file + ".p7m").exists());
	}

	@Test
	public void missingFileFails() throws Exception {
		File missing = new File("target/mancante.txt");
		Throwable cause = failure(new SignTask(new File[] { missing }, cades("Firma")));
		assertEquals("Il file " + missing + " non esiste", cause.getMessage());
	}

	@Test
	public void cancelledPinSignsNothing() throws Exception {
		File file = File.createTempFile("dsig_test", ".txt");
		Files.write(file.toPath(), "documento".getBytes());
		// A null PIN makes Dialogs cancel the PIN prompt. Dialogs.pin is static and shared, so the
		// finally block puts it back for the tests that follow.
		Dialogs.pin = null;
		try {
			Throwable cause = failure(new SignTask(new File[] { file }, cades("Firma")));
			// The cancellation is checked on the cause returned by getPrimaryCause, not on the
			// direct cause.
			assertTrue(String.valueOf(cause), SignTask.getPrimaryCause(cause) instanceof OperationCancelledException);
		} finally {
			Dialogs.pin = TestSupport.PIN;
		}
		assertFalse(new File(file + ".p7m").exists());
	}
}
