/*
 * Signs a list of file paths one after another on a SwingWorker thread. Each CAdES result is
 * written next to its source as the path plus ".p7m", and its canonical path is recorded at the
 * matching position in outputPaths. For each file the task fetches the signing aliases, asks the
 * user to pick one when there are several, signs and writes, then reports progress as the
 * percentage of files done. A wrong PIN repeats the attempt on the same file. Cancellation, no
 * chosen alias or another caught failure ends the task with false, and true means every file was
 * signed.
 */
package com.zenralia.security.dsig;

import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.bouncycastle.cms.CMSSignedData;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class SigningTask extends SwingWorker {
    private String[] files;
    /**
     * Filled in order as files succeed; entries for files not reached stay null when the task
     * stops early.
     */
    String[] outputPaths;
    private CAdESBESUtil signer;

    public SigningTask(String[] files, CAdESBESUtil signer) {
        this.files = files;
        this.outputPaths = new String[files.length];
        this.signer = signer;
    }

    private Boolean signFiles() {
        // Counts the files signed so far, used both as the next slot in outputPaths and for the
        // progress ratio.
        int index = 0; // Indice per la gestione del progresso
        for (String s : files) {
            //Interrompe se il task è stato annullato
            if (isCancelled())
                return false;

            String alias = null;

            //Controlla l'esistenza del file
            File f = new File(s);
            // This check runs outside the try below, so a missing file is not reported by dialog;
            // the exception leaves doInBackground and SwingWorker keeps it for get().
            if (!f.exists() || !f.isFile()) {
                System.err.println("Il file " + s + " non esiste");
                throw new RuntimeException("Il file " + s + " non esiste");
            }

            //Firma il file
            CMSSignedData sd = null;
            boolean loop = true;

            // Repeats for the same file only when the PIN is wrong; every other outcome leaves by
            // return or by a completed signature.
            while (loop) {
                try {
                    //Ottiene l'elenco dei certificati
                    String[] aliases = signer.getDigitalSignatureAliases();
                    if (aliases.length == 0) {
                        System.err.println("Non ci sono certificati di firma validi nella smart card");
                        // Because it is inside the try, this is caught by the generic handler
                        // below, shown to the user, and ends the task with false.
                        throw new RuntimeException("Non ci sono certificati di firma validi nella smart card");
                    }

                    //Fa scegliere il certificato (se necessario)
                    if (aliases != null && aliases.length != 0) {
                        // A single alias is used without asking; otherwise the dialog preselects
                        // the first alias and yields null if dismissed.
                        if (aliases.length == 1)
                            alias = aliases[0];
                        else
                            alias = (String) JOptionPane.showInputDialog(
                                    null, "Seleziona il certificato con cui firmare",
                                    "Firma digitale", JOptionPane.PLAIN_MESSAGE, null,
                                    aliases, aliases[0]);
                    }

                    //Nessun certificato da usare, esce
                    if (alias == null) {
                        System.out.println("L'utente non ha selezionato alcun certificato");
                        return false;
                    }

                    //Firma
                    sd = signer.signFile(f, alias);
                    loop = false;
                    //Scrive su disco il file firmato
                    File of = new File(s + ".p7m");
                    of.deleteOnExit(); // Cancella il file alla chiusura della jvm
                    signer.writeCAdESFile(of, sd);
                    outputPaths[index++] = of.getCanonicalPath();

                    // For example, with 3 files, after the second success index is 2 and progress
                    // is round(2/3*100) = 67.
                    setProgress(Math.round(((float)index/(float)files.length)*100));
                } catch (KeyStoreException e) {
                    //Errore nell'accesso alla smart card: con il PIN errato ripete il ciclo
                    Throwable rootCause = rootCause(e);
                    if (rootCause instanceof SignCancelledException) {
                        System.out.println("L'utente ha annullato la richiesta");
                        return false;
                    } else if (rootCause instanceof PKCS11Exception) {
                        PKCS11Exception pe = (PKCS11Exception) rootCause;
                        if (pe.getErrorCode() == PKCS11Exception.CKR_PIN_INCORRECT) {
                            DSigApplet.showError("PIN non corretto");
                            // Goes back to the top of the while loop, which fetches the aliases
                            // and prompts for a certificate again before retrying this file.
                            continue;
                        } else if (pe.getErrorCode() == 164L) { /* pin blocked with too many bad tries */
                            DSigApplet.showError("La smart card risulta bloccato per numero massimo di tentativi errati");
                            return false;
                        } /* other possibly relevant values
                                 * CKR_USER_ALREADY_LOGGED_IN    256 = 0x100
                                 * CKR_USER_NOT_LOGGED_IN        257 = 0x101
                                 * CKR_USER_PIN_NOT_INITIALIZED  258 = 0x102
                                 * CKR_USER_TYPE_INVALID         259 = 0x103
                                 */
                        else {
                            DSigApplet.showError("Impossibile firmare: " + (e.getMessage() != null ? e.getMessage() : ""));
                            e.printStackTrace();
                            return false;
                        }
                    } else if (rootCause instanceof NoSuchAlgorithmException) {
                        //Algoritmo non supportato dal lettore di smart card
                        DSigApplet.showError("Impossibile accedere alla smart card, assicurarsi che sia inserita correttamente");
                        return false;
                    } else {
                        //Altri errori
                        DSigApplet.showError("Impossibile firmare: " + (e.getMessage() != null ? e.getMessage() : ""));
                        e.printStackTrace();
                        return false;
                    }
                } catch (Exception e) {
                    //Qualunque altro errore
                    DSigApplet.showError("Impossibile firmare: " + (e.getMessage() != null ? e.getMessage() : ""));
                    e.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    private static Throwable rootCause(Throwable t) {
        // Walks getCause until it returns null and returns the last throwable, or t itself when it
        // has no cause.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    @Override
    protected final Object doInBackground() {
        // The Boolean from signFiles becomes the worker's result.
        return signFiles();
    }
}
