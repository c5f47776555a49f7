package com.zenralia.security.dsig;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;
import com.zenralia.security.dsig.util.PropertiesManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;

import org.bouncycastle.util.encoders.Hex;

/**
 * Questa classe e' un &quot;manager&quot; che gestisce le informazioni sulle
 * smart card supportate. Le smart card supportate sono caricate da un apposito
 * file di configurazione contenente le informazioni necessarie per l' utilizzo
 * da parte di questo applet. Il formato del file di configurazione e' il
 * seguente.
 * 
 * <pre>
 * ' Nome smart card
 * [nome_smart_card]
 *
 * ' ATR (esadecimale) della smart card
 * ATR = 3B7F128080022554000000000000000011779001
 *
 * ' Nome della libreria nativa 
 * LIB = pkimgr_pki.dll
 *
 * </pre>
 * 
 */
public class CardsManager {
    /**
     * Lista delle smart card supportate
     */
    private static List<SupportedCard> supportedCards = null;

    /**
     * Ritorna la lista delle smart card supportate caricandola dal file di
     * configurazione delle smart card supportate specificato nel file delle
     * proprieta' GLOBALE dell' applet. Nel caso in cui si verifichi un
     * errore, nome o struttura del file di configurazione, questo metodo ritorna
     * un' eccezione.
     * <p>
     * 
     * @return Ritorna la lista delle smart card supportate.
     * @throws Exception
     */
    public final static synchronized List<SupportedCard> getSupportedCards()
	    throws Exception {
		// Nomi delle proprieta' di una smart card nel file di configurazione
		// delle smart card supportate.
		final String ATR_PROPERTY_NAME = "ATR";
		final String LIB_PROPERTY_NAME = "LIB";
		final String MANUFACTURER_PROPERTY_NAME = "MANUFACTURER";
	
		// Prima volta?
		if (supportedCards == null) {
		    supportedCards = new ArrayList<>();
		    BufferedReader in = null;
		    try {
		    	// Ritorna il nome del file di configurazione
		    	String supportedCardReadersConfigFileName = getSupportedCardReadersConfigFileName();
		    	if ((supportedCardReadersConfigFileName == null) || (supportedCardReadersConfigFileName.trim().length() == 0)) {
		    		throw new Exception("File di configurazione non specificato.");
		    	}
				
		    	// Apre il file di configurazione in modo da legggere le impostazioni delle carte supportate.
		    	final InputStream configStream = CardReadersManager.class.getClassLoader().getResourceAsStream(supportedCardReadersConfigFileName);
		    	if (configStream == null) {
		    		throw new Exception("File di configurazione specificato '" + supportedCardReadersConfigFileName + "' non trovato.");
		    	}
		    	in = new BufferedReader(new InputStreamReader(configStream));
		
		    	// Legge ogni linea del file;
		    	String line = null;
		    	SupportedCard card = null;
		    	while ((line = in.readLine()) != null) {
		    		line = line.trim();
		    		
		    		// La linea e' un commento? In questo
		    		// caso salta la linea che e' corrente.
		    		if (line.startsWith("'")) {
		    			continue;
		    		}
		
		    		// Trova l' etichetta di una nuova smart cards supportate.
		    		if (line.startsWith("[") && (line.endsWith("]"))) {
		    			// Se la smart card precedente e' ancora incompleta
		    			// segnala un errore.
		    			if ((card != null) && (!card.isValid())) {
		    				throw new Exception("Unable to read the info about card '" + card.getId() + "'");
		    			}
	
		    			// Estrae le informazione sulla smart card.
		    			String id = line.substring(1, line.length() - 1);
		    			if ((id == null) || (id.trim().length() == 0)) {
		    				throw new Exception("Supported card id not specified.");
		    			}
		
		    			// Crea una nuova istanza della smart card
		    			card = new SupportedCard();
		    			card.setId(id);
		    		} 
		    		else {
		    			// Trova una possibile proprieta' della smart card
		    			// corrente ammesso che esista.
		    			if (card != null) {
		    				int index = line.indexOf("=");
		    				if (index != -1) {
		    					String propertyName = line.substring(0, index).trim();
		    					String propertyValue = line.substring(index + 1).trim();
		    					if (propertyName.length() != 0) {
		    						if (propertyName.toLowerCase().equals(ATR_PROPERTY_NAME.toLowerCase())) {
		    							card.setAtr(propertyValue);
		    						} 
		    						else if (propertyName.toLowerCase().equals(LIB_PROPERTY_NAME.toLowerCase())) {
		    							card.setLibraryName(propertyValue);
		    						} 
		    						else if (propertyName.toLowerCase().equals(MANUFACTURER_PROPERTY_NAME.toLowerCase())) {
		    							card.setManufacturer(propertyValue);
		    						}
		    					}
		    				}
	
		    				// Aggiunge la smart card alla cache non appena
		    				// tutte le proprieta' obbligatorie sono state lette; le
		    				// proprieta' seguenti della sezione la completano.
		    				if ((card != null) && card.isValid() && !supportedCards.contains(card)) {
		    					supportedCards.add(card);
		    				}
		    			}
		    		}
		    	}
		    } 
		    catch (Exception exception) {
		    	exception.printStackTrace();
		    	supportedCards = null;
		    	throw new Exception("Impossibile accedere al file di configurazione delle smart card supportate:\n" + exception.getMessage(), exception);
		    }
		    finally {
		    	if (in != null) {
		    		in.close();
		    	}
		    }
		}
		return supportedCards;
    }

    /**
     * Rappresenta una stringa contenete un ATR di una smart card e sovraccarica
     * il metodo <code>equals()</code> per fare il confronto carattere per
     * carattere ammesso che possa esistere il carattere jolly <code>_</code> in
     * una delle due stringa.
     */
    public static class AtrString {

	String atr = "";

	public AtrString(String atr) {
	    this.atr = atr;
	}

	public AtrString(ATR atr) {
	    super();
	    if (atr != null) {
	    	this.atr =  new String(Hex.encode(atr.getBytes()));
	    }
	}

	public String getAtr() {
	    return this.atr;
	}

	public boolean isValid() {
	    return ((atr != null) && (atr.trim().length() != 0));
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	    	return true;
	    }
	    if (obj == null) {
	    	return false;
	    }
	    if (getClass() != obj.getClass()) {
	    	return false;
	    }
		
	    // Confronta carattere per carattere, senza distinguere maiuscole e
	    // minuscole esadecimali, rispetto al carattere jolly di
	    // deafult che e'
	    // "_"
	    String otherAtr = ((AtrString) obj).getAtr();
	    if (this.atr.length() != otherAtr.length()) {
	    	return false;
	    }
	    boolean retValue = true;
	    for (int i = 0; retValue && i < this.atr.length(); i++) {
	    	char c1 = this.atr.charAt(i);
	    	char c2 = otherAtr.charAt(i);
	    	if ((Character.toLowerCase(c1) != Character.toLowerCase(c2)) && (c1 != '_') && (c2 != '_')) {
	    		retValue = false;
	    	}
	    }
	    return retValue;
	}
    }

    /**
     * Rappresenta una smart card supportata
     */
    public static class SupportedCard {
	/**
	 * Nome che univocante identifica lo smart card supportato
	 */
	private String id = "";

	/**
	 * <i>Answer To Reset</i> associato a questa smart card supportata
	 */
	private String atr = "";

	/**
	 * Nome della libreria nativa da utilizzare per l' accesso alla smart card
	 */
	private String libraryName = "";

	/**
	 * Nome del produttore della smart card
	 */
	private String manufacturer = "";

	/**
	 * Costruttore vuoto.
	 */
	public SupportedCard() {
	    this("", "", "");
	}

	public SupportedCard(String id, String atr, String libraryName) {
	    super();
	    setId(id);
	    setAtr(atr);
	    setLibraryName(libraryName);
	}

	public String getId() {
	    return this.id;
	}

	public void setId(String id) {
	    this.id = id;
	}

	public String getAtr() {
	    return this.atr;
	}

	public void setAtr(String atrCardCode) {
	    this.atr = atrCardCode;
	}

	public String getLibraryName() {
	    return this.libraryName;
	}

	public void setLibraryName(String libraryName) {
	    this.libraryName = libraryName;
	}

	/**
	 * @return the manufacturer
	 */
	public String getManufacturer() {
	    return manufacturer;
	}

	/**
	 * @param manufacturer
	 *            the manufacturer to set
	 */
	public void setManufacturer(String manufacturer) {
	    this.manufacturer = manufacturer;
	}

	/**
	 * Ritorna il <i>full pathname</i> della libreria nativa, composto dal
	 * path delle librerie specifico per l'OS e dal nome della libreria.
	 * 
	 * @return Ritorna il <i>full pathname</i> della libreria nativa.
	 */
	public String getLibraryFullPathName() throws Exception {
	    String retValue = null;

	    // Compone il nome del path assoluto della libreria
	    String osLibraryPath = getOSLibraryPath();
	    if ((osLibraryPath == null) || (osLibraryPath.trim().length() == 0)) {
	    	throw new Exception("Path della libreria per l'accesso alla smart card non specificato.");
	    }
	    retValue = osLibraryPath + "/" + getLibraryName();
	    return retValue;
	}

	/**
	 * Verifica se tutte le proprieta' della smartcars supportata sono state
	 * settate.
	 * 
	 * @return Verifica se tutte le proprieta' della smartcars supportata sono
	 *         state settate.
	 */
	public boolean isValid() {
	    return (
	    		(this.id != null) 
	    		&& (this.id.trim().length() > 0) 
	    		&& (this.atr != null)
	    		&& (this.atr.trim().length() > 0) 
	    		&& (this.libraryName != null) 
	    		&& (this.libraryName.trim().length() > 0)
	    );
	}

	/**
	 * Sovrascrive il metodo {@link Object#equals(Object)} facendo un confronto con l' ATR.
	 * 
	 * @param obj
	 *            Oggetto con cui fare il confronto.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	    	return true;
	    }
	    if (obj == null) {
	    	return false;
	    }
	    if (getClass() != obj.getClass()) {
	    	return false;
	    }
	    SupportedCard other = (SupportedCard) obj;
	    if (isValid() && other.isValid()) {
	    	return (this.getAtr().equals(other.getAtr()));
	    }
	    return false;
	}
    }

    /**
     * Ritorna la smart card supportata a partire dall' oggetto della carta
     * utilizzata per verificare la corrispondenza fra la carta reale e le carte
     * indicate nel file di configurazione.
     * 
     * @param cardReaderInfo
     *            Oggetto di una smart card.
     * @return Ritorna la smart card supportata a partire dall' oggetto della
     *         carta utilizzata per verificare la corrispondenza fra la carta
     *         reale e le carte indicate nel file di configurazione.
     */
    public static SupportedCard getSupportedCardByAtr(CardReaderInfo cardReaderInfo) throws Exception {
	SupportedCard retValue = null;
	if ((cardReaderInfo != null) && (cardReaderInfo.isValid())) {
	    retValue = getSupportedCardByAtr(cardReaderInfo.getAtrCardCode());
	}
	return retValue;
    }

    /**
     * Verifica se esiste l' ATR rappresentato dalla stringa fra quelli
     * delle smart card accessibili da questo applet. Nel caso se ne
     * trovi una ritorna l' oggetto della smart card supportata.
     * 
     * @param atr
     *            Answer To Reset di una smart card da ricercare.
     * @return Ritorna la smart card supportata che ha come ATR quello
     *         specificato; altrimenti ritrna <code>null</code>.
     */
    public static SupportedCard getSupportedCardByAtr(String atr)	throws Exception {
		SupportedCard retValue = null;
	
		// Ricerca la smart card con l' ATR corrispondente alla stringa data.
		if ((atr != null) && (atr.trim().length() > 0)) {
			List<SupportedCard> supportedCardReaders = getSupportedCards();
		    for (int i = 0; ((retValue == null) && (i < supportedCardReaders.size())); i++) {
		    	SupportedCard supportedCardReader = supportedCardReaders.get(i);
		    	if (new AtrString(supportedCardReader.getAtr()).equals(new AtrString(atr))) {
		    		retValue = supportedCardReader;
		    	}
		    }
		}
		return retValue;
    }
    
    public static SupportedCard getSupportedCardByAtr(ATR atr)	throws Exception {
		SupportedCard retValue = null;
	
		// Ricerca la smart card con l' ATR dato, convertito in esadecimale.
		if (atr != null) {
			retValue = getSupportedCardByAtr(new String(Hex.encode(atr.getBytes())));
		}
		return retValue;
    }

    /**
     * Verifica se una smart card e' supportata oppure no.
     * 
     * @param cardReaderInfo
     *            Smart card da verificare.
     * @return Ritorna <code>true</code> se la smart card e' supportata;
     *         altrimenti ritorna <code>false</code>.
     */
    public static boolean isCardSupported(CardReaderInfo cardReaderInfo)
	    throws Exception {
	return ((cardReaderInfo != null) && (cardReaderInfo.isValid()) && (getSupportedCardByAtr(cardReaderInfo.getAtrCardCode()) != null));
    }

    /**
     * Ritorna il path specifico per l'OS usato per l'accesso alle librerie
     * 
     * @return Il path specifico per l'OS usato per l'accesso alle librerie
     * @throws Exception
     *             Se si verifica un problema nell' accesso al path
     */
    private static String getOSLibraryPath() throws Exception {
		String retValue = null;
		final String os_library_path_property_name_suffix = "_os_library_path";
	
		// Determina l'OS e poi costruisce il nome della chiave che
		// stabilisce
		// il valore della directory delle librerie.
		String osPrefixName = getOSPrefixName();
		if (osPrefixName == null) {
		    throw new Exception("Impossibile stabilire l'OS sul quale e' in esecuzione l'applet.");
		}
		retValue = PropertiesManager.getProperty(osPrefixName + os_library_path_property_name_suffix);
		return retValue;
    }

    /**
     * Ritorna il nome del file di configurazione delle smart card supportate
     * specifico per l'OS
     * 
     * @return Il nome del file di configurazione delle smart card supportate
     * @throws Exception
     *             Se non e' possibile stabilire l'OS
     */
    private static String getSupportedCardReadersConfigFileName()	throws Exception {
	String retValue = null;
	final String os_atr_config_file_property_name_suffix = "_os_atr_config_file_name";

	// Determina l'OS e poi costruisce il nome della chiave che stabilisce il valore del file di configurazione.
	String osPrefixName = getOSPrefixName();
	if (osPrefixName == null) {
	    throw new Exception("Impossibile stabilire l'OS sul quale e' in esecuzione l'applet.");
	}
	retValue = PropertiesManager.getProperty(osPrefixName + os_atr_config_file_property_name_suffix);
	return retValue;
    }

    /**
     * Crea un nome di sistema operativo fra quelli riconosciuti da cui dipende
     * l' installazine dell' applet.
     * 
     * @return Ritorna il nome del sistema operativo scelto oppure nullo se non e' possibile stabilire lo stesso.
     */
    private static String getOSPrefixName() {
		String currentOS = System.getProperty("os.name");
		if (currentOS.startsWith("Windows")) {
		    currentOS = "win";
		} 
		else if (currentOS.startsWith("Linux")) {
		    currentOS = "linux";
		} 
		else if (currentOS.startsWith("Mac")) {
		    currentOS = "mac";
		} 
		else {
		    currentOS = null;
		}
		return currentOS;
    }

}
