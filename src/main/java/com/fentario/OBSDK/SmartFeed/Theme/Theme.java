/*
 * Declares the colors and the drawable resource id a feed theme supplies.
 */
package com.fentario.OBSDK.SmartFeed.Theme;

interface Theme {
    int primaryColor();
    int sfHeaderColor();
    int cardShadowColor();
    /**
     * Only this color takes the dark-theme flag as input.
     */
    int recTitleTextColor(boolean darkTheme);
    int pageIndicatorSelectedColor();
    int getReadMoreModuleGradientResourceId();
}
