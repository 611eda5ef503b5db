// Stand-in for Google Mobile Ads' reward types (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val amount: Int
    val type: String
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
