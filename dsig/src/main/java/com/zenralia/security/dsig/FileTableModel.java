package com.zenralia.security.dsig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class FileTableModel extends AbstractTableModel {

	/**
	 * Indices into each row array. Only the first four are shown, since getColumnCount returns
	 * columns.length; the rest hold hidden state.
	 */
	public static final int NAME_COLUMN_INDEX = 0;
	public static final int PATH_COLUMN_INDEX = 1;
	public static final int DOWNLOAD_COLUMN_INDEX = 2;
	public static final int ROW_SELECTION_INDEX = 3;
	public static final int DOWNLOAD_DONE_INDEX = 4;
	public static final int UPLOAD_URL_INDEX = 5;
	public static final int NUMDEF_COLUMN_INDEX = 6;
	
    private static final long serialVersionUID = -1028000692891800532L;

    /**
     * Static, so the header label changed by ColumnListener is shared by every instance.
     */
    private static final String[] columns = { "Documento", "Percorso", "Download", "Seleziona tutti" };

    private boolean selezionati = false;

    // A container for the data. Each row is represented by an array of
    // objects - one object per cell.
    private List<Object[]> data;

    private JTable table;

    public FileTableModel()
    {
    		data = new ArrayList<Object[]>();
    }
    
	public JTable getTable() {
		return table;
	}

	public void setTable(JTable table) {
		this.table = table;
		this.table.getTableHeader().addMouseListener(
				new ColumnListener(this.table));
	}

	
    // Defines the number of columns in the model.
    public int getColumnCount() {
        return columns.length;
    }

    // Defines the number of rows in the model.
    public int getRowCount() {
        return data.size();
    }

    // Returns the value stored in the given cell.
    public Object getValueAt(int row, int col) {
        return (data.get(row))[col];
    }

    // Used by the JTable to pick the default renderer or editor for each
    // column, based on the type of the value in the first row (e.g. a
    // Boolean is rendered as a check box).
    //
    public Class<?> getColumnClass(int col) {
        // Needs at least one row, because the class is read from row 0; a Boolean there gives a
        // check box.
        return ((data.get(0))[col]).getClass();
    }

    // Defines the column name for the specified column.
    public String getColumnName(int col) {
        return columns[col];
    }

    // Defines the the cells that are editable in the model.
    public boolean isCellEditable(int row, int col) {
        // Note - this method is called for every cell in the table.
        //
    	if(col == ROW_SELECTION_INDEX && (Boolean)data.get(row)[DOWNLOAD_DONE_INDEX] == Boolean.TRUE)
    	{
    		// Only the selection box is editable, and only once the row's download has finished.
    		return true;
    	}
        return false;
    }

    // Defines what happens when the user changes the value in one of the cells.
    public void setValueAt(Object value, int row, int col) {
        (data.get(row))[col] = value;
        fireTableCellUpdated(row, col); // important!
    }

    // This method is used to add a new row of data to this table.
    public void addRow(String name, String url, String filetype, String sessionCookie, String uploadUrl, String numDefinitivo) {
    	final JProgressBar downloadProgressBar = new JProgressBar(0, 100);
    	downloadProgressBar.setValue(0);
    	downloadProgressBar.setStringPainted(true);
    	DownloadTask downloadTask;
    	String f;
		try 
		{
			downloadTask = new DownloadTask(new URL(url), filetype, sessionCookie);
		}
		catch (MalformedURLException e) 
		{
			// On either failure no row is added and no download starts.
			DSigApplet.showError("Il file da firmare non e' valido");
			e.printStackTrace();
			return;
		}
		catch (IOException e) 
		{
			DSigApplet.showError("Impossibile effettuare il download del file da firmare");
			e.printStackTrace();
			return;
		}
		
		try {
			f = downloadTask.getDownloadedFile().getCanonicalPath();
		} catch (IOException e) {
			DSigApplet.showError("Impossibile effettuare il download del file da firmare");
			e.printStackTrace();
			return;
		}
    	// Selected and done both start false; the listener sets them when the download reaches
    	// 100.
    	data.add(new Object[] { name, f, downloadProgressBar, false, false, uploadUrl, numDefinitivo });

    	fireTableRowsInserted(data.size() - 1, data.size() - 1);

		/*
		 * the listener keeps the progress bar and the row state in sync
		 * with the download task
		 */
		downloadTask.addPropertyChangeListener(
		new TaskPropertyChangeListener(this, table, downloadProgressBar, downloadTask, data.size()-1, DOWNLOAD_COLUMN_INDEX));
		// The listener keeps the index data.size()-1, so rows must not be removed or reordered
		// afterwards.
		downloadTask.execute();
    }

    public String getFileName(String file) {
    	for (Object[] row : data) {
			if(row[PATH_COLUMN_INDEX].equals(file))
				return (String)row[NAME_COLUMN_INDEX];
		}
    	
    	return null;
    }

    public String getUploadUrl(String file) {
    	for (Object[] row : data) {
			// Prefix match, unlike getFileName: the first row whose path starts with file wins.
			if(((String)row[PATH_COLUMN_INDEX]).startsWith(file))
				return (String)row[UPLOAD_URL_INDEX];
		}
    	
    	return null;
    }

    public String getNumeroDefinitivo(String file) {
    	for (Object[] row : data) {
			if(((String)row[PATH_COLUMN_INDEX]).startsWith(file))
				return (String)row[NUMDEF_COLUMN_INDEX];
		}
    	
    	return null;
    }

    class ColumnListener extends MouseAdapter 
    {
		protected JTable table;
	
		public ColumnListener(JTable t) 
		{
			table = t;
		}
	
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = table.convertColumnIndexToModel(colModel.getColumnIndexAtX(e.getX()));
			
			System.err.println("ColumnIndex: " + columnModelIndex);
			// The view index under the click becomes a model index; it is -1 when no column is
			// under the click.
			if (columnModelIndex != ROW_SELECTION_INDEX)
				return;
			
			// Clicks are ignored while any download is still running.
			for (int i = 0; i < data.size(); i++) 
			{
				if ((Boolean)((data.get(i))[DOWNLOAD_DONE_INDEX]) == false) 
				{
					return;
				}
			}
			
			selezionati = !selezionati;
			for (int i = 0; i < data.size(); i++) 
			{
				((data.get(i))[ROW_SELECTION_INDEX]) = selezionati;
			}
			
			FileTableModel.columns[ROW_SELECTION_INDEX] = (selezionati ? "Deseleziona tutti" : "Seleziona tutti");
			fireTableChanged(new TableModelEvent(FileTableModel.this));
			// The structure change makes the header reread getColumnName and show the new label.
			fireTableStructureChanged();
		}
	}
}
