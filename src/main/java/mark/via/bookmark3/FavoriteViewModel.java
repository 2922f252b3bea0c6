/*
 * Holds the two live values that pass between the favourites page and its editor: iconLiveData
 * carries the favourite into the editor, and resultLiveData carries the answer back.
 */
package mark.via.bookmark3;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import mark.via.base.SingleLiveEvent;
import mark.via.model.HistoryItem;

/**
 * Joins the favourite editor to the fragment that hosts it: the host puts the favourite to edit
 * in iconLiveData, and the editor answers through setResult.
 */
public class FavoriteViewModel extends ViewModel {
    /**
     * A plain MutableLiveData, so an editor that starts observing later still receives the last
     * favourite set.
     */
    public final MutableLiveData<HistoryItem> iconLiveData = new MutableLiveData<>();
    /**
     * The saved or changed favourite, or null when nothing changed; the host closes the editor.
     */
    public final SingleLiveEvent<HistoryItem> resultLiveData = new SingleLiveEvent<>();

    /**
     * setValue requires the main thread. Every caller shown here runs there, either from a click
     * or after observeOn(mainThread).
     */
    public void setResult(HistoryItem item) {
        resultLiveData.setValue(item);
    }
}
