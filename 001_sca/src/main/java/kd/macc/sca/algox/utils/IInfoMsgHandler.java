/*
 * Callback contract for receiving info message text.
 */
package kd.macc.sca.algox.utils;

public interface IInfoMsgHandler {
    void dealInfoMsg(String msg);
}
