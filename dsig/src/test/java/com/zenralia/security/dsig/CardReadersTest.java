/*
 * Tests reader tracking and card lookup against in-memory smart-card fakes. FakeTerminals lists
 * FakeTerminal readers, the test sets or clears each reader's card field between calls, and
 * FakeCard reports an ATR parsed from hex. The refresh test depends on CardTerminalsInfo comparing
 * each refresh with the previous one, so each step asserts only the difference since the last
 * call. The supported-card and config tests read the configured card list through CardsManager.
 * One test swaps the configured file name by reflection, then restores it and clears the cached
 * list so later tests load the configured list again.
 */
package com.zenralia.security.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import org.junit.Test;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;
import com.zenralia.security.dsig.CardReadersUpdateTask.CardTerminalsInfo;
import com.zenralia.security.dsig.util.PropertiesManager;

import stubs.VirtualCard;

/**
 * Lettori e carte: il tracciamento dei lettori, l'elenco dei lettori con la carta, le carte
 * supportate e la configurazione PKCS#11 del lettore.
 */
public class CardReadersTest {

	/** Una carta con il suo ATR */
	static class FakeCard extends Card {
		private final byte[] atr;

		FakeCard(String atr) {
			// BigInteger reads the text as a base-16 number, and toByteArray gives its
			// two's-complement bytes; getATR wraps a new ATR around them on each call.
			this.atr = new java.math.BigInteger(atr, 16).toByteArray();
		}

		public ATR getATR() {
			return new ATR(atr);
		}

		public String getProtocol() {
			return "T=0";
		}

		public CardChannel getBasicChannel() {
			return null;
		}

		public CardChannel openLogicalChannel() {
			return null;
		}

		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			return null;
		}

		public void disconnect(boolean reset) {
		}
	}

	/** Un lettore in cui il test inserisce ed estrae la carta; broken: connect fallisce */
	static class FakeTerminal extends CardTerminal {
		private final String name;
		Card card;
		boolean broken;

		FakeTerminal(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Card connect(String protocol) throws CardException {
			// Connect fails both with no card and when broken, so a broken reader still reports
			// isCardPresent true but cannot be opened; readersWithCardGetTheirPositionAsSlotIndex
			// depends on that split.
			if (card == null || broken) {
				throw new CardException("nessuna carta");
			}
			return card;
		}

		public boolean isCardPresent() {
			return card != null;
		}

		public boolean waitForCardPresent(long timeout) {
			return false;
		}

		public boolean waitForCardAbsent(long timeout) {
			return false;
		}
	}

	/** I lettori del sistema; noReaders: PC/SC risponde che non ce ne sono */
	static class FakeTerminals extends CardTerminals {
		final List<CardTerminal> terminals = new ArrayList<CardTerminal>();
		boolean noReaders;

		public List<CardTerminal> list(State state) throws CardException {
			if (noReaders) {
				// Every call fails while noReaders is set, with the PC/SC no-readers code as the
				// cause message, so a refresh sees a failing list rather than an empty one.
				throw new CardException("list() failed", new Exception("SCARD_E_NO_READERS_AVAILABLE"));
			}
			// A copy is returned, so clearing terminals afterwards does not alter a list already
			// handed out.
			return new ArrayList<CardTerminal>(terminals);
		}

		public boolean waitForChange(long timeout) {
			return false;
		}
	}

	@Test
	public void refreshCountsReadersAndCardsBetweenRefreshes() throws Exception {
		FakeTerminals terminals = new FakeTerminals();
		CardTerminalsInfo info = new CardTerminalsInfo(terminals);
		FakeTerminal reader = new FakeTerminal("Lettore 1");
		reader.card = new FakeCard("3b021450");
		terminals.terminals.add(reader);

		// First refresh: the reader is new and already holds a card, so it counts as a new
		// terminal but not as an inserted card, and refresh returns true because something
		// changed.
		assertTrue(info.refresh());
		assertEquals(1, info.getNewCardTerminals());
		assertEquals(0, info.getInsertedCards());
		assertEquals(1, info.getTotalCardTerminalWithCardPresent());

		// Nothing changed, so refresh returns false and the new-terminal count goes back to 0:
		// counts describe one refresh, not a running total.
		assertFalse(info.refresh());
		assertEquals(0, info.getNewCardTerminals());

		reader.card = null;
		assertTrue(info.refresh());
		assertEquals(1, info.getRemovedCards());
		assertEquals(0, info.getTotalCardTerminalWithCardPresent());

		reader.card = new FakeCard("3b021450");
		assertTrue(info.refresh());
		assertEquals(1, info.getInsertedCards());

		// A new card object with the same ATR in a reader that already had a card is reported as
		// one replaced card.
		reader.card = new FakeCard("3b021450");
		assertTrue(info.refresh());
		assertEquals(1, info.getReplacedCards());

		// Dropping the reader from the list counts as one removed terminal and brings the total to
		// 0.
		terminals.terminals.clear();
		assertTrue(info.refresh());
		assertEquals(1, info.getRemovedCardTerminals());
		assertEquals(0, info.getTotalCardTerminals());
	}

	@Test
	public void noReadersAvailableRefreshesOnce() throws Exception {
		FakeTerminals terminals = new FakeTerminals();
		terminals.noReaders = true;
		CardTerminalsInfo info = new CardTerminalsInfo(terminals);
		// The no-readers failure counts as a change the first time only, and leaves zero
		// terminals.
		assertTrue(info.refresh());
		assertFalse(info.refresh());
		assertEquals(0, info.getTotalCardTerminals());
	}

	@Test
	public void readersWithCardGetTheirPositionAsSlotIndex() throws Exception {
		FakeTerminal empty = new FakeTerminal("Vuoto");
		FakeTerminal full = new FakeTerminal("Pieno");
		full.card = new FakeCard("3b021450");
		FakeTerminal broken = new FakeTerminal("Guasto");
		broken.card = new FakeCard("3b021450");
		broken.broken = true;
		List<CardTerminal> list = Arrays.<CardTerminal>asList(empty, full, broken);

		// Of empty, full and broken, only full comes back, and its slot index 1 is its position in
		// the input list, not in the result. With the second flag true the broken reader is left
		// out; the call below with it false lets that reader's CardException through.
		List<CardReaderInfo> readers = CardReadersManager.getCardReaders(list, true, true);
		assertEquals(1, readers.size());
		assertEquals("Pieno", readers.get(0).getDescription());
		assertEquals("3b021450", readers.get(0).getAtrCardCode());
		assertEquals(1, readers.get(0).getSlotIndex());

		try {
			CardReadersManager.getCardReaders(list, true, false);
			fail("il lettore guasto deve fallire");
		} catch (CardException expected) {
		}
	}

	@Test
	public void shippedFileSupportsTheStandInCard() throws Exception {
		// The ATR is looked up in the configured card list, and the test expects the library path
		// configured for it.
		CardsManager.SupportedCard card = CardsManager.getSupportedCardByAtr(VirtualCard.ATR);
		assertNotNull(card);
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", card.getLibraryFullPathName());
		assertTrue(CardsManager.isCardSupported(new CardReaderInfo("Lettore", VirtualCard.ATR, 0)));
		// An ATR that differs only in its last digit is not supported.
		assertFalse(CardsManager.isCardSupported(new CardReaderInfo("Lettore", "3b021451", 0)));
	}

	@Test
	public void atrWildcardMatchesOnEitherSide() {
		// An underscore on either side matches any single character, so equality holds whichever
		// string carries the wildcard.
		assertEquals(new CardsManager.AtrString("3b02_450"), new CardsManager.AtrString("3b021450"));
		assertEquals(new CardsManager.AtrString("3b021450"), new CardsManager.AtrString("3b__1450"));
		// Lengths must match: a wildcard never stands in for a missing digit.
		assertFalse(new CardsManager.AtrString("3b021450").equals(new CardsManager.AtrString("3b02145")));
		assertFalse(new CardsManager.AtrString("3b021450").equals(new CardsManager.AtrString("3b021451")));
	}

	@Test
	public void incompleteCardEntryIsRefused() throws Exception {
		// The private static properties and the cached card list are reached by reflection, so
		// that clearing the cache forces getSupportedCards to read the substituted file.
		Field propertiesField = PropertiesManager.class.getDeclaredField("configProperties");
		Field cardsField = CardsManager.class.getDeclaredField("supportedCards");
		propertiesField.setAccessible(true);
		cardsField.setAccessible(true);
		// Calling getProperty first makes PropertiesManager load its properties, so the field read
		// next is not null.
		PropertiesManager.getProperty("linux_os_atr_config_file_name");
		Properties properties = (Properties) propertiesField.get(null);
		String shipped = properties.getProperty("linux_os_atr_config_file_name");
		properties.setProperty("linux_os_atr_config_file_name", "incomplete_cards.txt");
		cardsField.set(null, null);
		try {
			CardsManager.getSupportedCards();
			fail("la carta senza LIB deve essere rifiutata");
		} catch (Exception e) {
			// The message starts with the generic configuration-access text and ends with the
			// detail that names the entry with no library.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Impossibile accedere al file di configurazione delle smart card supportate"));
			assertTrue(e.getMessage(), e.getMessage().endsWith("Unable to read the info about card 'senzalib'"));
		} finally {
			// Restoring the file name and clearing the cache again lets every later test reload
			// the configured list.
			properties.setProperty("linux_os_atr_config_file_name", shipped);
			cardsField.set(null, null);
		}
	}

	@Test
	public void readerConfigNamesTheModuleAndTheSlot() throws Exception {
		// The generated PKCS#11 configuration names the library found for the ATR and copies the
		// reader's slot index, so 2 here gives slotListIndex = 2.
		byte[] config = CardReadersManager.buildSpecificCardReaderConfigStream(new CardReaderInfo("Lettore", VirtualCard.ATR, 2)).readAllBytes();
		String text = new String(config);
		assertTrue(text, text.contains("library = /usr/lib/softhsm/libsofthsm2.so\n"));
		assertTrue(text, text.contains("slotListIndex = 2\n"));

		try {
			// An ATR missing from the list is refused with a ProviderException that names the
			// reader.
			CardReadersManager.buildSpecificCardReaderConfigStream(new CardReaderInfo("Lettore", "3b00", 0));
			fail();
		} catch (ProviderException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Smart Card nel lettore 'Lettore' non supportata."));
		}
		try {
			// A null reader is refused with a ProviderException as well.
			CardReadersManager.buildSpecificCardReaderConfigStream(null);
			fail();
		} catch (ProviderException e) {
			assertEquals("Informazioni sul card reader non specificate o non valide.", e.getMessage());
		}
	}
}
