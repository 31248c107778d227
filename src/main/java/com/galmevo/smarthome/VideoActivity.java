/*
 * Shows a live camera stream for the device handle passed in the intent extras and lets the user
 * steer, flip, toggle recording, talk to, snapshot and retune it, or jump to another camera. CLib
 * drives everything: onStart starts the stream, and CallbackHandler reacts to its events by
 * pulling the latest JPEG frame into the ImageView or by starting audio playback. The first frame
 * also starts a one-second loop on TimerHandler that refreshes the record label and the statistics
 * overlay. The current handle, video_obj, video_info and the last JPEG bytes are shared state that
 * onClickSwitch tears down and rebuilds through initViews. Quality changes go through
 * CLib.ClVideoSetQuality, either as a preset index or as a resolution picked on one panel plus a
 * frame rate picked on a second panel. The last frame is saved to storage when leaving or
 * switching, so initViews can show it as a placeholder next time.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.annotation.event.OnTouch;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.clib.VideoInfo;
import com.ixnezo.clib.VideoParam;
import com.ixnezo.clib.VideoStat;
import com.ixnezo.utils.AudioPlayer;
import com.ixnezo.utils.AudioRecorder;
import com.ixnezo.utils.FileUtils;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoActivity extends BaseActivity {
	/**
	 * Handle of the camera object being shown; read from the intent in onCreate and replaced by
	 * onClickSwitch. Every CLib call in this class passes it.
	 */
	private int slave_handle;
	/**
	 * Latest info snapshot from CLib.ClVideoGetInfo, replaced on every showRecord call; null until
	 * then, and most button handlers refuse to act unless it is non-null with has_establish set.
	 */
	private VideoInfo video_info;
	/**
	 * Created lazily by ve_get_sound on the first audio event and set back to null on stop or
	 * camera switch, so the next audio event creates and starts it again.
	 */
	private AudioPlayer audio_player = null;
	/**
	 * Self-reposting refresh task; built once by ve_get_picture and removed from TimerHandler in
	 * onDestroy.
	 */
	private Runnable runnable = null;
	private AudioRecorder audio_recorder = null;
	/**
	 * Clock format for the time stamp written when the control panel opens.
	 */
	private SimpleDateFormat DATE_FORMAT_PART = new SimpleDateFormat("HH:mm");
	
	/**
	 * Object looked up from slave_handle in initViews; its type decides which controls are
	 * offered, and its handle and sn name the saved last image.
	 */
	private Obj video_obj;
	/**
	 * Software flip toggle, used only when the camera lacks hardware flip; showVideo rotates each
	 * frame 180 degrees while it is set.
	 */
	private boolean flip = false;
	private boolean support_camera_flip = false;
	
	/* 摄像头与设备关联参数 */
	private ListViewAdapter eq_adapter;
	/* 家电设备列表 */
	private ArrayList<Equipment> mList = new ArrayList<Equipment>();
	/* 设备下的键列表 */
	private ArrayList<ArrayList<Key>> mGist = new ArrayList<ArrayList<Key>>();
	/*标志第一次使用*/
	private boolean isFirst=true;

	
	@ViewInject(R.id.list_eq_control)
	private ListView list_control;
	
	/* 移动侦测 时间计划显示 */
	@ViewInject(R.id.TextView_page_video_record)
	private TextView Text_video_record;
	@ViewInject(R.id.TextView_page_video_current_quality)
	private TextView Text_vide_current_quality;
	
	@ViewInject(R.id.LinearLayout_page_video_camera_content)
	private LinearLayout camera_content;
	
	/*手动分辨率设置面板 即点击分辨率时下方出现的6种帧率按钮*/
	@ViewInject(R.id.RelativeLayout_video_camera_quality_diy_fps_panel)
	private RelativeLayout layout_diy_fps_panel;

	@ViewInject(R.id.RelativeLayout_video_camera_controls)
	private RelativeLayout layout_controls_panel;

	@ViewInject(R.id.RelativeLayout_page_video_info_panel)
	private RelativeLayout layout_info_panel;

	 @ViewInject(R.id.LinearLayout_video_camera_quality_panel)
	 private LinearLayout layout_quality_panel;
	
	/*  快捷切换摄像头 */
	@ViewInject(R.id.LinearLayout_page_video_switch)
	private LinearLayout layou_switch;
	
	/* 自定义分辨率面板 */
	@ViewInject(R.id.LinearLayout_video_camera_quality_diy_resolution_panel)
	private LinearLayout layout_diy_resolution_panel;
	
	@ViewInject(R.id.LinearLayout_page_video_quality)
	private LinearLayout layout_quality;
	@ViewInject(R.id.TextView_page_video_quality)
	private TextView text_video_quality;

	@ViewInject(R.id.LinearLayout_page_video_ptz)
	private LinearLayout layout_ptz;
	@ViewInject(R.id.TextView_page_video_fps)
	private TextView text_video_fps;
	@ViewInject(R.id.TextView_page_video_speed)
	private TextView text_video_speed;
	@ViewInject(R.id.TextView_page_video_people)
	private TextView text_video_people;

	@ViewInject(R.id.TextView_page_video_date_time)
	private TextView text_date_time;

	@ViewInject(R.id.TextView_page_video_laoding)
	private TextView text_laoding;
	@ViewInject(R.id.TextView_page_video_title)
	private TextView text_video_title;
	@ViewInject(R.id.TextView_page_video_voice)
	private TextView text_speek_btn;
	@ViewInject(R.id.RelativeLayout_page_video_record)
	private RelativeLayout layout_speek;

	@ViewInject(R.id.RelativeLayout_page_video_cloud_left)
	private RelativeLayout layout_cloud_left;
	@ViewInject(R.id.RelativeLayout_page_video_cloud_right)
	private RelativeLayout layout_cloud_right;
	@ViewInject(R.id.RelativeLayout_page_video_cloud_up)
	private RelativeLayout layout_cloud_up;
	@ViewInject(R.id.RelativeLayout_page_video_cloud_down)
	private RelativeLayout layout_cloud_down;

	@ViewInject(R.id.Button_page_video_quality_ld)
	private Button btn_quality_ld;
	@ViewInject(R.id.Button_page_video_quality_sd)
	private Button btn_quality_sd;
	@ViewInject(R.id.Button_page_video_quality_hd)
	private Button btn_quality_hd;
	@ViewInject(R.id.Button_page_video_quality_720P)
	private Button btn_quality_720P;
	@ViewInject(R.id.Button_page_video_quality_diy)
	private Button btn_quality_diy;

	@ViewInject(R.id.LinearLayout_page_video_mute)
	private LinearLayout layout_mute;
	@ViewInject(R.id.TextView_page_video_mute)
	private TextView text_mute;
	@ViewInject(R.id.LinearLayout_page_video_voice)
	private LinearLayout layout_voice;
	@ViewInject(R.id.LinearLayout_page_video_capture)
	private LinearLayout layout_capture;
	@ViewInject(R.id.LinearLayout_page_video_flip)
	private LinearLayout layout_flip;
	/* 移动侦测开关 */
	@ViewInject(R.id.LinearLayout_page_video_record)
	private LinearLayout layout_video_record;
	/* 设备联动按钮,点击显示下方的列表 */
	@ViewInject(R.id.LinearLayout_page_video_eqcontrol)
	private LinearLayout layout_eqcontrol;

	@ViewInject(R.id.TableLayout_page_video_info)
	private View view_info;

	/**
	 * Raw bytes of the most recent JPEG frame from CLib; kept so capture and saveLastImg can write
	 * them, and set to null on camera switch so a frame from the old camera is not saved under the
	 * new one.
	 */
	private byte[] jpgdata;

	/* 图片显示控件 */
	private ImageView cameraView;
	/**
	 * Bitmap decoded from the current frame; recycled right away when a rotated copy replaces it.
	 */
	private Bitmap bitmap;
	/**
	 * Bitmap currently set on cameraView; showVideo recycles it at the start of handling the next
	 * frame.
	 */
	private Bitmap bitmap_backup;

	private static int HIDDEN_PAN_DELAY_TIME = 20000;

	private GestureDetector detector;

	@ViewInject(R.id.Button_page_video_quality_diy_resolution_1280_720)
	private Button btn_diy_resolution_1280_720;
	@ViewInject(R.id.Button_page_video_quality_diy_resolution_640_480)
	private Button btn_diy_resolution_640_480;
	@ViewInject(R.id.Button_page_video_quality_diy_resolution_320_240)
	private Button btn_diy_resolution_320_240;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_5)
	private Button btn_diy_fps_5;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_10)
	private Button btn_diy_fps_10;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_15)
	private Button btn_diy_fps_15;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_20)
	private Button btn_diy_fps_20;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_25)
	private Button btn_diy_fps_25;
	@ViewInject(R.id.Button_page_video_quality_diy_fps_30)
	private Button btn_diy_fps_30;

	/**
	 * Resolution picked on the custom panel; 0x0 means none, and the fps handlers send a request
	 * only when it is 320x240, 640x480 or 1280x720.
	 */
	private int set_width, set_height;

	/**
	 * Visibility flags for the control panel and the four PTZ pads, read by onClickImage to decide
	 * what a tap does.
	 */
	private boolean isShowControls, isShowCloud;

	/*
	 * 截图文件名及按日期命名的目录
	 */
	private String fDate;
	private String fDay;
	private String fMonth;
	private String fName;
	/**
	 * Parts of the current date filled in by getCalendar; cMonth is already one-based.
	 */
	private int cDay;
	private int cMonth;
	private int cYear;

	/**
	 * Other video objects under the same user that the switch button can jump to; rebuilt by
	 * InitCameraHandles on each initViews, and the current handle is skipped when it is built.
	 */
	private List<Obj> CameraHandles = new ArrayList<Obj>();
	
	

	/**
	 * Runs on the main thread. Only messages carrying event 0 and obj_handle 0, as posted by the
	 * refresh runnable, refresh the record label and statistics; a Bundle lacking those keys also
	 * reads as 0 through getInt.
	 */
	private Handler TimerHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			int event = b.getInt("event");
			int obj_handle = b.getInt("obj_handle");

			if (event == 0 && obj_handle == 0) {
				showRecord();
				showStat();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Language is applied before setContentView so the inflated strings use it. A plain
		// ImageView is created and placed into camera_content, replacing whatever the layout put
		// there, and every frame is drawn into it.
		super.onCreate(savedInstanceState);
		setLanguage();
		setContentView(R.layout.page_video);
		//设置窗口属性为常亮和全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			slave_handle = bundle.getInt("handle", 0);
		}
		setTitleVisibility(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		cameraView = new ImageView(this);
		camera_content.removeAllViews();
		camera_content.addView(cameraView,params);
		
		initViews();
		audio_recorder = AudioRecorder.getInstance();
	}

	@Override
	protected void onStart() {
		// Starting the stream here and stopping it in onStop keeps it running only while the
		// activity is visible; frames then arrive through CallbackHandler. showRecord fills
		// video_info and the record label before the first frame.
		super.onStart();
		CLib.ClVideoStart(slave_handle, slave_handle);
		showRecord();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// An active talk session is ended in the same order as onTouchSpeek's release: stop
		// recording, release speaking, then reset the button label. The audio player is discarded
		// so ve_get_sound recreates it when the stream restarts.
		super.onStop();
		if (audio_recorder != null && audio_recorder.isRecording()) {
			audio_recorder.stopRecording();
			CLib.ClAudioReleaseSpeed(slave_handle);
			text_speek_btn.setText(getString(R.string.video_speek_btn_nomarl));
		}
		CLib.ClVideoStop(slave_handle);
		if (audio_player != null) {
			audio_player.stopPlaying();
			audio_player = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The last frame is saved before the bitmaps are recycled; saveLastImg works from jpgdata,
		// not from them. Removing the runnable stops the one-second refresh loop from posting into
		// a destroyed activity.
		super.onDestroy();
		saveLastImg();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (bitmap_backup != null && !bitmap_backup.isRecycled()) {
			bitmap_backup.recycle();
			bitmap_backup = null;
		}
		if (runnable != null || TimerHandler != null){
			TimerHandler.removeCallbacks(runnable);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the last frame first; repeat events from a held key are ignored so it is
		// saved once, and the default handling then finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveLastImg();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Scales each axis independently, so aspect ratio is not kept: a 640x480 bitmap asked for
	 * 320x120 uses factors 0.5 and 0.25. The source bitmap is left as is and the filtered result
	 * is returned.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight)   
    {    
          
        // 获得图片的宽高    
        int width = bm.getWidth();    
        int height = bm.getHeight();    
        // 计算缩放比例    
        float scaleWidth = ((float) newWidth) / width;    
        float scaleHeight = ((float) newHeight) / height;    
        // 取得想要缩放的matrix参数    
        Matrix matrix = new Matrix();    
        matrix.postScale(scaleWidth, scaleHeight);    
        // 得到新的图片    
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);    
        return newbm;    
    }    
	
	/**
	 * GLSurfaceView that installs DemoRenderer in its constructor, so rendering begins once the
	 * surface exists.
	 */
	class DemoGLSurfaceView extends GLSurfaceView {
		private DemoRenderer mRenderer;

		public DemoGLSurfaceView(Context context) {
			super(context);

			mRenderer = new DemoRenderer();
			setRenderer(mRenderer);
		}
	}

	/**
	 * Forwards each GL surface lifecycle call to CLib's native renderer on the GL thread; it holds
	 * no drawing state of its own and logs every frame at error level.
	 */
	class DemoRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.Video.e("onSurfaceCreated");
			CLib.ClVideoSurfaceCreated();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.Video.e("onSurfaceChanged, width = " + width + ", height = "
					+ height);
			CLib.ClVideoSurfaceChanged(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			Log.Video.e("onDrawFrame");
			CLib.ClVideoSurfaceDrawFrame();
		}
	}

	/**
	 * Turns a swipe on the video into a single PTZ roll step.
	 */
	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Acts only for objects not of type 2 with an established stream that reports PTZ. Each
		 * axis needs more than 50 px of travel: start x 300 and end x 200 give a difference of
		 * 100, so h becomes 2, while a vertical move of 30 px leaves v at 0. Both axes can be set
		 * at once for a diagonal step, and the call is sent even when both stay 0. The fling is
		 * always reported as handled.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if ((video_obj == null
					|| video_obj.type != 2)
					&& video_info != null && video_info.has_establish
					&& video_info.has_ptz) {
				int h = 0, v = 0;
				final int diff = 50; // 限定滑动步长必须大于某值时才产生滑动事件

				Log.Video.w("onFling: e1=" + e1.getX() + ", e2="
						+ e2.getX() + ", diff=" + (e1.getX() - e2.getX()));

				if (e1.getX() - e2.getX() > diff)
					h = 2; // swiped left
				else if (e1.getX() - e2.getX() < -diff)
					h = 1; // swiped right

				if (e1.getY() - e2.getY() > diff)
					v = 4; // swiped up
				else if (e1.getY() - e2.getY() < -diff)
					v = 3; // swiped down

				CLib.ClVideoPtzRoll(slave_handle, h, v);
			}
			return true;
		}
	}

	private void setLanguage() {
		// Only "en" selects English; any other stored value falls back to Chinese. The change is
		// made on the application resources and the default locale, so it reaches other screens
		// too.
		if (ConfigUtils.getLanguage().equals("en")) {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
		} else {
			Locale locale = new Locale("zh");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the stored language whenever the configuration changes, so the app keeps its
		// chosen locale.
		super.onConfigurationChanged(newConfig);
		setLanguage();
	}

	private void initViews() {
		// Called on create and again on every camera switch, so it resets the controls for the new
		// object. If the handle resolves to no object it returns with the loading text shown and
		// no gesture detector, which onTouchImage tolerates.
		text_laoding.setVisibility(View.VISIBLE);
		video_obj = CLib.ObjLookupByHandle(slave_handle);
		if (video_obj == null) {
			return;
		}

		// Both panels start hidden; a tap on the image opens the control panel.
		HiddenControlPanel();
		HiddenCloudPanel();

		support_camera_flip = false;
		// Type 2 objects lose PTZ, record, mute and talk controls and get three quality presets
		// under MJPEG labels; type 1 objects are cast to Slave for their feature flags. Mute and
		// talk stay hidden here and are revealed by showStat once video_info reports support. Any
		// other type leaves these controls as they were.
		if (video_obj.type == 2) {
			layout_ptz.setVisibility(View.GONE);
			layout_video_record.setVisibility(View.GONE);
			layout_mute.setVisibility(View.GONE);
			layout_voice.setVisibility(View.GONE);

			btn_quality_diy.setVisibility(View.GONE);
			btn_quality_720P.setVisibility(View.GONE);
			btn_quality_hd.setText(getString(R.string.video_quality_mjpeg_hd));
			btn_quality_sd
					.setText(getString(R.string.video_quality_mjpeg_general));
			btn_quality_ld
					.setText(getString(R.string.video_quality_mjpeg_intelligent));
		} else if (video_obj.type == 1) {
			Slave camera = (Slave) video_obj;
			if (camera.has_video_flip) {
				support_camera_flip = true;
			} else {
				support_camera_flip = false;
			}

			if (camera.has_video_record) {
				layout_video_record.setVisibility(View.VISIBLE);
			} else {
				layout_video_record.setVisibility(View.GONE);
			}

			layout_ptz.setVisibility(View.VISIBLE);
			layout_mute.setVisibility(View.GONE);
			layout_voice.setVisibility(View.GONE);

			btn_quality_720P.setVisibility(View.VISIBLE);
			btn_quality_diy.setVisibility(View.VISIBLE);
			btn_quality_diy
					.setText(getString(R.string.video_quality_264_Diy));
			btn_quality_720P.setText(getString(R.string.video_quality_264_720P));
			btn_quality_hd.setText(getString(R.string.video_quality_264_HD));
			btn_quality_sd.setText(getString(R.string.video_quality_264_SD));
			btn_quality_ld.setText(getString(R.string.video_quality_264_LD));
		}
		
		//若有接收设备联动，则显示联动按钮，否则隐藏联动按钮
		if(HasAppliances()){
			layout_eqcontrol.setVisibility(View.VISIBLE);
		}else{
			layout_eqcontrol.setVisibility(View.GONE);
		}

		text_video_title.setText(video_obj.name);
		detector = new GestureDetector(this, new MyOnGestureListener());

		// The switch button is offered only when at least one other camera qualifies.
		InitCameraHandles();
		if (CameraHandles.size() > 0) {
			layou_switch.setVisibility(View.VISIBLE);
		} else {
			layou_switch.setVisibility(View.GONE);
		}

		// Shows the frame saved by saveLastImg for this object as a placeholder until live frames
		// arrive.
		String path = Slave.getLastImgPath(this, video_obj.handle,
				video_obj.sn);
		if (path != null && !path.equals("")) {
			bitmapUtils.display(cameraView, path);
			text_laoding.setVisibility(View.GONE);
		}
	}
	
	private boolean HasAppliances(){
		// Walks the equipment slice of dev.objs, from idx_equipment for num_equipment entries, and
		// returns true at the first key with had_learned set; a failed device lookup or no learned
		// key gives false. No dev_type filter is applied here, unlike initData.
		DevInfo dev = CLib.DevLookup(slave_handle);
		if (dev != null) {
			for (int i = dev.idx_equipment; i < dev.idx_equipment
					+ dev.num_equipment; i++) {
				Equipment eq = (Equipment) dev.objs[i];
				for (int j = 0; j < eq.key_count; j++) {
					if (eq.key[j].had_learned) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void InitCameraHandles() {
		// Gathers cameras from every device of the user owning slave_handle: slave objects must
		// report video and have status 2, USB video objects need only status 2, and the current
		// handle is skipped. Three qualifying cameras including the current one leave two entries,
		// so the switch button opens a chooser. A missing user or device array leaves the list
		// empty.
		CameraHandles.clear();

		UserInfo user = CLib.UserLookup(slave_handle);
		if (user != null) {
			if (user.dev == null) {
				return;
			}
			for (int i = 0; i < user.dev.length; i++) {
				DevInfo dev = user.dev[i];
				if (dev != null) {
					for (int j = 0; j < dev.num_slave; j++) {
						Obj obj = dev.objs[dev.idx_slave + j];
						if (!obj.has_video()
								|| obj.status != 2) {
							continue;
						}
						if (slave_handle == obj.handle) {
							continue;
						}
						CameraHandles.add(obj);
					}
					for (int j = 0; j < dev.num_usb_video; j++) {
						Obj obj = dev.objs[dev.idx_usb_video + j];
						if (obj.status != 2) {
							continue;
						}
						if (slave_handle == obj.handle) {
							continue;
						}
						CameraHandles.add(obj);
					}
				}
			}
		}
	}

	private void ShowControlPanel() {
		// Stamps the clock once when the panel opens; nothing here updates it while the panel
		// stays open.
		text_date_time.setText(DATE_FORMAT_PART.format(Calendar.getInstance()
				.getTime()));
		layout_controls_panel.setVisibility(View.VISIBLE);
		layout_info_panel.setVisibility(View.VISIBLE);
		isShowControls = true;

		HiddenSpeedTexts(false);
	}

	private void HiddenControlPanel() {
		// Closing the controls also closes each sub-panel (equipment list, quality and custom
		// panels, talk pad), so reopening starts from the top level.
		list_control.setVisibility(View.GONE);
		layout_controls_panel.setVisibility(View.GONE);
		layout_info_panel.setVisibility(View.GONE);
		layout_quality_panel.setVisibility(View.GONE);
		HiddenDiyQualityPanel();
		
		isShowControls = false;

		HiddenSpeedTexts(true);

		layout_speek.setVisibility(View.GONE);
	}

	private void HiddenSpeedTexts(boolean hidden) {
		int visiblity = hidden ? View.GONE : View.VISIBLE;
		view_info.setVisibility(visiblity);
	}

	private void ShowCloudPanel() {
		layout_cloud_left.setVisibility(View.VISIBLE);
		layout_cloud_right.setVisibility(View.VISIBLE);
		layout_cloud_up.setVisibility(View.VISIBLE);
		layout_cloud_down.setVisibility(View.VISIBLE);
		isShowCloud = true;
	}

	private void HiddenCloudPanel() {
		layout_cloud_left.setVisibility(View.GONE);
		layout_cloud_right.setVisibility(View.GONE);
		layout_cloud_up.setVisibility(View.GONE);
		layout_cloud_down.setVisibility(View.GONE);
		isShowCloud = false;
	}

	private void HiddenDiyQualityPanel() {
		// Resets the custom quality flow: both custom panels close, the pressed states held
		// manually on the resolution buttons are cleared, and the quality panel itself closes too.
		layout_diy_resolution_panel.setVisibility(View.GONE);
		layout_diy_fps_panel.setVisibility(View.GONE);
		btn_diy_resolution_320_240.setPressed(false);
		btn_diy_resolution_640_480.setPressed(false);
		btn_diy_resolution_1280_720.setPressed(false);
		
		layout_quality_panel.setVisibility(View.GONE);
	}

	@OnClick(R.id.ImageView_page_video_item_image)
	public void onClickImage(View v) {
		// A tap while the PTZ pads are shown only hides them; otherwise it toggles the control
		// panel.
		if (isShowCloud){
			HiddenCloudPanel();
		}		
		else{
			if (isShowControls)
				HiddenControlPanel();
			else
				ShowControlPanel();
		}
	}

	@OnTouch(R.id.ImageView_page_video_item_image)
	public boolean onTouchImage(View v, MotionEvent event) {
		// Feeds touches to the fling detector; returns false until initViews has built it.
		return detector != null && detector.onTouchEvent(event);
	}

	@OnClick(R.id.TextView_page_video_title_left)
	public void onClickBack(View v) {
		// Saves the last frame before finishing, as the back key does.
		saveLastImg();
		finish();
	}

	@OnClick(R.id.LinearLayout_page_video_quality)
	public void onClickQuality(View v) {
		// Closing goes through HiddenDiyQualityPanel so an open custom resolution or fps panel
		// closes with it.
		if (layout_quality_panel.getVisibility() == View.VISIBLE) {
			HiddenDiyQualityPanel();
		} else {
			layout_quality_panel.setVisibility(View.VISIBLE);
		}
	}

	private String getCalendar() {
		// Builds a yyyyMMdd folder name and leaves its parts in the date fields. Calendar.MONTH is
		// zero-based, hence the +1; month 3 and day 5 are padded to "03" and "05" and appended to
		// the four-digit year, giving eight characters.
		Calendar c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH) + 1;
		cDay = c.get(Calendar.DAY_OF_MONTH);
		if (cMonth < 10) {
			fMonth = "0" + cMonth;
		} else {
			fMonth = Integer.toString(cMonth);
		}

		if (cDay < 10) {
			fDay = "0" + Integer.toString(cDay);
		} else {
			fDay = Integer.toString(cDay);
		}
		fDate = Integer.toString(cYear) + fMonth + fDay;
		return fDate;
	}

	@OnClick(R.id.LinearLayout_page_video_capture)
	public void onClickCapture(View v) {
		// Writes the raw JPEG bytes of the latest frame, without re-encoding, to
		// ihome/<yyyyMMdd>/cap<millis>.jpg on external storage. Without a frame or an established
		// stream it only shows a toast; without storage it does nothing, and a write error returns
		// before the success toast.
		if (video_info == null || video_info.has_establish == false || jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return;
		}

		FileUtils fileUtils = new FileUtils(this);
		if (fileUtils.hasSD()) {
			fName = "cap" + System.currentTimeMillis() + ".jpg";
			// 存放路径
			String path = "ihome/" + getCalendar();
			fileUtils.createSDDir(path);
			path += "/" + fName;
			try {
				fileUtils.createSDFile(path);
				fileUtils.WriteSDFile(path, jpgdata);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			// 最后通知图库更新
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + fileUtils.getSDPATH())));
			AlertToast.showAlert(this,
					getString(R.string.video_cut_image_ok));
		}
	}

	@OnClick(R.id.LinearLayout_page_video_ptz)
	public void onClickPTZ(View v) {
		
		// Swaps the control panel for the four direction pads; a tap on the image hides them
		// again.
		if (video_info == null || video_info.has_establish == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return;
		}
		HiddenControlPanel();
		ShowCloudPanel();
	}

	@OnTouch(R.id.RelativeLayout_page_video_cloud_left)
	public boolean onTouchPtzLeft(View v, MotionEvent event) {
		// Hold to move: press starts a continuous roll with h 1 and v 0, release or cancel stops
		// it. Returning false leaves the event to other listeners. The other three pads follow the
		// same pattern with (2,0), (0,3) and (0,4).
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CLib.ClVideoPtzRollStart(slave_handle, 1, 0);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			CLib.ClVideoPtzRollStop(slave_handle);
		}
		return false;
	}

	@OnTouch(R.id.RelativeLayout_page_video_cloud_right)
	public boolean onTouchPtzRight(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CLib.ClVideoPtzRollStart(slave_handle, 2, 0);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			CLib.ClVideoPtzRollStop(slave_handle);
		}
		return false;
	}

	@OnTouch(R.id.RelativeLayout_page_video_cloud_up)
	public boolean onTouchPtzUp(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CLib.ClVideoPtzRollStart(slave_handle, 0, 3);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			CLib.ClVideoPtzRollStop(slave_handle);
		}
		return false;
	}

	@OnTouch(R.id.RelativeLayout_page_video_cloud_down)
	public boolean onTouchPtzDown(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CLib.ClVideoPtzRollStart(slave_handle, 0, 4);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			CLib.ClVideoPtzRollStop(slave_handle);
		}
		return false;
	}

	@OnClick(R.id.LinearLayout_page_video_flip)
	public void onClickFlip(View v) {
		// Cameras with hardware flip are asked to flip through CLib; others toggle the local flag
		// that showVideo applies as a 180-degree rotation to each later frame.
		if (video_info == null || video_info.has_establish == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return;
		}

		if (support_camera_flip) {
			CLib.ClVideoFlip(slave_handle);
		} else {
			flip = !flip;
		}
	}

	/**
	 * 点击 设备联动按钮时 处理 显示设备联动列表
	 * 
	 * @param v
	 */
	@OnClick(R.id.LinearLayout_page_video_eqcontrol)
	public void onClickEqcontrol(View v) {
		if (list_control.getVisibility() == View.VISIBLE) {
			list_control.setVisibility(View.GONE);
		} else {
			showEqControl();
		}
	}

	private void showEqControl() {
		// Rebuilds the lists from current device data and installs a fresh adapter each time the
		// list opens, so keys learned since the last open appear.
		list_control.setVisibility(View.VISIBLE);
		list_control.setDivider(null);
		initData();
		eq_adapter = new ListViewAdapter(this, mList, mGist);
		list_control.setAdapter(eq_adapter);
		eq_adapter.notifyDataSetChanged();
	}

	public void initData() {
		// Fills mList and mGist in parallel, so mGist.get(i) holds the shown keys of mList.get(i).
		// Only learned keys on equipment whose dev_type is 50 to 152, excluding 120 and 121, are
		// kept, and equipment with no kept key is left out. The Key objects from the device data
		// are updated in place with an icon, the owning handle and, for some types, a display
		// name. A failed device lookup returns before clearing, so the lists keep their previous
		// contents.
		Equipment eq;

		DevInfo dev = CLib.DevLookup(slave_handle);
		if (dev == null) {
			return;
		}

		if (mList != null) {
			mList.clear();
		}
		if (mGist != null) {
			mGist.clear();
		}

		for (int i = dev.idx_equipment; i < dev.idx_equipment
				+ dev.num_equipment; i++) {

			ArrayList<Key> keys = new ArrayList<Key>();
			boolean isFirstKey = true;

			eq = (Equipment) dev.objs[i];

			if (isFirstKey) {
				if (keys != null)
					keys.clear();
			}

			for (int j = 0; j < eq.key_count; j++) {

				Key key = eq.key[j];
				if (key.had_learned  && eq.dev_type >= 50 && eq.dev_type <= 152
						&& eq.dev_type != 120 && eq.dev_type != 121) {
					key.img = key.getKeyLightIcon(this, eq.dev_type, key);
					key.eq_handle = eq.handle;
					// 只有空调、电灯和窗帘需要显示名字 其他名字不需要显示
					if (eq.dev_type == 52 || eq.dev_type == 106) {
						if (key.key_id == Key.KEY_ID_AIRCONDITION_POWER_OFF) {
							key.name = getString(R.string.eq_air_btn_close);
						} else {
							key.initAirData(this, key);
							key.name = key.KeyName2AirName(this, key.air_mod,
									key.air_temper);
						}
					} else if (eq.dev_type == 150) {
						key.name = getString(R.string.eq_light_switch);
					} else if (eq.dev_type == 152) {
						key.name = key.KeyNameShowRFCurtain(this, key);
					}
					if (keys != null) {
						keys.add(key);
					}
					eq.has_learned = true;
				}
			}
			if (eq.has_learned && keys.size() > 0) {
				mList.add(eq);
				mGist.add(keys);
			}
		}
	}

	/**
	 * 视频记录(移动侦测button)
	 * 
	 * @param v
	 */
	@OnClick(R.id.LinearLayout_page_video_record)
	public void onClickVideoRecord(View v) {
		// If checkLoginType returns false nothing else happens. The flag is flipped locally and
		// sent to the device while holding the video_info lock; showRecord then replaces
		// video_info with a fresh read from CLib and updates the label.
		if (!DevInfo
				.checkLoginType(slave_handle, VideoActivity.this, getBaseContext())) {
			return;
		}
		if (video_info == null || video_info.has_establish == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return;
		}
		synchronized (video_info) {
			// 把状态反过来
			video_info.record_enable = !video_info.record_enable;
			CLib.ClVideoRecTimerTurn(slave_handle, video_info.record_enable);

			if (video_info.record_enable) {
				AlertToast.showAlert(this,
						getString(R.string.timer_status_open));
			} else {
				AlertToast.showAlert(this,
						getString(R.string.timer_status_close));
			}
		}
		showRecord();
	}

	@OnClick(R.id.LinearLayout_page_video_mute)
	public void onClickMute(View v) {
		// Has no effect on audio until ve_get_sound has created audio_player.
		if (video_info == null || video_info.has_establish == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return;
		}

		if (audio_player != null) {
			if (audio_player.getMute()) {
				audio_player.setMute(false);
				text_mute.setText(getString(R.string.video_mute_open));
			} else {
				audio_player.setMute(true);
				text_mute.setText(getString(R.string.video_mute_close));
			}
		}
	}

	@OnTouch(R.id.RelativeLayout_page_video_speek)
	public boolean onTouchSpeek(View v, MotionEvent event) {
		// Push to talk: on press, speaking is requested from the device before recording starts;
		// on release or cancel, recording stops before speaking is released. The isRecording
		// checks keep a repeated press or release from starting or stopping twice. Returning false
		// lets the touch also reach other listeners.
		if (video_info == null || video_info.has_establish == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_no_image));
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (audio_recorder != null && !audio_recorder.isRecording()) {
				CLib.ClAudioRequestSpeek(slave_handle);
				audio_recorder.startRecording(slave_handle);
			}
			text_speek_btn.setText(getString(R.string.video_speek_btn_pressed));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (audio_recorder != null && audio_recorder.isRecording()) {
				audio_recorder.stopRecording();
				CLib.ClAudioReleaseSpeed(slave_handle);
			}
			text_speek_btn.setText(getString(R.string.video_speek_btn_nomarl));
		}
		return false;
	}

	@OnClick(R.id.LinearLayout_page_video_voice)
	public void onClickVoiceBtn(View v) {
		// Only shows or hides the talk pad; talking itself happens in onTouchSpeek.
		if (layout_speek.getVisibility() == View.VISIBLE) {
			layout_speek.setVisibility(View.GONE);
		} else {
			layout_speek.setVisibility(View.VISIBLE);
		}
	}

	@OnClick(R.id.Button_page_video_quality_diy)
	public void onClickQualityDiy(View v) {
		//重置分辨率的选择
		set_width  = 0;
		set_height = 0;
		if (layout_diy_resolution_panel.getVisibility() == View.VISIBLE) {
			layout_diy_resolution_panel.setVisibility(View.GONE);
		} else {
			layout_diy_resolution_panel.setVisibility(View.VISIBLE);
		}
	}

	@OnClick(R.id.Button_page_video_quality_720P)
	public void onClickQuality720P(View v) {
		// Preset requests pass only a quality index, 3 here, with zero width, height and fps; a
		// return of 0 counts as success. The HD, SD and LD handlers below use 2, 1 and 0, the
		// indexes showStat maps back to labels.
		int ret = CLib.ClVideoSetQuality(slave_handle, 3, 0, 0, 0);
		if (ret == 0) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_ok));
		} else {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_fail));
		}
		layout_quality_panel.setVisibility(View.GONE);
	}

	@OnClick(R.id.Button_page_video_quality_hd)
	public void onClickQualityHD(View v) {
		int ret = CLib.ClVideoSetQuality(slave_handle, 2, 0, 0, 0);
		if (ret == 0) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_ok));
		} else {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_fail));
		}
		layout_quality_panel.setVisibility(View.GONE);
	}

	@OnClick(R.id.Button_page_video_quality_sd)
	public void onClickQualitySD(View v) {
		int ret = CLib.ClVideoSetQuality(slave_handle, 1, 0, 0, 0);
		if (ret == 0) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_ok));
		} else {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_fail));
		}
		layout_quality_panel.setVisibility(View.GONE);
	}

	@OnClick(R.id.Button_page_video_quality_ld)
	public void onClickQualityLD(View v) {
		int ret = CLib.ClVideoSetQuality(slave_handle, 0, 0, 0, 0);
		if (ret == 0) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_ok));
		} else {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.video_setquality_fail));
		}
		layout_quality_panel.setVisibility(View.GONE);
	}
	
	/** 根据不同的分辨率获取对应的手动帧率 */
	private void initDiyFps(int width,int height){
		// Finds the VideoParam whose width and height match the chosen resolution; if several
		// match, the last one wins. When one is found, only the fixed buttons whose rate appears
		// in its fps list are shown, so a list of {5, 15} shows just those two and a rate such as
		// 12 gets no button. With no table or no match, all six are offered.
		VideoParam[] video_param = ConfigUtils.getCLibInfo().limit.video_param;
		int[] support_fps = null;
		if(video_param != null){
			for(int i=0;i<video_param.length;i++){
				VideoParam param = video_param[i];
				if(width == param.width && height == param.height)
					support_fps = param.fps;
			}
		}
		if (support_fps != null){
			btn_diy_fps_5.setVisibility(View.GONE);
			btn_diy_fps_10.setVisibility(View.GONE);
			btn_diy_fps_15.setVisibility(View.GONE);
			btn_diy_fps_20.setVisibility(View.GONE);
			btn_diy_fps_25.setVisibility(View.GONE);
			btn_diy_fps_30.setVisibility(View.GONE);
			for(int i=0;i<support_fps.length;i++){
				int fps = support_fps[i];
				switch(fps){
				case 5:
					btn_diy_fps_5.setVisibility(View.VISIBLE);
					break;
				case 10:
					btn_diy_fps_10.setVisibility(View.VISIBLE);
					break;
				case 15:
					btn_diy_fps_15.setVisibility(View.VISIBLE);
					break;
				case 20:
					btn_diy_fps_20.setVisibility(View.VISIBLE);
					break;
				case 25:
					btn_diy_fps_25.setVisibility(View.VISIBLE);
					break;
				case 30:
					btn_diy_fps_30.setVisibility(View.VISIBLE);
					break;
				}
			}
		}else{
			btn_diy_fps_5.setVisibility(View.VISIBLE);
			btn_diy_fps_10.setVisibility(View.VISIBLE);
			btn_diy_fps_15.setVisibility(View.VISIBLE);
			btn_diy_fps_20.setVisibility(View.VISIBLE);
			btn_diy_fps_25.setVisibility(View.VISIBLE);
			btn_diy_fps_30.setVisibility(View.VISIBLE);
		}
	}

	@OnTouch(R.id.Button_page_video_quality_diy_resolution_320_240)
	public boolean onTouchResolution_320_240(View v, MotionEvent event) {
		// On release, tapping the resolution already selected while its fps panel is open
		// collapses the panel; otherwise 320x240 is selected, the fps panel is filled for it and
		// only this button is marked pressed. Down and up are consumed so the button's own touch
		// handling, which would change its pressed state, does not run for them; other actions
		// pass through.
		boolean consume = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 按下时只消费事件
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (set_width == 320 && set_height == 240
					&& layout_diy_fps_panel.getVisibility() == View.VISIBLE) {
				layout_diy_fps_panel.setVisibility(View.GONE);
				btn_diy_resolution_320_240.setPressed(false);
				btn_diy_resolution_640_480.setPressed(false);
				btn_diy_resolution_1280_720.setPressed(false);
			} else {
				set_width = 320;
				set_height = 240;
				initDiyFps(set_width,set_height);
				layout_diy_fps_panel.setVisibility(View.VISIBLE);
				btn_diy_resolution_320_240.setPressed(true);
				btn_diy_resolution_640_480.setPressed(false);
				btn_diy_resolution_1280_720.setPressed(false);
			}

		} else {
			consume = false;
		}

		return consume;
	}

	@OnTouch(R.id.Button_page_video_quality_diy_resolution_640_480)
	public boolean onTouchResolution_640_480(View v, MotionEvent event) {
		// Same toggle logic as the 320x240 handler, for 640x480.
		boolean consume = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 按下时只消费事件
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (set_width == 640 && set_height == 480
					&& layout_diy_fps_panel.getVisibility() == View.VISIBLE) {
				layout_diy_fps_panel.setVisibility(View.GONE);
				btn_diy_resolution_320_240.setPressed(false);
				btn_diy_resolution_640_480.setPressed(false);
				btn_diy_resolution_1280_720.setPressed(false);
			} else {
				set_width = 640;
				set_height = 480;
				initDiyFps(set_width,set_height);
				layout_diy_fps_panel.setVisibility(View.VISIBLE);
				btn_diy_resolution_320_240.setPressed(false);
				btn_diy_resolution_640_480.setPressed(true);
				btn_diy_resolution_1280_720.setPressed(false);
			}

		} else {
			consume = false;
		}
		return consume;
	}

	@OnTouch(R.id.Button_page_video_quality_diy_resolution_1280_720)
	public boolean onTouchResolution_1280_720(View v, MotionEvent event) {
		// Same toggle logic as the 320x240 handler, for 1280x720.
		boolean consume = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 按下时只消费事件
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (set_width == 1280 && set_height == 720
					&& layout_diy_fps_panel.getVisibility() == View.VISIBLE) {
				layout_diy_fps_panel.setVisibility(View.GONE);
				btn_diy_resolution_320_240.setPressed(false);
				btn_diy_resolution_640_480.setPressed(false);
				btn_diy_resolution_1280_720.setPressed(false);
			} else {
				set_width = 1280;
				set_height = 720;
				initDiyFps(set_width,set_height);
				layout_diy_fps_panel.setVisibility(View.VISIBLE);
				btn_diy_resolution_320_240.setPressed(false);
				btn_diy_resolution_640_480.setPressed(false);
				btn_diy_resolution_1280_720.setPressed(true);
			}

		} else {
			consume = false;
		}
		return consume;
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_5)
	public void onClickQualityDiyFps_5(View v) {
		// Sends mode 0 with the chosen resolution and 5 fps, but only when one of the three
		// resolutions is selected; either way all quality panels then close. The other fps
		// handlers differ only in the rate.
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 5);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_10)
	public void onClickQualityDiyFps_10(View v) {
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 10);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_15)
	public void onClickQualityDiyFps_15(View v) {
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 15);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_20)
	public void onClickQualityDiyFps_20(View v) {
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 20);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_25)
	public void onClickQualityDiyFps_25(View v) {
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 25);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.Button_page_video_quality_diy_fps_30)
	public void onClickQualityDiyFps_30(View v) {
		if ((set_width == 320 && set_height == 240)
				|| (set_width == 640 && set_height == 480)
				|| (set_width == 1280 && set_height == 720)) {
			int ret = CLib.ClVideoSetQuality(slave_handle,
					0, set_width, set_height, 30);
			if (ret == 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			}
		}
		HiddenDiyQualityPanel();
	}

	@OnClick(R.id.LinearLayout_page_video_switch)
	public void onClickSwitch(View v) {
		Obj temp;
		// Tear-down order matters: the stream stops, the old camera's frame is saved while
		// video_obj and jpgdata still belong to it, jpgdata is cleared so capture has nothing
		// until the new camera sends a frame, and audio is dropped. Only then does slave_handle
		// change and initViews reload video_obj, the controls and the switch list before the new
		// stream starts.
		if (CameraHandles.size() == 1) {
			// 如果只有一个视频设备，那么直接切换
			CLib.ClVideoStop(slave_handle);
			saveLastImg();
			jpgdata = null;
			if (audio_player != null) {
				audio_player.stopPlaying();
				audio_player = null;
			}
			slave_handle = CameraHandles.get(0).handle;

			initViews();

			CLib.ClVideoStart(slave_handle, slave_handle);
			showRecord();
		} else if (CameraHandles.size() > 1) {
			// 如果有多个视频设备，那么弹出设备列表给用户进行选择
			String[] item = new String[CameraHandles.size()];
			for (int i = 0; i < item.length; i++) {
				temp = CameraHandles.get(i);
				item[i] = temp.name;
			}
			// The chooser lists the candidates' names; which indexes CameraHandles, which
			// initViews rebuilds only after the choice is handled.
			new CustomDialog(VideoActivity.this)
					.setTitle(getString(R.string.choose_video_switch))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(true)
					.setItems(item,
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(
										CustomDialogInterface dialog,
										int which, CharSequence item) {
									CLib.ClVideoStop(slave_handle);
									saveLastImg();
									jpgdata = null;
									if (audio_player != null) {
										audio_player.stopPlaying();
										audio_player = null;
									}
									slave_handle = CameraHandles.get(which).handle;

									initViews();

									CLib.ClVideoStart(slave_handle,
											slave_handle);
									showRecord();
								}
							}).show();
		}
	}

	private void showVideo() {
		// Pulls the newest JPEG from CLib and returns when none is ready. The bitmap shown for the
		// previous frame is recycled before decoding. With a software flip the decoded frame is
		// rotated 180 degrees into a copy, the decoded bitmap is recycled, and the copy becomes
		// both the displayed and the backup bitmap.
		jpgdata = CLib.ClVideoGetPicture(slave_handle);
		if (jpgdata == null) {
			return;
		}
		if (bitmap_backup != null && !bitmap_backup.isRecycled()) {
			bitmap_backup.recycle();
			bitmap_backup = null;
		}

		bitmap = BitmapFactory.decodeByteArray(jpgdata, 0, jpgdata.length);
		if (bitmap != null) {
			if (text_laoding.getVisibility() == View.VISIBLE) {
				text_laoding.setVisibility(android.view.View.GONE);
			}

			if (!support_camera_flip && flip) {
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setRotate(180);

				// 得到旋转后的图片
				Bitmap FlipBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				cameraView.setImageBitmap(FlipBitmap);
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				bitmap_backup = FlipBitmap;
			} else {
				cameraView.setImageBitmap(bitmap);
				bitmap_backup = bitmap;
			}
		}
	}

	private void ve_get_picture() {
		// Runs on each frame event. The first call creates the refresh runnable, which re-posts
		// itself every 1000 ms before sending the event 0 message TimerHandler acts on, so the
		// statistics refresh about once a second from the first frame until onDestroy removes it.
		showVideo();

		if (runnable == null) {
			runnable = new Runnable() {
				@Override
				public void run() {
					TimerHandler.postDelayed(runnable, 1000);
					Message msg = TimerHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("event", 0);
					b.putInt("obj_handle", 0);
					b.putInt("callback_handle", 0);
					msg.setData(b);
					TimerHandler.sendMessage(msg);
				}
			};
			TimerHandler.postDelayed(runnable, 1000);
		}
	}

	private void ve_get_sound() {
		// The player is a shared instance started once per stream; later audio events are ignored
		// until onStop or a switch clears it.
		if (audio_player == null) {
			audio_player = AudioPlayer.getInstance();
			audio_player.startPlaying(slave_handle);
		}
	}

	private String formatBitrate(int bitrate) {
		// Truncates to one decimal with integer maths rather than rounding: 1,234,567 gives "1.2
		// Mbps", 1,999,999 gives "1.9 Mbps", 1,500 gives "1.5 Kbps" and 999 gives "999 bps". Units
		// step at 1000, not 1024.
		if (bitrate >= 1000000) {
			return String.format("%d.%d Mbps", bitrate / 1000000, bitrate
					% 1000000 / 100000);
		} else if (bitrate >= 1000) {
			return String.format("%d.%d Kbps", bitrate / 1000, bitrate % 1000
					/ 100);
		} else {
			return String.format("%d bps", bitrate);
		}
	}

	private void showRecord() {
		// Refreshes video_info from CLib using the zone from PlugTimer; a null result replaces the
		// previous video_info with null too, so the handlers that require it show their no-image
		// toast.
		video_info = CLib.ClVideoGetInfo(slave_handle, PlugTimer.getZone());
		if (video_info == null) {
			return;
		}

		// The label names the action a tap would take: an enabled schedule shows the close text.
		if (video_info.record_enable) {
			Text_video_record
					.setText(getString(R.string.video_record_close));
		} else {
			Text_video_record.setText(getString(R.string.video_record_open));
		}
	}

	private void showStat() {
		// Fills the overlay from CLib statistics; a null result leaves it as it was. The four
		// texts switch to the TCP color when is_tcp is set. Mute and talk buttons are revealed the
		// first time an established stream reports audio or talk support and are not hidden again
		// here.
		VideoStat vs = CLib.ClVideoGetStat(slave_handle);
		if (vs == null) {
			return;
		}

		text_video_speed.setText(formatBitrate(vs.bitrate));
		text_video_fps.setText(vs.fps + " FPS");
		text_video_people.setText(vs.client_count + "");
		text_video_quality.setText(String.format("%dx%d", vs.width, vs.height));
		if (vs.is_tcp) {
			colorUtils.SetTextColor(text_video_speed, R.color.video_quality_tcp);
			colorUtils.SetTextColor(text_video_fps, R.color.video_quality_tcp);
			colorUtils.SetTextColor(text_video_people, R.color.video_quality_tcp);
			colorUtils.SetTextColor(text_video_quality, R.color.video_quality_tcp);
		}

		if (video_info != null && video_info.has_establish) {
			if (video_info.has_audio && layout_mute.getVisibility() != View.VISIBLE) {
				layout_mute.setVisibility(View.VISIBLE);
			}
			if (video_info.has_audio_speek && layout_voice.getVisibility() != View.VISIBLE) {
				layout_voice.setVisibility(View.VISIBLE);
			}
			
			// Quality indexes 0 to 3 map to the same labels the preset buttons carry; an index
			// outside that range leaves the previous label, and custom quality shows the H.264
			// custom label for both codecs.
			if(video_info.is_h264){
				if(vs.is_custom_quality)
					Text_vide_current_quality.setText(R.string.video_quality_264_Diy);
				else{
					switch (vs.quality) {
					case 0:
						Text_vide_current_quality
								.setText(R.string.video_quality_264_LD);
						break;
					case 1:
						Text_vide_current_quality
								.setText(R.string.video_quality_264_SD);
						break;
					case 2:
						Text_vide_current_quality
								.setText(R.string.video_quality_264_HD);
						break;
					case 3:
						Text_vide_current_quality
								.setText(R.string.video_quality_264_720P);
						break;
					}
				}
					
			}else {
				if(vs.is_custom_quality)
					Text_vide_current_quality.setText(R.string.video_quality_264_Diy);//MJPEG 在移动终端上没有手动分辨率类型
				else {
					switch (vs.quality) {
					case 0:
						Text_vide_current_quality
								.setText(R.string.video_quality_mjpeg_intelligent);// 智能
						break;
					case 1:
						Text_vide_current_quality
								.setText(R.string.video_quality_mjpeg_general);// 普通
						break;
					case 2:
						Text_vide_current_quality
								.setText(R.string.video_quality_mjpeg_hd);// 高清
						break;
					case 3:
						Text_vide_current_quality
								.setText(R.string.video_quality_264_720P);// 720p
						break;
					}
				}
			}
		}
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		// BaseActivity's handling runs first. Event 4 refills the equipment lists and, since the
		// adapter was given these same list objects, notifying it is enough; 202 fetches and shows
		// a frame, 203 starts audio playback if needed, 251 shows a toast, and other events are
		// ignored here.
		super.CallbackHandler(event, obj_handle, callback_handle);

		switch (event) {
		case 4:
			//设备信息变化时，更新联动界面
			initData();
			if (eq_adapter != null) {
				eq_adapter.notifyDataSetChanged();
			}
			break;
		case 202:
			ve_get_picture();
			break;
		case 203:
			ve_get_sound();
			break;
		case 251:
			AlertToast.showAlert(VideoActivity.this, getString(R.string.info_video_others_talking));
			break;
		}
	}

	private void saveLastImg() {
		// Needs a frame and a known object, and returns quietly if storage, the folder or the
		// per-object file name is missing. The JPEG is decoded and written through
		// WriteSDFileByBitmap, then the bitmapUtils cache for Slave.getLastImgPath is cleared so
		// initViews loads the fresh file rather than a cached image. A write error is only logged.
		if (jpgdata == null)
			return;

		if (video_obj == null) {
			return;
		}

		FileUtils fileUtils = new FileUtils(this);
		if (!fileUtils.hasSD() || !fileUtils.createSDDir(fileUtils.pathForSlaveLastImage())) {
			return;
		}

		String filename = fileUtils.filenaleForSlaveLastImage(video_obj.handle, video_obj.sn);
		if (filename == null || filename.equals("")) {
			return;
		}

		Bitmap mbitmap = BitmapFactory.decodeByteArray(jpgdata, 0, jpgdata.length);

		try {
			fileUtils.createSDFile(filename);
			fileUtils.WriteSDFileByBitmap(filename, mbitmap);
			if (!mbitmap.isRecycled()) {
				mbitmap.recycle();
			}
			if (video_obj != null) {
				bitmapUtils.clearCache(Slave.getLastImgPath(getApplicationContext(), video_obj.handle, video_obj.sn));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
