/*
 * Implemented by objects that register with MyActivityManager so they can receive BridgeArgs.
 */
package com.weltario.miaomubao.bridge;

public interface AnswerTheBridge {
    /**
     * 调用此方法处理相应的逻辑
     */
    void answerHandler(BridgeArgs args);
}
