/*
 * Adds selection by position to a RecyclerView adapter, keeping selected positions as keys of a
 * sparse boolean map. A position counts as selected when it is a key, whatever its value, because
 * getSelectedCount, getSelectedItems and isSelected read only the keys. Each change refreshes just
 * the rows it touches.
 */
package app.ui;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected SparseBooleanArray selectedItems = new SparseBooleanArray();

    public void clearSelections() {
        // The positions are copied before clearing so that the rows that were selected can still
        // be redrawn afterwards.
        List<Integer> selectedItems = SelectableAdapter.this.getSelectedItems();
        SelectableAdapter.this.selectedItems.clear();
        Iterator<Integer> it = selectedItems.iterator();
        while (it.hasNext()) {
            SelectableAdapter.this.notifyItemChanged(it.next().intValue());
        }
    }


    public int getSelectedCount() {
        return SelectableAdapter.this.selectedItems.size();
    }


    public List<Integer> getSelectedItems() {
        List<Integer> positions = new ArrayList<>(SelectableAdapter.this.selectedItems.size());
        for (int i = 0; i < SelectableAdapter.this.selectedItems.size(); i++) {
            positions.add(SelectableAdapter.this.selectedItems.keyAt(i));
        }
        return positions;
    }


    public boolean isSelected(int position) {
        return SelectableAdapter.this.getSelectedItems().contains(position);
    }


    public void toggleSelection(int position) {
        // A missing key reads as false, so an unselected row is added with true, and a key holding
        // true is removed.
        if (SelectableAdapter.this.selectedItems.get(position, false)) {
            SelectableAdapter.this.selectedItems.delete(position);
        } else {
            SelectableAdapter.this.selectedItems.put(position, true);
        }
        SelectableAdapter.this.notifyItemChanged(position);
    }
}
