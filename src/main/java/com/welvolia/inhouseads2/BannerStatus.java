package com.welvolia.inhouseads2;

// Whether the banner overlay lies over the game
public enum BannerStatus {
    /**
     * Show while the overlay covers the game; Hide once it is gone.
     */
    Show,
    Hide
}
