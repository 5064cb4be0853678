package org.calretra.gunship;

import java.util.Iterator;

/**
 * Intrusive list threaded through WaterParticle.next, so a node sits in one list at a time. iterator()
 * resets one shared iterator, so loops over a list cannot nest.
 */
final class NodeList implements Iterable<WaterParticle>
{
    WaterParticle head;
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

    public final void addFirst(WaterParticle node)
    {
        node.next = head;
        head = node;
    }

    @Override
    public final Iterator<WaterParticle> iterator()
    {
        sharedIterator.next = head;
        sharedIterator.current = null;
        sharedIterator.previous = null;
        return sharedIterator;
    }
}
