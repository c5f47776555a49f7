/*
 * Renders table cells that hold a JProgressBar by returning that very bar as the painted
 * component, and hands every other value to the wrapped renderer.
 */
package com.zenralia.security.dsig;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class ProgressBarRenderer implements TableCellRenderer {

    private TableCellRenderer delegate;

    public ProgressBarRenderer(TableCellRenderer delegate) {
        this.delegate = delegate;
    }

    public final Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (value instanceof JProgressBar) {
            // The stored bar is returned as is, so its current value shows, and selection or focus
            // styling is not applied to it.
            return (JProgressBar)value;
        }
        return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
