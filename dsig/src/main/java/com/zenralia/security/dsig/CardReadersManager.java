package com.zenralia.security.dsig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import org.bouncycastle.util.encoders.Hex;

/**
 * CardReadersManager class.
 * Obtains the list of the connected card reader devices, checking if every one of these
 * devices has or not a card inserted inside.
 * 
 */
public class CardReadersManager
{
    /**
    * Obtains the list of the currently connected card reader devices.
    * 
    * @param onlyWithCardPresent true to retrieve only the card readers having a smart card inserted inside, false otherwise.
    * @param skipCardReaderOnConnectionError true to ignore the card reader in case of problem encountered while obtaining the informations for it, false otherwise.
    * 
    * @return the list of the currently connected card reader devices.
    * 
    * @exception CardException general SmartCard exception.
    */
    @SuppressWarnings("unused")
	public static List<CardReaderInfo> getCardReaders( final boolean onlyWithCardPresent, 
                                                       final boolean skipCardReaderOnConnectionError ) throws CardException
    {
        // Starts empty so that, when errors are skipped, a failed listing returns an empty list
        // rather than null.
        List<CardReaderInfo> retValue = new ArrayList<CardReaderInfo>();

        try 
        {
            // Create a new instance of the smart card I/O helper
            SmartCardIO smartCardIO = new SmartCardIO();

            // Gets the list of the card readers
            CardTerminals cardTerminals = smartCardIO.getCardTerminals();
            // The presence check is only logged; it does not gate the listing below.
            boolean verificaTerminal = smartCardIO.isTerminalPresent();

            System.out.println( "TERMINALE PRESENZA TERMINAL " + verificaTerminal);

            // Builds the cardTerminalList list
            List<CardTerminal> cardTerminalList = new ArrayList<CardTerminal>();
            // Terminals are copied into a plain list for the overload below; list() is queried
            // again on each pass.
            for ( int i = 0; i < cardTerminals.list().size(); i++ )
            {
                cardTerminalList.add( cardTerminals.list().get( i ) );
            }
   
            // Obtains the informations for every card readers connected to this machine.
            retValue = CardReadersManager.getCardReaders( cardTerminalList, onlyWithCardPresent, skipCardReaderOnConnectionError );

       } catch ( CardException exception )
        {
            exception.printStackTrace();
            // With skipCardReaderOnConnectionError true, a failure listing terminals yields an
            // empty list instead of an exception.
            if ( !skipCardReaderOnConnectionError )
            {
                throw exception;
            }
        }

        return retValue;
    }

    /**
     * Builds the list of the connected card readers devices for the specified CardTerminals.
     * 
     * @param cardTerminalList the CardTerminals list from which to obtain the card readers list.
     * @param onlyWithCardPresent true to retrieve only the card readers having a smart card inserted inside, false otherwise.
     * @param skipCardReaderOnConnectionError true to ignore the card reader in case of problem encountered while obtaining the informations for it, false otherwise.
     * 
     * @return the list of the connected card readers devices.
     * 
     * @exception CardException general SmartCard exception.
     */
    public static List<CardReaderInfo> getCardReaders( final List<CardTerminal> cardTerminalList, 
                                                       final boolean onlyWithCardPresent, 
                                                       final boolean skipCardReaderOnConnectionError ) throws CardException
    {
        List<CardReaderInfo> retValue = new ArrayList<CardReaderInfo>();

        // Iterates for every card terminals found
        if ( cardTerminalList != null )
        {
            // The position i in this list becomes the reader's slot index, even when readers
            // before it are left out; for example, if terminal 0 has no card, terminal 1 still
            // gets index 1.
            for ( int i = 0; i < cardTerminalList.size(); i++ )
            {
                try 
                {
                    // Get the current card terminal/lettore
                    CardTerminal cardTerminal = cardTerminalList.get( i );
    
                    // Null entries are skipped without a message.
                    if ( cardTerminal != null )
                    {
                        // Obtain the atr code for populating the cardReaderInfo object
                        if ( !onlyWithCardPresent || ( onlyWithCardPresent && cardTerminal.isCardPresent() ) )
                        {
                            // "*" accepts any protocol; with onlyWithCardPresent false, an empty
                            // reader makes connect throw CardException, handled by the catch
                            // below.
                            Card card = cardTerminal.connect( "*" );
                            if ( card != null )
                            {
                                ATR atr = card.getATR();
                                if ( atr != null )
                                {
                                    // The ATR bytes become lowercase hex, for example 3B 8F gives
                                    // "3b8f".
                                    String atrHexEncoding = new String( Hex.encode( atr.getBytes() ) );
    
                                    System.out.println( "ATR code for card into card reader '" + cardTerminal.getName() + "' is '" + atrHexEncoding  + "'" );
    
                                    // Add the CardReaderInfo object to the list
                                    CardReaderInfo cardReaderInfo = new CardReaderInfo( cardTerminal.getName(), atrHexEncoding, i );
                                    retValue.add( cardReaderInfo );
                                 } else
                                 {
                                    System.out.println( "Cannot obtain ATR code for card into card reader '" + cardTerminal.getName() + "': the card could not be present." );
                                 }
                            }
                        }
                    }
                } catch( CardException exception )
                {
                    exception.printStackTrace();
                    // With skipCardReaderOnConnectionError true, only the failing reader is left
                    // out and the loop goes on with the next one.
                    if ( !skipCardReaderOnConnectionError )
                    {
                        throw exception;
                    }
                }
            }
        }

        return retValue;
    }

    /**
     * Builds the PKCS#11 configuration to use for the specific card reader.
     * 
     * @param cardReaderInfo the card reader info used for initializing the config file content.
     * 
     * @return the InputStream set to the beginning of the config stream.
     * 
     * @exception Exception if the card is not supported or the config content cannot be built.
     */
    public static InputStream buildSpecificCardReaderConfigStream( final CardReaderInfo cardReaderInfo ) throws Exception
    {
        InputStream retValue = null;

        // Check if valid argument
        if ( cardReaderInfo != null && cardReaderInfo.isValid() )
        {
            // Check if card supported
            if ( CardsManager.isCardSupported( cardReaderInfo ) )
            {
                // Build the config content
                try {
                    CardsManager.SupportedCard supportedCardReader = CardsManager.getSupportedCardByAtr( cardReaderInfo );
                    // The reader's index from getCardReaders is used as slotListIndex, so it only
                    // picks the right token when the PKCS#11 library lists its slots in the same
                    // order. The config is encoded with the platform default charset, which
                    // matters for non-ASCII library paths.
                    String configFileContent = "name = SmartCard\n" + 
                                               "library = " + supportedCardReader.getLibraryFullPathName() + "\n" +
                                               "slotListIndex = " + cardReaderInfo.getSlotIndex() + "\n" +
                                               "disabledMechanisms = { CKM_SHA1_RSA_PKCS }";
    
                    System.out.println( "config file content for card reader '" + cardReaderInfo.getDescription() + "' is \n" + "'" + configFileContent  + "'" );
    
                    // Return the built config file content. The InputStream read pointer is placed
                    // at the beginning of the config stream.
                    retValue = new ByteArrayInputStream( configFileContent.getBytes() );

                    return retValue;

                } catch ( Exception exception )
                {
                    // Any failure while building the config is rethrown with the reader
                    // description and the original as cause.
                    String errMsg = "Impossibile costruire il file di configurazione del card reader '" + cardReaderInfo.getDescription() + "':\n" + exception.getMessage();
                    System.err.println( errMsg );
                    exception.printStackTrace();
                    throw new Exception( errMsg, exception );
                }
            } else
            {
                // An unsupported card gives an unchecked ProviderException, not the checked
                // Exception of the catch above.
                ProviderException exception = new ProviderException( "Smart Card nel lettore '" + cardReaderInfo.getDescription() + "' non supportata.\nContattare l'amministratore di sistema." );
                System.err.println( exception.getMessage() );
                    exception.printStackTrace();
                throw exception;
            }
        } else
        {
            // Null or invalid reader info is rejected before any card lookup.
            ProviderException exception = new ProviderException( "Informazioni sul card reader non specificate o non valide." );
            System.err.println( exception.getMessage() );
            exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * Informations about a card reader holding a card: its description, the ATR code of the card
     * (lowercase hex) and the reader's index in the card terminals list.
     */
    public static class CardReaderInfo
    {
        private String description;
        private String atrCardCode;
        private int slotIndex;

        public CardReaderInfo( final String description, final String atrCardCode, final int slotIndex )
        {
            this.description = description;
            this.atrCardCode = atrCardCode;
            this.slotIndex = slotIndex;
        }

        public String getDescription()
        {
            return description;
        }

        public String getAtrCardCode()
        {
            return atrCardCode;
        }

        public int getSlotIndex()
        {
            return slotIndex;
        }

        /**
         * @return true if the reader has a description, an ATR code and a slot index.
         */
        public boolean isValid()
        {
            return description != null && atrCardCode != null && atrCardCode.trim().length() != 0 && slotIndex >= 0;
        }
    }
}
