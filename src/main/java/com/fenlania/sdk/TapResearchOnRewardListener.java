package com.fenlania.sdk;

/**
 * An interface for listening to rewards earned by completing surveys.
 */
public interface TapResearchOnRewardListener {

    /**
     * Called once for each reward of a rewards answer, in its order.
     */
    void onDidReceiveReward(int rewardAmount, String transactionIdentifier, String currencyName, int payoutEvent, String offerIdentifier);
}
