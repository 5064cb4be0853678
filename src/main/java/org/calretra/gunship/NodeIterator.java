/*
 * Walks a NodeList's chain through WaterParticle.next, keeping the node before the current one so
 * that remove can unlink it in one step.
 */
package org.calretra.gunship;

import java.util.Iterator;

final class NodeIterator implements Iterator<WaterParticle>
{
    final NodeList owner;
    WaterParticle next;
    WaterParticle current;
    NodeList list;
    WaterParticle previous;

    NodeIterator(NodeList owner, NodeList list)
    {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final boolean hasNext()
    {
        return next != null;
    }

    @Override
    public final WaterParticle next()
    {
        previous = current;
        current = next;
        next = next.next;
        return current;
    }

    @Override
    public final void remove()
    {
        // Setting current back to previous keeps previous correct for the next call to next().
        if (previous != null)
            previous.next = next;
        else
            list.head = next;
        current = previous;
    }
}
