/*
 * Lists the slogan stamp drawables offered when sharing, with the no-stamp entry first. Each call
 * builds a new list, so callers may change it freely; STAMP_NONE equals the first id.
 */
package com.zalverex.run.share;

import com.zalverex.run.R;

import java.util.ArrayList;

public class ShareStamps {
    public static final int STAMP_NONE = R.drawable.slogan_none;

    public static ArrayList<Integer> getStampsResIds() {
        ArrayList<Integer> stamps = new ArrayList<>();
        stamps.add(R.drawable.slogan_none);
        stamps.add(R.drawable.slogan_never_giveup);
        stamps.add(R.drawable.slogan_stronger);
        stamps.add(R.drawable.slogan_light_the_fire_within);
        stamps.add(R.drawable.slogan_keep_on);
        stamps.add(R.drawable.slogan_follow_my_heart);
        stamps.add(R.drawable.slogan_burning_flame);
        return stamps;
    }
}
