/*
 * Fluent builder for the arguments that FloatFragment.onAttach reads: each setter stores one int
 * under the key that onAttach looks up, then returns the builder for chaining.
 */
package mark.via.dialog;

import app.bundle.BundleBuilder;

public class ArgsBuilder extends BundleBuilder
{
    /**
     * Instances come only from create.
     */
    private ArgsBuilder()
    {
    }

    public static ArgsBuilder create()
    {
        return new ArgsBuilder();
    }

    public ArgsBuilder setGravity(int gravity)
    {
        this.putInt("gravity", gravity);
        return this;
    }

    public ArgsBuilder setHeight(int height)
    {
        this.putInt("height", height);
        return this;
    }

    public ArgsBuilder setWidth(int width)
    {
        this.putInt("width", width);
        return this;
    }
}
