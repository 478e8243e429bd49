package cn.welrolix.aliplayer;

/**
 * Callback for player status codes. It returns an int to its caller.
 */
public interface StatusListener {

    /**
     * 通知状态
     *
     * @param code 状态码
     */
    int notifyStatus(int code);
}
