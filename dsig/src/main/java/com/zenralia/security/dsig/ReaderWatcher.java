/*
 * Runs a polling loop over the smart card terminals seen by TerminalMonitor on a SwingWorker
 * background thread. On each pass that reports changes, it picks one message for the change, may
 * warn the user and reads the card list through DriverLoader. On the event dispatch thread it then
 * loads that list into the applet's reader combo and enables or disables the reader and signing
 * controls. The pause between passes comes from configuration, and a zero delay gives a single
 * pass. An exception in setup or scanning ends the loop, reports the error, and clears and
 * disables the controls.
 */
package com.zenralia.security.dsig;

import com.zenralia.security.dsig.util.ConfigLoader;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.TerminalFactory;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ReaderWatcher extends SwingWorker {
    private DSigApplet applet = null;

    public ReaderWatcher(DSigApplet applet) {
        this.applet = applet;
    }

    private Void scanReaders() {
        boolean firstrun = true;
        // Read once, so a configuration change takes effect only for a new watcher.
        int refresh = readRefreshDelay();
        
        try {
            //Evento a ciclo infinito per monitorare lo stato dei lettori di smart card (ed eventualmente delle carte)
            TerminalFactory tf = TerminalFactory.getDefault();
            TerminalMonitor prevState = new TerminalMonitor(tf.terminals());
            while (true) {
                //Aggiorna la lista dei lettori di smart card
                List carte;
                // Only one message is chosen, in this order: no readers, no cards, readers added,
                // readers removed, cards inserted, cards removed, cards replaced. For example, one
                // reader added and one card inserted in the same pass reports only the added
                // reader.
                if (prevState.hasChanges()) {
                    String msg = null;
                    boolean enableReaderControls = true, enableSigning = true;
                    if (prevState.readerCount() == 0) {
                        msg = "Nessun lettore connesso al sistema.";
                        enableReaderControls = false;
                        enableSigning = false;
                    } else if (prevState.cardCount == 0) {
                        msg = "Nessuna smart card rilevata.";
                        enableReaderControls = false;
                        enableSigning = false;
                    } else if (prevState.readersAdded > 0) {
                        msg = prevState.readersAdded == 1 ? "E' stato rilevata l'aggiunta di un lettore di smart card."
                                : "E' stata rilevata l'aggiunta di più lettori di smart card.";
                    } else if (prevState.readersRemoved > 0) {
                        msg = prevState.readersRemoved == 1 ? "E' stato rilevata la rimozione di un lettore di smart card."
                                : "E' stata rilevata la rimozione di più lettori di smart card.";
                    } else if (prevState.cardsInserted > 0) {
                        msg = prevState.cardsInserted == 1 ? "E' stato rilevato l'inserimento di una smart card."
                                : "E' stato rilevato l'inserimento di più smart card.";
                    } else if (prevState.cardsRemoved > 0) {
                        msg = prevState.cardsRemoved == 1 ? "E' stato rilevata la rimozione di una smart card."
                                : "E' stata rilevata la rimozione di più smart card.";
                    } else if (prevState.cardsReplaced > 0) {
                        msg = prevState.cardsReplaced == 1 ? "E' stato rilevata la sotituzione di una smart card."
                                : "E' stata rilevata la sostituzione di più smart card.";
                    }

                    //Mostra i messaggi d'errore se val la pena
                    if (msg != null) {
                        // Missing readers or cards warn even on the first pass; other changes warn
                        // only after it, since the first pass just reflects the initial state.
                        if (prevState.readerCount() == 0 || prevState.cardCount == 0)
                            DSigApplet.showWarning(msg + "\nNon sarà possibile procedere con la firma dei documenti.");
                        else {
                            if (!firstrun)
                                DSigApplet.showWarning(msg
                                        + "\nSarà necessario selezionare nuovamente il lettore da utilizzare per firmare.");
                        }
                    }

                    //Genera la lista delle smart card
                    if (prevState.readerCount() == 0 || prevState.cardCount == 0) {
                        carte = new ArrayList();
                    } else
                        carte = DriverLoader.readCards(prevState.terminals, true, true);

                    final List cards = carte;
                    // Copied into final locals so the anonymous Runnable can read them.
                    final boolean readerControls = enableReaderControls, signing = enableSigning, first = firstrun;
                    //La lista e i controlli si aggiornano nell'event dispatch thread
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            updateReaderList(cards);

                            //Gestione stato controlli
                            applet.setReaderControlsEnabled(readerControls);
                            applet.setSignEnabled(signing);
                            // Auto-selects the sole card only on the first pass; later changes
                            // leave the selection to the user, as the warning above says.
                            if (cards.size() == 1 && first)
                                applet.readerCombo.setSelectedIndex(0);
                        }
                    });
                }

                //Aggiornamento cosmetici
                firstrun = false;

                //Attende il prossimo ciclo
                try {
                    // A zero delay means a single scan; an interrupt or other failure while
                    // sleeping also ends the loop quietly, without the error handling below.
                    if (refresh != 0)
                        Thread.sleep(refresh);
                    else
                        break;
                } catch (Exception e) {
                    break;
                }
            }
        } catch (Exception e) {
            //Rilevato errore nella gestione dei lettori di smart card
            e.printStackTrace();
            DSigApplet.showError("Impossibile ottenere la lista dei lettori di smart card.\nVerificare che l'installazione del/dei lettori di smart card e\ndei rispettivi driver sia corretta, quindi ricaricare l'applet.");
            System.err.println("Impossibile ottenere la lista dei lettori di smart card: '"
                    + e.getMessage() + "'");
            // The controls are touched through the applet's event thread helper, and the list is
            // emptied so no stale reader stays selectable.
            DSigApplet.runOnEventThread(new Runnable() {
                public void run() {
                    applet.setReaderControlsEnabled(false);
                    applet.setSignEnabled(false);
                    updateReaderList(new ArrayList());
                }
            });
        }

        return null;
    }

    private void updateReaderList(List carte) {
        JComboBox s_combo = applet.readerCombo;

        if (s_combo != null) {
            // The selection is cleared before the cards are replaced; a missing combo or model
            // leaves the UI unchanged.
            s_combo.setSelectedItem(null);
            CardListModel l = (CardListModel) s_combo.getModel();
            if (l != null) {
                l.setCards(carte);
                s_combo.setModel(l);
            }
        }
    }

    /**
     * Returns milliseconds, with a default of 1500. Configured values are clamped: above 15000
     * becomes 15000, 1 to 499 becomes 500, negatives become 0, and 0 stays 0. For "200" the result
     * is 500, and for "20000" it is 15000. A non-numeric value throws before the assignment, so
     * the default 1500 is kept.
     */
    private static int readRefreshDelay() {
        int refresh = 1500;
        try {
            String refresh_as_string = ConfigLoader.getProperty("card_readers_update_task_refresh");
            if (refresh_as_string != null && refresh_as_string.trim().length() != 0) {
                refresh = new Integer(refresh_as_string).intValue();
                final int CARDSCAN_MINIMUM_REFRESH = 500;
                final int CARDSCAN_MAXIMUM_REFRESH = 15000;
                if (refresh > CARDSCAN_MAXIMUM_REFRESH)
                    refresh = CARDSCAN_MAXIMUM_REFRESH;
                if (refresh > 0 && refresh < CARDSCAN_MINIMUM_REFRESH)
                    refresh = CARDSCAN_MINIMUM_REFRESH;
                if (refresh < 0)
                    refresh = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refresh;
    }

    @Override
    protected final Object doInBackground() {
        return scanReaders();
    }
}
