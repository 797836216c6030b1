package unnamed;

/**
 * Base of a singly linked chain of drawable items, joined through next.
 */
public abstract class Element
{
    /**
    * Next element in the list.
    */
    public Element next;

    public int height;

    public int originX;

    public int originY;

    public boolean dirty;

    public abstract void render(Graphics gfx, int width, int height);

    public boolean isActive()
    {
        return false;
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void onEvent(int id)
    {
    }
}
