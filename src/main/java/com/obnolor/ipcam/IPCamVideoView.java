/*
 * Shows camera frames in a LinearLayout that holds two SurfaceViews. JPEG data, raw ARGB arrays
 * and infrared temperature grids become a Bitmap, and show_image draws that Bitmap on the software
 * surface. H.264/H.265 frames go to a MediaCodec that renders directly to the second surface.
 * calc_rect combines the view size, image size, zoom and aspect setting into m_dest_rect. That
 * rect is the draw target for the Bitmap and, while hardware decoding, sets the layout params of
 * the hardware surface. onLayout supplies the view size, onTouch drives pan, pinch zoom and
 * click/swipe callbacks, and m_hard_decode records which surface is visible.
 */
package com.obnolor.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.RCIPCam;
import com.obnolor.rcipcam.VIDEO_FRAME;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as its own touch listener in the constructor. It therefore consumes every touch
 * on the view and turns touches into panning, zooming or listener callbacks.
 */
public class IPCamVideoView extends LinearLayout implements View.OnTouchListener{
    ///////////////////////////////////////////////////////////////////////////////////////////
    public enum STATE {
        /**
         * set_state maps these to the status icon: PLAYING hides it, PAUSING shows the pause logo,
         * and BUFFING cycles the three loading frames once a second.
         */
        PLAYING,
        PAUSING,
        BUFFING
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public interface IPCamVideoView_Listener {
        /**
         * onTouch reports CLICK when the finger lifts within 10 px of where it went down. The
         * MOVE_ values come only at zoom 1, for swipes over 40 px. A rightward swipe (positive x)
         * reports MOVE_LEFT and a downward swipe reports MOVE_UP.
         */
        enum TOUCH_EVENT {
            CLICK,
            MOVE_UP,
            MOVE_DOWN,
            MOVE_LEFT,
            MOVE_RIGHT
        }

        /**
         * Called from onTouch on finger-up, possibly twice for one gesture only if both the click
         * and swipe tests pass, which their 10 px and 40 px thresholds rule out.
         */
        void on_touch_event(TOUCH_EVENT event);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public static final int TYPE_NORMAL = 0;
    /**
     * In this mode JPEG frames are rotated by the accelerometer angle and masked to a circle.
     * set_max_zoom, set_zoom, set_degree, set_keep_image_radio, dragging and pinching all return
     * early.
     */
    public static final int TYPE_ROTATED_CYCLE = 1;

    ///////////////////////////////////////////////////////////////////////////////////////////
    private static final int NONE = 0;
    /**
     * Values of m_action: DRAG after one finger goes down, ZOOM once a second finger lands more
     * than 10 px away, NONE after any finger lifts.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //视频窗口元素
    private SurfaceView m_surfaceview_video = null;
    /**
     * Output surface for MediaCodec; visible only while m_hard_decode is true, and resized through
     * layout params rather than drawn on.
     */
    private SurfaceView m_surfaceview_video_hard = null;
    /**
     * Software surface holder; show_image locks and posts its canvas.
     */
    private SurfaceHolder m_surface_holder = null;
    private SurfaceHolder m_surface_holder_hard = null;
    /**
     * Overlay for the pause and buffering icons, hidden while PLAYING.
     */
    private ImageView m_imageview_status = null;

    //硬解码器
    private boolean m_hard_decode = false;
    /**
     * Resolution the current decoder was configured with. Zero means no usable decoder, and any
     * mismatch with an incoming frame's resolution makes set_image(VIDEO_FRAME) build a new one,
     * which is also how the code recovers after a decoder error.
     */
    private int m_codec_width = 0;
    private int m_codec_height = 0;

    /**
     * Null when no decoder exists; every error path releases it and zeroes the codec size
     * together.
     */
    private MediaCodec m_decoder = null;
    /**
     * Compressed frames waiting for a decoder input buffer, taken oldest first. Cleared when the
     * decoder is rebuilt or the view is cleared or switched back to software, and emptied when a
     * key frame arrives with five or more queued.
     */
    private ArrayList<VIDEO_FRAME> m_vf_list = new ArrayList<>();
    /**
     * Used only on API 21 and above. The async callback parks free input-buffer indices here when
     * no frame is waiting, and set_image(VIDEO_FRAME) fills them later. Indices belong to one
     * decoder, so the list is cleared when a new one starts.
     */
    private ArrayList<Integer> m_in_buffer_index_list = new ArrayList<>();
    /**
     * Set when a decoder starts. Each queued frame gets System.currentTimeMillis() minus this as
     * its timestamp.
     */
    private long m_start_tick;

    /**
     * Last key frame received, kept so get_bitmap can build a still image while the hardware path
     * leaves m_bitmap null.
     */
    private VIDEO_FRAME m_key_vf = null;

    //温度相关
    float m_min_temp = 0.0f;
    /**
     * Fixed range used by set_ir_frame in mode 0. The setters only accept a min below the current
     * max and a max above the current min.
     */
    float m_max_temp = 60.0f;

    //红外图象显示方式，0 fixed range, 1 min to max, 2 min to ta+8, 3 ta+8 to max.
    int m_ir_disp_mode = 0;

    //显示状态图标 (暂停|缓冲)
    private Bitmap m_pausing_logo = null;
    /**
     * Three loading frames loaded in the constructor; m_buffing_logo_offset indexes them.
     */
    private Bitmap[] m_buffing_logo = null;
    /**
     * Starts as PLAYING, matching the hidden status view set in the constructor.
     */
    private STATE m_state = STATE.PLAYING;
    private int m_buffing_logo_offset = 0;
    /**
     * Created as the view is constructed, so it posts to the looper of the constructing thread.
     */
    private Handler m_buffing_handler = new Handler();
    /**
     * Advances to the next loading frame, wrapping from 2 back to 0, and reposts itself one second
     * later. Once the state has left BUFFING, a pending run does nothing and does not repost, so
     * the timer ends by itself.
     */
    private Runnable m_buffing_run = new Runnable() {
        @Override
        public void run() {
            if(m_state==STATE.BUFFING){
                m_buffing_logo_offset++;
                if(m_buffing_logo_offset>=m_buffing_logo.length) m_buffing_logo_offset = 0;

                m_imageview_status.setImageBitmap(m_buffing_logo[m_buffing_logo_offset]);
                m_imageview_status.setVisibility(VISIBLE);

                //1秒之后再来
                m_buffing_handler.postAtTime(m_buffing_run, SystemClock.uptimeMillis() + 1000L);
            }
        }
    };

    //固定旋转角
    private float m_degree = 0;
    //是否保持图象原始比例
    private boolean m_keep_image_radio = true;

    //背景色
    public int BackgroudColor = Color.GRAY;

    //图象
    private Bitmap m_bitmap = null;

    /**
     * Circle matching the square m_bitmap in rotated-cycle mode; rebuilt together with the bitmap
     * whenever the shorter view edge changes.
     */
    private Path m_path = null;
    /**
     * Same circle, stroked one pixel wide in grey as the disc outline.
     */
    private Path m_border_path = null;
    private Paint m_border_paint = null;

    //事件通知监听
    private IPCamVideoView_Listener m_listener = null;

    //缩放相关
    private int m_surface_width = 0;
    /**
     * View size from onLayout. Zero until laid out, and calc_rect and show_image return early
     * while either side is zero.
     */
    private int m_surface_height = 0;
    /**
     * Size of the displayed image (bitmap, square or codec resolution). Zero after clear, which
     * also makes calc_rect return early.
     */
    private int m_image_width = 0;
    private int m_image_height = 0;
    /**
     * Image placement in view coordinates, set as left+width-1 so right and bottom are inclusive.
     * When zoomed past the view it spans outside it with left and top at or below zero.
     */
    private Rect m_dest_rect = new Rect();
    /**
     * Kept between MIN_ZOOM and MAX_ZOOM by the setters and the pinch code; 1 means the image fits
     * the view.
     */
    private float m_zoom = 1.0f;

    /**
     * Upper zoom bound, changeable through set_max_zoom despite the constant-style name.
     */
    private float MAX_ZOOM = 4.0f;
    private static final float MIN_ZOOM = 1.0f;

    //类型
    private int m_type = TYPE_NORMAL;

    //手势
    private PointF m_start_point = new PointF();
    /**
     * Previous pointer position during a drag, so each move pans by its own step; m_start_point
     * instead keeps the down point for click and swipe tests.
     */
    private PointF m_last_point = new PointF();

    /**
     * Finger spacing at the previous pinch step; the ratio of new to old spacing multiplies
     * m_zoom.
     */
    private float m_start_distance = 0.0f;

    /**
     * Current gesture; ACTION_MOVE pans for DRAG and zooms otherwise when two pointers are
     * present.
     */
    private int m_action = NONE;

    ///////////////////////////////////////////////////////////////////////////////////////////
    public IPCamVideoView(Context context, AttributeSet attrs) {
        // Resolves the layout, view ids and drawables by name through getIdentifier in the host
        // package. The app must therefore provide layout ipcamvideoview, ids video, video_hard and
        // status, and drawables start_play and loading_step1 to loading_step3. getIdentifier
        // returns 0 for a missing name.
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String package_name = context.getPackageName();

        int resourceId = getResources().getIdentifier("ipcamvideoview", "layout", package_name);
        layoutInflater.inflate(resourceId, this);

        resourceId = getResources().getIdentifier("video", "id", package_name);
        m_surfaceview_video = (SurfaceView) findViewById(resourceId);
        m_surface_holder = m_surfaceview_video.getHolder();
        // Both surfaces use 32-bit RGBA so ARGB_8888 bitmaps draw without format loss.
        m_surface_holder.setFormat(PixelFormat.RGBA_8888);

        resourceId = getResources().getIdentifier("video_hard", "id", package_name);
        m_surfaceview_video_hard = (SurfaceView) findViewById(resourceId);
        m_surface_holder_hard = m_surfaceview_video_hard.getHolder();
        m_surface_holder_hard.setFormat(PixelFormat.RGBA_8888);

        // The view listens to its own touches; onTouch returns true so it receives the whole
        // gesture.
        this.setOnTouchListener(this);

        resourceId = getResources().getIdentifier("status", "id", package_name);
        m_imageview_status = (ImageView) findViewById(resourceId);
        // Hidden at start because the initial state is PLAYING.
        m_imageview_status.setVisibility(INVISIBLE);

        //初始化bitmap
        resourceId = getResources().getIdentifier("start_play", "drawable", package_name);
        m_pausing_logo = BitmapFactory.decodeResource(getResources(), resourceId);

        // Fixed at three frames; m_buffing_run wraps its offset by the array length.
        m_buffing_logo = new Bitmap[3];

        resourceId = getResources().getIdentifier("loading_step1", "drawable", package_name);
        m_buffing_logo[0] = BitmapFactory.decodeResource(getResources(), resourceId);

        resourceId = getResources().getIdentifier("loading_step2", "drawable", package_name);
        m_buffing_logo[1] = BitmapFactory.decodeResource(getResources(), resourceId);

        resourceId = getResources().getIdentifier("loading_step3", "drawable", package_name);
        m_buffing_logo[2] = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //设置最大缩放
    public void set_max_zoom(float value) {
        // Ignored in rotated-cycle mode and for values below 1. Lowering the cap under the current
        // zoom clamps the zoom and recomputes the rect. Only the software surface needs an
        // explicit redraw, since in hardware mode calc_rect moves the decoder surface itself.
        if (m_type == TYPE_ROTATED_CYCLE) {
            return;
        }

        if (value < MIN_ZOOM) {
            return;
        }

        MAX_ZOOM = value;

        if (m_zoom > MAX_ZOOM) {
            m_zoom = MAX_ZOOM;

            calc_rect();

            if (!m_hard_decode) {
                show_image();
            }
        }
    }

    //设置缩放系数
    public void set_zoom(float value) {
        // Accepts only values within [MIN_ZOOM, MAX_ZOOM] that differ from the current zoom.
        // Out-of-range values are dropped rather than clamped, so with MAX_ZOOM 4 a call with 5
        // does nothing. calc_rect keeps the image point under the view centre in place.
        if (m_type == TYPE_ROTATED_CYCLE) {
            return;
        }

        if (value < MIN_ZOOM) {
            return;
        }

        if (value > MAX_ZOOM) {
            return;
        }

        if (value == m_zoom) {
            return;
        }

        m_zoom = value;

        calc_rect();

        if (!m_hard_decode) {
            show_image();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    private void set_rotated_cycle_jpeg(byte[] data, int accel_x, int accel_y, int accel_z) {
        //使用数据
        if (data == null) {
            // Null data leaves the current image unchanged.
            return;
        }

        //解码
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Undecodable JPEG data is dropped without touching the display.
        if (bmp == null) {
            return;
        }

        //计算倾斜角
        double fx = accel_x;
        double fy = accel_y;
        double fz = accel_z;

        // Tilt angle from the accelerometer: atan(y / sqrt(x²+z²)) in degrees lies in -90..90. z
        // below zero mirrors it to 180 minus the angle, and a negative angle with z at or above
        // zero wraps by 360, covering a full turn. For example, x=0, y=1, z=-1 gives atan(1)=45,
        // then 135, then -135 after the negation below. With x and z both 0, the division gives
        // infinity and atan yields ±90.
        double degree = Math.atan(fy / Math.sqrt(fx * fx + fz * fz)) * 180.0 / Math.PI;
        if (accel_z < 0) {
            degree = 180.0 - degree;
        } else {
            if (degree < 0.0) {
                degree = 360.0 + degree;
            }
        }

        // Negated before postRotate, which turns clockwise on screen for positive angles.
        degree = -degree;

        //按照窗口大小调整
        float exp_size = (float) m_surface_width;
        float real_size = (float) bmp.getWidth();
        // Fit scale per axis, and the smaller one wins so the whole frame fits. For example,
        // 640x480 in a 1080x720 view gives 1.6875 and 1.5, so 1.5 and a 960x720 image.
        float scale_1 = exp_size / real_size;

        exp_size = (float) m_surface_height;
        real_size = (float) bmp.getHeight();
        float scale_2 = exp_size / real_size;

        //最终的
        float scale = Math.min(scale_1, scale_2);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate((float) degree);

        // Scales first and then rotates. The returned bitmap's bounds grow to hold the rotated
        // corners, so it can be larger than the square it is centred in.
        Bitmap new_bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

        //这是实际使用的bitmap
        int min_size = Math.min(m_surface_width, m_surface_height);
        if (m_bitmap != null) {
            // The square bitmap and its paths are reused while the view size stays the same and
            // reallocated only when it changes.
            if ((min_size != m_bitmap.getWidth()) || (min_size != m_bitmap.getHeight())) {
                //得去掉
                m_bitmap.recycle();
                m_bitmap = null;
                System.gc();
            }
        }

        if (m_bitmap == null) {
            m_bitmap = Bitmap.createBitmap(min_size, min_size, Bitmap.Config.ARGB_8888);

            m_path = new Path();
            // Integer division before widening, so an odd side such as 721 gives radius 360.
            float radius = min_size / 2;
            m_path.addCircle(radius, radius, radius, Path.Direction.CCW);

            m_border_path = new Path();
            m_border_path.addCircle(radius, radius, radius, Path.Direction.CCW);
            m_border_paint = new Paint();
            m_border_paint.setColor(0xff808080);
            m_border_paint.setStyle(Paint.Style.STROKE);
            m_border_paint.setStrokeWidth(1);
            m_border_paint.setAntiAlias(true);
        }

        //填充数据
        // The reused bitmap starts empty again, so no part of an earlier frame stays in the circle.
        m_bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(m_bitmap);

        // Centring offsets. They go negative when the rotated image is larger than the square,
        // which crops it; a 960-wide image in a 720 square gets left -120.
        int left = (min_size - new_bitmap.getWidth()) / 2;
        int top = (min_size - new_bitmap.getHeight()) / 2;
        canvas.drawBitmap(new_bitmap, left, top, null);

        // DIFFERENCE limits drawing to outside the circle, so the black fill covers only the
        // corners and the disc keeps the image.
        canvas.clipPath(m_path, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.BLACK);

        canvas.drawPath(m_border_path, m_border_paint);

        //此时如果硬解码器有效，得停用
        if (m_hard_decode) {
            if (m_decoder != null) {
                m_decoder.stop();
                m_decoder.release();
                m_decoder = null;

                m_codec_width = 0;
                m_codec_height = 0;
            }

            m_vf_list.clear();

            m_hard_decode = false;

            m_surfaceview_video_hard.setVisibility(INVISIBLE);
            m_surfaceview_video.setVisibility(VISIBLE);
        }

        // Image size is the square side; the rect is recomputed only when that changes.
        if ((m_image_width != min_size)||(m_image_height != min_size)) {
            m_image_width = min_size;
            m_image_height = min_size;

            calc_rect();
        }

        //通知显示
        show_image();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //直接设置图象
    public void set_jpeg(byte[] data) {
        // The old bitmap is recycled before decoding. If the new data does not decode, m_bitmap
        // stays null and no redraw happens.
        if (data == null) {
            return;
        }

        //先清空m_bitmap，以免不得释放
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;

            System.gc();
        }

        m_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (m_bitmap != null) {

            //旋转判断
            if (m_degree != 0.0f) {
                Matrix matrix = new Matrix();
                matrix.postRotate(m_degree);
                // Rotation yields a new bitmap and the unrotated one is no longer referenced by
                // the view.
                m_bitmap = Bitmap.createBitmap(m_bitmap, 0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(), matrix, false);
            }

            //此时如果硬解码器有效，得停用
            if (m_hard_decode) {
                if (m_decoder != null) {
                    m_decoder.stop();
                    m_decoder.release();
                    m_decoder = null;

                    m_codec_width = 0;
                    m_codec_height = 0;
                }

                m_vf_list.clear();

                m_hard_decode = false;

                m_surfaceview_video_hard.setVisibility(INVISIBLE);
                m_surfaceview_video.setVisibility(VISIBLE);
            }

            //图象大小在变化？
            int new_image_width = m_bitmap.getWidth();
            int new_image_height = m_bitmap.getHeight();

            if ((m_image_width != new_image_width)||(m_image_height != new_image_height)) {
                m_image_width = new_image_width;
                m_image_height = new_image_height;

                calc_rect();
            }

            //通知显示
            show_image();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //直接设置图象
    public void set_image(int[] rgb, int width, int height) {
        // Rejects null data and zero sizes. rgb holds width*height ARGB ints in row order, as
        // Bitmap.createBitmap(int[], ...) reads them.
        if ((rgb == null)||(width == 0)||(height == 0)) return;

        //先清空m_bitmap，以免不得释放
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;

            System.gc();
        }

        m_bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);

        // The fixed rotation set by set_degree is applied to every raw image, including those
        // produced by set_ir_frame.
        if (m_degree != 0.0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(m_degree);
            m_bitmap = Bitmap.createBitmap(m_bitmap, 0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(), matrix, false);
        }

        if (m_bitmap != null) {
            //此时如果硬解码器有效，得停用
            if (m_hard_decode) {
                if (m_decoder != null) {
                    m_decoder.stop();
                    m_decoder.release();
                    m_decoder = null;

                    m_codec_width = 0;
                    m_codec_height = 0;
                }

                m_vf_list.clear();

                m_hard_decode = false;

                m_surfaceview_video_hard.setVisibility(INVISIBLE);
                m_surfaceview_video.setVisibility(VISIBLE);
            }

            //图象大小在变化？
            if ((m_image_width != m_bitmap.getWidth()) || (m_image_height != m_bitmap.getHeight())) {
                m_image_width = m_bitmap.getWidth();
                m_image_height = m_bitmap.getHeight();

                calc_rect();
            }

            //通知显示
            show_image();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //通过VIDEO_FRAME设置图象，JPEG直接显示，H264/H265硬解码
    public void set_image(VIDEO_FRAME vf) {
        // Codec 0 frames are JPEG and take the software path chosen by m_type. Codec 2 goes to a
        // video/avc decoder and codec 3 to a video/hevc decoder. Any other codec value is ignored.
        if (vf.codec == 0) {
            if (m_type == TYPE_NORMAL)
                set_jpeg(vf.data);
            else
                set_rotated_cycle_jpeg(vf.data, vf.accel_x, vf.accel_y, vf.accel_z);

            return;
        }
        //只处理H264/H265
        if ((vf.codec != 2) && (vf.codec != 3)) {
            return;
        }

        // A key frame invalidates any cached snapshot, so get_bitmap will decode this stored frame
        // the next time it is asked.
        if (vf.key) {
            if (m_bitmap != null) {
                m_bitmap.recycle();
                m_bitmap = null;
            }

            m_key_vf = vf;
        }

        // VIDEO_FRAME helpers turn the resolution code into pixels; a zero result drops the frame
        // before any decoder work.
        int codec_width = VIDEO_FRAME.get_resolution_width(vf.resolution);
        int codec_height = VIDEO_FRAME.get_resolution_height(vf.resolution);

        if ((codec_width == 0) || (codec_height == 0)) {
            return;
        }

        // The decoder is rebuilt when the resolution differs from the configured one. This covers
        // the first frame, where the stored size is 0x0, and any frame after an error zeroed it.
        if ((m_codec_height != codec_height) || (m_codec_width != codec_width)) {

            //切换
            if (!m_hard_decode) {
                m_hard_decode = true;

                m_surfaceview_video.setVisibility(INVISIBLE);
                m_surfaceview_video_hard.setVisibility(VISIBLE);
            }

            if (m_decoder != null) {
                m_decoder.stop();
                m_decoder.release();
                m_decoder = null;
            }

            // createDecoderByType throws when no decoder exists for the type. The codec size is
            // zeroed so the next frame tries again.
            try {
                if (vf.codec == 2) {
                    m_decoder = MediaCodec.createDecoderByType("video/avc");
                } else {
                    m_decoder = MediaCodec.createDecoderByType("video/hevc");
                }
            } catch (Exception e) {
                e.printStackTrace();

                m_decoder = null;

                m_codec_width = 0;
                m_codec_height = 0;

                return;
            }

            //API 21以上使用异步回调
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                m_decoder.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                        //检查
                        if (m_vf_list.isEmpty()) {
                            m_in_buffer_index_list.add(i);
                            return;
                        }

                        //填充数据
                        ByteBuffer buffer = m_decoder.getInputBuffer(i);
                        buffer.clear();

                        VIDEO_FRAME vf = m_vf_list.remove(0);
                        buffer.put(vf.data, 0, vf.data.length);

                        //回填
                        long tick = System.currentTimeMillis() - m_start_tick;
                        // Queue errors are swallowed, so a frame can be lost without stopping the
                        // stream.
                        try {
                            m_decoder.queueInputBuffer(i, 0, vf.data.length, tick, 0);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                        // true renders the decoded buffer to the hardware surface instead of
                        // returning data.
                        m_decoder.releaseOutputBuffer(i, true);
                    }

                    @Override
                    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                        // Tears the decoder down and zeroes the codec size, so the next incoming
                        // frame rebuilds it.
                        m_decoder.reset();
                        m_decoder.release();
                        m_decoder = null;

                        m_codec_width = 0;
                        m_codec_height = 0;
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                    }
                });
            }

            // The decoder is configured for the frame's size with surface output. Any failure in
            // configure or start resets and releases it, and the frame is dropped.
            try {
                MediaFormat format;
                if (vf.codec == 2) {
                    format = MediaFormat.createVideoFormat("video/avc", codec_width, codec_height);
                } else {
                    format = MediaFormat.createVideoFormat("video/hevc", codec_width, codec_height);
                }

                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                m_decoder.configure(format, m_surface_holder_hard.getSurface(), null, 0);
                m_decoder.start();

            } catch (Exception e) {
                e.printStackTrace();

                m_decoder.reset();
                m_decoder.release();
                m_decoder = null;

                m_codec_width = 0;
                m_codec_height = 0;

                return;
            }

            // The codec size is stored only after a successful start, so a half-built decoder
            // never counts as current.
            m_codec_width = codec_width;
            m_codec_height = codec_height;

            m_start_tick = System.currentTimeMillis();

            // In hardware mode the image size is the codec size; calc_rect uses it to size and
            // place the hardware surface.
            m_image_width = codec_width;
            m_image_height = codec_height;

            calc_rect();

            // Frames and buffer indices from the previous decoder are dropped, since the new
            // decoder can use neither.
            m_vf_list.clear();
            m_in_buffer_index_list.clear();
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        if (vf.key) {
            // A key frame arriving with five or more frames waiting discards the backlog, so
            // decoding restarts from it. With four or fewer waiting, the older frames stay ahead
            // of it.
            if (m_vf_list.size() >= 5) {
                m_vf_list.clear();
            }
        }
        m_vf_list.add(vf);

        // Below API 21 decoding is synchronous and only happens inside this call. Input buffers
        // are filled until none is free or no frame is left, then every ready output is rendered.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                while (true) {
                    //检查列表
                    if (m_vf_list.isEmpty()) {
                        break;
                    }

                    //检查解码器
                    int index = m_decoder.dequeueInputBuffer(0);
                    if (index < 0) {
                        break;
                    }

                    ByteBuffer buffer = m_decoder.getInputBuffers()[index];
                    buffer.clear();

                    VIDEO_FRAME item = m_vf_list.remove(0);
                    buffer.put(item.data, 0, item.data.length);

                    m_decoder.queueInputBuffer(index, 0, item.data.length, System.currentTimeMillis() - m_start_tick, 0);
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                while (true) {
                    //检查输出
                    int index = m_decoder.dequeueOutputBuffer(info, 0);
                    if (index < 0) {
                        break;
                    }
                    m_decoder.releaseOutputBuffer(index, true);
                }
            } catch (Exception e) {
                m_decoder.stop();
                m_decoder.release();
                m_decoder = null;

                m_codec_width = 0;
                m_codec_height = 0;
            }
        } else {
            // Parked buffer indices and queued frames are paired oldest first until either list
            // runs out.
            while (true) {
                if (m_in_buffer_index_list.isEmpty()) {
                    break;
                }

                if (m_vf_list.isEmpty()) {
                    break;
                }

                int index = m_in_buffer_index_list.remove(0);

                VIDEO_FRAME item = m_vf_list.remove(0);

                ByteBuffer buffer = m_decoder.getInputBuffer(index);
                buffer.clear();
                buffer.put(item.data, 0, item.data.length);

                //回填
                long tick = System.currentTimeMillis() - m_start_tick;
                try {
                    m_decoder.queueInputBuffer(index, 0, item.data.length, tick, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void set_min_temp(float temp) {
        // Only a value below the current max is accepted. To move 0..60 up to 70..100, set the max
        // to 100 first, otherwise setting the min to 70 is ignored.
        if (temp < m_max_temp) {
            m_min_temp = temp;
        }
    }

    public void set_max_temp(float temp) {
        if (temp > m_min_temp) {
            m_max_temp = temp;
        }
    }

    public void set_ir_disp_mode(int mode){
        // Only modes 0 to 3 are accepted; other values leave the mode unchanged.
        if((mode<0)||(mode>3)) return;

        m_ir_disp_mode = mode;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static int h2argb(int section, float s) {
        // Same mapping as h2argb(float) with the section and fraction supplied directly. As s goes
        // from 0 to 1, f falls from 255 to 0 and g rises from 0 to 255 (g simplifies to s*255).
        float f = (1.0f - s) * 255.0f;
        float g = (1.0f - (1.0f - s) * 1.0f) * 255.0f;
        int c = 255;
        int b = 0;
        int red;
        int green;
        int blue;

        switch (section) {
            case 0:
                red = Math.round(c);
                green = Math.round(g);
                blue = Math.round(b);
                break;
            case 1:
                red = Math.round(f);
                green = Math.round(c);
                blue = Math.round(b);
                break;
            case 2:
                red = Math.round(b);
                green = Math.round(c);
                blue = Math.round(g);
                break;
            case 3:
                red = Math.round(b);
                green = Math.round(f);
                blue = Math.round(c);
                break;
            case 4:
                red = Math.round(g);
                green = Math.round(b);
                blue = Math.round(c);
                break;
            default:
                red = Math.round(c);
                green = Math.round(b);
                blue = Math.round(f);
                break;
        }

        // Alpha is forced to 0xff, red fills bits 16-23, green bits 8-15 and blue bits 0-7.
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Treats temp as a hue in degrees, 60 per section, so the 0..240 input from set_ir_frame runs
     * red, yellow, green, cyan, blue. Examples: 0 gives 0xffff0000, 60 gives 0xffffff00, 120 gives
     * 0xff00ff00, 240 gives 0xff0000ff. Below zero the section is negative and takes the default
     * branch.
     */
    private static int h2argb(float temp) {
        // For example, 90 gives e=1.5, section 1 and s=0.5, so f=127.5 and red rounds to 128 with
        // green 255, giving 0xff80ff00.
        float e = temp / 60.0f;
        int section = (int) Math.floor(e);
        float s = e - section;

        float f = (1.0f - s) * 255.0f;
        float g = (1.0f - (1.0f - s) * 1.0f) * 255.0f;
        int c = 255;
        int b = 0;
        int red;
        int green;
        int blue;

        switch (section) {
            case 0:
                red = Math.round(c);
                green = Math.round(g);
                blue = Math.round(b);
                break;
            case 1:
                red = Math.round(f);
                green = Math.round(c);
                blue = Math.round(b);
                break;
            case 2:
                red = Math.round(b);
                green = Math.round(c);
                blue = Math.round(g);
                break;
            case 3:
                red = Math.round(b);
                green = Math.round(f);
                blue = Math.round(c);
                break;
            case 4:
                red = Math.round(g);
                green = Math.round(b);
                blue = Math.round(c);
                break;
            default:
                red = Math.round(c);
                green = Math.round(b);
                blue = Math.round(f);
                break;
        }

        // Alpha is always 0xff. red fills bits 16-23, green bits 8-15 and blue bits 0-7, which is
        // the layout Bitmap.Config.ARGB_8888 expects from an int array.
        return 0xff000000 | (green << 8) | blue | (red << 16);
    }

    /**
     * Converts a frame of per-pixel values in frame.to, row-major width*height, to colours. The
     * range comes from m_ir_disp_mode, the colours from h2argb, and the result is scaled to fit
     * the view before going through set_image(int[], ...).
     */
    public void set_ir_frame(IR_FRAME frame) {
        if (frame == null) {
            return;
        }
        //临时缓冲
        int[] argb = new int[frame.width * frame.height];

        float t_min;
        float t_max;
        // Mode 0 uses the set range. Mode 1 uses the frame's lowest and highest values, taken from
        // a sorted copy so frame.to keeps its pixel order. Mode 2 runs from the frame's lowest up to
        // ta + 8. Mode 3 runs from ta + 8 up to the frame's highest.
        if(m_ir_disp_mode==0){
            t_min = m_min_temp;
            t_max = m_max_temp;
        }else {
            float[] sort = frame.to.clone();
            Arrays.sort(sort);
            if(m_ir_disp_mode==1){
                t_min = sort[0];
                t_max = sort[sort.length-1];
            }else {
                for (int i=0; i<sort.length; i++){
                    if(sort[i]!=0) break;
                }

                if(m_ir_disp_mode==2){
                    t_min = sort[0];
                    // Mode 2 uses ta plus 8 as the top of the range; mode 3 below uses it as the
                    // bottom.
                    t_max = frame.ta + 8;
                }else {
                    t_min = frame.ta + 8;
                    t_max = sort[sort.length-1];
                }
            }
        }
        // Each value is clamped to the range and mapped so the highest becomes hue 0 (red) and the
        // lowest hue 240 (blue). For example, with range 20..40, a value of 30 gives
        // (40-30)*240/20 = 120, which is green.
        for (int i = 0; i < frame.height; i++) {
            for (int j = 0; j < frame.width; j++) {
                int index = frame.width * i + j;

                float temp_value = frame.to[index];

                //限制在范围之内
                temp_value = Math.max(t_min, temp_value);
                temp_value = Math.min(t_max, temp_value);

                //确定拉伸到色表的值
                float new_temp = (t_max - temp_value) * 240.0f / (t_max - t_min);

                //映射到色表
                argb[index] = h2argb(new_temp);
            }
        }

        //按照控件窗口大小调整
        float exp_size = (float) m_surface_width;
        float real_size = (float) frame.width;
        // Fit scale per axis, and the smaller one wins. For example, a 32x24 frame in a 1080x720
        // view gives 33.75 and 30, so the frame becomes 960x720.
        float scale_1 = exp_size / real_size;

        exp_size = (float) m_surface_height;
        real_size = (float) frame.height;
        float scale_2 = exp_size / real_size;

        //最终的
        float scale = Math.min(scale_1, scale_2);

        int dest_width = (int) (scale * frame.width);
        int dest_height = (int) (scale * frame.height);

        int[] scaled_rgb = new int[dest_width * dest_height];
        // RCIPCam.ScaleBGRA resamples the whole source rectangle, from corner 0,0 to
        // width-1,height-1, into the destination size. A false result drops the frame.
        if (!RCIPCam.ScaleBGRA(argb, 0, 0, frame.width - 1, frame.height - 1, frame.width, frame.height, scaled_rgb, dest_width, dest_height)) {
            return;
        }

        // Before layout the destination size is 0, and set_image rejects it. Otherwise this
        // applies m_degree and leaves hardware mode like any raw image.
        set_image(scaled_rgb, dest_width, dest_height);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public Bitmap get_bitmap() {
        // Returns the view's own bitmap, which later frames or clear() recycle. In hardware mode,
        // when no snapshot exists, the stored key frame is decoded once through RCIPCam and cached
        // in m_bitmap.
        if (m_bitmap == null) {
            if (m_key_vf != null) {
                int[] bgra = null;
                if (m_key_vf.codec == 3) {
                    bgra = RCIPCam.DecodeOneH265Keyframe2ARGB(m_key_vf.data, m_key_vf.data.length, m_key_vf.resolution);
                } else if (m_key_vf.codec == 2) {
                    bgra = RCIPCam.DecodeOneH264Keyframe2ARGB(m_key_vf.data, m_key_vf.data.length, m_key_vf.resolution);
                }

                if (bgra != null) {
                    // The decoded ints are read as ARGB at the key frame's own resolution.
                    m_bitmap = Bitmap.createBitmap(bgra, VIDEO_FRAME.get_resolution_width(m_key_vf.resolution), VIDEO_FRAME.get_resolution_height(m_key_vf.resolution), Bitmap.Config.ARGB_8888);
                }
            }
        }

        return m_bitmap;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void clear() {
        // Resets to an empty view: frees the bitmap, resets zoom and image size, paints the
        // background on the software surface, releases the decoder, and drops queued frames, the
        // key frame and the fixed rotation. m_hard_decode and the surface visibility keep their
        // values.
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;
        }

        m_path = null;

        m_zoom = 1.0f;
        m_image_width = 0;
        m_image_height = 0;

        if (!m_hard_decode) {
            show_image();
        }

        ////////////////////////////////////////////////////////
        if (m_decoder != null) {
            m_decoder.stop();
            m_decoder.release();
            m_decoder = null;

            m_codec_width = 0;
            m_codec_height = 0;
        }

        m_vf_list.clear();

        m_key_vf = null;

        m_degree = 0.0f;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //状态相关
    public STATE state() {
        // Current overlay state as last set by set_state.
        return m_state;
    }

    /**
     * Acts only on a change, so repeated BUFFING calls do not start more timers. Each entry into
     * BUFFING (re)starts the one self-repeating one-second timer.
     */
    public void set_state(STATE new_state) {
        if (m_state != new_state) {
            m_state = new_state;

            if (m_state == STATE.BUFFING) {
                m_buffing_logo_offset = 0;

                m_imageview_status.setImageBitmap(m_buffing_logo[m_buffing_logo_offset]);
                m_imageview_status.setVisibility(VISIBLE);

                // A timer left from an earlier BUFFING is dropped, so only one runs.
                m_buffing_handler.removeCallbacks(m_buffing_run);
                m_buffing_handler.postAtTime(m_buffing_run, SystemClock.uptimeMillis() + 1000L);

            } else if (m_state == STATE.PAUSING) {
                // A pending buffering timer finds the state changed on its next tick and stops.
                m_imageview_status.setImageBitmap(m_pausing_logo);
                m_imageview_status.setVisibility(VISIBLE);
            } else if (m_state == STATE.PLAYING) {
                m_imageview_status.setVisibility(INVISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void set_listener(final IPCamVideoView_Listener listener) {
        // May be null; onTouch checks before each callback.
        m_listener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //设置固定旋转角
    public void set_degree(float degree) {
        // Only stored. It applies to the next JPEG or raw image, not the one already shown, and
        // hardware-decoded video is never rotated.
        if (m_type == TYPE_ROTATED_CYCLE) {
            return;
        }

        m_degree = degree;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //设置是否保固图象原始比例
    public void set_keep_image_radio(boolean value) {
        // Recomputes the rect right away, so switching between fit and stretch takes effect
        // without waiting for a frame.
        if (m_type == TYPE_ROTATED_CYCLE) {
            return;
        }

        m_keep_image_radio = value;

        calc_rect();

        if (!m_hard_decode) {
            show_image();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    private void show_image() {
        //检查窗口
        if ((m_surface_height <= 0) || (m_surface_width <= 0)) {
            // Nothing is drawn before layout. lockCanvas returns null when the surface is not
            // ready, and that frame is skipped.
            return;
        }

        Canvas canvas = m_surface_holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(BackgroudColor);

            //fill bitmap
            if (m_bitmap != null) {
                // The whole bitmap is scaled into m_dest_rect, which can reach outside the view
                // when zoomed; the surface clips the excess.
                canvas.drawBitmap(m_bitmap, null, m_dest_rect, null);
            }

            m_surface_holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Sizes the image from the view size, image size, zoom and aspect flag, then places it. It is
     * centred when smaller than the view and at 0 when equal. When larger, it is shifted so the
     * image point under the view centre stays there, clamped so no gap shows at any edge.
     */
    private void calc_rect() {
        //检查窗口
        if ((m_surface_height <= 0) || (m_surface_width <= 0)) {
            return;
        }

        if ((m_image_width == 0) || (m_image_height == 0)) {
            return;
        }

        int width;
        int height;

        if (m_keep_image_radio) {
            // Example: a 1080x720 view (ratio 1.5) and a 640x480 image (1.333). The view is wider,
            // so at zoom 1 the height is 720, the width 720*640/480 = 960, and left (1080-960)/2 =
            // 60.
            float surface_radio = m_surface_width * 1.0f / m_surface_height;
            float image_radio = m_image_width * 1.0f / m_image_height;

            if (surface_radio > image_radio) {
                height = (int) (m_surface_height * m_zoom);
                width = height * m_image_width / m_image_height;
            } else {
                width = (int) (m_surface_width * m_zoom);
                height = width * m_image_height / m_image_width;
            }
        } else {
            // Without aspect keeping, both axes fill the view times the zoom, stretching the
            // image.
            height = (int) (m_surface_height * m_zoom);
            width = (int) (m_surface_width * m_zoom);
        }

        int left;
        int top;

        //*******************************水平
        if (width == m_surface_width) {
            left = 0;
        } else if (width < m_surface_width) {
            left = (m_surface_width - width) / 2;
        } else {
            //此时，要确保窗体中心在图象中的位置与目标一致
            int center_left = m_surface_width / 2;

            //计算在旧图象的位置
            int old_center_left = center_left - m_dest_rect.left;

            //占用百分比
            float f = old_center_left / (float) m_dest_rect.width();

            old_center_left = (int) (f * width);

            //新的left
            left = center_left - old_center_left;

            //注意边缘情况 left <=0 最右端
            left = Math.min(left, 0);
            // Clamps left into [view width - image width, 0] so the zoomed image always covers the
            // view horizontally; here that range is -840 to 0.
            left = Math.max(left, m_surface_width - width);
        }
        //*********************End of 水平

        //********************************垂直
        if (height == m_surface_height) {
            top = 0;
        } else if (height < m_surface_height) {
            top = (m_surface_height - height) / 2;
        } else {
            //此时，要确保窗体中心在图象中的位置与目标一致
            int center_top = m_surface_height / 2;

            //计算在旧图象的位置
            int old_center_top = center_top - m_dest_rect.top;

            //占用百分比
            float f = old_center_top / (float) m_dest_rect.height();

            old_center_top = (int) (f * height);

            //新的top
            top = center_top - old_center_top;

            //注意边缘情况 top <=0 最里端
            top = Math.min(top, 0);
            top = Math.max(top, m_surface_height - height);
        }
        //********************************End of 垂直

        m_dest_rect.set(left, top, left + width - 1, top + height - 1);

        // In hardware mode the decoder surface itself is resized and offset with margins. The
        // right and bottom margins go negative when zoomed, for example 1080+420-1920 = -420.
        if (m_hard_decode) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            lp.rightMargin = m_surface_width - left - width;
            lp.bottomMargin = m_surface_height - top - height;

            m_surfaceview_video_hard.setLayoutParams(lp);
        }
    }

    /**
     * Pans by the given step only along axes where the image exceeds the view, and clamps as
     * calc_rect() does. The size never changes. For example, left -420 with a step of 100 moves to
     * -320, while left -800 with a step of -100 stops at -840.
     */
    private void calc_rect(int delta_x, int delta_y) {
        int left = m_dest_rect.left;
        int top = m_dest_rect.top;
        int width = m_dest_rect.width() + 1;
        int height = m_dest_rect.height() + 1;

        //*****************************水平
        if (m_dest_rect.width() <= m_surface_width) {
            //不能移动
        } else {
            left = m_dest_rect.left + delta_x;

            //注意边缘情况 left <=0 最右端
            left = Math.min(left, 0);
            left = Math.max(left, m_surface_width - m_dest_rect.width());
        }
        //****************************End of 水平

        //***************************垂直
        if (m_dest_rect.height() <= m_surface_height) {
            //不能移动
        } else {
            top = m_dest_rect.top + delta_y;

            //注意边缘情况 top <=0 最上端
            top = Math.min(top, 0);
            top = Math.max(top, m_surface_height - m_dest_rect.height());
        }
        //**************************End of 垂直

        //****************保存
        m_dest_rect.set(left, top, left + width - 1, top + height - 1);

        if (m_hard_decode) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            lp.rightMargin = m_surface_width - left - width;
            lp.bottomMargin = m_surface_height - top - height;

            m_surfaceview_video_hard.setLayoutParams(lp);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void set_type(int new_type) {
        // Unknown types are ignored. Entering rotated-cycle mode forces aspect keeping and zoom 1
        // but does not itself recompute the rect or redraw. Returning to normal mode changes only
        // the type.
        if (new_type == m_type) {
            return;
        }

        if (new_type == TYPE_NORMAL) {
            m_type = new_type;

        } else if (new_type == TYPE_ROTATED_CYCLE) {
            m_type = new_type;

            m_keep_image_radio = true;

            m_zoom = 1.0f;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1. Callers reach it only when at least two pointers are
        // down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Acts only when the bounds changed. It stores the new view size, with non-positive sizes
        // becoming 0, then recomputes the rect and redraws the software surface.
        super.onLayout(changed, l, t, r, b);

        if (!changed) {
            return;
        }

        //检查窗口
        int width = r - l;
        int height = b - t;

        if (height > 0) {
            m_surface_height = height;
        } else {
            m_surface_height = 0;
        }

        if (width > 0) {
            m_surface_width = width;
        } else {
            m_surface_width = 0;
        }

        //重新计算显示区域
        if ((m_image_width != 0) && (m_image_height != 0)) {
            calc_rect();
        }

        //通知显示
        if (!m_hard_decode) {
            show_image();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Always returns true so the view keeps receiving the rest of the gesture.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The down point is recorded even in rotated-cycle mode, because ACTION_UP uses it
                // for click and swipe detection in every mode.
                m_start_point.set(motionEvent.getX(), motionEvent.getY());
                if (m_type == TYPE_ROTATED_CYCLE) {
                    break;
                }

                m_last_point.set(m_start_point);
                m_action = DRAG;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (m_type == TYPE_ROTATED_CYCLE) {
                    break;
                }

                float distance = spacing(motionEvent);
                // A pinch starts only when the fingers are more than 10 px apart; closer fingers
                // leave the gesture as a drag.
                if (distance > 10f) {
                    m_action = ZOOM;
                    m_start_distance = distance;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (m_listener != null) {
                    PointF end_point = new PointF();
                    end_point.set(motionEvent.getX(), motionEvent.getY());

                    // Deltas run from the down point to the up point, truncated to whole pixels.
                    // Down at (100,200) and up at (180,210) gives dx 80 and dy 10. That is no
                    // click, and since |dx| is at least |dy| and 80 is over 40, it reports
                    // MOVE_LEFT.
                    int delta_x = (int) end_point.x - (int) m_start_point.x;
                    int delta_y = (int) end_point.y - (int) m_start_point.y;

                    if ((Math.abs(delta_x) < 10) && (Math.abs(delta_y) < 10)) {
                        m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.CLICK);
                    }

                    // Swipes count only at zoom 1, where dragging does not pan. The 10 px click
                    // limit and the 40 px swipe threshold keep the two apart.
                    if (m_zoom == 1.0) {
                        if (Math.abs(delta_x) >= Math.abs(delta_y)) {
                            if (delta_x > 40) {
                                m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.MOVE_LEFT);
                            } else if (delta_x < -40) {
                                m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.MOVE_RIGHT);
                            }
                        } else {
                            if (delta_y > 40) {
                                m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.MOVE_UP);
                            } else if (delta_y < -40) {
                                m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.MOVE_DOWN);
                            }
                        }
                    }
                }

                m_action = NONE;
                break;

            // Lifting one of two fingers ends the gesture; the remaining finger neither pans nor
            // zooms until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                m_action = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (m_type == TYPE_ROTATED_CYCLE) {
                    break;
                }

                if (m_action == DRAG) {
                    // At zoom 1 a drag does nothing here and is judged as a possible swipe on
                    // ACTION_UP instead.
                    if (m_zoom != 1.0f) {
                        PointF current_point = new PointF();
                        current_point.set(motionEvent.getX(), motionEvent.getY());

                        // Each step is measured from the previous move event, so panning follows
                        // the finger without accumulating error from the down point.
                        int delta_x = (int) current_point.x - (int) m_last_point.x;
                        int delta_y = (int) current_point.y - (int) m_last_point.y;

                        m_last_point.set(current_point);

                        calc_rect(delta_x, delta_y);

                        if (!m_hard_decode) {
                            show_image();
                        }
                    }
                } else {
                    // With a single pointer left there is no spacing to measure, so the move is
                    // ignored.
                    if (motionEvent.getPointerCount() == 1) {
                        break;
                    }

                    float new_distance = spacing(motionEvent);

                    // Zoom scales by the spacing ratio and is then clamped. Spreading the fingers
                    // from 200 to 300 px at zoom 1 gives 1.5. Storing the new spacing makes the
                    // next step relative to this one.
                    m_zoom *= (new_distance / m_start_distance);
                    m_zoom = Math.max(MIN_ZOOM, m_zoom);
                    m_zoom = Math.min(m_zoom, MAX_ZOOM);

                    m_start_distance = new_distance;

                    calc_rect();

                    if (!m_hard_decode) {
                        show_image();
                    }
                }
                break;
        }

        return true;
    }
}
