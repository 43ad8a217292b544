/*
 * Maps numeric genre ids to string resource ids through a fixed table whose order defines the id
 * of each genre.
 */
package com.evlevan.common.utils;

import com.evlevan.mvlib.R;

public final class GenreUtils {

    private final static int[] genreResArray = {
            R.string.none, R.string.house_techno,
            R.string.hiphop, R.string.live_music,
            R.string.edm, R.string.bass_breaks,
            R.string.electro, R.string.downtempo,
            R.string.hardcore_trance, R.string.experimental_sounds,
            R.string.house, R.string.techno,
            R.string.dub, R.string.drumandbass,
            R.string.rock, R.string.pop,
            R.string.metal, R.string.world,
            R.string.reggae, R.string.soul,
            R.string.disco, R.string.funk, R.string.rnb,
            R.string.standards, R.string.classical,
            R.string.movie, R.string.others, R.string.trap
    };

    public static int getGenreResFromID(int genreId) {
        if (genreId < 0)
            return R.string.none;

        // Negative ids map to none and ids past the end map to others: for example, 0 gives none,
        // 2 gives hiphop and 99 gives others.
        return genreId >= genreResArray.length ? R.string.others: genreResArray[genreId];
    }

    /**
     * One less than the table size, so the none entry at index 0 is left out of the count.
     */
    public static int numGenres = genreResArray.length - 1;

}
