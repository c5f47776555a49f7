/*
 * Polls the system's smart card terminals in a background loop and keeps the applet's reader combo
 * and its sign and reader controls in step with what it finds. CardTerminalsInfo keeps, between
 * polls, the terminals it has seen and the Card last connected in each. Its refresh compares the
 * new listing with that stored state, counts added or removed readers and inserted, removed or
 * replaced cards, and reports whether anything changed. Only when refresh reports a change does
 * doInBackground choose a warning and rebuild the reader list, then apply it on the event dispatch
 * thread. It then sleeps for the configured period.
 */
package com.zenralia.security.dsig;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;
import com.zenralia.security.dsig.util.PropertiesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class CardReadersUpdateTask extends SwingWorker<Void, Void> {
	
	/**
	 * Marks a counter that no refresh has set yet.
	 */
	private static final int NOT_DEFINED = -1;
	
	/**
	 * State that persists between polls: the last terminal listing, one Card or null per known
	 * terminal, and the counters from the latest refresh.
	 */
	public static class CardTerminalsInfo {
				
		/**
		 * IGNORE means the card state did not change: no card before or now, or the same card.
		 */
		private enum CardState {
			CARD_REMOVED,
			CARD_INSERTED,
			CARD_REPLACED,
			IGNORE
		}

		// variabili di istanza
		int totalCardTerminalsWithCardPresent = NOT_DEFINED;
		int removedCardTerminals = NOT_DEFINED;
		int newCardTerminals = NOT_DEFINED;
		int removedCards = NOT_DEFINED;
		int insertedCards = NOT_DEFINED;
		int replacedCards = NOT_DEFINED;
		List<CardTerminal> cardTerminalList = new ArrayList<CardTerminal>();
		Map<CardTerminal, Card> cardTerminalMap = new HashMap<CardTerminal, Card>();
		CardTerminals terminals = null;
		/**
		 * Set after a "no readers" failure so that later identical failures do not report a change
		 * again.
		 */
		boolean noReadersAvailable = false;
		
		// costruttore
		public CardTerminalsInfo(CardTerminals terminals) {
			if (terminals != null) {
				this.terminals = terminals;
			}
		}
		
		// getters
		public int getTotalCardTerminals() {
			return cardTerminalList.size();
		}
		public int getTotalCardTerminalWithCardPresent() {
			return totalCardTerminalsWithCardPresent;
		}		
		public int getRemovedCardTerminals() {
			return removedCardTerminals;
		}
		public int getNewCardTerminals() {
			return newCardTerminals;
		}
		public int getRemovedCards() {
			return removedCards;
		}
		public int getInsertedCards() {
			return insertedCards;
		}
		public int getReplacedCards() {
			return replacedCards;
		}
		public List<CardTerminal> getCardTerminalList() {
			return cardTerminalList;
		}

		// altri metodi
		public boolean refresh() throws Exception {			
			boolean retValue = false;
			if (isValid()) {
				try {
					// resetto tutti i contatori
					removedCardTerminals = 0;
					newCardTerminals = 0;
					removedCards = 0;
					insertedCards = 0;
					replacedCards = 0;
					
					// recupero la lista dei terminali di smart card ottenuta dal JDK (compreso anche il lettore non utilizzato ma solo connesso al sistema)
					cardTerminalList = terminals.list(CardTerminals.State.ALL);
					
					// cerco terminali rimossi tra i terminali in memoria; nel caso li rimuovo da cardTerminalMap
					Iterator<CardTerminal> it = cardTerminalMap.keySet().iterator();
					while(it.hasNext()) {
						CardTerminal terminal = it.next();
						if (!cardTerminalList.contains(terminal)) {
							if (cardTerminalMap.get(terminal) != null) {
								// Releases the card held for a reader that has disappeared before
								// the entry is dropped.
								cardTerminalMap.get(terminal).disconnect(false);
							}
							// Removing through the iterator avoids a
							// ConcurrentModificationException while walking the key set.
							it.remove();
							removedCardTerminals++;
							System.out.println("terminal '" + terminal + "' removed. [" + cardTerminalMap.size() + "]");
						}
					}					
					retValue |= removedCardTerminals > 0;
					if (removedCardTerminals > 0) {
						System.out.println("'" + removedCardTerminals + "' terminal(s) removed!");
					}
					
					// scorro la lista dei terminali di smart card; aggiungo i nuovi terminali trovati
					totalCardTerminalsWithCardPresent = 0;
					for (CardTerminal terminal : cardTerminalList) {
						Card card = null;
						try {
							// A reader with no card, or one that refuses the connection, leaves
							// card null. The null is stored below as the "no card" state for the
							// next comparison.
							card = terminal.connect("*");
						} catch (CardException e) {
						}
						// A newly seen reader is only counted as new; its card is not also counted
						// as inserted.
						if (!cardTerminalMap.containsKey(terminal)) {
							// nuovo terminale trovato; lo appendo alla lista dei terminali utilizzati
							newCardTerminals++;
							System.out.println("new terminal '" + terminal + "' detected. [" + cardTerminalMap.size() + "]");
						} else {
							Card storedCard = cardTerminalMap.get(terminal);
							CardState cardState = getCardStateChange(storedCard, card, terminal);
							
							// populate stats
							switch(cardState) {
								case CARD_INSERTED:
									insertedCards++;
									break;
								case CARD_REMOVED:
									removedCards++;
									break;
								case CARD_REPLACED:
									replacedCards++;
									break;
								default:
									break;
							}
							
							retValue |= cardState == CardState.CARD_INSERTED || cardState == CardState.CARD_REMOVED || cardState == CardState.CARD_REPLACED;
						}
						try {
							// A reader whose presence check fails counts as having no card.
							totalCardTerminalsWithCardPresent += terminal.isCardPresent() ? 1 : 0;
						} catch (Exception e) {
						}
						
						// riaggiorno sempre la mappa con la smart card
						cardTerminalMap.put(terminal, card);
					}					
					retValue |= newCardTerminals > 0;
					if (newCardTerminals > 0) {
						System.out.println("'" + newCardTerminals + "' new terminal(s) detected!");
					}
					noReadersAvailable = false;
					
				} catch (CardException e) {
					e.printStackTrace();
					
					// Only the no-readers error is treated as a normal state. Everything is
					// cleared so the UI shows an empty list, and a change is reported only on the
					// first poll that enters this state. For example, with three failing polls in
					// a row, the first returns true and the next two return false.
					if (null != e.getCause()
						&& "SCARD_E_NO_READERS_AVAILABLE".equals(e.getCause().getMessage())) {
						
						// nel caso di eccezione per assenza di lettori, domando un refresh della model
						
						// resetto tutti i contatori
						removedCardTerminals = 0;
						newCardTerminals = 0;
						removedCards = 0;
						insertedCards = 0;
						replacedCards = 0;
						cardTerminalList.clear();
						cardTerminalMap.clear();
						totalCardTerminalsWithCardPresent = 0;
						
						retValue = !noReadersAvailable;
						noReadersAvailable = true;						
					} else {						
						// eccezione sconosciuta; la rilancio
						noReadersAvailable = false;
						throw e;
					}						
				}
				
				return retValue;
			} else {
				noReadersAvailable = false;
				throw new Exception("Lista dei lettori di smart card non valida o nulla.");
			}
		}
		
		public boolean isValid() {
			return terminals != null;
		}
		
		private CardState getCardStateChange(Card storedCard, Card currentCard, CardTerminal cardTerminal) {
			CardState retValue = CardState.IGNORE;
			// When both cards are null, nothing has changed.
			if (storedCard != null || currentCard != null) {
				
				// confronto lo stato della carta
				if (storedCard != null && currentCard == null) {
					System.out.println("carta '" + storedCard + "' rimossa!");
					retValue = CardState.CARD_REMOVED;
				} else if (storedCard == null && currentCard != null) {
					System.out.println("carta '" + currentCard + "' inserita!");
					retValue = CardState.CARD_INSERTED;
				} else  if (storedCard != null && currentCard != null) {
					// A card present both times counts as replaced only when the two Card objects
					// are not equal.
					if (!currentCard.equals(storedCard)) {
						System.out.println("carta nel lettore '" + cardTerminal + "' sostituita!");
						retValue = CardState.CARD_REPLACED;
					}
				}
			}
			return retValue;
		}
	}
	
	/**
	 * The applet whose combo and buttons this task drives; it is reached through readerCombo and
	 * its setters.
	 */
	DSigApplet applet = null;
	
	public CardReadersUpdateTask(DSigApplet applet) {
		this.applet = applet;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		try {
			// creo l'oggetto di supporto al tracciamento della lista dei lettori che cambiano
			boolean firstTime = true;
			int refreshPeriod = getRefreshPeriod();
			CardTerminalsInfo cardTerminalsInfo = new CardTerminalsInfo(TerminalFactory.getDefault().terminals());
			for (;;) {
				// The first call always returns true when readers are found, because every listed
				// terminal is new. This triggers the initial fill of the combo.
				if (cardTerminalsInfo.refresh()) {
					boolean enableCardReaderSelector = true;
					boolean enableSignButton = true;
					String msg = null;
					// Signing needs at least one reader with a card present. Otherwise both
					// controls are disabled, and the message names which of the two conditions
					// failed.
					if (cardTerminalsInfo.getTotalCardTerminals() == 0 || cardTerminalsInfo.getTotalCardTerminalWithCardPresent() == 0) {
						msg = cardTerminalsInfo.getTotalCardTerminals() == 0 ? "Nessun lettore connesso al sistema." : "Nessuna smart card rilevata.";
						enableCardReaderSelector = false;
						enableSignButton = false;
					} else {						
						// Only one message is shown per poll, in this order of priority: added
						// readers, removed readers, inserted cards, removed cards, replaced cards.
						if (cardTerminalsInfo.getNewCardTerminals() > 0) {
							msg = cardTerminalsInfo.getNewCardTerminals() == 1 ? "E' stato rilevata l'aggiunta di un lettore di smart card." : "E' stata rilevata l'aggiunta di più lettori di smart card.";
						} else if (cardTerminalsInfo.getRemovedCardTerminals() > 0) {
							msg = cardTerminalsInfo.getRemovedCardTerminals() == 1 ? "E' stato rilevata la rimozione di un lettore di smart card." : "E' stata rilevata la rimozione di più lettori di smart card.";
						} else if (cardTerminalsInfo.getInsertedCards() > 0) {
							msg = cardTerminalsInfo.getInsertedCards() == 1 ? "E' stato rilevato l'inserimento di una smart card." : "E' stato rilevato l'inserimento di più smart card.";
						} else if (cardTerminalsInfo.getRemovedCards() > 0) {
							msg = cardTerminalsInfo.getRemovedCards() == 1 ? "E' stato rilevata la rimozione di una smart card." : "E' stata rilevata la rimozione di più smart card."; 
						} else if (cardTerminalsInfo.getReplacedCards() > 0) {
							msg = cardTerminalsInfo.getReplacedCards() == 1 ? "E' stato rilevata la sotituzione di una smart card." : "E' stata rilevata la sostituzione di più smart card.";
						}
					}
										
					if (msg != null) {
						if (cardTerminalsInfo.getTotalCardTerminals() == 0 || cardTerminalsInfo.getTotalCardTerminalWithCardPresent() == 0) {
							DSigApplet.showWarning(msg + "\nNon sarà possibile procedere con la firma dei documenti.");							
						} else {
							// no warning alla prima inizializzazione
							// Ogni qualvolta viene notificato un cambiamento del numero di lettori o della validità della smart card, verrà assunto e notificato il cambiamento del lettore di smart card utilizzato per la firma. Sarà pertanto nuovamente necessario utilizzare la combo al di sopra del pannello per la selezione del lettore di smart card.
							if (!firstTime) {
								DSigApplet.showWarning(msg + "\nSarà necessario selezionare nuovamente il lettore da utilizzare per firmare.");
							}
						}
					}
					
					// Building the reader list is skipped when signing is impossible, so the combo
					// is emptied.
					final List<CardReaderInfo> cardReadersInfo = cardTerminalsInfo.getTotalCardTerminals() == 0 || cardTerminalsInfo.getTotalCardTerminalWithCardPresent() == 0 ? 
							new ArrayList<CardReadersManager.CardReaderInfo>() : CardReadersManager.getCardReaders(cardTerminalsInfo.getCardTerminalList(), true, true);
					// Final copies let the Runnable below read these values.
					final boolean readerSelector = enableCardReaderSelector, signButton = enableSignButton, first = firstTime;
					// la combo e i controlli si aggiornano nell'event dispatch thread
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							setCardReaderComboBoxModel(cardReadersInfo);
							applet.setReaderControlsEnabled(readerSelector);
							applet.setSignEnabled(signButton);
							
							// On the first poll a single reader is selected automatically. Later
							// polls leave the selection empty.
							if (cardReadersInfo.size() == 1 && first) {
								applet.readerCombo.setSelectedIndex(0);
							}
						}
					});
				}
				
				// reset first time flag
				firstTime = false;
				
				try {
					if (refreshPeriod != 0) {
						// The sleep is interrupted when the task is cancelled, and the catch below
						// then ends the loop.
						Thread.sleep(refreshPeriod);
					} else {
						// nessun refresh richiesto; esco dalla modalità di tracciamento
						return null;
					}
				} catch (Exception ex) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DSigApplet.showError("Impossibile ottenere la lista dei lettori di smart card.\nVerificare che l'installazione del/dei lettori di smart card e\ndei rispettivi driver sia corretta, quindi ricaricare l'applet.");
			System.err.println("Impossibile ottenere la lista dei lettori di smart card: '" + e.getMessage() + "'");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					applet.setReaderControlsEnabled(false);			
					applet.setSignEnabled(false);
					setCardReaderComboBoxModel();
				}
			});
		}
		
		return null;
	}

	private void setCardReaderComboBoxModel() {
		setCardReaderComboBoxModel(new ArrayList<CardReaderInfo>());
	}
	
	/**
	 * Clears the combo's selection before swapping the items, so an old description does not stay
	 * selected against the new list. The combo's model is reused rather than replaced, and it must
	 * be a CardReaderComboBoxModel.
	 */
	private void setCardReaderComboBoxModel(List<CardReaderInfo> cardReadersInfo) {
		JComboBox cardReaderComboBox = applet.readerCombo;
		if (cardReaderComboBox != null) {
			cardReaderComboBox.setSelectedItem(null);
			CardReaderComboBoxModel model = (CardReaderComboBoxModel) cardReaderComboBox.getModel();
			if (model != null) {
				model.setComboBoxItems(cardReadersInfo);
				cardReaderComboBox.setModel(model);
			}
		}
	}
	
	/**
	 * Reads the poll period in milliseconds from the properties. A missing or blank value gives
	 * 1500. Other values are clamped: "300" becomes 500, "20000" becomes 15000, "-5" becomes 0,
	 * and "0" stays 0, which runs a single poll. A value that cannot be parsed keeps 1500.
	 */
	private int getRefreshPeriod() {
		final int card_readers_update_task_default_refresh_value = 1500;
		int retValue = card_readers_update_task_default_refresh_value;
		final String card_readers_update_task_refresh = "card_readers_update_task_refresh";
		try {
			String refreshPeriod = PropertiesManager.getProperty(card_readers_update_task_refresh);
			if (refreshPeriod != null && refreshPeriod.trim().length() != 0) {
				retValue = Integer.valueOf(refreshPeriod);
				// limito il valore tra 500ms e 15s; 0 disattiva il tracciamento
				if (retValue > 15000) retValue = 15000;
				// This check must come before the negative check below; otherwise negative values
				// would be raised to 500 instead of 0.
				if (retValue > 0 && retValue < 500) retValue = 500;
				if (retValue < 0) retValue = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}
}
