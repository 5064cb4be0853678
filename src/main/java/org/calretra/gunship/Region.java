/*
 * One map area of a Campaign: an x, y point, a colour key, neighbour slot numbers and conquest
 * flags, with isAttackable deciding whether it can be attacked next.
 */
package org.calretra.gunship;

final class Region
{
    final Campaign campaign;
    boolean startingRegion;
    boolean conquered;
    int x;
    int y;
    int color;
    int[] neighbors;

    /**
     * The colour is the key that maps to index.
     */
    Region(Campaign campaign, int x, int y, int index, int color)
    {
        this.campaign = campaign;
        startingRegion = false;
        conquered = false;
        this.x = x;
        this.y = y;
        this.color = color;
        Campaign.regionIndex.put(color, index);
    }

    /**
     * Checked in order: an unconquered starting region; in the tutorial, any conquered region;
     * otherwise, an unconquered region with at least one conquered neighbour.
     */
    final boolean isAttackable()
    {
        boolean result = false;
        if (startingRegion && !conquered)
            result = true;
        else if (Campaign.current.theatre == Theatre.TUTORIAL && conquered)
            result = true;
        else if (!conquered)
            for (int i = 0; i < neighbors.length; i++)
            {
                if (campaign.regions[neighbors[i]].conquered)
                {
                    result = true;
                    break;
                }
            }
        return result;
    }
}
