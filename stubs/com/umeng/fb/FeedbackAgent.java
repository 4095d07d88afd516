// Stand-in for Umeng's feedback SDK: there is no feedback service, so the feedback screen is a
// toast that says so.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void startFeedbackActivity() {
        Toast.makeText(mContext, "Feedback is not available in this build", Toast.LENGTH_SHORT).show();
    }
}
