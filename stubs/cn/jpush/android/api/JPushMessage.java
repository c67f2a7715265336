// Stand-in of JPush's JPushMessage: the answer to a tag, tag-check or alias request.
package cn.jpush.android.api;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final Set<String> tags;
    private final String alias;
    private final boolean tagCheckStateResult;
    private final int errorCode;

    /** Read from the answer JPushInterface broadcasts. */
    public JPushMessage(Intent answer) {
        sequence = answer.getIntExtra(JPushInterface.EXTRA_SEQUENCE, 0);
        ArrayList<String> list = answer.getStringArrayListExtra(JPushInterface.EXTRA_TAGS);
        tags = list == null ? null : new LinkedHashSet<>(list);
        alias = answer.getStringExtra(JPushInterface.EXTRA_ALIAS);
        tagCheckStateResult = answer.getBooleanExtra(JPushInterface.EXTRA_CHECK_STATE, false);
        errorCode = answer.getIntExtra(JPushInterface.EXTRA_ERROR_CODE, 0);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean getTagCheckStateResult() {
        return tagCheckStateResult;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", tags=" + tags + ", alias=" + alias
                + ", tagCheckStateResult=" + tagCheckStateResult + ", errorCode=" + errorCode + "}";
    }
}
