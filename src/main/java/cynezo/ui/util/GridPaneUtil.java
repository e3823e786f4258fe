/*
 * Edits rows of a GridPane only by rewriting each child's row-index constraint: deleting drops a
 * row's nodes and shifts later rows up, and moving swaps two row indices. The Node overloads look
 * up that node's row index and delegate to the int versions.
 */
package cynezo.ui.util;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class GridPaneUtil
{
    public static void deleteRow(final GridPane gridPane, final Node child)
    {
        // A node that is not in the pane leaves the grid unchanged.
        if (gridPane.getChildren().contains(child))
        {
            deleteRow(gridPane, GridPane.getRowIndex(child));
        }
    }

    public static void deleteRow(final GridPane gridPane, final int rowIndex)
    {
        // Iterates over a copy because children are removed from the live list inside the loop.
        final List<Node> gridItems = new ArrayList<>(gridPane.getChildren());

        gridItems.forEach((child) -> {
            final int childRowIndex = GridPane.getRowIndex(child);
            if (childRowIndex == rowIndex)
            {
                gridPane.getChildren().remove(child);
            }
            else if (childRowIndex > rowIndex)
            {
                // Example: deleting row 2 out of rows 0 to 4 removes row 2's nodes and renumbers
                // rows 3 and 4 to 2 and 3.
                GridPane.setRowIndex(child, childRowIndex - 1);
            }
        });
    }

    public static void moveRowUp(final GridPane gridPane, final Node child)
    {
        moveRowUp(gridPane, GridPane.getRowIndex(child));
    }

    public static void moveRowUp(final GridPane gridPane, final int rowIndex)
    {
        // Example: row 3 swaps with row 2.
        swapRows(gridPane, rowIndex, rowIndex - 1);
    }

    public static void moveRowDown(final GridPane gridPane, final Node child)
    {
        moveRowDown(gridPane, GridPane.getRowIndex(child));
    }

    public static void moveRowDown(final GridPane gridPane, final int rowIndex)
    {
        swapRows(gridPane, rowIndex, rowIndex + 1);
    }

    public static void swapRows(final GridPane gridPane, final int rowIndex1, final int rowIndex2)
    {
        final List<Node> gridItems = new ArrayList<>(gridPane.getChildren());

        gridItems.forEach((final Node child) -> {
            final int childRowIndex = GridPane.getRowIndex(child);
            // Each child is read once, so a node moved into rowIndex2 is not swapped back; nodes
            // in other rows are untouched.
            if (childRowIndex == rowIndex1)
            {
                GridPane.setRowIndex(child, rowIndex2);
            }
            else if (childRowIndex == rowIndex2)
            {
                GridPane.setRowIndex(child, rowIndex1);
            }
        });
    }
}
