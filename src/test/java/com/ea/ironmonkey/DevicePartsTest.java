/*
 * Tests the device-facing game parts while TSMActivity runs: motion sensor buffering, video over
 * the game surface, text input, virtual accessibility views, and locating the expansion file
 * inside the APK. Each test launches the activity or builds it by hand, then drives the part
 * through its public calls and Robolectric shadows. It checks both the Android state and the lines
 * NativeCalls records for native. Views the parts add are found as the last child of the surface's
 * parent, after the main looper has run the queued work.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.VideoView;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.textinputview.ITextInputView;
import com.ea.ironmonkey.textinputview.TextInputView;
import com.ea.ironmonkey.textinputview.TextInputViewUiBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicePartsTest
{
    private static void idle()
    {
        // Runs everything queued on the main looper so views added or changed there can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup surfaceParent()
    {
        // The surface's parent is where the video and text input views are expected as the last
        // child.
        return (ViewGroup) GameActivity.GetInstance().getSurfaceView().getParent();
    }

    /**
     * Timestamp in nanoseconds for the next sensor event. It only grows within a test, so events
     * stay in time order across feed calls.
     */
    private long sensorClock;

    /** Sends the accelerometer events 5 ms apart; the watcher sees what native gets from then on. */
    private NativeCalls feed(ShadowSensorManager sensors, float[][] events)
    {
        // The watcher is created before sending, so it records only what native gets from these
        // events. Each event is stamped 5000000 ns, that is 5 ms, after the previous one.
        NativeCalls calls = new NativeCalls();
        for (float[] values : events)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), values)
                    .setTimestamp(sensorClock += 5000000).build());
        return calls;
    }

    private static List<String> samples(float[][] events)
    {
        List<String> lines = new ArrayList<String>();
        for (float[] v : events)
            lines.add(String.format("AndroidSensor.OnSensorValue(5, %f, %f, %f, 0.000000)", v[0], v[1], v[2]));
        return lines;
    }

    @Test
    public void motionSensorsBufferSamplesForNativeAndFollowPauseAndResume()
    {
        // The activity is built without setup so the four sensor types can be added to the shadow
        // manager before creation looks them up. setup then runs the lifecycle up to resume.
        ActivityController<TSMActivity> c = Robolectric.buildActivity(TSMActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowSensorManager sensors = shadowOf((SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION })
            sensors.addSensor(ShadowSensor.newInstance(type));
        c.setup();
        SensorsComponent component = SensorsComponent.GetInstance();
        assertNotNull(component.getGyroscope());
        assertNotNull(component.getGravity());
        assertNotNull(component.getLinearAccelerationSensor());
        AndroidSensor accelerometer = component.getAccelerometer();
        // Eight slots hold all three events, so GetSamples(10) returns 3 and native gets each
        // sample in arrival order.
        accelerometer.setBufferSize(8);
        accelerometer.setFrequency(60);

        float[][] three = { { 1.5f, -2, 9.8f }, { 0.25f, 0.5f, 9 }, { -3, 4, 8.5f } };
        NativeCalls calls = feed(sensors, three);
        assertEquals(3, accelerometer.GetSamples(10));
        assertEquals("each sample once, oldest first", samples(three), calls.lines());

        // With four slots and six events, only events 4 to 6 come out, three in all. Running the
        // round twice shows the buffer works again after an overflow.
        accelerometer.setBufferSize(4);
        float[][] six = { { 1, 1, 1 }, { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 }, { 5, 5, 5 }, { 6, 6, 6 } };
        for (int round = 0; round < 2; round++) {
            calls = feed(sensors, six);
            assertEquals(3, accelerometer.GetSamples(10));
            assertEquals("on overflow the newest only, once each", samples(Arrays.copyOfRange(six, 3, 6)), calls.lines());
        }

        // The same events reach the gyroscope, whose samples have three values too.
        AndroidSensor gyroscope = component.getGyroscope();
        gyroscope.setBufferSize(4);
        gyroscope.setFrequency(60);
        calls = feed(sensors, three);
        assertEquals(3, gyroscope.GetSamples(10));
        assertEquals(samples(three).subList(1, 3), calls.lines().subList(1, 3));

        // Pausing unregisters the accelerometer listener, and resuming registers it again.
        c.pause();
        assertFalse(sensors.hasListener(accelerometer));
        c.resume();
        assertTrue(sensors.hasListener(accelerometer));
    }

    @Test
    public void videoPlaysOverTheSurfaceFollowsPauseAndReportsToNative()
    {
        ActivityController<TSMActivity> c = launch();
        NativeCalls calls = new NativeCalls();
        VideoPlayer player = new VideoPlayer();
        // beginLoad places a VideoView over the surface, and it can be found only after the looper
        // is idled.
        player.beginLoad("/sdcard/intro.mp4");
        idle();
        VideoView video = (VideoView) surfaceParent().getChildAt(surfaceParent().getChildCount() - 1);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
        // The shadow never prepares the video itself, so the prepared listener is called directly
        // and native then gets onLoaded.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(calls.has("VideoPlayer.onLoaded()"));

        player.beginPlay();
        idle();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Playback follows the activity: pause moves the shadow state to PAUSE, and resume moves
        // it to RESUME.
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        c.resume();
        assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());

        // An error reports onError. Completion reports onFinished and takes the VideoView out of
        // the surface's parent.
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertTrue(calls.has("VideoPlayer.onError()"));
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(calls.has("VideoPlayer.onFinished()"));
        assertEquals(-1, surfaceParent().indexOfChild(video));
    }

    @Test
    public void typedTextDoneAndFocusReachNative()
    {
        launch();
        NativeCalls calls = new NativeCalls();
        ITextInputView input = TextInputViewUiBridge.createInstance();
        // The four bounds values must come back from getBounds unchanged.
        input.setBounds(10, 20, 300, 40);
        idle();
        TextInputView view = (TextInputView) surfaceParent().getChildAt(surfaceParent().getChildCount() - 1);
        assertArrayEquals(new int[] { 10, 20, 300, 40 }, input.getBounds());

        // After idling, the view has focus and native has received OnTextFocusEvent.
        input.focus();
        idle();
        assertTrue(input.hasFocus());
        assertTrue(calls.has("TextInputViewUiBridge.OnTextFocusEvent()"));

        // The input connection plays the keyboard's part. Committed text, including a non-ASCII
        // character, is read back and sent to native, and the Done action ends editing.
        InputConnection ime = view.onCreateInputConnection(new EditorInfo());
        ime.commitText("Café", 1);
        assertEquals("Café", input.getTextS());
        assertTrue(calls.has("TextInputViewUiBridge.OnTextChanged(Café)"));
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(calls.has("TextInputViewUiBridge.OnTextEditFinished()"));
    }

    @Test
    public void surfaceShowsNativeElementsAsVirtualViewsAndHandsHoverToNative()
    {
        launch();
        SurfaceView surface = GameActivity.GetInstance().getSurfaceView();
        // The surface's accessibility delegate is the AccessibilityWrapper, which exposes native
        // elements as virtual nodes of the surface.
        AccessibilityWrapper wrapper = (AccessibilityWrapper) surface.getAccessibilityDelegate();
        OsirisAccessibilityInfo element = wrapper.CreateAccessibilityInfo();
        // The frame is x, y, width and height: 10, 20, 100, 50 gives screen bounds from (10, 20)
        // to (110, 70).
        wrapper.UpdateFrame(element, 10, 20, 100, 50);
        wrapper.UpdateContentDesc(element, "Play");

        // The node is looked up by the element's node id, as an accessibility service would look
        // it up.
        AccessibilityNodeInfo node = surface.getAccessibilityNodeProvider().createAccessibilityNodeInfo(element.GetNodeID());
        assertEquals("Play", node.getContentDescription());
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        assertEquals(new Rect(10, 20, 110, 70), bounds);

        AccessibilityManager manager = (AccessibilityManager) surface.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility and touch exploration both on, IsVoiceOverActive answers true, and a
        // touchscreen hover at (15, 25) asks native which element lies there.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        assertTrue(wrapper.IsVoiceOverActive());
        NativeCalls calls = new NativeCalls();
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 15, 25, 0);
        hover.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        surface.dispatchGenericMotionEvent(hover);
        assertTrue(calls.lines().toString(), calls.has("AccessibilityWrapper.GetAccessibilityElementAt(15, 25)"));

        wrapper.RemoveAccessiblityInfoObj(element);
        // After removal, the root node, fetched with NO_ID, has no virtual children left.
        assertEquals(0, surface.getAccessibilityNodeProvider().createAccessibilityNodeInfo(View.NO_ID).getChildCount());
    }

    @Test
    public void expansionFileIsFoundInsideTheApk() throws Exception
    {
        launch();
        // The file name and offset are computed once here, and the two getters then return that
        // stored result.
        OBBUtilities.CalculateOBBFilenameAndOffset();
        String apk = OBBUtilities.GetOBBFilenameFromWithinAPK();
        long offset = OBBUtilities.GetOBBOffsetInAPK();
        assertEquals(GameActivity.GetInstance().getApplicationInfo().sourceDir, apk);
        assertTrue(offset > 0);
        byte[] head = new byte[4];
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            file.seek(offset);
            file.readFully(head);
        }
        // The four bytes at the offset are decoded as ISO-8859-1 so byte 0x89 maps to one char.
        // They must form the PNG signature, showing that the offset lands on a stored file's data.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }
}
