/*
 * Abstract base for elements chained through next; subclasses implement render, while key
 * handling, show, hide and height fitting default to doing nothing.
 */
package unnamed;

public abstract class Element
{
    /**
    * Next element in the list.
    */
    public Element next;

    public int width;

    public int visibleHeight;

    public int preferredHeight;

    public boolean flexible;

    public abstract void render(Graphics gfx, int x, int y);

    public boolean handleKey()
    {
        return false;
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public void fitHeight(int id)
    {
    }
}
