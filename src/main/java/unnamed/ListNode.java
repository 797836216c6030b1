package unnamed;

/**
 * Intrusive circular doubly-linked list node. A node on its own is its own sentinel.
 */
public class ListNode
{
    public ListNode prev;
    public ListNode next;
    public int key;

    /**
     * Creates a detached node with the given key.
     */
    public ListNode(int n)
    {
        this.key = n;
        this.prev = this;
        this.next = this;
    }

    /**
     * Links l just before this node, which on the sentinel means at the
     * tail.
     */
    public final void add(ListNode l)
    {
        if(l == null)
        {
            return;
        }

        l.prev = this.prev;
        l.next = this;
        this.prev.next = l;
        this.prev = l;
    }

    /**
     * Inserting before this.next places l immediately after this node.
     */
    public final void insertAfter(ListNode l)
    {
        this.next.add(l);
    }

    public final void append(ListNode l)
    {
        this.add(l);
    }

    /**
     * Unlinks this node but leaves its own prev and next unchanged, so it must not be removed
     * twice or reused without resetting them.
     */
    public void remove()
    {
        this.next.prev = this.prev;
        this.prev.next = this.next;
    }

    /**
     * The node it is called on acts as the sentinel and is never itself matched or counted.
     */
    public final ListNode findByKey(int n)
    {
        ListNode l = this;

        while((l = l.next) != this)
        {
            if(l.key == n)
            {
                return l;
            }
        }

        return null;
    }

    public final int size()
    {
        int n = 0;
        ListNode l = this;

        while((l = l.next) != this)
        {
            ++n;
        }

        return n;
    }

    /**
     * Zero-based index counted from this.next; returns null when n is past the end.
     */
    public final ListNode getAt(int n)
    {
        int i = 0;

        for(ListNode l = this.next; l != this; l = l.next)
        {
            if(i == n)
            {
                return l;
            }

            i++;
        }

        return null;
    }
}
