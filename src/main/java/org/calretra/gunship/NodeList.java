package org.calretra.gunship;

import java.util.Iterator;

/**
 * Intrusive list threaded through Particle4.next, so a node sits in one list at a time. iterator()
 * resets one shared iterator, so loops over a list cannot nest.
 */
final class NodeList implements Iterable<Particle4>
{
    Particle4 head;
    NodeIterator sharedIterator;

    NodeList()
    {
        head = null;
        sharedIterator = new NodeIterator(this, this);
    }

    public final void clear()
    {
        head = null;
    }

    public final void addFirst(Particle4 node)
    {
        node.next = head;
        head = node;
    }

    @Override
    public final Iterator<Particle4> iterator()
    {
        sharedIterator.next = head;
        sharedIterator.current = null;
        sharedIterator.previous = null;
        return sharedIterator;
    }
}
