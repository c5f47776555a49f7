/*
 * Table model for signed documents being uploaded, one Object[] per row. Each row shows a name, a
 * progress bar and a selection flag, and also keeps the local file name and the upload URL beyond
 * the visible columns. addUpload creates an UploadTask for the file and URL, appends the row,
 * binds a TaskPropertyChangeListener to that row's progress bar and starts the task.
 */
package com.zenralia.security.dsig;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public final class SignedDocumentsModel extends AbstractTableModel{
    private static final String[] COLUMN_NAMES = new String[] {
        "Documento Firmato", "Caricamento", "Seleziona"
    };
    /**
     * Rows hold five entries; indices 3 and 4 are never shown as columns.
     */
    private List rows = new ArrayList();
    private JTable table;

    public final int getColumnCount(){
        return COLUMN_NAMES.length;
    }

    public final int getRowCount(){
        return rows.size();
    }

    public final Object getValueAt(int row, int col){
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
        if (col == 2) {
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

    /**
     * Only stores the table for the listeners made by addUpload; no header listener is attached.
     */
    public final void setTable(JTable table){
        this.table = table;
    }

    public final void addUpload(String name, String sourceFileName, String uploadPath, String sessionCookie){
        JProgressBar p = new JProgressBar(0,100);
        p.setValue(0);
        p.setStringPainted(true);

        URL upath;
        UploadTask uploadWorker;
        try {
            upath = new URL(uploadPath);
            uploadWorker = new UploadTask(new File(sourceFileName), upath, name, sessionCookie);
        } catch (MalformedURLException e) {
            // A malformed upload URL adds no row and starts nothing.
            DSigApplet.showError("L'url di upload non Ã¨ valida");
            e.printStackTrace();
            return;
        }

        final Object row[] = new Object[] {name, p, Boolean.FALSE, sourceFileName, uploadPath};
        rows.add(row);
        // Insertion and notification come first, so rows.size() - 1 is the new row's index; column
        // 1, the progress bar column, is passed to the listener.
        fireTableRowsInserted(rows.size() -1, rows.size() -1);
        final PropertyChangeListener pl = new TaskPropertyChangeListener(this, table, p, uploadWorker, (rows.size() - 1), 1);
        uploadWorker.addPropertyChangeListener(pl);

        // The listener is attached before execute, so the task's first property changes reach it.
        uploadWorker.execute();
    }
}
