package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image loadable (the recipe) shown at a given size: decoded down to at most width x height,
 * with the progress image shown while the recipe still has to be loaded.
 */
public class SizedLoadable implements ILoadable
{
    private final ILoadable recipe;
    private final ILoadable progress;
    private final int width;
    private final int height;

    public SizedLoadable(ILoadable recipe, ILoadable progress, int width, int height)
    {
        this.recipe = recipe;
        this.progress = progress;
        this.width = width;
        this.height = height;
    }

    /**
     * @return what is shown while the recipe loads, or null
     */
    public ILoadable getProgress()
    {
        return progress;
    }

    /**
     * @return the larger side, in pixels, the image is decoded to at most
     */
    public int getMaxSize()
    {
        return Math.max(width, height);
    }

    @Override
    public String getAssetPath()
    {
        return recipe.getAssetPath();
    }

    @Override
    public String getAssetUrl()
    {
        return recipe.getAssetUrl();
    }

    @Override
    public boolean exists()
    {
        return recipe.exists();
    }

    @Override
    public String getCacheKey()
    {
        return recipe.getCacheKey() + "#" + width + "x" + height;
    }

    @Override
    public void didFinishLoad(boolean success)
    {
        recipe.didFinishLoad(success);
    }

    @Override
    public boolean isTintable()
    {
        return recipe.isTintable();
    }

    @Override
    public int getThemedTintColor()
    {
        return recipe.getThemedTintColor();
    }

    @Override
    public void setThemedTintColor(int color)
    {
        recipe.setThemedTintColor(color);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SizedLoadable))
            return false;
        SizedLoadable other = (SizedLoadable) o;
        return width == other.width && height == other.height && recipe.equals(other.recipe);
    }

    @Override
    public int hashCode()
    {
        return recipe.hashCode() * 31 + width * 7 + height;
    }

    @Override
    public String toString()
    {
        return "SizedLoadable{" + recipe + " " + width + "x" + height + "}";
    }
}
