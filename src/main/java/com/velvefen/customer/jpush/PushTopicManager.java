/*
 * One shared instance maps a PushTopicRequest's action to a JPush tag call, passing the caller's
 * sequence number straight through.
 */
package com.velvefen.customer.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

public class PushTopicManager {

    private static final PushTopicManager instance = new PushTopicManager();

    public static PushTopicManager getInstance() {
        return instance;
    }

    public static class PushTopicRequest {
        public int action;
        public Set<String> topics;
        public boolean isAliasAction;
    }

    // action 2：设置标签；4：清除标签
    public void handleAction(Context context, int sequence, PushTopicRequest request) {
        // Only action is read, plus topics for action 2; any other action does nothing.
        switch (request.action) {
            case 2:
                JPushInterface.setTags(context, sequence, request.topics);
                break;
            case 4:
                JPushInterface.cleanTags(context, sequence);
                break;
            default:
                break;
        }
    }
}
