/*
 * Adapts a list of card reader records to a Swing combo box, showing each reader's description and
 * storing the selection as that description string. getSelectedCardReader maps the string back to
 * a record by scanning the current list, so replacing the list with setComboBoxItems changes which
 * record a stored selection resolves to.
 */
package com.zenralia.security.dsig;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import com.zenralia.security.dsig.CardReadersManager.CardReaderInfo;

public class CardReaderComboBoxModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 9111678186143185165L;
	private String selectedItem;
	private List<CardReadersManager.CardReaderInfo> cardReaderList;
	
	public CardReaderComboBoxModel(List<CardReadersManager.CardReaderInfo> cardReaderList) {
		setComboBoxItems(cardReaderList);
	}
	
	public void setComboBoxItems(List<CardReadersManager.CardReaderInfo> cardReaderList) {
		this.cardReaderList = cardReaderList;
		// An empty list gives the range 0 to -1.
		fireContentsChanged(this, 0, getSize() - 1);
	}

	// *************************************************
	// implementazione ComboBoxModel
	// *************************************************
	public String getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(Object newValue) {
		// Entries reach the combo through getElementAt as description strings, so the cast expects
		// a String or null.
		selectedItem = (String) newValue;
		// la combo ridisegna la selezione
		fireContentsChanged(this, -1, -1);
	}
	
	public CardReaderInfo getSelectedCardReader() {
		CardReaderInfo retValue = null;
		if (getSelectedItem() != null) {
			for (CardReaderInfo cardReaderInfo : cardReaderList) {
				// If several readers share a description, the first one wins; a null selection or
				// no match gives null.
				if (cardReaderInfo.getDescription().equals(getSelectedItem())) {
					retValue = cardReaderInfo;
					break;
				}
			}
		}
		return retValue;
	}

	// *************************************************
	// implementazione ListModel
	// *************************************************
	public int getSize() {
		return cardReaderList.size();
	}

	public String getElementAt(int i) {
		return cardReaderList.get(i).getDescription();
	}

}
