/*
 * A VideoView that passes touches and key presses to one optional listener and consumes them
 * itself.
 */
package global.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/** A VideoView that reports any touch or key press, so that the video can be skipped. */
public class CustomVideoView extends VideoView {

    public interface AnyEventListener {
        void onEvent();
    }

    private AnyEventListener mAnyEventListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnyEventListener(AnyEventListener listener) {
        mAnyEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN notifies, so one tap calls the listener once and not again for its
        // moves and up; returning true keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mAnyEventListener != null) {
            mAnyEventListener.onEvent();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key down is consumed, Back included, so while this view has focus the key does not
        // reach the activity's default handling.
        if (mAnyEventListener != null) {
            mAnyEventListener.onEvent();
        }
        return true;
    }
}
