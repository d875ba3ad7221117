package com.ixtalor.sdk.report;

/**
 * PI上报通信接口
 */
public interface IReportTaskProvider {

    /**
     * 上报PI
     *
     * @param state 玩家上下线类型
     */
    void send(int state);

    /**
     * 结束PI上报任务服务的绑定
     */
    void finish();

}
