/*
 * Replaces RecyclerView's overscroll glow with a vertical stretch of the whole list. Pulling
 * scales the view along Y around the pulled edge, a fling into the edge starts a spring from a
 * small overshoot, and releasing springs the scale back to 1. isFinished reports whether a spring
 * is still running.
 */
package app.recycler;

import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class SpringEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
    @Override
    protected EdgeEffect createEdgeEffect(RecyclerView recyclerView, int direction) {
        return new EdgeEffect(recyclerView.getContext()) {
            private SpringAnimation animation = null;
            private boolean pivotSet = false;

            private SpringAnimation createSpring() {
                return new SpringAnimation(recyclerView, DynamicAnimation.SCALE_Y)
                        .setSpring(new SpringForce()
                                .setFinalPosition(1.0F)
                                .setDampingRatio(0.75F)
                                .setStiffness(200f));
            }

            private void stretch(float deltaDistance) {
                float scale = recyclerView.getScaleY();
                if (!pivotSet && scale == 1.0F) {
                    pivotSet = true;
                    // Direction 1 is the top edge, so the list grows downward from its top; other
                    // edges pivot at the bottom. Set only once per pull, while the scale is at
                    // rest.
                    recyclerView.setPivotY(direction == 1 ? 0.0F : recyclerView.getHeight());
                }

                // The gain shrinks as scale nears 1.05: at scale 1.0 a pull of 0.1 adds 0.1 * 0.15
                // = 0.015, at 1.025 only half that.
                float delta = (1.05F - scale) / 0.05F * deltaDistance;
                recyclerView.setScaleY(scale + delta * 0.15F);
                if (animation != null) {
                    // A running spring is stopped so it does not fight the finger.
                    animation.cancel();
                }
            }

            @Override
            public boolean draw(Canvas canvas) {
                // Nothing is drawn, so no glow appears; the stretch is the only feedback.
                return false;
            }

            @Override
            public boolean isFinished() {
                return animation == null || !animation.isRunning();
            }

            @Override
            public void onAbsorb(int velocity) {
                super.onAbsorb(velocity);
                recyclerView.setPivotY(direction == 1 ? 0.0F : (float) recyclerView.getHeight());
                // E.g. velocity 2000 gives 2000 / 20000 * 0.25 = 0.025, so the spring starts at
                // 1.025; from 4000 up it is capped at 0.05.
                float finalScale = Math.min(0.05F, velocity / 20000.0F * 0.25F);
                if (animation != null) {
                    animation.cancel();
                }

                animation = createSpring();
                animation.setStartValue(1.0F + finalScale);
                animation.start();
            }

            @Override
            public void onPull(float deltaDistance) {
                super.onPull(deltaDistance);
                stretch(deltaDistance);
            }

            @Override
            public void onPull(float deltaDistance, float displacement) {
                super.onPull(deltaDistance, displacement);
                stretch(deltaDistance);
            }

            @Override
            public void onRelease() {
                super.onRelease();
                // Reset so the next pull sets the pivot again.
                pivotSet = false;
                if (recyclerView.getScaleY() != 1.0F) {
                    // No start value is given, so the spring starts from the current scale and
                    // settles at 1.
                    animation = createSpring();
                    animation.start();
                }
            }
        };
    }
}
