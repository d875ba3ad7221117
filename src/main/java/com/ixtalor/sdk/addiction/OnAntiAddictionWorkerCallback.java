package com.ixtalor.sdk.addiction;

/**
 * Implemented by whoever binds the service; onAntiAddiction ends polling for that session.
 */
public interface OnAntiAddictionWorkerCallback {
    /**
     * 在线时长触发防沉迷限制
     *
     * @param identity 玩家实名状态
     */
    void onAntiAddiction(boolean identity);

    /**
     * 在线时长状态：  游客：0 没超时、1 超时 ； 实名玩家：0 没超时、1 还剩1小时超时  2已超时
     *
     * @param state 在线时长状态
     */
    void onlineTimeState(int state);
}
