/*
 * Presents an array of ApplicationItem as a three-column Swing table: a shared launch icon, then
 * each item's name and URL. Row count and values are read live from the current array.
 */
package com.galraria.jmap.launcher.ui;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.galraria.jmap.launcher.ApplicationItem;
import com.galraria.jmap.launcher.ResLoader;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class ApplicationItemsTableModel extends AbstractTableModel {

    /**
     * Column 0 has an empty header because it only shows the icon. The other headers come from the
     * resource bundle when the model is built.
     */
    private final String[] columnNames = {"", ResLoader.getString("name"), ResLoader.getString("url")};
    /**
     * One icon instance, 14×14 pixels, is returned for every row.
     */
    private final FlatSVGIcon launchIcon = new FlatSVGIcon("arrow-up-right-from-square.svg", 14, 14);
    private ApplicationItem[] applicationItems;

    public ApplicationItemsTableModel(ApplicationItem[] applicationItems) {
        this.applicationItems = applicationItems;
        // The filter maps every colour of the SVG to gray, whatever colours it was drawn with.
        launchIcon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> Color.GRAY));
    }

    public ApplicationItem[] getApplicationItems() {
        return applicationItems;
    }

    public void setApplicationItems(ApplicationItem[] applicationItems) {
        // Replaces the array without firing any model event.
        this.applicationItems = applicationItems;
    }

    @Override
    public int getRowCount() {
        // A null array throws here, because nothing guards it.
        return applicationItems.length;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring Icon for column 0 lets JTable pick its icon renderer instead of showing the
        // icon's toString.
        return column == 0 ? Icon.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Any column from 2 up returns the URL.
        return switch (column) {
            case 0 -> launchIcon;
            case 1 -> applicationItems[row].getName();
            default -> applicationItems[row].getUrl();
        };
    }

}
