/*
 * Turns text edits in an EditText into typing start and stop calls on an ApiHelper. A TextWatcher
 * marks WRITING with a timestamp on each non-empty change. A Handler polls every 250 ms on the
 * looper of the thread that built it. It sends start on the first poll that sees WRITING after
 * IDLE, and stop once 1500 ms pass with no change. start begins polling; pause and stop remove the
 * pending poll.
 */
package com.ellera.omegle;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.belvanor.photoswapper.api.ApiHelper;

public class UserWritingEventHandler {

    private static final long WAIT_MS_IDLE = 1500;
    private ApiHelper apiHelper;
    private EditText watchedEditText;
    private WriteEventType lastEventType;
    private long lastEventInMillis;
    private Handler watchingHandler;

    public UserWritingEventHandler(ApiHelper _apiHelper, EditText _watchedEditText) {

        lastEventType = WriteEventType.IDLE;
        lastEventInMillis = 0;
        apiHelper = _apiHelper;
        watchedEditText = _watchedEditText;

        watchingHandler = new Handler() {

            // Null until the first poll; start posts that poll at once, so it normally records
            // IDLE before any typing.
            private WriteEventType previousEventType;

            @Override
            public void handleMessage(Message msg) {
                this.removeMessages(1);   // 1 is the same int u pass to your sendEmptyMessage or u must cancel everything
                boolean alreadyScheduled = false;
                if (lastEventType == WriteEventType.WRITING) {
                    if (previousEventType == WriteEventType.IDLE) {
                        apiHelper.omegleStartTyping();
                    } else if (System.currentTimeMillis() - lastEventInMillis > WAIT_MS_IDLE) {
                        apiHelper.omegleStopTyping();
                        setWriteEventType(WriteEventType.IDLE);
                        // reschedule af 1ms after expected
                        this.sendEmptyMessageDelayed(1, (WAIT_MS_IDLE+1) - (System.currentTimeMillis() - lastEventInMillis));
                        alreadyScheduled = true;
                    }
                }

                previousEventType = lastEventType;
                if (!alreadyScheduled)
                    this.sendEmptyMessageDelayed(1, 250);
            }
        };

        watchedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field does not count as writing.
                if (!TextUtils.isEmpty(s)) {
                    setWriteEventType(WriteEventType.WRITING);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public enum WriteEventType {
        WRITING, IDLE
    }

    public void setWriteEventType(WriteEventType eT) {
        lastEventInMillis = System.currentTimeMillis();
        lastEventType = eT;
    }

    public void start() {
        watchingHandler.sendEmptyMessage(1);
    }

    public void pause() {
        watchingHandler.removeMessages(1);
    }

    public void stop() {
        pause();
    }

}
