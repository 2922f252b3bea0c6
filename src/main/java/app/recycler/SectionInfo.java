/*
 * Describes one row's place in a section: the section's id and title, its row count and the row's
 * index within it, as read by SectionHeaderDecoration.
 */
package app.recycler;

/**
 * @Description: 记录分类list的各分类位置 等数据
 */
public class SectionInfo {
    private int id;
    private String title;
    private int size;
    private int itemPosition;

    public SectionInfo(int id, String title, int size, int itemPosition) {
        this.id = id;
        this.title = title;
        this.size = size;
        this.itemPosition = itemPosition;
    }

    /**
     * Returns the id given at construction.
     */
    public int getIndex() {
        return id;
    }

    public int getItemPosition() {
        return itemPosition;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFirst() {
        return this.itemPosition == 0;
    }

    public boolean isLast() {
        // For a one-row section both isFirst and isLast hold, since 0 == 1 - 1.
        return this.itemPosition == this.size - 1;
    }

    @Override
    public String toString() {
        return "SectionInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", itemPosition=" + itemPosition +
                ", size=" + size +
                '}';
    }
}
