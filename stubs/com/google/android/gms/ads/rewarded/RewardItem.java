/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves.
 * Not the real SDK: it holds only what BBMainActivity calls, shows a plain placeholder and
 * fetches nothing. See README.md.
 */
package com.google.android.gms.ads.rewarded;

/** What a watched rewarded ad grants. */
public class RewardItem {
    RewardItem() {
    }
}
