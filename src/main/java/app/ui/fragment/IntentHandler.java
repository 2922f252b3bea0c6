package app.ui.fragment;

import android.content.Intent;

/**
 * 意图处理
 */
public interface IntentHandler {
    /**
     * 处理 intent 对象
     *
     * @param data 意图
     * @return 返回是否成功处理意图
     */
    boolean handleIntent(Intent data);
}
