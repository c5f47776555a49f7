/*
 * Keeps the documents waiting to be signed as a Swing table model, one Object[] per row.
 * addDocument builds a DocumentWorker for the source URL and appends a row whose visible cells are
 * the name, the local canonical path, a progress bar and a selection flag. It then starts the
 * worker with a ProgressListener bound to that row. Each row array also carries hidden values past
 * the four columns: a flag that gates edits of the selection cell, the upload URL and the upload
 * target. The find methods look up the last two by local path.
 */
package com.zenralia.security.dsig;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public final class PendingDocumentsModel extends AbstractTableModel{

	static final String[] COLUMN_NAMES = new String[]{
        "Documento", "Percorso", "Download", "Seleziona tutti"
    };

	boolean selectAll = false;

	/**
	 * Each element is an Object[] of seven entries; indices 0 to 3 map to COLUMN_NAMES, and 4 to 6
	 * are read only by isCellEditable and the find methods.
	 */
	List rows = new ArrayList();

	private JTable table;

	public final void setTable(JTable table){
		this.table = table;
		// addDocument passes the table stored here to each ProgressListener, so set it before
		// adding documents.
		this.table.getTableHeader().addMouseListener( new HeaderClickListener(this, this.table) );
	}

	public final int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public final int getRowCount() {
		return rows.size();
	}

	public final Object getValueAt(int row, int col) {
		final Object[] rowData = (Object[]) rows.get(row);
        return rowData[col];
	}

	public final Class getColumnClass(int c) {
		return ((Object[])rows.get(0))[c].getClass();
	}

	public final String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	public final boolean isCellEditable(int row, int col) {
        //Note that the data/cell address is constant,
        //no matther where the cell appears onscreen.
        if (col == 3 && (Boolean)((Object[]) rows.get(row))[4] == Boolean.TRUE) {
            return true;
        } else {
            return false;
        }
    }

	public final void setValueAt(Object value, int row, int col) {
        final Object[] rowData = (Object[]) rows.get(row);
        rowData[col] = value;
        fireTableCellUpdated(row, col);
    }

	public final void addDocument(String name, String srcurl, String srccanonpath, String sessionCookie, String uploadurl, String target){
		JProgressBar p = new JProgressBar(0,100);
        p.setValue(0);
        p.setStringPainted(true);

        URL url;
        DocumentWorker documentWorker;
        try {
			url = new URL(srcurl);
			documentWorker = new DocumentWorker(url, srccanonpath, sessionCookie);
		} catch (MalformedURLException mfe) {
			DSigApplet.showError("Il file da firmare non Ã¨ valido");
			mfe.printStackTrace();
			return;
		} catch (IOException e) {
			DSigApplet.showError("Impossibile effettuare il download del file da firmare");
			e.printStackTrace();
			return;
		}

        String filepath;
        try {
			// The canonical path of the worker's local file is the key the find methods match on;
			// if it cannot be resolved, no row is added.
			filepath = documentWorker.file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

        final Object row[] = new Object[] {name, filepath, p,
        		Boolean.FALSE, Boolean.FALSE, uploadurl, target};
        rows.add(row);
        // The row is inserted and announced before the listener is built, so rows.size() - 1 is
        // this row's index; 2 is the progress bar column.
        fireTableRowsInserted(rows.size() -1, rows.size() -1);
        final PropertyChangeListener pl = new ProgressListener(this, table, p, documentWorker, (rows.size() - 1), 2);
        documentWorker.addPropertyChangeListener(pl);

        // The listener is registered before execute, so no property change from the worker is
        // missed.
        documentWorker.execute();
	}

	public final String findNameByPath(String csp){
		for (Object r : rows) {
			Object[] row = (Object[]) r;
			// The first row whose path equals csp wins, and null is returned when none matches.
			if (row[1].equals(csp)) return (String) row[0];
		}
		return null;
	}

	public final String findUploadUrlByPath(String csp){
		for (Object r : rows) {
			Object[] row = (Object[]) r;
			if (row[1].equals(csp)) return (String) row[5];
		}
		return null;
	}

	public final String findUploadTargetByPath(String csp){
		for (Object r : rows) {
			Object[] row = (Object[]) r;
			if (row[1].equals(csp)) return (String) row[6];
		}
		return null;
	}
}
