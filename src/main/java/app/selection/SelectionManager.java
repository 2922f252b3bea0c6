/*
 * Holds a list's multi-selection state: whether selection mode is on and the set of selected
 * positions. Mode changes and count changes are reported to one optional listener. moveSelection
 * keeps positions aligned with a moved item, and leaving selection mode clears the set. The
 * selection methods do not check selectionMode, so positions can change outside that mode.
 */
package app.selection;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 多选管理器，管理多选状态下被选中的条目下标
 */
public class SelectionManager {
    /**
     * 是否处于多选模式
     */
    private boolean selectionMode = false;

    /**
     * 被选择的条目索引
     */
    private final HashSet<Integer> selectedPositions = new HashSet<>();

    private SelectionListener listener = null;

    /**
     * 获取多选模式中已选择的元素数量
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * 获取多选模式中已选择的元素索引
     *
     * @param desc true 为降序，false 为不排序
     */
    public int[] getSelectedPositions(boolean desc) {
        // Copies the set in HashSet iteration order, so without desc the order is unspecified.
        int[] ret = new int[selectedPositions.size()];
        int pos = 0;
        for (int curPos : selectedPositions) {
            ret[pos++] = curPos;
        }
        if (desc) {
            // Descending order comes from an ascending sort followed by swaps from both ends
            // inward: {5, 1, 3} sorts to [1, 3, 5] and reverses to [5, 3, 1].
            Arrays.sort(ret);
            int startPos = 0;
            int endPos = ret.length - 1;
            while (startPos < endPos) {
                int temp = ret[startPos];
                ret[startPos] = ret[endPos];
                ret[endPos] = temp;
                ++startPos;
                --endPos;
            }
        }
        return ret;
    }

    /**
     * 当前是否处于多选模式
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * 指定索引的项是否已经被选中
     */
    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * 由于排序或其它因素，条目发生了一些变换，使用该方法更新条目的选中状态
     *
     * @param fromPos 条目起始位置
     * @param toPos   条目终点位置
     */
    public void moveSelection(int fromPos, int toPos) {
        // The moved item takes toPos, and selected positions in between shift one step to fill the
        // gap; positions outside the range keep their value. Moving 5 to 2 with {2, 5} selected
        // gives {2, 3}. Moving 2 to 5 with {2, 4} selected gives {5, 3}. The listener is not
        // called, since the count stays the same.
        if (fromPos != toPos && !selectedPositions.isEmpty()) {
            int[] tempArr = getSelectedPositions(false);
            if (fromPos > toPos) {
                for (int i = 0; i < tempArr.length; ++i) {
                    if (tempArr[i] >= toPos && tempArr[i] <= fromPos) {
                        tempArr[i] = tempArr[i] == fromPos ? toPos : tempArr[i] + 1;
                    }
                }
            } else if (toPos > fromPos) {
                for (int i = 0; i < tempArr.length; ++i) {
                    if (tempArr[i] >= fromPos && tempArr[i] <= toPos) {
                        tempArr[i] = tempArr[i] == fromPos ? toPos : tempArr[i] - 1;
                    }
                }
            }
            selectedPositions.clear();
            for (var pos : tempArr) {
                selectedPositions.add(pos);
            }
        }
    }

    /**
     * 选中索引为 [startPos, endPos) 的条目
     */
    public void selectRange(int startPos, int endPos) {
        // An empty or reversed range adds nothing, yet the listener is still told the current
        // count.
        while (startPos < endPos) {
            selectedPositions.add(startPos++);
        }
        if (listener != null) {
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    /**
     * 将指定下标的条目设置为切换选择状态
     *
     * @param position 条目下标
     * @return 当前该条目是否处于选中状态
     */
    public boolean toggleSelection(int position) {
        // The returned flag is the new state: true when the position was just added, false when it
        // was just removed.
        boolean isSelected = !isSelected(position);
        if (isSelected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        if (listener != null) {
            listener.onSelectedCountChanged(selectedPositions.size());
        }
        return isSelected;
    }

    /**
     * 如果要监听模式改变或者选中项目数量改变，应该设置监听器
     *
     * @param listener 要设置的监听器
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * 设置多选模式状态
     *
     * @param mode 是否处于多选模式
     */
    public void setSelectionMode(boolean mode) {
        // Repeating the current mode returns early and fires no callback.
        if (selectionMode == mode) {
            return;
        }
        selectionMode = mode;
        // Leaving the mode drops all selected positions; only onSelectionModeChanged fires here,
        // not onSelectedCountChanged.
        if (!selectionMode) {
            selectedPositions.clear();
        }
        if (listener != null) {
            listener.onSelectionModeChanged(mode);
        }
    }

    /**
     * 取消选中索引为 [startPos, endPos) 的条目
     */
    public void deselectRange(int startPos, int endPos) {
        // An empty or reversed range removes nothing but still reports the count.
        while (startPos < endPos) {
            selectedPositions.remove(startPos++);
        }
        if (listener != null) {
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    public interface SelectionListener {
        void onSelectionModeChanged(boolean mode);

        void onSelectedCountChanged(int count);
    }
}
