/*
 * Find-in-page bar shown as a floating panel. Each edit of the input is pushed to
 * FindListener.onQueryChanged. The previous and next buttons call navigate, and submit saves the
 * query and calls setSearchActive(true). The query is kept in BundleCache under "FIND_CACHE" with
 * an expiry of 180, and it is put back into the input when the view is created. Tearing the view
 * down saves the query again if a listener is attached, then ends the search.
 */
package mark.via.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.Locale;

import app.bundle.BundleCache;
import mark.via.databinding.FindBarBinding;

public class FindFragment extends FloatFragment
{
    public static final String TAG = FindFragment.class.getSimpleName();
    private FindBarBinding binding;
    private FindListener listener;
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FindBarBinding.inflate(inflater, container, false);
        final View view = binding.getRoot();
        // A clickable root consumes touches on the panel, so they do not fall through to the views
        // underneath.
        view.setClickable(true);
        view.setFocusable(false);
        ViewCompat.setImportantForAccessibility(view, 2);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binding.input.requestFocus();
        binding.input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                if (listener != null) listener.onQueryChanged(s.toString());
            }
        });
        
        binding.previous.setOnClickListener(this::onPrevClick);
        binding.next.setOnClickListener(this::onNextClick);
        binding.submit.setOnClickListener(this::onSubmitClick);
        
        // This runs after the watcher is added, so restoring text through setText also reaches the
        // listener via afterTextChanged, if one is already set.
        restoreQuery();
    }
    
    /**
     * Setting a listener after the view exists pushes the current input at once, so the listener
     * starts in sync. Before the view exists, restoreQuery and the watcher do this instead.
     */
    public void setListener(FindListener listener)
    {
        this.listener = listener;
        if (this.listener != null && binding != null)
        {
            this.listener.onQueryChanged(binding.input.getText().toString());
        }
    }
    
    public void updateCount(int current, int all, boolean doneCounting)
    {
        if (binding == null) return;
        // Results of a count still being made leave the count display unchanged.
        if (!doneCounting) return;
        
        // An empty input or a current index of -1 means there is nothing to show, so the counter
        // is hidden.
        final boolean hideCount = binding.input.getText().length() == 0 || current == -1;
        binding.count.setVisibility(hideCount ? View.GONE : View.VISIBLE);
        if (hideCount) return;
        
        // current arrives zero-based: current 0 of all 5 is shown as "1/5". With all 0, current is
        // not shifted, so 0 and 0 give "0/0".
        if (all > 0) current++;
        binding.count.setText(String.format(Locale.ROOT, "%1$s/%2$s", current, all));
    }
    
    @Override
    public void onDestroyView()
    {
        // Saving has to happen before binding is cleared, because saveQuery reads the input
        // through binding.
        if (listener != null) saveQuery();
        binding = null;
        if (listener != null)
        {
            listener.setSearchActive(false);
            listener = null;
        }
        super.onDestroyView();
    }
    
    private void onPrevClick(View view)
    {
        if (this.listener != null)
        {
            this.listener.navigate(false);
        }
    }
    
    private void onNextClick(View view)
    {
        if (this.listener != null)
        {
            this.listener.navigate(true);
        }
    }
    
    private void onSubmitClick(View view)
    {
        if (this.listener != null)
        {
            // The query is saved on submit so it can be restored the next time the bar opens.
            saveQuery();
            this.listener.setSearchActive(true);
        }
    }
    
    private void restoreQuery()
    {
        if (binding == null) return;
        final Bundle bundle = BundleCache.getInstance().get("FIND_CACHE");
        if (bundle == null) return;
        final String query = bundle.getString("TEXT", "");
        // A missing or empty saved query leaves the input as inflated.
        if (query.isEmpty()) return;
        binding.input.setText(query);
    }
    
    private void saveQuery()
    {
        if (binding == null) return;
        BundleCache.edit()
            .setKey("FIND_CACHE")
            .expiresIn(180)
            .putString("TEXT", binding.input.getText().toString())
            .commit();
    }
    
    public interface FindListener
    {
        void setSearchActive(boolean repeat);
        
        void navigate(boolean next);
        
        void onQueryChanged(String query);
    }
}
