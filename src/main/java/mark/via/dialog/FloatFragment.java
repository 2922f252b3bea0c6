/*
 * Abstract base for panels that float over the page. A subclass supplies only the content view
 * through createContentView. onAttach reads gravity, width and height from the arguments, for
 * example those built by ArgsBuilder, before onCreateView uses them. The content is placed by that
 * gravity and size inside a full-size FrameLayout, and its background depends on whether it is
 * anchored at the bottom. Entering and leaving fade and slide the panel toward that edge.
 */
package mark.via.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import app.resources.PanelBackgrounds;

public abstract class FloatFragment extends Fragment
{
    /**
     * The default anchor is the bottom-end corner. width and height default to wrapping the
     * content.
     */
    protected int gravity = Gravity.BOTTOM | Gravity.END;
    private int width = LayoutParams.WRAP_CONTENT, height = LayoutParams.WRAP_CONTENT;
    
    protected ViewGroup container;
    protected View content;
    
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        final Bundle args = this.getArguments();
        // With no arguments the defaults stand. Any key missing from the arguments also keeps its
        // current value.
        if (args != null && !args.isEmpty())
        {
            gravity = args.getInt("gravity", gravity);
            width = args.getInt("width", width);
            height = args.getInt("height", height);
        }
    }
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // A null Animation lets the fragment framework fall back to the Animator from
        // onCreateAnimator.
        return null;
    }
    
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        // Without a view there is nothing to animate, and null means no transition.
        if (this.getView() == null) return null;
        final boolean isBottom = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        final ObjectAnimator alpha = enter ? ObjectAnimator.ofFloat(this.getView(), "alpha", 0f, 1f) : ObjectAnimator.ofFloat(this.getView(), "alpha", 1f, 0f);
        // A bottom panel enters by sliding from translationY 120 up to 0 and leaves by sliding
        // back to 120. A top panel uses -120, so it moves from above.
        final ObjectAnimator dy = enter
            ? ObjectAnimator.ofFloat(this.getView(), "translationY", isBottom ? 120 : -120, 0)
            : ObjectAnimator.ofFloat(this.getView(), "translationY", 0, isBottom ? 120 : -120);
        final AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(dy);
        set.setDuration(160);
        set.setInterpolator(new AccelerateInterpolator());
        return set;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.container = new FrameLayout(requireContext());
        // The content is inflated against the parent passed in, not the new FrameLayout. The
        // parent serves only for layout inflation, because attach is false.
        this.content = createContentView(inflater, container, savedInstanceState);
        final FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(params0);
        // The content gets the width, height and gravity from the arguments, so inside the
        // full-size wrapper it hugs the chosen edge or corner.
        final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width, height, gravity);
        this.container.addView(content, params1);
        ViewCompat.setBackground(content, PanelBackgrounds.createBackground(requireContext(), (gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
        return this.container;
    }
}
