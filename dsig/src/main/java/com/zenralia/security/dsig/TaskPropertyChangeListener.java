/*
 * Keeps one table row in step with one background SwingWorker: progress events copy the worker's
 * percentage into the row's progress bar and repaint that cell, and the finished state is handled
 * by whether the source is a DownloadTask or an UploadTask. The row and column are fixed when the
 * listener is built, so each worker needs its own listener.
 */
package com.zenralia.security.dsig;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

public class TaskPropertyChangeListener implements PropertyChangeListener {
	private JProgressBar bar;
	private SwingWorker<Void, Void> task;
	private int row;
	private int col;
	private AbstractTableModel model;
	private JTable table;
	
	public TaskPropertyChangeListener(AbstractTableModel model, JTable table, JProgressBar bar, SwingWorker<Void, Void> task, int row, int col)
	{
		this.bar = bar;
		this.task = task;
		this.row = row;
		this.col = col;
		this.model = model;
		this.table = table;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		 if ("progress".equals(evt.getPropertyName())) 
		 {
	            bar.setValue(task.getProgress());
	            model.fireTableCellUpdated(row, col);
		 } 
		 else if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE.equals(evt.getNewValue())) 
		 {
			 if(evt.getSource() instanceof DownloadTask)
			 {
				 // Only a full 100 counts as a finished download; setting the done flag is what
				 // lets FileTableModel.isCellEditable unlock the row's check box.
				 if (task.getProgress() == 100) 
				 {
					 	model.setValueAt(true, row, FileTableModel.DOWNLOAD_DONE_INDEX);
					 	model.setValueAt(true, row, FileTableModel.ROW_SELECTION_INDEX);
					 	model.fireTableCellUpdated(row, FileTableModel.ROW_SELECTION_INDEX);
					 	// Moves on to the next row, e.g. row 2 of 5 goes to row 3, while the last
					 	// row stays on itself.
					 	showCell(row < model.getRowCount()-1 ? row+1 : row, 0);
				 }
	        	 		
            	try 
            	{
            		// get rethrows any failure from the background work, wrapped in an
            		// ExecutionException, so its cause's message is shown as the bar's text.
            		task.get();
				} 
            	catch (Exception e) 
            	{
            		bar.setString(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    	            model.fireTableCellUpdated(row, FileTableModel.DOWNLOAD_COLUMN_INDEX);
            		e.printStackTrace();
				}
			}
			else if(evt.getSource() instanceof UploadTask)
			{
				if (task.getProgress() == 100) 
				{
					showCell(row < model.getRowCount()-1 ? row+1 : row, 0);
            		UploadTask uploadTask = (UploadTask)evt.getSource();
            		DSigApplet.uploadedFileHook(uploadTask.getFileToUpload());
				}
				
            	try 
            	{
            		task.get();
				} 
            	catch (Exception e) 
            	{
            		bar.setString(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    	            model.fireTableCellUpdated(row, FileTableModel.PATH_COLUMN_INDEX);
            		e.printStackTrace();
				}
			}
        }
	}
	
	/**
	 * Scrolls the cell into view, makes its row the only selected one, then repaints the whole
	 * table.
	 */
	private void showCell(int row, int column) {
		Rectangle rect = table.getCellRect(row, column, true);
		table.scrollRectToVisible(rect);
		
		table.clearSelection();
		table.setRowSelectionInterval(row, row);
		
		model.fireTableDataChanged();
	}

}
