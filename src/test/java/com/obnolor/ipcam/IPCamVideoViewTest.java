/*
 * Exercises IPCamVideoView inside Robolectric. It covers where the picture is placed, zoom and
 * drag panning, swipe classification, rotation, H.264 decoding, infrared colour mapping and
 * visibility of the status overlay. The placement is read by reflection from the private
 * m_dest_rect and written as "left,top widthxheight". Frames come either from a stub camera
 * reached through IPCamMgr or from helpers that build them locally: blank int arrays, an encoded
 * red H.264 key frame, or one-row IR frames.
 */
package com.obnolor.ipcam;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.obnolor.ipcam.IPCamVideoView.IPCamVideoView_Listener.TOUCH_EVENT;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;
import com.obtevel.R;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCamVideoViewTest {
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
    }

    private static IPCamVideoView view(int width, int height) {
        // A real Activity from Robolectric gives the view a context; the attribute set is null.
        IPCamVideoView view = new IPCamVideoView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // layout gives the view its size without attaching it to a window, so placement is
        // computed against these dimensions.
        view.layout(0, 0, width, height);
        return view;
    }

    // Where the picture is drawn: left, top, width, height.
    private static String rect(IPCamVideoView view) throws Exception {
        Field field = IPCamVideoView.class.getDeclaredField("m_dest_rect");
        field.setAccessible(true);
        Rect r = (Rect) field.get(view);
        // The rectangle's edges are treated as inclusive, so the width is right-left+1; "0,0
        // 800x600" means right is 799 and bottom is 599.
        return r.left + "," + r.top + " " + (r.right - r.left + 1) + "x" + (r.bottom - r.top + 1);
    }

    private static void touch(IPCamVideoView view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void swipe(IPCamVideoView view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Builds a one-row frame with one pixel per value in to, and with ta set to the given
     * temperature.
     */
    private static IR_FRAME ir_frame(float ta, float... to) {
        IR_FRAME frame = new IR_FRAME();
        frame.width = to.length;
        frame.height = 1;
        frame.to = to;
        frame.ta = ta;
        return frame;
    }

    // The colour shown for each of the frame's pixels.
    private static List<Integer> ir_colours(IPCamVideoView view, IR_FRAME frame) {
        view.set_ir_frame(frame);
        Bitmap bitmap = view.get_bitmap();
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < frame.width; i++)
            colours.add(bitmap.getPixel((2 * i + 1) * bitmap.getWidth() / (2 * frame.width), 0));
        return colours;
    }

    private static VIDEO_FRAME h264_red_key_frame(int width, int height) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        // Full-range BT.601 values for pure red are Y 76, Cb 85 and Cr 255. jcodec planes hold
        // samples shifted by -128, giving 76-128, -43 and 127.
        Arrays.fill(picture.getPlaneData(0), (byte) (76 - 128));
        Arrays.fill(picture.getPlaneData(1), (byte) -43);
        Arrays.fill(picture.getPlaneData(2), (byte) 127);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
        VIDEO_FRAME frame = new VIDEO_FRAME();
        frame.codec = 2;
        frame.key = true;
        // Width goes in the high 16 bits and height in the low 16 bits; 64x48 packs to 0x00400030.
        frame.resolution = (width << 16) | height;
        frame.data = new byte[data.remaining()];
        data.get(frame.data);
        return frame;
    }

    @Test
    public void showsCameraFramesAndAnswersItsCalls() throws Exception {
        stub = CameraTestSupport.start("VIEW-CAM,view,admin,pw,0,");
        IPCamMgr.add_camera("VIEW-CAM", "view", "admin", "pw", false);
        IPCam camera = IPCamMgr.get_camera("VIEW-CAM");
        List<VIDEO_FRAME> frames = new ArrayList<>();
        camera.add_listener(CameraTestSupport.listener((name, args) -> {
            if (name.equals("on_camera_video_data"))
                frames.add((VIDEO_FRAME) args[1]);
        }));
        IPCamVideoView view = view(800, 600);
        wait_for(() -> camera.status() == IPCam.CONN_STATUS.CONNECTED);
        camera.set_video_view(view);
        assertEquals(IPCam.ERROR.NO_ERROR, camera.play_video(0));
        wait_for(() -> frames.size() >= 2);
        camera.stop_video();
        assertEquals(0, frames.get(0).codec);
        // Two frames with different bytes show the stream was live rather than one frame repeated.
        assertFalse(Arrays.equals(frames.get(0).data, frames.get(1).data));
        assertEquals(640, view.get_bitmap().getWidth());
        assertEquals(480, view.get_bitmap().getHeight());
        // The 640x480 camera picture has the same 4:3 shape as the 800x600 view, so it fills the
        // view.
        assertEquals("0,0 800x600", rect(view));

        view.set_zoom(2f);
        // At zoom 2 the picture doubles to 1600x1200 around the centre. The drag of (+50, +20)
        // then moves it by the same amount: -401+50 = -351 and -301+20 = -281.
        assertEquals("-401,-301 1600x1200", rect(view));
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 120);
        assertEquals("-351,-281 1600x1200", rect(view));
        view.set_zoom(1f);

        List<TOUCH_EVENT> events = new ArrayList<>();
        view.set_listener(events::add);
        // The finger moves (4,2), (100,10), (-200,0), (10,100) and (0,-200). The tiny move is a
        // CLICK. For the others the larger axis decides, and the reported direction is opposite
        // the finger: rightward gives MOVE_LEFT and downward gives MOVE_UP.
        swipe(view, 100, 100, 104, 102);
        swipe(view, 100, 100, 200, 110);
        swipe(view, 300, 100, 100, 100);
        swipe(view, 100, 100, 110, 200);
        swipe(view, 100, 300, 100, 100);
        assertEquals(Arrays.asList(TOUCH_EVENT.CLICK, TOUCH_EVENT.MOVE_LEFT, TOUCH_EVENT.MOVE_RIGHT,
                TOUCH_EVENT.MOVE_UP, TOUCH_EVENT.MOVE_DOWN), events);

        view.set_image(new int[160 * 90], 160, 90);
        // A 16:9 picture fitted to 800 wide is 450 high, centred with (600-450)/2 = 75 above it.
        // With the ratio turned off it stretches to the whole view.
        assertEquals("0,75 800x450", rect(view));
        view.set_keep_image_radio(false);
        assertEquals("0,0 800x600", rect(view));
        view.set_keep_image_radio(true);

        // At 90 degrees the 40x20 image becomes a 20x40 bitmap. Fitted to 600 high it is 300 wide,
        // at x = (800-300)/2 = 250.
        view.set_degree(90);
        view.set_image(new int[40 * 20], 40, 20);
        assertEquals(20, view.get_bitmap().getWidth());
        assertEquals(40, view.get_bitmap().getHeight());
        assertEquals("250,0 300x600", rect(view));

        view.set_image(h264_red_key_frame(64, 48));
        Bitmap decoded = view.get_bitmap();
        assertEquals(64, decoded.getWidth());
        // Encoding is lossy, so the check only requires the decoded pixel to stay near red.
        assertTrue(Color.red(decoded.getPixel(8, 8)) > 200 && Color.blue(decoded.getPixel(8, 8)) < 60);

        view.set_degree(0);
        // With ta 25, the 0 pixel is drawn blue and the 60 pixel red.
        assertEquals(Arrays.asList(0xff0000ff, 0xffff0000), ir_colours(view, ir_frame(25, 0, 60)));

        // The overlay is shown for BUFFING and PAUSING and hidden only while PLAYING.
        View status = view.findViewById(R.id.status);
        view.set_state(IPCamVideoView.STATE.BUFFING);
        assertEquals(View.VISIBLE, status.getVisibility());
        view.set_state(IPCamVideoView.STATE.PLAYING);
        assertEquals(View.INVISIBLE, status.getVisibility());
        view.set_state(IPCamVideoView.STATE.PAUSING);
        assertEquals(View.VISIBLE, status.getVisibility());

        // In TYPE_ROTATED_CYCLE, the 640x480 frame with accel_z 1 comes out as a 600x600 square,
        // the view's height. Zoom 2 then leaves it unscaled, centred at (800-600)/2 = 100.
        view.set_type(IPCamVideoView.TYPE_ROTATED_CYCLE);
        VIDEO_FRAME upright = frames.get(0);
        upright.accel_z = 1;
        view.set_image(upright);
        assertEquals(600, view.get_bitmap().getWidth());
        assertEquals(600, view.get_bitmap().getHeight());
        view.set_zoom(2f);
        assertEquals("100,0 600x600", rect(view));

        view.clear();
        assertNull(view.get_bitmap());
    }

    @Test
    public void zoomKeepsCentrePanStopsAtEdgesAndNarrowPicturesCentre() throws Exception {
        IPCamVideoView view = view(800, 600);
        view.set_image(new int[1280 * 720], 1280, 720);
        assertEquals("0,75 800x450", rect(view));
        view.set_zoom(2f);
        // Zoom 2 on the 800x450 fit gives 1600x900. The large positive drag stops at 0,0, and the
        // far negative drag stops at -799,-299, so panning is clamped in both directions.
        assertEquals("-401,-151 1600x900", rect(view));
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 600, 500);
        assertEquals("0,0 1600x900", rect(view));
        touch(view, MotionEvent.ACTION_MOVE, -2000, -2000);
        assertEquals("-799,-299 1600x900", rect(view));
        // Lowering the limit to 1.5 also cuts the current zoom, giving 1200x675. A later request
        // for zoom 3 is capped at 1.5 and leaves the rect as it was.
        view.set_max_zoom(1.5f);
        assertEquals("-400,-75 1200x675", rect(view));
        view.set_zoom(3f);
        assertEquals("-400,-75 1200x675", rect(view));

        view.set_zoom(1f);
        view.set_image(new int[300 * 600], 300, 600);
        // A 300x600 picture fitted to the 600 height is centred across the width at (800-300)/2 =
        // 250.
        assertEquals("250,0 300x600", rect(view));
        view.set_zoom(1.5f);
        // After clear, the next picture is placed at its fitted size again although zoom 1.5 was
        // set before.
        view.clear();
        view.set_image(new int[300 * 600], 300, 600);
        assertEquals("250,0 300x600", rect(view));
    }

    @Test
    public void irModesChooseTheRangeAndSettersKeepMinBelowMax() {
        IPCamVideoView view = view(300, 100);
        IR_FRAME frame = ir_frame(32, 20, 40, 60);
        // The minimum is set above the maximum on purpose, to exercise how the setters keep the
        // minimum below the maximum.
        view.set_max_temp(120);
        view.set_min_temp(200);
        view.set_ir_disp_mode(4);
        // Each mode maps the same temperatures 20, 40 and 60, with ta 32, to different colours.
        // Mode 4 gives blue-green to green shades. Mode 1 spreads them blue, green, red. Mode 2
        // shows 40 red, and mode 3 shows 40 blue.
        assertEquals(Arrays.asList(0xff00aaff, 0xff00ffaa, 0xff00ff00), ir_colours(view, frame));
        view.set_ir_disp_mode(1);
        assertEquals(Arrays.asList(0xff0000ff, 0xff00ff00, 0xffff0000), ir_colours(view, frame));
        view.set_ir_disp_mode(2);
        assertEquals(Arrays.asList(0xff0000ff, 0xffff0000, 0xffff0000), ir_colours(view, frame));
        view.set_ir_disp_mode(3);
        assertEquals(Arrays.asList(0xff0000ff, 0xff0000ff, 0xffff0000), ir_colours(view, frame));
    }
}
