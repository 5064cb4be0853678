/*
 * Holds the one active campaign map in static state and saves its progress to shared preferences.
 * The private constructor builds a theatre's region table, and each Region constructor registers
 * its colour in the static regionIndex, so regionForColor can turn a colour back into a region.
 * loadProgress or startNew must run first, because every other static method reads current without
 * a null check. Attack rules live in Region.isAttackable, which isFinished and
 * getConquerableRegions poll over all regions. conquer only flips a flag, and saveProgress writes
 * the flags back.
 */
package org.calretra.gunship;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class Campaign
{
    /**
     * Static and rewritten by each construction, so together with regionsDrawableId it describes
     * the last campaign built. loadProgress and startNew make that campaign current straight away.
     */
    static int drawableId;
    static int regionsDrawableId;
    /**
     * The single active campaign. It is null until loadProgress or startNew runs, and every static
     * query below dereferences it.
     */
    static Campaign current = null;
    /**
     * Maps a region's Color.rgb value, boxed as an Integer, to its slot in regions. Colours must
     * be distinct within a theatre: a repeated colour would overwrite the earlier entry, and that
     * region could no longer be found by colour.
     */
    static @SuppressLint("UseSparseArrays")
    HashMap regionIndex = new HashMap();
    Theatre theatre;
    Region[] regions;
    boolean loaded = false;
    /**
     * Assigned only through setSelectedRegion here. Being static, it is not cleared when a new
     * campaign is built.
     */
    static Region selectedRegion;

    private Campaign(Theatre requestedTheatre)
    {
        theatre = requestedTheatre;
        // This must come before the Region constructions below, because they add to this shared
        // map. Otherwise colours left from a previous theatre would resolve to slots of the wrong
        // table.
        regionIndex.clear();
        switch (requestedTheatre)
        {
            // Tutorial
            case TUTORIAL:
                drawableId = R.drawable.nevada;
                regionsDrawableId = R.drawable.nevadaregions;

                // Each Region gets its own slot number as its index argument, and the neighbors
                // lists hold slot numbers of the same array. Every slot must be filled, because
                // isAttackable and the loops over regions dereference every entry.
                regions = new Region[2];
                regions[0] = new Region(this, 487, 131, 0, Color.rgb(0, 24, 255));
                regions[0].neighbors = new int[] {1};
                regions[1] = new Region(this, 170, 146, 1, Color.rgb(0, 255, 30));
                regions[1].neighbors = new int[] {0};
                // A starting region is attackable while unconquered even with no conquered
                // neighbour, which gives the first move here and in Grenada.
                regions[1].startingRegion = true;
                break;

            // Grenada
            case GRENADA:
                drawableId = R.drawable.grenada;
                regionsDrawableId = R.drawable.grenadaregions;

                regions = new Region[7];
                regions[0] = new Region(this, 335, 102, 0, Color.rgb(255, 127, 0));
                // isAttackable reads only the attacked region's own list, so a link written on one
                // side alone would let control spread in one direction only.
                regions[0].neighbors = new int[] {1, 6};
                regions[1] = new Region(this, 239, 128, 1, Color.rgb(152, 78, 163));
                regions[1].neighbors = new int[] {0, 2, 6};
                regions[2] = new Region(this, 190, 218, 2, Color.rgb(77, 175, 74));
                regions[2].neighbors = new int[] {1, 3, 4, 6};
                regions[3] = new Region(this, 155, 386, 3, Color.rgb(55, 126, 184));
                regions[3].neighbors = new int[] {2, 5, 4};
                // Slot 5 is filled before slot 4. The order does not matter, because the index is
                // explicit and neighbours are only read later.
                regions[5] = new Region(this, 259, 404, 5, Color.rgb(208, 152, 24));
                regions[5].neighbors = new int[] {3, 4};
                regions[4] = new Region(this, 300, 312, 4, Color.rgb(8, 92, 12));
                regions[4].neighbors = new int[] {2, 3, 5};
                regions[6] = new Region(this, 322, 211, 6, Color.rgb(228, 26, 28));
                regions[6].neighbors = new int[] {0, 2, 1};
                regions[1].startingRegion = true;
                break;

            // Europe
            case EUROPE:
                drawableId = R.drawable.europe;
                regionsDrawableId = R.drawable.europeregions;

                regions = new Region[13];
                regions[10] = new Region(this, 108, 468, 10, Color.rgb(57, 194, 114));
                regions[10].neighbors = new int[] {1};
                regions[11] = new Region(this, 176, 280, 11, Color.rgb(149, 188, 248));
                regions[11].neighbors = new int[] {7, 3};
                regions[8] = new Region(this, 315, 470, 8, Color.rgb(166, 57, 194));
                regions[8].neighbors = new int[] {9, 1};
                regions[3] = new Region(this, 266, 321, 3, Color.rgb(241, 244, 57));
                regions[3].neighbors = new int[] {9, 1, 5, 11};
                regions[7] = new Region(this, 153, 224, 7, Color.rgb(57, 138, 194));
                regions[7].neighbors = new int[] {11, 0};
                regions[4] = new Region(this, 433, 409, 4, Color.rgb(4, 7, 164));
                regions[4].neighbors = new int[] {12, 9, 6};
                regions[1] = new Region(this, 199, 391, 1, Color.rgb(194, 57, 80));
                regions[1].neighbors = new int[] {3, 10, 8};
                regions[12] = new Region(this, 572, 508, 12, Color.rgb(172, 207, 18));
                regions[12].neighbors = new int[] {2, 4};
                regions[9] = new Region(this, 356, 332, 9, Color.rgb(98, 57, 244));
                regions[9].neighbors = new int[] {3, 6, 8, 4};
                regions[2] = new Region(this, 583, 164, 2, Color.rgb(247, 208, 226));
                regions[2].neighbors = new int[] {12, 5, 6};
                regions[6] = new Region(this, 494, 292, 6, Color.rgb(184, 232, 239));
                regions[6].neighbors = new int[] {2, 9, 4};
                regions[5] = new Region(this, 361, 128, 5, Color.rgb(243, 51, 238));
                regions[5].neighbors = new int[] {2, 3};
                regions[0] = new Region(this, 139, 55, 0, Color.rgb(246, 186, 89));
                regions[0].neighbors = new int[] {7};
                // Europe has no starting region. Beginning with region 0 conquered makes its only
                // neighbour, region 7, attackable, so startNew's fallback does not fire.
                regions[0].conquered = true;
                break;

            // Ukraine
            case UKRAINE:
                drawableId = R.drawable.ukraine;
                regionsDrawableId = R.drawable.ukraineregions;

                regions = new Region[25];
                regions[0] = new Region(this, 417, 344, 0, Color.rgb(104, 61, 49));
                regions[0].neighbors = new int[] {1, 11, 16, 4};
                regions[23] = new Region(this, 169, 100, 23, Color.rgb(0x52, 0x00, 0xB7));
                regions[23].neighbors = new int[] {20, 10, 21, 22, 24};
                regions[11] = new Region(this, 490, 311, 11, Color.rgb(240, 255, 114));
                regions[11].neighbors = new int[] {0, 13, 16};
                regions[13] = new Region(this, 558, 269, 13, Color.rgb(174, 255, 114));
                regions[13].neighbors = new int[] {19, 11, 16, 18};
                regions[19] = new Region(this, 518, 182, 19, Color.rgb(114, 255, 214));
                regions[19].neighbors = new int[] {13, 5, 8, 16, 18};
                regions[17] = new Region(this, 365, 246, 17, Color.rgb(146, 183, 0));
                regions[17].neighbors = new int[] {3, 2, 1, 8, 15, 16};
                regions[6] = new Region(this, 309, 142, 6, Color.rgb(49, 96, 104));
                regions[6].neighbors = new int[] {9, 21, 8, 15, 3};
                regions[24] = new Region(this, 188, 188, 24, Color.rgb(0xB7, 0x00, 0x6C));
                regions[24].neighbors = new int[] {7, 21, 22, 23, 3};
                regions[20] = new Region(this, 116, 91, 20, Color.rgb(0x00, 0x0D, 0xB7));
                regions[20].neighbors = new int[] {10, 23};
                regions[7] = new Region(this, 154, 257, 7, Color.rgb(0xB7, 0x38, 0x00));
                regions[7].neighbors = new int[] {24, 14, 22, 3};
                regions[10] = new Region(this, 83, 176, 10, Color.rgb(0xC1, 0xA2, 0xA2));
                regions[10].neighbors = new int[] {20, 12, 14, 22, 23};
                regions[9] = new Region(this, 363, 81, 9, Color.rgb(49, 66, 104));
                regions[9].neighbors = new int[] {6, 5, 8};
                regions[12] = new Region(this, 61, 249, 12, Color.rgb(0x00, 0xB7, 0x79));
                regions[12].neighbors = new int[] {10, 14};
                regions[21] = new Region(this, 241, 123, 21, Color.rgb(0xB7, 0x9B, 0x00));
                regions[21].neighbors = new int[] {6, 23, 24, 3};
                regions[14] = new Region(this, 107, 233, 14, Color.rgb(0x9F, 0x00, 0xB7));
                regions[14].neighbors = new int[] {7, 12, 22, 10};
                regions[22] = new Region(this, 144, 193, 22, Color.rgb(0x00, 0xB7, 0xAC));
                regions[22].neighbors = new int[] {24, 7, 10, 14, 23};
                regions[5] = new Region(this, 436, 96, 5, Color.rgb(74, 49, 104));
                regions[5].neighbors = new int[] {19, 9, 8};
                regions[2] = new Region(this, 288, 339, 2, Color.rgb(86, 183, 0));
                regions[2].neighbors = new int[] {1, 17, 3};
                regions[8] = new Region(this, 424, 175, 8, Color.rgb(94, 49, 104));
                regions[8].neighbors = new int[] {16, 19, 6, 17, 9, 5, 15};
                regions[15] = new Region(this, 340, 202, 15, Color.rgb(49, 104, 81));
                regions[15].neighbors = new int[] {3, 6, 8, 17};
                regions[16] = new Region(this, 461, 256, 16, Color.rgb(104, 49, 81));
                regions[16].neighbors = new int[] {19, 1, 11, 13, 8, 0, 17};
                regions[3] = new Region(this, 248, 221, 3, Color.rgb(251, 168, 168));
                regions[3].neighbors = new int[] {17, 6, 24, 7, 21, 2, 15};
                regions[1] = new Region(this, 355, 302, 1, Color.rgb(0x00, 0xB7, 0x0D));
                regions[1].neighbors = new int[] {0, 2, 16, 17};
                regions[18] = new Region(this, 604, 217, 18, Color.rgb(114, 255, 134));
                regions[18].neighbors = new int[] {13, 19};
                regions[4] = new Region(this, 442, 415, 4, Color.rgb(104, 93, 49));
                regions[4].neighbors = new int[] {0};
                // As in Europe, the opening comes from a region that starts conquered: region 20
                // makes its neighbours 10 and 23 attackable.
                regions[20].conquered = true;
                break;
        }
    }

    /**
     * Returns null when the colour has no entry; otherwise it indexes current.regions. So current
     * must be the campaign whose construction filled regionIndex, and the colour must include the
     * opaque alpha that Color.rgb sets, or it will not match.
     */
    static Region regionForColor(int color)
    {
        Region region = null;
        if (regionIndex.containsKey(color))
        {
            int index = (Integer) regionIndex.get(color);
            region = current.regions[index];
        }
        return region;
    }

    /**
     * Writes one boolean per region under campaignName + "c" + theatre ordinal + "r" + slot. For
     * example, campaign "x", EUROPE and region 5 give "xc2r5". Because the ordinal is part of
     * every key, reordering Theatre would load saved data into the wrong theatre.
     */
    static void saveProgress(String campaignName)
    {
        SharedPreferences sp = Game.getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        for (int i = current.regions.length - 1; i >= 0; --i)
        {
            Region region = current.regions[i];
            String regionName = campaignName + "c" + current.theatre.ordinal() + "r" + i;
            editor.putBoolean(regionName, region.conquered);
        }
        // loadProgress tests the started flag to choose between restoring a campaign and starting
        // a fresh one. The finished flag is not read back by loadProgress.
        editor.putBoolean(campaignName + "c" + current.theatre.ordinal() + "started", true);
        editor.putBoolean(campaignName + "c" + current.theatre.ordinal() + "finished", isFinished());
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Only the conquered flags come from storage. startingRegion, neighbours and colours come from
     * the constructor, so changing a theatre's table changes how old saves read. A slot with no
     * saved key loads as unconquered.
     */
    static void loadProgress(String campaignName, Theatre requestedTheatre)
    {
        boolean loaded = false;
        SharedPreferences sp = Game.getPreferences();
        if (Game.getPreferences().getBoolean(campaignName + "c" + requestedTheatre.ordinal() + "started", false))
        {
            current = new Campaign(requestedTheatre);
            for (int i = current.regions.length - 1; i >= 0; --i)
            {
                Region region = current.regions[i];
                String regionName = campaignName + "c" + requestedTheatre.ordinal() + "r" + i;
                region.conquered = sp.getBoolean(regionName, false);
            }
            loaded = true;
        }
        else
            current = null;

        // Either path leaves current non-null, because startNew replaces the null set just above.
        if (!loaded)
            startNew(requestedTheatre);
    }

    /**
     * Builds a fresh campaign with the constructor's defaults. If no region is attackable, the
     * error is logged and a region picked with VectorMath.randomInt over the region count is
     * marked conquered, so its unconquered neighbours become attackable.
     */
    static void startNew(Theatre desiredTheatre)
    {
        current = new Campaign(desiredTheatre);
        if (getConquerableRegions().size() == 0)
        {
            Log.e("Campaign.java", "ERROR: You forgot to set a starting conquerable region for " + desiredTheatre.name());
            current.regions[VectorMath.randomInt(current.regions.length)].conquered = true;
        }
    }

    static void setSelectedRegion(Region region)
    {
        selectedRegion = region;
    }

    /**
     * The campaign is finished when no region passes isAttackable, and the loop stops at the first
     * region that does. In the tutorial, conquered regions stay attackable, so the tutorial never
     * reports finished.
     */
    static boolean isFinished()
    {
        boolean finished = true;
        for (Region region : current.regions)
        {
            if (region.isAttackable())
            {
                finished = false;
                break;
            }
        }
        return finished;
    }

    /**
     * Counts conquered flags only, regardless of attackability. A fresh Europe campaign gives 1.
     */
    static int countConquered()
    {
        int count = 0;
        for (Region region : current.regions)
            if (region.conquered)
                ++count;
        return count;
    }

    /**
     * Nothing is saved until saveProgress runs. Neighbours' attackability changes at once, because
     * isAttackable reads the flags live.
     */
    static void conquer(Region region)
    {
        region.conquered = true;
    }

    /**
     * List of the Region objects that are currently attackable.
     */
    static ArrayList<Region> getConquerableRegions()
    {
        // Builds a new list on each call, in region-array order. startNew treats an empty result
        // as a theatre with no way to start.
        ArrayList result = new ArrayList();
        for (Region region : current.regions)
            if (region.isAttackable())
                result.add(region);
        return result;
    }
}
